package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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

    static final String USUARIO = "rcab01";
    static final String PASSWORD = "Inventario2026";

    static HttpServer servidor;

    @Before
    public void iniciarServidor() throws IOException {
        if (servidor == null) {
            servidor = ServidorWCF.iniciar(Integer.getInteger("stub.port"), Paths.get("stubs/datos.json"));
        }
    }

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
        WCFUsuario u = new Gson().fromJson(admin.Login(l).execute().body().data, WCFUsuario.class);
        WCFValidaUsuario v = new Gson().fromJson(servicio().validaUsuario(u.Usuario.Matricula).execute().body().data, WCFValidaUsuario.class);
        preferencias().edit().putString("Usuario", new Gson().toJson(u.Usuario))
                .putString("Unidades_RCAB", new Gson().toJson(v.UNIDADES_RCAB)).commit();
    }

    static WCFResultGenerico subirImagen(String nni, String tipo) throws IOException {
        return servicio().cargaImagenBien(new CargaImagen(nni, tipo, 7, "foto.jpg", "/9j/4AAQSkZJRg==")).execute().body();
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void esperarToast(String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent esperarSiguiente(Activity a) {
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }
}
