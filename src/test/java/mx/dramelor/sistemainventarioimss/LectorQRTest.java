package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LectorQRTest extends PruebaApp {

    /**
     * Hands the scanner's barcode processor the detection that the phone's barcode engine would
     * deliver for a QR code holding the text.
     */
    @SuppressWarnings("unchecked")
    static void detectar(LectruaQRActivity lector, String texto) throws Exception {
        Detector.Processor<Barcode> procesador = (Detector.Processor<Barcode>) buscar(lector, Detector.Processor.class, 4);
        assertNotNull(procesador);
        Barcode b = new Barcode();
        b.displayValue = texto;
        SparseArray<Barcode> detectados = new SparseArray<>();
        detectados.put(0, b);
        procesador.receiveDetections(new Detector.Detections<>(detectados, new Frame.Metadata(), true));
    }

    /** Finds, through the fields of the object and of what they hold, a value of the type. */
    private static Object buscar(Object o, Class<?> tipo, int nivel) throws IllegalAccessException {
        if (tipo.isInstance(o)) {
            return o;
        }
        for (Class<?> c = o.getClass(); nivel > 0 && c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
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
}
