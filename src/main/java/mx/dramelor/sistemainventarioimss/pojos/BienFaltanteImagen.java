/*
 * One record shown by BienesFaltantesImagenesAdapter, which checks IMG_BIEN and IMG_ETIQ only for
 * emptiness.
 */
package mx.dramelor.sistemainventarioimss.pojos;

public class BienFaltanteImagen {
    public String UI;
    public String CC;
    public String DIV;
    public String SUBDIV;
    public String NNI;
    public String Descripcion;
    public String IMG_BIEN;
    public String IMG_ETIQ;
}
