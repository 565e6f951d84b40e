/*
 * User record with a numeric id and status, name parts, institutional email, position and
 * Matricula, nested in WCFUsuario.
 */
package mx.dramelor.sistemainventarioimss.pojos;

public class Usuario {
    public int Id_usuario;
    public String Usuario;
    public int Id_estatus;
    public String Nombres;
    public String Ap_pat;
    public String Ap_mat;
    public String Correo_institucional;
    public String Puesto;
    public String Matricula;
}
