/*
 * Robolectric tests for the asset details screen, each reaching it as a user would.
 * MainActivityTest.buscar searches an NNI in MainActivity, and the intent it yields starts
 * DetallesBienActivity. The tests check every field shown and which capture buttons appear for
 * owners and others. For the camera path, abrirCamara handles the permission prompt and returns
 * the capture intent, and tomarFoto writes a JPEG into the activity's photo file and feeds the
 * result back. Further tests cover a capture that spans an activity recreation, and the WCF date
 * helpers.
 */
package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.util.TimeZone;

import mx.dramelor.sistemainventarioimss.pojos.Mobiliario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DetallesBienActivityTest extends PruebaApp {

    /** Finds the asset from MainActivity and opens the details screen it asks for. */
    static ActivityController<DetallesBienActivity> detalles(String nni) throws Exception {
        // The controller is handed back only once progressCDI is no longer showing, so the
        // screen's loading has finished before any assertion.
        ActivityController<DetallesBienActivity> c = Robolectric.buildActivity(DetallesBienActivity.class, MainActivityTest.buscar(nni)).setup();
        esperar(() -> !c.get().progressCDI.isShowing());
        return c;
    }

    static Button boton(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void showsEveryFieldAndTheOwnersCaptureButtons() throws Exception {
        DetallesBienActivity a = detalles("100001").get();
        Mobiliario m = new Gson().fromJson(a.getIntent().getStringExtra("objMob"), Mobiliario.class);
        // ids and esperados are parallel arrays: the TextView at position i must show the text at
        // position i, so adding a field means adding to both at the same index.
        int[] ids = {R.id.txtNni, R.id.txtUnidadNegocio, R.id.txtDescripcion_I, R.id.txtComplementoDesc, R.id.txtModelo,
                R.id.txtSerie, R.id.txtFabricante, R.id.txtCategoria, R.id.txtUOper, R.id.txtUInfo, R.id.txtDescUOper,
                R.id.txtCentroCosto, R.id.txtDescrCentroCosto, R.id.txtDiv, R.id.txtSubdiv, R.id.txtUbicacion, R.id.txtSR,
                R.id.txtCosto, R.id.txtNumActa, R.id.txtNombreRCAB, R.id.txtNumAlta, R.id.txtContrato,
                R.id.txtFechaAdquisicion, R.id.txtFechaUltMov, R.id.txtNumMov, R.id.txtMatricula, R.id.txtNombreUsuario};
        // Both dates keep a trailing space, the form getDateSinHora returns, as wcfDateHelpers
        // shows.
        String[] esperados = {"100001", "IMSS", "Escritorio metálico", "Color gris", "EM-120", "S100001", "Muebles del Norte",
                "Equipo", "3501", "350101", "HGZ No. 1", "350100", "Urgencias", "01", "01", "Planta baja", "SR001", "4500.00",
                "A-100001", "Dr. Juan Pérez", "AL001", "C-2019-01", "12/03/2020 ", "05/01/2023 ", "M001", "99001122",
                "Usuario 99001122"};
        String[] mostrados = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mostrados[i] = ((TextView) a.findViewById(ids[i])).getText().toString();
        }
        assertArrayEquals(esperados, mostrados);
        // m is read back from the objMob extra the search placed in the intent, so this checks the
        // intent payload rather than the screen.
        assertEquals("100001", m.NNI);
        assertEquals("NNI: 100001", a.getTitle().toString());
        assertEquals("Imagen bien", boton(a, R.id.btnImgBien).getText().toString());
        assertEquals("Imagen etiqueta", boton(a, R.id.btnImgEtiqueta).getText().toString());
        assertTrue(boton(a, R.id.btnImgBien).isShown() && boton(a, R.id.btnImgEtiqueta).isShown());
    }

    @Test
    public void aNonOwnerSeesOnlyTheExistingPhotos() throws Exception {
        // Only a label photo exists for 100003, which is not the user's asset, so the asset-photo
        // button is hidden and the label button offers viewing instead of capturing.
        subirImagen("100003", "ETIQUETA");
        DetallesBienActivity a = detalles("100003").get();
        assertEquals(View.GONE, boton(a, R.id.btnImgBien).getVisibility());
        assertEquals("Ver etiqueta", boton(a, R.id.btnImgEtiqueta).getText().toString());
        assertEquals(View.VISIBLE, boton(a, R.id.btnImgEtiqueta).getVisibility());

        Intent propio = MainActivityTest.buscar("100001");
        // With Unidades_RCAB emptied, even the user's own asset 100001 gets no capture buttons;
        // commit writes synchronously so the next activity reads the new value.
        preferencias().edit().putString("Unidades_RCAB", "").commit();
        DetallesBienActivity sinUnidades = Robolectric.buildActivity(DetallesBienActivity.class, propio).setup().get();
        esperar(() -> !sinUnidades.progressCDI.isShowing());
        assertEquals(View.GONE, boton(sinUnidades, R.id.btnImgBien).getVisibility());
        assertEquals(View.GONE, boton(sinUnidades, R.id.btnImgEtiqueta).getVisibility());
    }

    /** Asks for the camera and returns the intent that opens the phone's camera app. */
    static Intent abrirCamara(DetallesBienActivity a, int boton) {
        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the shadow package manager,
        // so the screen's capture intent resolves.
        ComponentName camara = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(camara);
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(camara, filtro);
        // Checked before the click because without the permission the click first requests CAMERA.
        // The activity started by that path is then popped, and the grant is replayed with request
        // code 100.
        boolean pedir = a.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        a.findViewById(boton).performClick();
        if (pedir) {
            assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(a).getNextStartedActivity();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            a.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Peek leaves the capture intent queued, so tomarFoto can still pop it before the preview
        // appears.
        Intent captura = shadowOf(a).peekNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
        Uri uri = captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must carry this FileProvider authority, which is what the capture writes
        // to.
        assertEquals("com.codepath.fileprovider", uri.getAuthority());
        return captura;
    }

    /** Answers the capture as the phone's camera app and returns what the screen starts next. */
    static Intent tomarFoto(DetallesBienActivity a, int boton, int resultado) throws Exception {
        Intent captura = abrirCamara(a, boton);
        shadowOf(a).getNextStartedActivity();
        // No camera app runs, so the JPEG is written into photoFile by hand before the result is
        // delivered.
        Files.write(a.photoFile.toPath(), jpeg());
        shadowOf(a).receiveResult(captura, resultado, null);
        // Null when the screen starts nothing, as after a cancelled capture.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void takingAPhotoOpensThePreviewToUploadIt() throws Exception {
        DetallesBienActivity a = detalles("100002").get();
        Intent vista = tomarFoto(a, R.id.btnImgBien, Activity.RESULT_OK);
        assertEquals(PreviewFoto.class.getName(), vista.getComponent().getClassName());
        assertEquals("Carga", vista.getStringExtra("Pantalla"));
        assertEquals("100002", vista.getStringExtra("NNI"));
        assertEquals(DetallesBienActivity.REQUEST_FOTO_BIEN, vista.getIntExtra("Tipo", 0));
        assertTrue(vista.getBooleanExtra("bienUsuario", false));
        assertEquals(a.photoFile.getAbsolutePath(), vista.getStringExtra("file"));

        // A cancelled capture opens no preview and only shows the toast checked next.
        assertEquals(null, tomarFoto(a, R.id.btnImgBien, Activity.RESULT_CANCELED));
        assertEquals("No se capturó ninguna imagen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoTakenWhileTheAppWasRecreatedStillOpensThePreview() throws Exception {
        ActivityController<DetallesBienActivity> c = detalles("100002");
        abrirCamara(c.get(), R.id.btnImgBien);
        // The request code and file path are saved before recreate so the result can be dispatched
        // to the new instance, which must still send the same file to the preview.
        int codigo = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;
        String archivo = c.get().photoFile.getAbsolutePath();
        c.recreate();
        c.get().getActivityResultRegistry().dispatchResult(codigo, Activity.RESULT_OK, null);
        Intent vista = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(DetallesBienActivity.REQUEST_FOTO_BIEN, vista.getIntExtra("Tipo", 0));
        assertEquals(archivo, vista.getStringExtra("file"));
    }

    @Test
    public void wcfDateHelpers() {
        // The zone is fixed because the formatted day depends on it: 1584014400000 ms is 12:00 UTC
        // on 12 March 2020, 06:00 in this zone, so the day stays 12/03/2020.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        assertEquals("12/03/2020", DetallesBienActivity.getNormalDateFromWCF("/Date(1584014400000)/"));
        assertEquals(1584014400000L, DetallesBienActivity.getDateFromWCF("/Date(1584014400000)/").getTime());
        assertEquals("12/03/2020 ", DetallesBienActivity.getDateSinHora("12/03/2020 00:00:00"));
        // Input with no space after the date yields an empty string.
        assertEquals("", DetallesBienActivity.getDateSinHora("12/03/2020"));
    }
}
