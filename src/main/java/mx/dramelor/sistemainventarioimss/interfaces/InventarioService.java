/*
 * Declares the Retrofit calls to the users and inventory services, and each one answers with the
 * generic WCFResultGenerico envelope. Every path starts with a slash, so Retrofit resolves it from
 * the host root of the base URL and drops any path the base URL carries.
 */
package mx.dramelor.sistemainventarioimss.interfaces;

import mx.dramelor.sistemainventarioimss.pojos.CargaImagen;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface InventarioService {
    @GET("/WCFUsuarios.svc/RestService/validaUsuario/{MATRICULA}")
    Call<WCFResultGenerico> validaUsuario(@Path("MATRICULA") String matricula);
    @GET("/WCFInventario.svc/RestService/getBMC/{nni}")
    Call<WCFResultGenerico> getBMC(@Path("nni") String nni);
    @GET("/WCFInventario.svc/RestService/getImagenesBien/{nni}")
    Call<WCFResultGenerico> getImagenesBMC(@Path("nni") String nni);
    /**
     * Although this is a POST, the id travels in the query string as ?id=..., and no body argument
     * is supplied.
     */
    @POST("/WCFInventario.svc/RestService/EliminarImagenBien")
    Call<WCFResultGenerico> EliminarImagenBien(@Query("id") String id);
    @POST("/WCFInventario.svc/RestService/cargaImagenBien")
    Call<WCFResultGenerico> cargaImagenBien(@Body CargaImagen cargaImagen);
    @GET("/WCFInventario.svc/RestService/GetResumenDetalladoBienesImagenesPorRCAB/{matricula}")
    Call<WCFResultGenerico> GetResumenDetalladoBienesImagenesPorRCAB(@Path("matricula") String matriculaRCAB);
    @GET("/WCFInventario.svc/RestService/GetResumenBienesImagenes")
    Call<WCFResultGenerico> getResumenBienesImagenes();
    @GET("/WCFInventario.svc/RestService/GetResumenBienesImagenesPorRCAB/{matricula}")
    Call<WCFResultGenerico> getResumenBienesImagenesPorRCAB(@Path("matricula") String matricula);
}
