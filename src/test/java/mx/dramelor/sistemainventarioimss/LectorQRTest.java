/*
 * Robolectric tests for the two QR screens. detectar finds the barcode processor inside
 * LectruaQRActivity by reflection and hands it a one-barcode detection, as the phone's barcode
 * engine would. buscar performs that reflective search and also locates the Camera. superficie
 * replays the SurfaceView callbacks that occur when the screen shows or goes away. The camera test
 * checks that preview runs after the permission grant and again after the surface is rebuilt, and
 * that a detection returns the NNI and finishes the activity.
 */
package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

public class LectorQRTest extends PruebaApp {

    /**
     * Hands the scanner's barcode processor the detection that the phone's barcode engine would
     * deliver for a QR code holding the text.
     */
    @SuppressWarnings("unchecked")
    static void detectar(LectruaQRActivity lector, String texto) throws Exception {
        // Depth 4 lets the search go up to four field hops from the activity to reach the
        // processor.
        Detector.Processor<Barcode> procesador = (Detector.Processor<Barcode>) buscar(lector, Detector.Processor.class, 4);
        assertNotNull(procesador);
        Barcode b = new Barcode();
        b.displayValue = texto;
        SparseArray<Barcode> detectados = new SparseArray<>();
        // Key 0 holds the only barcode, and only displayValue is set on it.
        detectados.put(0, b);
        procesador.receiveDetections(new Detector.Detections<>(detectados, new Frame.Metadata(), true));
    }

    /** Finds, through the fields of the object and of what they hold, a value of the type. */
    private static Object buscar(Object o, Class<?> tipo, int nivel) throws IllegalAccessException {
        // Depth-first: the object itself is tested, then every non-static, non-primitive field of
        // its class and superclasses is searched with one level less. The first hit wins, and null
        // means nothing within nivel.
        if (tipo.isInstance(o)) {
            return o;
        }
        // The walk stops at the first superclass in android. or java., so fields inherited from
        // Activity are skipped; at nivel 0 only the object itself is tested.
        for (Class<?> c = o.getClass(); nivel > 0 && c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                // Needed to read private fields.
                f.setAccessible(true);
                Object v = f.get(o);
                Object r = v == null ? null : buscar(v, tipo, nivel - 1);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void zxingScreenOpensWithItsLayout() {
        LecturaQRZxing a = Robolectric.buildActivity(LecturaQRZxing.class).setup().get();
        assertNotNull(a.findViewById(R.id.zxing_barcode_scanner));
        assertEquals(DecoratedBarcodeView.class, a.findViewById(R.id.zxing_barcode_scanner).getClass());
    }

    /** The surface comes and goes as on a phone: when the screen shows and after the home button. */
    private static void superficie(SurfaceView vista, boolean creada) {
        // Every registered holder callback is invoked, as the system does when the surface is
        // created or destroyed.
        for (SurfaceHolder.Callback c : shadowOf(vista).getFakeSurfaceHolder().getCallbacks()) {
            if (creada) {
                c.surfaceCreated(vista.getHolder());
            } else {
                c.surfaceDestroyed(vista.getHolder());
            }
        }
    }

    @Test
    public void scannerAsksForTheCameraAndStartsItAgainOnReturn() throws Exception {
        Camera.CameraInfo trasera = new Camera.CameraInfo();
        trasera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera is registered first so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, trasera);
        LectruaQRActivity a = Robolectric.buildActivity(LectruaQRActivity.class).setup().get();
        SurfaceView vista = a.findViewById(R.id.camaraView);
        superficie(vista, true);
        // The first surface creation asks for CAMERA, as the permission is not yet granted.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Depth 2: the Camera is found within two levels of the activity's fields.
        assertTrue(shadowOf((Camera) buscar(a, Camera.class, 2)).isPreviewing());
        // Destroying and recreating the surface mimics leaving by the home button and returning;
        // preview must be running again afterwards.
        superficie(vista, false);
        superficie(vista, true);
        assertTrue(shadowOf((Camera) buscar(a, Camera.class, 2)).isPreviewing());
        detectar(a, "100002");
        assertEquals("100002", shadowOf(a).getResultIntent().getStringExtra("NNI"));
        assertTrue(a.isFinishing());
    }
}
