/*
 * Reuses the ZXing embedded library's CaptureActivity for barcode scanning, and sets this app's
 * own layout after the base class has finished its setup.
 */
package mx.dramelor.sistemainventarioimss;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class LecturaQRZxing extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lectura_q_r_zxing);
    }
}
