/*
 * Wrapper that holds one Usuario in a field of the same name.
 */
package mx.dramelor.sistemainventarioimss.pojos;

public class WCFUsuario {
    public Usuario Usuario;
}
