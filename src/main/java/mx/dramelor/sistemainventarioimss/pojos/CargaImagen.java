/*
 * Request body for cargaImagenBien. It pairs an item's NNI and image type with the uploading
 * user's id, a file name, and the file content as a string. Each @SerializedName fixes the JSON
 * key, so a field can be renamed without changing the wire format. Values are set only through the
 * constructor.
 */
package mx.dramelor.sistemainventarioimss.pojos;

import com.google.gson.annotations.SerializedName;

public class CargaImagen {

    @SerializedName("NNI")
    private String NNI;
    @SerializedName("Tipo")
    private String Tipo;
    @SerializedName("Id_usuario")
    private int Id_usuario;
    @SerializedName("fileName")
    private String fileName;
    @SerializedName("fileBytes")
    private String fileBytes;
    public CargaImagen(String nni, String tipo,int idUsuario,  String fileName, String fileBytes) {
        NNI = nni;
        Tipo = tipo;
        Id_usuario = idUsuario;
        this.fileName = fileName;
        this.fileBytes = fileBytes;
    }

    public String getNNI() {
        return NNI;
    }

    public String getTipo() {
        return Tipo;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileBytes() {
        return fileBytes;
    }

    public int getId_usuario() {
        return Id_usuario;
    }
}
