/*
 * Shows one photo and either uploads it or deletes it on the server, depending on the "Pantalla"
 * intent extra. In "Carga" mode a local file is decoded, scaled and shown, and the button sends it
 * as a Base64 JPEG through InventarioService.cargaImagenBien. In any other mode a server image
 * record is loaded by URL through Glide, and when the bienUsuario extra is true the button asks
 * for confirmation and then calls EliminarImagenBien. Both requests run asynchronously through a
 * Retrofit client built in onCreate, with a ProgressCDI dialog shown while they wait and the
 * activity closed on success. Pinch gestures scale the image view, and single-finger touches
 * record drag offsets.
 */
package mx.dramelor.sistemainventarioimss;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MotionEventCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import mx.dramelor.sistemainventarioimss.interfaces.InventarioService;
import mx.dramelor.sistemainventarioimss.pojos.CargaImagen;
import mx.dramelor.sistemainventarioimss.pojos.ImagenMobiliario;
import mx.dramelor.sistemainventarioimss.pojos.Usuario;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;
import mx.dramelor.sistemainventarioimss.utils.BitmapScaler;
import mx.dramelor.sistemainventarioimss.utils.ClaseGlobal;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PreviewFoto extends AppCompatActivity {

    private ImageView imgPreview;
    private Button btnAceptar;

    /**
     * Current zoom of imgPreview, multiplied by each pinch step and kept between 0.1 and 10 by
     * ScaleListener; 1 means unscaled.
     */
    private float mScaleFactor = 1.f;

    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Mode read from the intent: "Carga" means upload a local file, and any other value means view
     * a server image.
     */
    private String Pantalla;
    /**
     * Sent with the upload; it is read from the intent only in "Carga" mode.
     */
    private String NNI;
    /**
     * DetallesBienActivity.REQUEST_FOTO_BIEN uploads as "BIEN" and REQUEST_FOTO_ETIQUETA as
     * "ETIQUETA"; any other value sends an empty type.
     */
    private int Tipo;
    /**
     * Local path of the photo; it is decoded for the preview and also passed to CargaImagen with
     * the upload.
     */
    private String file;

    /**
     * Read from the intent; in view mode true turns the button into a delete action and false
     * hides the button.
     */
    private boolean bienUsuario;
    /**
     * Server image record received as the "fileObj" extra in view mode; its Path builds the URL to
     * show, and its Id_bmc_imagen identifies the image to delete.
     */
    ImagenMobiliario imgMob;

    /**
     * Resolved once when the class loads; it is the Retrofit base URL and also replaces the server
     * folder prefix in image paths.
     */
    private static final String URL_BASE = ClaseGlobal.getURL();
    /**
     * A single wait dialog reused by upload and delete; it is shown before each request and
     * dismissed in every callback.
     */
    ProgressCDI progressCDI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_foto);

        progressCDI = new ProgressCDI(this);

        imgPreview = findViewById(R.id.imgPreview);
        btnAceptar = findViewById(R.id.btnAceptar);
        // Pinch events reach this detector only because onTouchEvent forwards every event to it.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        Intent intencion = getIntent();
        Pantalla = intencion.getStringExtra("Pantalla");
        bienUsuario = intencion.getBooleanExtra("bienUsuario", false);

        // callTimeout caps the whole request at one minute, while the connect, read and write
        // phases may each take up to 30 seconds, so a large Base64 upload must fit within both
        // limits.
        OkHttpClient clienteOK = new OkHttpClient.Builder()
                .callTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Lenient parsing lets Gson accept server responses that are not strictly valid JSON.
        Gson configJSON = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL_BASE)
                .client(clienteOK)
                .addConverterFactory(GsonConverterFactory.create(configJSON))
                .build();

        InventarioService servicio = retrofit.create(InventarioService.class);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.preferences_file), MODE_PRIVATE);

        // The session user saved as JSON under "Usuario"; its Id_usuario is sent with every
        // upload.
        String jsonUsuario = preferences.getString("Usuario", "");
        Usuario UsuarioSes = new Gson().fromJson(jsonUsuario, Usuario.class);

        // The listener is set before the mode branch below fills NNI, Tipo, file, resizedBitmap
        // and imgMob; this works because those fields are read only when the button is clicked.
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The action is chosen by the button's current label. The upload branch runs only
                // when the label is exactly "Cargar la imagen", which this class never sets, while
                // view mode relabels the button "Eliminar imagen" and so takes the delete branch.
                if (btnAceptar.getText().equals("Cargar la imagen")){
                    progressCDI.setTitle("ESPERE...");
                    progressCDI.setMessage("Cargando imagen al servidor...");
                    // Not cancelable, so the user cannot close the wait dialog while the upload
                    // runs.
                    progressCDI.setCancelable(false);
                    progressCDI.show();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Encodes the scaled bitmap rather than the original file, as JPEG at quality
                    // 100, so the server receives what the preview shows.
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageBytes = baos.toByteArray(); //bitmap to ByteArray

                    // Base64.DEFAULT inserts line breaks every 76 characters, and the server
                    // receives the string with those breaks.
                    String base64string = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                    String TipoImagen = "";
                    switch (Tipo){
                        case DetallesBienActivity.REQUEST_FOTO_BIEN:
                            TipoImagen = "BIEN";
                            break;
                        case DetallesBienActivity.REQUEST_FOTO_ETIQUETA:
                            TipoImagen = "ETIQUETA";
                            break;
                    }

                    CargaImagen cargaImagen = new CargaImagen(NNI, TipoImagen, UsuarioSes.Id_usuario, file, base64string);

                    // Retrofit's enqueue runs the request off the main thread and delivers the
                    // callbacks on it, so the toasts and finish below can touch the UI.
                    servicio.cargaImagenBien(cargaImagen).enqueue(new Callback<WCFResultGenerico>() {
                        @Override
                        public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {
                            progressCDI.dismiss();
                            WCFResultGenerico resultGenerico = response.body();

                            // Only a 200 response reads the body, where the ok flag decides
                            // between closing the screen and showing the server's error text. A
                            // 400 gets its own message, and any other code is reported as the
                            // service being unavailable.
                            if (response.code() == 200){
                                if (resultGenerico.ok){
                                    Toast.makeText(PreviewFoto.this, "Imagen cargada en el servidor", Toast.LENGTH_LONG).show();
                                    finish();
                                }else{
                                    Toast.makeText(PreviewFoto.this, resultGenerico.error, Toast.LENGTH_LONG).show();
                                }
                            }else{
                                if (response.code() == 400){
                                    Toast.makeText(PreviewFoto.this, "Solicitud erronea hacia el servidor", Toast.LENGTH_LONG).show();
                                }else{
                                    Toast.makeText(PreviewFoto.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                            progressCDI.dismiss();

                            // SocketTimeoutException is checked first because it is itself an
                            // IOException; in the reverse order, timeouts would get the general
                            // message. The cancel check is reached only for failures that are not
                            // IOExceptions.
                            if (t instanceof SocketTimeoutException){
                                Toast.makeText(PreviewFoto.this, "Se agotó el tiempo de espera de conexión al servidor." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }else if (t instanceof IOException){
                                Toast.makeText(PreviewFoto.this, "Se agotó el tiempo de espera de la solicitud." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }else if (call.isCanceled()){
                                Toast.makeText(PreviewFoto.this, "Solicitud cancelada por el usuario", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(PreviewFoto.this, "AVISO: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                }else {
                    // Deleting cannot be undone, so the request waits for confirmation in this
                    // dialog; "NO" only closes it.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PreviewFoto.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Eliminar imagen")
                            .setMessage("¿Desea eliminar la imagen?. No se podrá recuperar")
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressCDI.setTitle("ESPERE...");
                                    progressCDI.setMessage("Eliminando imagen...");
                                    progressCDI.show();

                                    // The image id is sent as text, and the response is handled
                                    // the same way as the upload response.
                                    servicio.EliminarImagenBien(String.valueOf(imgMob.Id_bmc_imagen)).enqueue(new Callback<WCFResultGenerico>() {
                                        @Override
                                        public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {
                                            progressCDI.dismiss();
                                            WCFResultGenerico resultGenerico = response.body();

                                            if (response.code() == 200){
                                                if (resultGenerico.ok){
                                                    Toast.makeText(PreviewFoto.this, "Imagen eliminada del servidor", Toast.LENGTH_LONG).show();
                                                    finish();
                                                }else{
                                                    Toast.makeText(PreviewFoto.this, resultGenerico.error, Toast.LENGTH_LONG).show();
                                                }
                                            }else{
                                                if (response.code() == 400){
                                                    Toast.makeText(PreviewFoto.this, "Solicitud erronea hacia el servidor", Toast.LENGTH_LONG).show();
                                                }else{
                                                    Toast.makeText(PreviewFoto.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                                            progressCDI.dismiss();

                                            if (t instanceof SocketTimeoutException){
                                                Toast.makeText(PreviewFoto.this, "Se agotó el tiempo de espera de conexión al servidor." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }else if (t instanceof IOException){
                                                Toast.makeText(PreviewFoto.this, "Se agotó el tiempo de espera de la solicitud." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }else if (call.isCanceled()){
                                                Toast.makeText(PreviewFoto.this, "Solicitud cancelada por el usuario", Toast.LENGTH_LONG).show();
                                            }else{
                                                Toast.makeText(PreviewFoto.this, "AVISO: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    });

                                }
                            });

                    alertDialog.show();
                }

            }
        });

        // Pantalla must be present in the intent, because equals is called on it directly.
        if (Pantalla.equals("Carga")){
            NNI = intencion.getStringExtra("NNI");
            Tipo = intencion.getIntExtra("Tipo", 0);
            file = intencion.getStringExtra("file");

            Bitmap bitmap = BitmapFactory.decodeFile(file);

            // Width 1200 is passed to BitmapScaler.scaleToFitWidth; the scaled bitmap, kept in
            // resizedBitmap, is both displayed and later uploaded.
            resizedBitmap = BitmapScaler.scaleToFitWidth(bitmap, 1200);

            imgPreview.setImageBitmap(resizedBitmap);
        }else {

            imgMob = (ImagenMobiliario) intencion.getSerializableExtra("fileObj");

            if (bienUsuario){
                btnAceptar.setText("Eliminar imagen");
            }else{
                btnAceptar.setVisibility(View.GONE);
            }

            // Turns the server's file-system path into a URL by replacing the folder prefix with
            // URL_BASE and backslashes with slashes, so
            // "C:\inetpub\wwwroot\WCFInventario\img\a.jpg" becomes URL_BASE followed by
            // "/img/a.jpg".
            String strUrl = imgMob.Path.replace("C:\\inetpub\\wwwroot\\WCFInventario", URL_BASE).replace("\\", "/");
            Glide.with(PreviewFoto.this)
                    .load(strUrl)
                    .into(imgPreview);

        }
    }

    /**
     * Stores the id, not the index, of the finger that drives dragging, because indexes shift as
     * fingers go down and up while ids stay fixed; INVALID_POINTER_ID means no finger is tracked.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Position of the tracked finger at the previous event, used to compute each move's delta.
     */
    float mLastTouchX;
    float mLastTouchY;
    /**
     * Accumulated drag offset; each move adds its delta, so a move from x 100 to x 130 adds 30 to
     * mPosX.
     */
    float mPosX;
    float mPosY;

    /**
     * Assigned only in "Carga" mode; the upload branch encodes this bitmap.
     */
    Bitmap resizedBitmap;

    /**
     * Feeds every event to the pinch detector first and then tracks one finger for dragging. It
     * returns true for every event, so the activity keeps receiving the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        scaleGestureDetector.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // On the first finger down the action index is 0, so the id taken from index 0
                // belongs to this same finger.
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex =
                        MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                // Calculate the distance moved
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                mPosX += dx;
                mPosY += dy;

                // Remember this touch position for the next move event
                mLastTouchX = x;
                mLastTouchY = y;

                break;
            }

            // Lifting the last finger, or a cancelled gesture below, ends tracking.
            case MotionEvent.ACTION_UP: {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                // Tracking moves to another finger only when the tracked one lifts: if index 0
                // lifted, index 1 takes over, otherwise index 0 does. Its position becomes the new
                // starting point, so the next move does not jump.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // action and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Multiplies the zoom by each step's ratio and clamps the result, so 1.0 × 1.5 gives 1.5,
     * while a product of 12 is held at 10 and anything under 0.1 is held at 0.1. The same factor
     * goes to both axes, which keeps the image's aspect ratio.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));

            imgPreview.setScaleX(mScaleFactor);
            imgPreview.setScaleY(mScaleFactor);

            return true;
        }
    }
}
