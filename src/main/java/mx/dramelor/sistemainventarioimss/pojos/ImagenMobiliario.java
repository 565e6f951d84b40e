/*
 * One stored image of an item, made Serializable so it can travel inside a serialized Mobiliario.
 */
package mx.dramelor.sistemainventarioimss.pojos;

import java.io.Serializable;

public class ImagenMobiliario implements Serializable {
    public int Id_bmc_imagen;
    public String Path;
    public String Fecha_carga;
    public int Id_usuario_registro;
    public String NNI;
    public String Tipo;
}
