package mx.dramelor.sistemainventarioimss.utils;

/**
 * Base URLs of the two web services, without a trailing path: the inventory service
 * (InventarioService) and the admin service (AdminService). Each is a setting: the system
 * properties url.inventario and url.admin override the server's address.
 */
public class ClaseGlobal {

    private static final String URL_SERVIDOR = "http://servidor.example";

    public static String getURL() {
        return System.getProperty("url.inventario", URL_SERVIDOR);
    }

    public static String getmURL_ADMIN() {
        return System.getProperty("url.admin", URL_SERVIDOR);
    }
}
