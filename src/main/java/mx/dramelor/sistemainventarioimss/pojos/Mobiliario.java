/*
 * Record for one inventory item, holding its descriptive, location and ownership fields as strings
 * plus the list of its stored images.
 */
package mx.dramelor.sistemainventarioimss.pojos;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The class serializes only because ImagenMobiliario and ArrayList are Serializable too. Any field
 * type added here must also be Serializable, or writing the object fails.
 */
public class Mobiliario implements Serializable {
    public String Id_articulo;
    public String Complemento_descripcion;
    public String Numero_acta;
    public String Unidad_informacion;
    public String Centro_costo_orig;
    public String NNI;
    public String SR;
    public String Modelo;
    public String Serie;
    public String Nombre_fabricante;
    /**
     * Cost and dates are kept as strings, so any arithmetic or comparison on them needs parsing
     * first.
     */
    public String Costo;
    public String Clase;
    public String Ubicacion;
    public String Comentario_NNI;
    public String Nombre_RCAB;
    public String Matricula_usuario;
    public String Nombre_usuario;
    public String Fecha_adquisicion;
    public String Contrato;
    public String Fecha_ultimo_movimiento;
    public String Categoria;
    public String Descripcion_articulo;
    public String Combinacion;
    public String CC_estado;
    public String Descripcion_centro_costo;
    public String Descripcion_unidad_informacion;
    public String Unidad_operacion;
    public String Division;
    public String Subdivision;
    public String UI_estado;
    public String Unidad_negocio;
    public String Num_movimiento;
    public String Num_alta;
    public String Descripcion;
    public ArrayList<ImagenMobiliario> Imagenes;
}
