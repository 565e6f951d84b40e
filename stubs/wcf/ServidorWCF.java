/*
 * Stub server: a small working replacement, for runs and tests on this machine, of the two WCF REST
 * services that the app calls (WCFUsuarios.svc and WCFInventario.svc). It listens on 127.0.0.1,
 * reads its users, units and assets from a data file (stubs/datos.json) and keeps the uploaded
 * images in a folder of its own, served back under /Imagenes/. Login is a plain stand-in for the
 * sign-in service: it only compares the data file's user and password.
 */
package wcf;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServidorWCF implements HttpHandler {

    /** Folder on the real server under which the images' paths are stored; the app maps it onto its base URL. */
    private static final String RUTA_IMAGENES = "C:\\inetpub\\wwwroot\\WCFInventario\\Imagenes\\";

    private final Gson gson = new Gson();
    private final JsonObject datos;
    private final JsonArray imagenes = new JsonArray();
    private final Path carpeta;
    private int ultimoId;

    private ServidorWCF(Path archivoDatos) throws IOException {
        datos = JsonParser.parseString(new String(Files.readAllBytes(archivoDatos), StandardCharsets.UTF_8)).getAsJsonObject();
        carpeta = Files.createTempDirectory("imagenes-wcf");
    }

    public static HttpServer iniciar(int puerto, Path archivoDatos) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", new ServidorWCF(archivoDatos));
        servidor.start();
        return servidor;
    }

    /** Arguments: the port (8089 by default) and the data file (stubs/datos.json by default). */
    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        iniciar(puerto, Paths.get(args.length > 1 ? args[1] : "stubs/datos.json"));
        System.out.println("Servicios WCF de prueba en http://127.0.0.1:" + puerto);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String[] ruta = ex.getRequestURI().getPath().split("/", 5);
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String metodo = ruta.length > 3 ? ruta[3] : "";
        String valor = ruta.length > 4 ? ruta[4] : "";
        byte[] respuesta;
        String tipo = "application/json; charset=utf-8";
        if (ruta.length == 3 && ruta[1].equals("Imagenes") && Files.isRegularFile(carpeta.resolve(ruta[2]))) {
            respuesta = Files.readAllBytes(carpeta.resolve(ruta[2]));
            tipo = "image/jpeg";
        } else {
            JsonObject resultado = atender(metodo, valor, ex.getRequestURI().getQuery(), cuerpo);
            respuesta = resultado == null ? null : gson.toJson(resultado).getBytes(StandardCharsets.UTF_8);
        }
        if (respuesta == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", tipo);
            ex.sendResponseHeaders(200, respuesta.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(respuesta);
            }
        }
        ex.close();
    }

    private JsonObject atender(String metodo, String valor, String query, String cuerpo) throws IOException {
        switch (metodo) {
            case "Login": {
                JsonObject login = JsonParser.parseString(cuerpo).getAsJsonObject();
                for (JsonObject u : lista("usuarios")) {
                    if (u.get("Usuario").getAsString().equals(texto(login, "Usuario"))
                            && u.get("Password").getAsString().equals(texto(login, "Password"))) {
                        JsonObject usuario = u.deepCopy();
                        usuario.remove("Password");
                        JsonObject wcfUsuario = new JsonObject();
                        wcfUsuario.add("Usuario", usuario);
                        return ok(wcfUsuario);
                    }
                }
                return error("Usuario o contraseña incorrectos");
            }
            case "validaUsuario": {
                JsonObject valida = new JsonObject();
                valida.add("UNIDADES_RCAB", gson.toJsonTree(unidades(valor)));
                return ok(valida);
            }
            case "getBMC":
                return ok(bien(valor));
            case "getImagenesBien":
                return ok(gson.toJsonTree(imagenes(valor)));
            case "cargaImagenBien":
                return cargar(JsonParser.parseString(cuerpo).getAsJsonObject());
            case "EliminarImagenBien": {
                String id = query == null ? "" : query.replaceFirst("^id=", "");
                for (JsonElement i : imagenes) {
                    if (i.getAsJsonObject().get("Id_bmc_imagen").getAsString().equals(id)) {
                        imagenes.remove(i);
                        Files.deleteIfExists(carpeta.resolve(archivo(i.getAsJsonObject())));
                        return ok(JsonNull.INSTANCE);
                    }
                }
                return error("No existe la imagen " + id);
            }
            case "GetResumenDetalladoBienesImagenesPorRCAB": {
                JsonArray faltantes = new JsonArray();
                for (JsonObject u : unidades(valor)) {
                    for (JsonObject b : bienesDe(u)) {
                        String imgBien = ruta(b, true), imgEtiq = ruta(b, false);
                        if (imgBien.isEmpty() || imgEtiq.isEmpty()) {
                            JsonObject f = ubicacion(b);
                            f.add("NNI", b.get("NNI"));
                            f.add("Descripcion", b.get("Descripcion"));
                            f.addProperty("IMG_BIEN", imgBien);
                            f.addProperty("IMG_ETIQ", imgEtiq);
                            faltantes.add(f);
                        }
                    }
                }
                return ok(faltantes);
            }
            case "GetResumenBienesImagenesPorRCAB":
            case "GetResumenBienesImagenes": {
                Map<String, JsonObject> resumen = new LinkedHashMap<>();
                List<JsonObject> conjunto = metodo.endsWith("PorRCAB") ? unidades(valor) : lista("bienes");
                for (JsonObject u : conjunto) {
                    JsonObject r = ubicacion(u);
                    resumen.putIfAbsent(r.toString(), r);
                }
                for (JsonObject r : resumen.values()) {
                    List<JsonObject> bienes = bienesDe(r);
                    int conBien = 0, conEtiqueta = 0;
                    for (JsonObject b : bienes) {
                        conBien += ruta(b, true).isEmpty() ? 0 : 1;
                        conEtiqueta += ruta(b, false).isEmpty() ? 0 : 1;
                    }
                    r.addProperty("BIENES", bienes.size());
                    r.addProperty("IMG_BIEN", conBien);
                    r.addProperty("IMG_ETIQUETA", conEtiqueta);
                }
                return ok(gson.toJsonTree(resumen.values()));
            }
            default:
                return null;
        }
    }

    private JsonObject cargar(JsonObject carga) throws IOException {
        String nni = texto(carga, "NNI");
        if (bien(nni) == JsonNull.INSTANCE) {
            return error("No existe el bien " + nni);
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(texto(carga, "fileBytes"));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            return error("La imagen no es válida");
        }
        int id = ++ultimoId;
        String nombre = nni + "_" + texto(carga, "Tipo") + "_" + id + ".jpg";
        Files.write(carpeta.resolve(nombre), bytes);
        JsonObject imagen = new JsonObject();
        imagen.addProperty("Id_bmc_imagen", id);
        imagen.addProperty("Path", RUTA_IMAGENES + nombre);
        imagen.addProperty("Fecha_carga", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        imagen.add("Id_usuario_registro", carga.get("Id_usuario"));
        imagen.addProperty("NNI", nni);
        imagen.addProperty("Tipo", texto(carga, "Tipo"));
        imagenes.add(imagen);
        return ok(imagen);
    }

    private List<JsonObject> lista(String nombre) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : datos.getAsJsonArray(nombre)) {
            l.add(e.getAsJsonObject());
        }
        return l;
    }

    private List<JsonObject> unidades(String matricula) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject u : lista("unidades")) {
            if (u.get("Matricula").getAsString().equals(matricula)) {
                l.add(u);
            }
        }
        return l;
    }

    private JsonElement bien(String nni) {
        for (JsonObject b : lista("bienes")) {
            if (b.get("NNI").getAsString().equals(nni)) {
                return b;
            }
        }
        return JsonNull.INSTANCE;
    }

    private List<JsonObject> bienesDe(JsonObject unidad) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : lista("bienes")) {
            if (ubicacion(b).equals(ubicacion(unidad))) {
                l.add(b);
            }
        }
        return l;
    }

    private List<JsonObject> imagenes(String nni) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement i : imagenes) {
            if (i.getAsJsonObject().get("NNI").getAsString().equals(nni)) {
                l.add(i.getAsJsonObject());
            }
        }
        return l;
    }

    /** The path of the asset's photo (BIEN) or label photo (any other type), or "" when it has none. */
    private String ruta(JsonObject bien, boolean deBien) {
        for (JsonObject i : imagenes(bien.get("NNI").getAsString())) {
            if (i.get("Tipo").getAsString().equals("BIEN") == deBien) {
                return i.get("Path").getAsString();
            }
        }
        return "";
    }

    /** UI, CC, DIV and SUBDIV of a unit (Unidad_RCAB), of an asset (Mobiliario) or of a summary row. */
    private static JsonObject ubicacion(JsonObject o) {
        JsonObject r = new JsonObject();
        r.add("UI", primero(o, "UI", "Unidad_informacion"));
        r.add("CC", primero(o, "CC", "Centro_costo_orig"));
        r.add("DIV", primero(o, "DIV", "Div", "Division"));
        r.add("SUBDIV", primero(o, "SUBDIV", "Subdiv", "Subdivision"));
        return r;
    }

    private static JsonElement primero(JsonObject o, String... nombres) {
        for (String n : nombres) {
            if (o.has(n)) {
                return o.get(n);
            }
        }
        return JsonNull.INSTANCE;
    }

    private static String archivo(JsonObject imagen) {
        String path = imagen.get("Path").getAsString();
        return path.substring(path.lastIndexOf('\\') + 1);
    }

    private static String texto(JsonObject o, String nombre) {
        return o.has(nombre) && !o.get(nombre).isJsonNull() ? o.get(nombre).getAsString() : "";
    }

    private JsonObject ok(JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.addProperty("data", data.isJsonNull() ? null : gson.toJson(data));
        r.add("error", JsonNull.INSTANCE);
        r.addProperty("ok", true);
        return r;
    }

    private JsonObject error(String mensaje) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 400);
        r.add("data", JsonNull.INSTANCE);
        r.addProperty("error", mensaje);
        r.addProperty("ok", false);
        return r;
    }
}
