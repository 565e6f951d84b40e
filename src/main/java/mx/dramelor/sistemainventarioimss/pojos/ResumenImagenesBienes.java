/*
 * Summary row with the grouping strings and three counts that ResumenImagenesAdapter displays.
 */
package mx.dramelor.sistemainventarioimss.pojos;

public class ResumenImagenesBienes {
    public String UI;
    public String CC;
    public String DIV;
    public String SUBDIV;
    public int BIENES;
    public int IMG_BIEN;
    public int IMG_ETIQUETA;
}
