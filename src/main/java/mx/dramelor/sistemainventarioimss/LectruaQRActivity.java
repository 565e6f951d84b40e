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
     * Builds the detector and the camera once; the camera starts whenever the surface is created
     * and, the first time, once the permission is granted.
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
                    //Se pide el permiso; la respuesta llega a onRequestPermissionsResult
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    try {
                        cameraSource.start(cameraView.getHolder());
                    } catch (IOException ie) {
                        Log.e("CAMERA SOURCE", String.valueOf(ie.getMessage()));
                        Toast.makeText(LectruaQRActivity.this, "No se pudo iniciar la camara.", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Only stopped, so surfaceCreated can start it again; it is released in onDestroy.
                cameraSource.stop();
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
                    nni = barcodeSparseArray.valueAt(0).displayValue;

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
            // A cancelled request leaves grantResults empty, which counts as a denial.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                //If user presses deny
                Toast.makeText(this, "Debe autorizar el uso de la camara.", Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                // The surface already exists, so surfaceCreated won't run again to start the camera.
                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException ie) {
                    Log.e("CAMERA SOURCE", String.valueOf(ie.getMessage()));
                    Toast.makeText(this, "No se pudo iniciar la camara.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }

}
