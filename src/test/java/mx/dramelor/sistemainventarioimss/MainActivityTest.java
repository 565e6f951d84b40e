/*
 * Robolectric tests of MainActivity. abrirMain signs in and opens the screen. buscar types an NNI,
 * taps Buscar and returns the started intent, and the other test classes use both helpers to reach
 * the details and list screens. The tests cover the header and the refresh of stored units,
 * closing without a session, search validation, and the details intent with its images. They also
 * cover a failed image call and the QR scan path through LectruaQRActivity, with a denied and then
 * granted camera permission.
 */
package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import mx.dramelor.sistemainventarioimss.pojos.Mobiliario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PruebaApp {

    static MainActivity abrirMain() throws Exception {
        // A session must exist first, otherwise MainActivity closes at once, as
        // withoutASessionItCloses shows.
        iniciarSesion();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the NNI, taps Buscar and returns the intent that opens the details. */
    static Intent buscar(String nni) throws Exception {
        MainActivity a = abrirMain();
        ((EditText) a.findViewById(R.id.txtNNI_I)).setText(nni);
        a.findViewById(R.id.btnBuscar).performClick();
        return esperarSiguiente(a);
    }

    @Test
    public void showsTheUserAndVersionAndRefreshesTheUnits() throws Exception {
        iniciarSesion();
        // Units are set to an empty list so the wait below can only end once the screen has stored
        // them again with unit 350101.
        preferencias().edit().putString("Unidades_RCAB", "[]").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("López Hernández María Elena", ((TextView) a.findViewById(R.id.txtRcabLogueado)).getText().toString());
        assertEquals("V1.0.3", ((TextView) a.findViewById(R.id.txtVersion)).getText().toString());
        esperar(() -> preferencias().getString("Unidades_RCAB", "").contains("\"UI\":\"350101\""));
        assertFalse(a.progressCDI.isShowing());
    }

    @Test
    public void withoutASessionItCloses() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No ha iniciado sesión", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchRejectsAnEmptyOrUnknownNni() throws Exception {
        MainActivity a = abrirMain();
        // The empty field is rejected at once, while the unknown NNI needs esperarToast because
        // its answer comes back later.
        a.findViewById(R.id.btnBuscar).performClick();
        assertEquals("Escriba un NNI para buscar el bien", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.txtNNI_I)).setText("999999");
        a.findViewById(R.id.btnBuscar).performClick();
        esperarToast("No se encontró el bien");
        assertFalse(a.progressCDI.isShowing());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void knownNniOpensTheDetailsWithItsImages() throws Exception {
        subirImagen("100003", "ETIQUETA");
        Intent i = buscar("100003");
        assertEquals(DetallesBienActivity.class.getName(), i.getComponent().getClassName());
        Mobiliario m = new Gson().fromJson(i.getStringExtra("objMob"), Mobiliario.class);
        assertEquals("Archivero de 4 gavetas", m.Descripcion);
        // The label photo uploaded above travels inside the objMob extra.
        assertEquals("ETIQUETA", m.Imagenes.get(0).Tipo);
    }

    @Test
    public void aFailedImageCallClosesTheProgressDialog() throws Exception {
        MainActivity a = abrirMain();
        // The start-up load must end first, so the dialog checked at the end belongs to the
        // search.
        esperar(() -> !a.progressCDI.isShowing());
        String ruta = "/WCFInventario.svc/RestService/getImagenesBien/";
        // This handler closes the exchange without answering, so the image request fails and the
        // expected toast begins with the request-timeout text.
        servidor.createContext(ruta, ex -> ex.close());
        try {
            ((EditText) a.findViewById(R.id.txtNNI_I)).setText("100001");
            a.findViewById(R.id.btnBuscar).performClick();
            esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Se agotó el tiempo de espera de la solicitud."));
        } finally {
            // Removed in finally so later tests get the normal route even if the wait fails.
            servidor.removeContext(ruta);
        }
        assertFalse(a.progressCDI.isShowing());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void scannedQrIsSearchedAndCancelledScanIsReported() throws Exception {
        MainActivity a = abrirMain();
        a.findViewById(R.id.btnEscanearQR).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a).getNextStartedActivity();
        // Request code 100 with a denied result must only show the denial toast.
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera Permission Denied", ShadowToast.getTextOfLatestToast());
        // After a real grant, the next click starts the scanner without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.btnEscanearQR).performClick();
        Intent qr = shadowOf(a).getNextStartedActivity();
        assertEquals(LectruaQRActivity.class.getName(), qr.getComponent().getClassName());
        LectruaQRActivity lector = Robolectric.buildActivity(LectruaQRActivity.class, qr).setup().get();
        LectorQRTest.detectar(lector, "100001");
        assertTrue(lector.isFinishing());
        // The scanner's own result code and intent are fed back, so MainActivity puts the NNI in
        // the field and searches it.
        shadowOf(a).receiveResult(qr, shadowOf(lector).getResultCode(), shadowOf(lector).getResultIntent());
        assertEquals("100001", ((EditText) a.findViewById(R.id.txtNNI_I)).getText().toString());
        assertEquals(DetallesBienActivity.class.getName(), esperarSiguiente(a).getComponent().getClassName());

        a.findViewById(R.id.btnEscanearQR).performClick();
        // A cancelled scan with no data gives the read-failure toast.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("No se pudo leer el QR", ShadowToast.getTextOfLatestToast());
    }
}
