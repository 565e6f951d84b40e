/*
 * Wrapper that holds the list of Unidad_RCAB entries in UNIDADES_RCAB.
 */
package mx.dramelor.sistemainventarioimss.pojos;

import java.util.ArrayList;

public class WCFValidaUsuario {
    public ArrayList<Unidad_RCAB> UNIDADES_RCAB;
}
