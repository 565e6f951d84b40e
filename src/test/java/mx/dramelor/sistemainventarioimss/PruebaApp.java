/*
 * Base for the app's Robolectric tests. Before each test it makes sure the stub server is running
 * and empties FileProvider's cache. Its static helpers reach the services as the app would:
 * iniciarSesion stores a session, subirImagen stores an image without the UI, and esperar and its
 * two variants let asynchronous work finish on the paused main looper. Once started, the server is
 * never stopped, so its in-memory images last for the whole JVM run.
 */
package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mx.dramelor.sistemainventarioimss.interfaces.AdminService;
import mx.dramelor.sistemainventarioimss.interfaces.InventarioService;
import mx.dramelor.sistemainventarioimss.pojos.CargaImagen;
import mx.dramelor.sistemainventarioimss.pojos.Login;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;
import mx.dramelor.sistemainventarioimss.pojos.WCFUsuario;
import mx.dramelor.sistemainventarioimss.pojos.WCFValidaUsuario;
import mx.dramelor.sistemainventarioimss.utils.ClaseGlobal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import wcf.ServidorWCF;

/**
 * Shared by the tests: one stub server (stubs/) for the whole run on the port that the app's
 * URLs name, the sample user of stubs/datos.json, and waiting on the paused main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    /**
     * Must match a user and password in stubs/datos.json, since the stub's Login compares against
     * that file.
     */
    static final String USUARIO = "rcab01";
    static final String PASSWORD = "Inventario2026";

    /**
     * Static because JUnit makes a new instance for each test; the null check below starts the
     * server only once.
     */
    static HttpServer servidor;

    @Before
    public void iniciarServidor() throws Exception {
        if (servidor == null) {
            // Integer.getInteger reads the stub.port system property. When it is unset, the null
            // unboxes into a NullPointerException and the test fails here.
            servidor = ServidorWCF.iniciar(Integer.getInteger("stub.port"), Paths.get("stubs/datos.json"));
        }
        // FileProvider keeps each authority's roots for the process, while each test gets new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Builds a new client on each call, with Gson for the bodies. Callers use execute(), so
     * requests block the test thread.
     */
    static InventarioService servicio() {
        return new Retrofit.Builder().baseUrl(ClaseGlobal.getURL())
                .addConverterFactory(GsonConverterFactory.create()).build().create(InventarioService.class);
    }

    static SharedPreferences preferencias() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.preferences_file), Context.MODE_PRIVATE);
    }

    /** Stores the session of the sample user as LoginActivity does, from the services' answers. */
    static void iniciarSesion() throws IOException {
        Login l = new Login();
        l.Usuario = USUARIO;
        l.Password = PASSWORD;
        AdminService admin = new Retrofit.Builder().baseUrl(ClaseGlobal.getmURL_ADMIN())
                .addConverterFactory(GsonConverterFactory.create()).build().create(AdminService.class);
        // Each answer's data is a JSON string that is parsed again. For credentials the stub
        // rejects, data is null, Gson returns null, and u.Usuario throws.
        WCFUsuario u = new Gson().fromJson(admin.Login(l).execute().body().data, WCFUsuario.class);
        // The stub returns, as UNIDADES_RCAB, the units whose Matricula equals the one sent.
        WCFValidaUsuario v = new Gson().fromJson(servicio().validaUsuario(u.Usuario.Matricula).execute().body().data, WCFValidaUsuario.class);
        // commit() writes before it returns, so the values are stored when the next activity
        // starts.
        preferencias().edit().putString("Usuario", new Gson().toJson(u.Usuario))
                .putString("Unidades_RCAB", new Gson().toJson(v.UNIDADES_RCAB)).commit();
    }

    /** A real JPEG picture, as a phone's camera writes it. */
    static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black. 1600×1200 is the size PreviewFotoTest expects to be
        // scaled to 1200×900.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static WCFResultGenerico subirImagen(String nni, String tipo) throws IOException {
        // Uses standard Base64 without line breaks, which the stub's MIME decoder also accepts.
        String bytes = Base64.getEncoder().encodeToString(jpeg());
        // When the stub refuses, the returned body carries ok false and an error message, as for
        // an unknown NNI.
        return servicio().cargaImagenBien(new CargaImagen(nni, tipo, 7, "foto.jpg", bytes)).execute().body();
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    static void esperar(BooleanSupplier condicion) {
        // The condition is checked before each pass, so one that already holds returns without
        // running the looper.
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < fin);
            // In paused looper mode, posted tasks run only when idle() is called. The short sleep
            // gives background network threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static void esperarToast(String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent esperarSiguiente(Activity a) {
        // peek leaves the intent queued and getNext then removes it, so a later call sees the next
        // activity started.
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }
}
