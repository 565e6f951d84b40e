/*
 * Main screen for a signed-in user. It reads the "Usuario" JSON stored at login, shows the
 * person's full name and re-validates the Matricula so the stored UNIDADES_RCAB list is refreshed.
 * An item is looked up by NNI, either typed in or returned by the QR reader activity.
 * consultarBien chains two asynchronous calls, one for the item's data and then one for its
 * images, attaches the images to the item and passes the item as a JSON extra to
 * DetallesBienActivity. The QR reader is launched only once camera permission is held, either
 * straight away or through the permission result callback. Two more buttons open the screens for
 * items missing images and for the image summary.
 */
package mx.dramelor.sistemainventarioimss;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import mx.dramelor.sistemainventarioimss.interfaces.InventarioService;
import mx.dramelor.sistemainventarioimss.pojos.ImagenMobiliario;
import mx.dramelor.sistemainventarioimss.pojos.Mobiliario;
import mx.dramelor.sistemainventarioimss.pojos.Usuario;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;
import mx.dramelor.sistemainventarioimss.pojos.WCFValidaUsuario;
import mx.dramelor.sistemainventarioimss.utils.ClaseGlobal;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {


    private TextView txtVersion;

    private Button btnBuscar;

    ProgressCDI progressCDI;

    private EditText txtNNI;

    private ImageView btnQR;

    private TextView txtQR;

    private TextView txtRcabLogueado;

    private Button btnVerFaltantesImagenes;

    private Button btnVerResumenImagenes;

    /**
     * Read once when the class is initialised; used by both the item lookup and the user
     * validation.
     */
    private static final String URL_BASE = ClaseGlobal.getURL();

    /**
     * The request code carries through to onRequestPermissionsResult to tell results apart. The QR
     * button passes the camera code.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    private static final int STORAGE_PERMISSION_CODE = 101;

    /**
     * The launcher is registered in onCreate before any early return, since registration has to
     * happen before the activity is started. It is the only way the QR reader's result comes back
     * here.
     */
    private ActivityResultLauncher activityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle("Inventario IMSS");

        progressCDI = new ProgressCDI(this);

        btnBuscar = findViewById(R.id.btnBuscar);

        txtNNI = findViewById(R.id.txtNNI_I);

        btnQR = findViewById(R.id.btnEscanearQR);

        txtQR = findViewById(R.id.txtEscanearQR);

        txtVersion = findViewById(R.id.txtVersion);

        txtRcabLogueado = findViewById(R.id.txtRcabLogueado);

        btnVerFaltantesImagenes = findViewById(R.id.btnVerFaltantesImagenes);

        btnVerResumenImagenes = findViewById(R.id.btnVerResumenImagenes);

        txtVersion.setText("V1.0.3");


        // The callback needs RESULT_OK and a non-null Intent. The NNI is then read from the "NNI"
        // extra, shown in the field and queried at once. Every other outcome, including the user
        // backing out of the reader, shows the could-not-read message.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Intent data = result.getData();
                            Bundle bundle = data.getExtras();
                            String NNI = bundle.getString("NNI");
                            txtNNI.setText(NNI);
                            consultarBien(NNI);
                        } else {
                            Toast.makeText(MainActivity.this, "No se pudo leer el QR", Toast.LENGTH_LONG).show();
                        }
                    }
                });

        //obtiene el usuario logueado y lo valida
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.preferences_file), Context.MODE_PRIVATE);
        // Only "Usuario" is checked here. LoginActivity also requires "Unidades_RCAB" before
        // forwarding.
        String usuario = preferences.getString("Usuario", "");

        if (usuario.isEmpty()) {
            Toast.makeText(MainActivity.this, "No ha iniciado sesión", Toast.LENGTH_LONG).show();
            // The return stops the name lookup, the validation and the button wiring on an
            // activity that is already finishing.
            finish();
            return;
        }

        // This parses the JSON that LoginActivity stored from the nested Usuario of the login
        // response.
        Usuario usuarioSesion = new Gson().fromJson(usuario, Usuario.class);

        // The name is shown as Ap_pat, Ap_mat and Nombres joined by single spaces.
        txtRcabLogueado.setText(usuarioSesion.Ap_pat + " " + usuarioSesion.Ap_mat + " " + usuarioSesion.Nombres);

        // This runs on every creation of the activity, including re-creation after a configuration
        // change, and each run overwrites the stored unit list.
        validaUsuario(usuarioSesion.Matricula);

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String NNI = txtNNI.getText().toString();
                if(!NNI.isEmpty()) {
                    consultarBien(NNI);
                } else{
                    Toast.makeText(MainActivity.this, "Escriba un NNI para buscar el bien", Toast.LENGTH_LONG).show();
                    txtNNI.requestFocus();
                }
            }
        });

        btnQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR button goes through the permission check instead of opening the reader
                // directly. The reader opens only on the granted paths.
                checkPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_CODE);
            }
        });

        btnVerFaltantesImagenes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this,BienesFaltantesImagenesActivity.class);
                startActivity(i);
            }
        });

        btnVerResumenImagenes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this,ResumenImagenesActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Launching through the registered launcher sends the reader's result to the callback set up
     * in onCreate.
     */
    private void iniciarLecturaQR(){
        Intent i = new Intent(this, LectruaQRActivity.class);
        activityResultLauncher.launch(i);
    }

    /**
     * Button presses and QR results both arrive here. The empty check repeats the button's own
     * check because the QR path reaches this method without it.
     */
    private void consultarBien(String NNI){
        // The catch only covers what runs synchronously here, namely building the client and
        // enqueuing the call. Exceptions thrown later inside the callbacks do not reach it.
        try {
            if (!NNI.isEmpty()) {
                progressCDI.setTitle("ESPERE...");
                progressCDI.setMessage("Consultando información...");
                progressCDI.show();

                // The same limits as the other calls apply: 30 s for each of connect, read and
                // write, and 1 min for the whole call.
                OkHttpClient.Builder client = new OkHttpClient.Builder()
                        .callTimeout(1, TimeUnit.MINUTES)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS);
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(URL_BASE)
                        .client(client.build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                InventarioService service = retrofit.create(InventarioService.class);
                // The first call fetches the item itself. The image call below reuses the same
                // service instance.
                service.getBMC(NNI).enqueue(new Callback<WCFResultGenerico>() {
                    @Override
                    public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {

                        // The dialog is dismissed before any branching, so every response path
                        // starts with it closed. The item-found path shows it again for the image
                        // stage.
                        progressCDI.dismiss();

                        WCFResultGenerico result = response.body();

                        if (response.code() == 200) {
                            if (result.ok) {

                                Gson gson = new Gson();
                                Mobiliario mobiliario = gson.fromJson(result.data, Mobiliario.class);
                                // A null parse result means no item was returned, and no image
                                // request is made.
                                if (mobiliario != null) {

                                    progressCDI.setTitle("ESPERE...");
                                    progressCDI.setMessage("Consultando imágenes...");
                                    progressCDI.show();

                                    // The image call is nested so images are fetched only for an
                                    // item that exists. NNI and mobiliario are captured for use
                                    // when the call completes.
                                    service.getImagenesBMC(NNI).enqueue(new Callback<WCFResultGenerico>() {
                                        @Override
                                        public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {

                                            WCFResultGenerico res = response.body();

                                            if (response.code() == 200) {
                                                if (res.ok) {

                                                    // The TypeToken keeps the generic element type,
                                                    // which erasure would otherwise lose. Without it,
                                                    // Gson would build a list of maps instead of
                                                    // ImagenMobiliario objects.
                                                    Type listType = new TypeToken<ArrayList<ImagenMobiliario>>() {
                                                    }.getType();
                                                    ArrayList<ImagenMobiliario> imagenesMobiliario = new Gson().fromJson(res.data, listType);

                                                    // Attaching the list to the item lets the item and
                                                    // its images travel to the details screen as the
                                                    // single "objMob" JSON extra.
                                                    mobiliario.Imagenes = imagenesMobiliario;

                                                    progressCDI.dismiss();


                                                    Intent i = new Intent(MainActivity.this, DetallesBienActivity.class);
                                                    i.putExtra("objMob", new Gson().toJson(mobiliario));
                                                    startActivity(i);
                                                } else {
                                                    progressCDI.dismiss();
                                                    Toast.makeText(MainActivity.this, res.error, Toast.LENGTH_LONG).show();
                                                }
                                            } else{
                                                progressCDI.dismiss();
                                                Toast.makeText(MainActivity.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                                            progressCDI.dismiss();
                                            // SocketTimeoutException is tested before its
                                            // superclass IOException so that timeouts get their
                                            // own message.
                                            if (t instanceof SocketTimeoutException) {
                                                Toast.makeText(MainActivity.this, "Se agotó el tiempo de espera de conexión al servidor." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            } else if (t instanceof IOException) {
                                                Toast.makeText(MainActivity.this, "Se agotó el tiempo de espera de la solicitud." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            } else if (call.isCanceled()) {
                                                Toast.makeText(MainActivity.this, "Solicitud cancelada por el usuario", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(MainActivity.this, "AVISO: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    // The dialog was already dismissed at the start of this
                                    // callback, so only the message is needed.
                                    Toast.makeText(MainActivity.this, "No se encontró el bien", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                progressCDI.dismiss();
                                Toast.makeText(MainActivity.this, result.error, Toast.LENGTH_LONG).show();
                            }
                        } else{
                            progressCDI.dismiss();
                            Toast.makeText(MainActivity.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                        progressCDI.dismiss();
                        // The failure branches are ordered the same way as in the image stage.
                        if (t instanceof SocketTimeoutException) {
                            Toast.makeText(MainActivity.this, "Se agotó el tiempo de espera de conexión al servidor." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        } else if (t instanceof IOException) {
                            Toast.makeText(MainActivity.this, "Se agotó el tiempo de espera de la solicitud." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        } else if (call.isCanceled()) {
                            Toast.makeText(MainActivity.this, "Solicitud cancelada por el usuario", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.this, "AVISO: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // This path mainly serves the QR flow, since the button already rejects an empty
                // field before calling here.
                Toast.makeText(MainActivity.this, "Debe escribir o escanear un NNI válido", Toast.LENGTH_LONG).show();
            }
        }catch (Exception ex){
            Toast.makeText(this,"AVISO: "+ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the Matricula against the inventory service with lenient Gson and, on success, stores
     * the returned UNIDADES_RCAB as JSON. When ok is false, nothing is stored and the server's
     * error is shown.
     */
    private void validaUsuario(String matricula) {
        progressCDI.setTitle("ESPERE...");
        progressCDI.setMessage("Validando al usuario...");
        progressCDI.show();

        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .callTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL_BASE)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        InventarioService service = retrofit.create(InventarioService.class);
        service.validaUsuario(matricula).enqueue(new Callback<WCFResultGenerico>() {
            @Override
            public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {
                // body() is read before the status check. The dialog is dismissed first so that
                // every response path clears it.
                WCFResultGenerico result = response.body();

                progressCDI.dismiss();

                if (response.code() == 200) {
                    if (result.ok) {
                        Gson gson = new Gson();
                        WCFValidaUsuario usuarioSesion = gson.fromJson(result.data, WCFValidaUsuario.class);
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(getString(R.string.preferences_file), Context.MODE_PRIVATE).edit();
                        // Only the unit list is updated here. The stored "Usuario" stays exactly
                        // as LoginActivity wrote it.
                        editor.putString("Unidades_RCAB", new Gson().toJson(usuarioSesion.UNIDADES_RCAB));
                        editor.commit();
                    } else {
                        Toast.makeText(MainActivity.this, result.error, Toast.LENGTH_LONG).show();
                    }
                } else if (response.code() == 400) {
                    Toast.makeText(MainActivity.this, "Solicitud erronea hacia el servidor", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                progressCDI.dismiss();
                // SocketTimeoutException is tested before IOException; cancellation is checked
                // only for other throwables.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(MainActivity.this, "Se agotó el tiempo de espera de conexión al servidor." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } else if (t instanceof IOException) {
                    Toast.makeText(MainActivity.this, "Se agotó el tiempo de espera de la solicitud." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } else if (call.isCanceled()) {
                    Toast.makeText(MainActivity.this, "Solicitud cancelada por el usuario", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "AVISO: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * There are three outcomes. If the permission is already granted, the QR reader starts. If a
     * rationale is due, a dialog only explains how to enable the permission and no request is
     * made. Otherwise the system request runs, and its answer arrives in
     * onRequestPermissionsResult under requestCode.
     */
    public void checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
            iniciarLecturaQR();
        } else if (shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(this)
                    .setTitle("AVISO")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage("Debe autorizar el uso de la camara y almacenamiento para el escaneo de los QR y para la carga de las imagenes de los bienes. Ingrese a Configuración->Aplciaciones-SIIMSS->Permisos y active ambos permisos.")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else{
            ActivityCompat.requestPermissions(MainActivity.this, new String[] { permission }, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_CODE) {

            // An empty grantResults array, as when the request is interrupted, is handled the same
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                iniciarLecturaQR();
            } else {
                Toast.makeText(MainActivity.this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == STORAGE_PERMISSION_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Check if this device has a camera
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Returns true only when the active network reports a cellular, Wi-Fi or Ethernet transport. A
     * missing connectivity service, no active network, null capabilities or any other transport
     * all give false. The log line records which transport matched first.
     */
    private boolean isNetDisponible() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Log.i("isNetDisponible", "NetworkCapabilities.TRANSPORT_CELLULAR");
                    return true;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Log.i("isNetDisponible", "NetworkCapabilities.TRANSPORT_WIFI");
                    return true;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    Log.i("isNetDisponible", "NetworkCapabilities.TRANSPORT_ETHERNET");
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Runs ping as a child process sending 4 packets and blocks the calling thread until it exits.
     * Exit status 0 gives true, any other status gives false, and any exception, such as exec
     * failing or the wait being interrupted, is printed and also gives false, so the boxed result
     * is never null.
     */
    public Boolean isOnlineNet() {
        try {
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 4 servidor.example");
            int val = p.waitFor();


            return val == 0;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
