/*
 * Robolectric tests that drive the PreviewFoto screen against the stub WCF server that PruebaApp
 * starts. Each test checks both the screen and what the server now holds. The screen is opened
 * either from an intent built by carga, with a temporary camera JPEG, or from the intent that
 * DetallesBienActivity starts, caught with esperarSiguiente. aceptar returns the one button whose
 * label and action change with the mode. Results are read back through imagenes and by fetching
 * the stored file over HTTP. The server is shared by the whole run and keeps uploads in memory, so
 * images stored by one test stay visible to later ones.
 */
package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mx.dramelor.sistemainventarioimss.pojos.ImagenMobiliario;
import mx.dramelor.sistemainventarioimss.utils.ClaseGlobal;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class PreviewFotoTest extends PruebaApp {

    /**
     * Fetches the asset's images synchronously. The reply's data field is itself a JSON string, so
     * it is parsed a second time into the list. The stub appends uploads, so the list comes in
     * upload order.
     */
    static List<ImagenMobiliario> imagenes(String nni) throws Exception {
        String data = servicio().getImagenesBMC(nni).execute().body().data;
        return new Gson().fromJson(data, new TypeToken<List<ImagenMobiliario>>() {}.getType());
    }

    /** Opens the preview in "Carga" mode as DetallesBienActivity does, with a picture the camera took. */
    static PreviewFoto carga(String nni, int tipo) throws Exception {
        iniciarSesion();
        // The JVM deletes the file when it exits. The file holds the 1600×1200 JPEG from jpeg().
        File foto = File.createTempFile("photo", ".jpg");
        foto.deleteOnExit();
        Files.write(foto.toPath(), jpeg());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewFoto.class).putExtra("Pantalla", "Carga")
                .putExtra("file", foto.getAbsolutePath()).putExtra("NNI", nni).putExtra("Tipo", tipo).putExtra("bienUsuario", true);
        // setup() takes the activity through create, start and resume, so the screen is showing
        // before the test clicks.
        return Robolectric.buildActivity(PreviewFoto.class, i).setup().get();
    }

    static Button aceptar(Activity a) {
        return a.findViewById(R.id.btnAceptar);
    }

    @Test
    public void uploadingTheLabelPhotoSendsItScaledAndTheDetailsShowIt() throws Exception {
        ActivityController<DetallesBienActivity> detalles = DetallesBienActivityTest.detalles("100002");
        Intent vista = DetallesBienActivityTest.tomarFoto(detalles.get(), R.id.btnImgEtiqueta, Activity.RESULT_OK);
        PreviewFoto p = Robolectric.buildActivity(PreviewFoto.class, vista).setup().get();
        // The 1600×1200 camera picture is expected at 1200×900: three quarters of each side,
        // keeping its 4:3 ratio.
        assertEquals(1200, p.resizedBitmap.getWidth());
        assertEquals(900, p.resizedBitmap.getHeight());
        assertEquals("Cargar la imagen", aceptar(p).getText().toString());
        aceptar(p).performClick();
        // The upload finishes in the background, so esperarToast runs the main looper until its
        // toast appears.
        esperarToast("Imagen cargada en el servidor");
        assertTrue(p.isFinishing());
        // get(0) is the first image the stub stored for 100002 in this run.
        ImagenMobiliario img = imagenes("100002").get(0);
        assertEquals("ETIQUETA", img.Tipo);
        // The stub copies the upload's Id_usuario into Id_usuario_registro, so this checks the
        // user id the screen sent.
        assertEquals(7, img.Id_usuario_registro);

        // The test relies on the details screen reading the images again when it is resumed.
        // esperar keeps the looper running until the label button's text changes.
        detalles.pause().resume();
        esperar(() -> "Ver etiqueta".equals(DetallesBienActivityTest.boton(detalles.get(), R.id.btnImgEtiqueta).getText().toString()));
    }

    @Test
    public void aRefusedUploadShowsTheServersErrorAndStays() throws Exception {
        // 999999 is not an asset in the stub's data. The stub answers HTTP 200 with ok false and
        // the error "No existe el bien 999999".
        PreviewFoto p = carga("999999", DetallesBienActivity.REQUEST_FOTO_BIEN);
        aceptar(p).performClick();
        esperarToast("No existe el bien 999999");
        assertFalse(p.isFinishing());
        // After the refused upload, the progress dialog is expected to be closed and the screen
        // left open.
        assertFalse(p.progressCDI.isShowing());
    }

    /**
     * Builds a touch event with one finger per x value, all at y 400, with pointer ids 0, 1 and so
     * on. downTime stays 0, while t gives each event's own time.
     */
    private static MotionEvent toque(long t, int accion, float... xs) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = 400;
        }
        return MotionEvent.obtain(0, t, accion, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void theOwnerViewsTheUploadedPhotoAndZoomsIt() throws Exception {
        PreviewFoto carga = carga("100004", DetallesBienActivity.REQUEST_FOTO_BIEN);
        aceptar(carga).performClick();
        esperarToast("Imagen cargada en el servidor");
        assertEquals("BIEN", imagenes("100004").get(0).Tipo);

        DetallesBienActivity d = DetallesBienActivityTest.detalles("100004").get();
        assertEquals("Ver bien", DetallesBienActivityTest.boton(d, R.id.btnImgBien).getText().toString());
        d.findViewById(R.id.btnImgBien).performClick();
        // Catches the intent the button starts instead of letting it run. Its Pantalla extra
        // "Muestra" selects the viewing mode.
        Intent muestra = esperarSiguiente(d);
        assertEquals("Muestra", muestra.getStringExtra("Pantalla"));
        PreviewFoto p = Robolectric.buildActivity(PreviewFoto.class, muestra).setup().get();
        ImageView img = p.findViewById(R.id.imgPreview);
        // The picture arrives later, so the looper runs until the view has a drawable.
        esperar(() -> img.getDrawable() != null);
        assertEquals("Eliminar imagen", aceptar(p).getText().toString());

        p.onTouchEvent(toque(0, MotionEvent.ACTION_DOWN, 300));
        // Pointer index 1 is packed into the action bits, so this is a second finger landing at x
        // 400 while the first stays at 300.
        p.onTouchEvent(toque(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400));
        // The fingers move apart by 80 pixels per step. At k = 5 they sit at 100 and 600, which is
        // 500 apart against the 100 they started with.
        for (int k = 1; k <= 5; k++) {
            p.onTouchEvent(toque(10 + 10 * k, MotionEvent.ACTION_MOVE, 300 - 40 * k, 400 + 40 * k));
        }
        assertTrue(img.getScaleX() > 1.5f);
        // Zoom is expected to be uniform, with both scales exactly equal.
        assertEquals(img.getScaleX(), img.getScaleY(), 0f);

        // The same intent now says the asset is not the user's, so the delete button is expected
        // to be hidden.
        muestra.putExtra("bienUsuario", false);
        PreviewFoto ajeno = Robolectric.buildActivity(PreviewFoto.class, muestra).setup().get();
        assertEquals(View.GONE, aceptar(ajeno).getVisibility());
    }

    @Test
    public void deletingAsksFirstThenRemovesThePhoto() throws Exception {
        // Stores the label photo straight through the service, skipping the camera screens.
        subirImagen("100004", "ETIQUETA");
        DetallesBienActivity d = DetallesBienActivityTest.detalles("100004").get();
        d.findViewById(R.id.btnImgEtiqueta).performClick();
        PreviewFoto p = Robolectric.buildActivity(PreviewFoto.class, esperarSiguiente(d)).setup().get();
        // The stub stores Path as a Windows path with backslashes. Turning them into slashes lets
        // File.getName take the last part on any system, and the stub serves that name under
        // /Imagenes/.
        String url = ClaseGlobal.getURL() + "/Imagenes/" + new File(p.imgMob.Path.replace('\\', '/')).getName();
        // A 200 shows the file is served before the delete.
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code());

        aceptar(p).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Desea eliminar la imagen?. No se podrá recuperar", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        // Cancelling must leave the image on the server, which the next check reads back.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        esperar(() -> !dialogo.isShowing());
        assertTrue(imagenes("100004").stream().anyMatch(i -> i.Tipo.equals("ETIQUETA")));

        // The second click is confirmed with the positive button.
        aceptar(p).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarToast("Imagen eliminada del servidor");
        assertTrue(p.isFinishing());
        assertFalse(imagenes("100004").stream().anyMatch(i -> i.Tipo.equals("ETIQUETA")));
        // Once the stub has deleted the file, its image route no longer matches and the request
        // ends in the stub's 404.
        assertEquals(404, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code());
    }
}
