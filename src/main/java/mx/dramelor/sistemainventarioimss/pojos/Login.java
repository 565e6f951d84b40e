/*
 * Login request body. ClaveSistema defaults to "SIIMSS", so it is sent even when a caller sets
 * only Usuario and Password.
 */
package mx.dramelor.sistemainventarioimss.pojos;

import com.google.gson.annotations.SerializedName;

public class Login {
    @SerializedName("Usuario")
    public String Usuario;
    @SerializedName("Password")
    public String Password;
    @SerializedName("ClaveSistema")
    public String ClaveSistema = "SIIMSS";
}
