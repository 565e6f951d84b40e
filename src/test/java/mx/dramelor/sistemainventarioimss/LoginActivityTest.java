/*
 * Robolectric tests of the sign-in screen, which lanzar starts as a launcher would, by resolving
 * the manifest's single MAIN/LAUNCHER activity. entrar fills both fields and taps the button. The
 * tests cover empty fields, a wrong password, and a good sign-in that stores the user and units in
 * preferences before opening MainActivity. A last test shows that a stored session skips the form.
 */
package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class LoginActivityTest extends PruebaApp {

    /** Starts the activity that the manifest names as launcher, as the phone's launcher does. */
    private LoginActivity lanzar() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(i, 0);
        // Exactly one launcher activity must exist; the cast below also fails unless it is
        // LoginActivity.
        assertEquals(1, r.size());
        i.setClassName(r.get(0).activityInfo.packageName, r.get(0).activityInfo.name);
        return (LoginActivity) Robolectric.buildActivity(Class.forName(r.get(0).activityInfo.name).asSubclass(Activity.class), i).setup().get();
    }

    private void entrar(LoginActivity a, String usuario, String password) {
        ((EditText) a.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) a.findViewById(R.id.txtPassword)).setText(password);
        a.findViewById(R.id.btnIniciarSesion).performClick();
    }

    @Test
    public void launcherShowsTheSignInForm() throws Exception {
        LoginActivity a = lanzar();
        assertNotNull(a.findViewById(R.id.txtUsuario));
        assertNotNull(a.findViewById(R.id.txtPassword));
        assertTrue(((Button) a.findViewById(R.id.btnIniciarSesion)).isShown());
    }

    @Test
    public void emptyFieldsAreRejectedBeforeAnyCall() throws Exception {
        LoginActivity a = lanzar();
        // Each empty field is refused with its own toast, and the progress dialog is never left
        // showing.
        entrar(a, "", PASSWORD);
        esperarToast("El usuario es requerido");
        entrar(a, USUARIO, "");
        esperarToast("La contraseña es requerida");
        assertFalse(a.progressCDI.isShowing());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        LoginActivity a = lanzar();
        entrar(a, USUARIO, "otra");
        esperarToast("Usuario o contraseña incorrectos");
        // A rejected password stores nothing and leaves the screen open.
        assertEquals("", preferencias().getString("Usuario", ""));
        assertFalse(a.isFinishing());
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenMain() throws Exception {
        LoginActivity a = lanzar();
        entrar(a, USUARIO, PASSWORD);
        Intent siguiente = esperarSiguiente(a);
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        // Preferences hold the user and units as JSON, so one key and value is matched as a
        // substring instead of the whole text.
        assertTrue(preferencias().getString("Usuario", "").contains("\"Matricula\":\"99001122\""));
        assertTrue(preferencias().getString("Unidades_RCAB", "").contains("\"CC\":\"350200\""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void storedSessionGoesStraightToMain() throws Exception {
        // With a session already in preferences, building LoginActivity must forward to
        // MainActivity and finish with no input.
        iniciarSesion();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
