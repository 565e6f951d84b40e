/*
 * Declares a class with no fields or methods.
 */
package mx.dramelor.sistemainventarioimss.pojos;

public class Usuario_sistema {
}
