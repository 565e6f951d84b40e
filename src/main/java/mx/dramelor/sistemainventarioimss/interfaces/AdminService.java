/*
 * Retrofit interface whose single call posts a Login body to the users service and gets back the
 * generic WCFResultGenerico envelope.
 */
package mx.dramelor.sistemainventarioimss.interfaces;

import mx.dramelor.sistemainventarioimss.pojos.Login;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AdminService {
    @POST("/WCFUsuarios.svc/RestService/Login")
    Call<WCFResultGenerico> Login(@Body Login usuario);
}
