package mx.dramelor.sistemainventarioimss;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Scans a code with the device camera and returns its text to the caller under "NNI" with
 * RESULT_OK.
 */
public class LectruaQRActivity extends AppCompatActivity {

    private SurfaceView cameraView;
    private CameraSource cameraSource;
    private String nni;
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Configuramos la ventan
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must be called before setContentView, or requestWindowFeature throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle("Escanear QR del Bien");
        setContentView(R.layout.activity_lectrua_q_r);

        //Elementos xml
        cameraView = findViewById(R.id.camaraView);

        initQR();
    }

    /**
     * Runs again after the permission is granted; it builds a new detector and camera and adds
     * another surface callback.
     */
    public void initQR() {
        //Inicializamos el detector de codigo de barra
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS).build();

        //Can even specify a resolution for the camara view
        //Iniciamos la camara por medio de un servicio
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true).build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                //Checking camara permission
                if (ActivityCompat.checkSelfPermission(LectruaQRActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    //Solo se vuelve a pedir el permiso si el sistema indica que se debe explicar al usuario
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                        // The permission is only requested when the system wants a rationale
                        // shown; otherwise the preview stays empty.
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                } else {
                    try {
                        cameraSource.start(cameraView.getHolder());
                    } catch (IOException ie) {
                        Log.e("CAMERA SOURCE", ie.getMessage());
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The camera is released together with the surface, so it cannot be restarted
                // after this without calling initQR again.
                cameraSource.stop();
                cameraSource.release();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // This runs on the detector's thread, not the UI thread, once per processed frame.
                final SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();

                if (barcodeSparseArray.size() > 0) {
                    //Obtenemos el valor codificado en el QR
                    nni = barcodeSparseArray.valueAt(0).displayValue.toString();

                    //Obtenemos el objejto original para configurarlo y regresarlo a la actividad anterior
                    Intent i = getIntent();
                    i.putExtra("NNI",nni);
                    setResult(RESULT_OK,i);
                    finish();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA){
            // grantResults is read without a length check; a cancelled request leaves it empty.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                //If user presses deny
                Toast.makeText(this, "Debe autorizar el uso de la camara.", Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                initQR();
            }
        }
    }

}
