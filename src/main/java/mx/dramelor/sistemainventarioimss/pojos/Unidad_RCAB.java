/*
 * One unit entry with its UI and CC codes and their descriptions, location, Div, Subdiv, Matricula
 * and Titular, listed inside WCFValidaUsuario.
 */
package mx.dramelor.sistemainventarioimss.pojos;

public class Unidad_RCAB {
    public String UI;
    public String UI_descripcion;
    public String CC;
    public String CC_descripcion;
    public String Unidad_operacion;
    public String Ubicacion;
    public String Div;
    public String Subdiv;
    public String Matricula;
    public String Titular;
}
