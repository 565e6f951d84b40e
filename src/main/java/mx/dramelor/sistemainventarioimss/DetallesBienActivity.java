package mx.dramelor.sistemainventarioimss;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import mx.dramelor.sistemainventarioimss.interfaces.InventarioService;
import mx.dramelor.sistemainventarioimss.pojos.ImagenMobiliario;
import mx.dramelor.sistemainventarioimss.pojos.Mobiliario;
import mx.dramelor.sistemainventarioimss.pojos.Unidad_RCAB;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;
import mx.dramelor.sistemainventarioimss.utils.ClaseGlobal;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DetallesBienActivity extends AppCompatActivity {

    private TextView txtNni,txtDescriCentroCosto,txtSubdivision,txtSR,txtContrato,txtNumAlta,
            txtModelo,txtNumActa,txtUbicacion,txtFechaUltMov,txtNomRCAB,txtDivision,
            txtCosto,txtNombreUsuario,txtNumMov,txtFechaAdquisicion,txtDescripcion,
            txtFabricante,txtComplementoDesc,txtMatricula,txtSerie,txtDescripcionUnidadInformacion,
            txtCategoria,txtUOper,txtUInfor,txtUnidadNegocio,txtCentroCosto;
    private Button btnImgBien,btnImgEtiqueta;
    private Mobiliario mob;
    private boolean bienPerteneceUsuario;
    private int tipo;//Es para saber que imagen se está tomamdo
    private static final String URL_BASE = ClaseGlobal.getURL();
    private static final int CAMERA_PERMISSION_CODE = 100;
    private static final int STORAGE_PERMISSION_CODE = 101;
    static final int REQUEST_FOTO_BIEN = 1010;
    static final int REQUEST_FOTO_ETIQUETA = 1011;
    File photoFile;
    ProgressCDI progressCDI;
    ImagenMobiliario finalImgBien;
    ImagenMobiliario finalImgEtiqueta;

    /**
     * Manejador del resultado de la camara utilizando la nueva utilidad para el lanzamiento remoto de actividades
     */
    private ActivityResultLauncher activityResultLauncher;


    /**
     * CONSTANTES
     **/
    public String photoFileName = "photo.jpg";
    public final String APP_TAG = "sistemainventarioimss";

    /**
     * Shows every field of one asset, passed in as JSON, and lets the user view or capture its
     * asset and label photos. The button captions double as state: onResume resets them and the
     * click handlers branch on their exact text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_bien);

        txtNni = findViewById(R.id.txtNni);
        txtUnidadNegocio = findViewById(R.id.txtUnidadNegocio);
        txtDescripcion = findViewById(R.id.txtDescripcion_I);
        txtComplementoDesc = findViewById(R.id.txtComplementoDesc);
        txtModelo= findViewById(R.id.txtModelo);
        txtSerie= findViewById(R.id.txtSerie);
        txtFabricante= findViewById(R.id.txtFabricante);
        txtCategoria = findViewById(R.id.txtCategoria);
        txtUOper= findViewById(R.id.txtUOper);
        txtUInfor = findViewById(R.id.txtUInfo);
        txtDescripcionUnidadInformacion=findViewById(R.id.txtDescUOper);
        txtCentroCosto = findViewById(R.id.txtCentroCosto);
        txtDescriCentroCosto=findViewById(R.id.txtDescrCentroCosto);
        txtDivision = findViewById(R.id.txtDiv);
        txtSubdivision = findViewById(R.id.txtSubdiv);
        txtUbicacion = findViewById(R.id.txtUbicacion);
        txtSR = findViewById(R.id.txtSR);
        txtCosto = findViewById(R.id.txtCosto);
        txtNumActa = findViewById(R.id.txtNumActa);
        txtNomRCAB = findViewById(R.id.txtNombreRCAB);
        txtNumAlta = findViewById(R.id.txtNumAlta);
        txtContrato =findViewById(R.id.txtContrato);
        txtFechaAdquisicion = findViewById(R.id.txtFechaAdquisicion);
        txtFechaUltMov= findViewById(R.id.txtFechaUltMov);
        txtNumMov= findViewById(R.id.txtNumMov);
        txtMatricula = findViewById(R.id.txtMatricula);
        txtNombreUsuario= findViewById(R.id.txtNombreUsuario);
        btnImgBien = findViewById(R.id.btnImgBien);
        btnImgEtiqueta = findViewById(R.id.btnImgEtiqueta);

        //Inicializmaos el objeto para la llamada a la otra actividad
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        //Resultado de la camara
                        if(result.getResultCode() == RESULT_OK){
                            // photoFile is set by dispatchTakePictureIntent just before the camera
                            // is launched, or restored in onCreate if the app was recreated meanwhile,
                            // so on RESULT_OK it names the file the camera wrote.
                            String fPath = photoFile.getAbsolutePath();

                            Intent _intent = new Intent(DetallesBienActivity.this, PreviewFoto.class);
                            _intent.putExtra("Pantalla","Carga");
                            _intent.putExtra("file",fPath);
                            _intent.putExtra("NNI",mob.NNI);
                            // tipo tells PreviewFoto which photo was taken: REQUEST_FOTO_BIEN or
                            // REQUEST_FOTO_ETIQUETA, set by the button that started the capture.
                            _intent.putExtra("Tipo",tipo);
                            _intent.putExtra("bienUsuario",bienPerteneceUsuario);
                            startActivity(_intent);

                        }else{
                            Toast.makeText(DetallesBienActivity.this,"No se capturó ninguna imagen",Toast.LENGTH_LONG).show();
                        }
                    }
                });

        progressCDI = new ProgressCDI(this);

        //Si la app se recreó mientras la camara estaba abierta, se recupera la imagen en curso
        if (savedInstanceState != null) {
            tipo = savedInstanceState.getInt("tipo");
            photoFile = getPhotoFileUri(photoFileName);
        }

        // The caller must pass the asset as JSON under "objMob"; without extras getExtras()
        // returns null and this line throws.
        String jsonMob = getIntent().getExtras().getString("objMob");
        mob = new Gson().fromJson(jsonMob,Mobiliario.class);

        if(mob == null){
            Toast.makeText(this,"No se obtuvo los detalles del bien",Toast.LENGTH_LONG).show();
            // finish() does not stop onCreate, so the code below still runs with a null mob; the
            // catch below turns the resulting failure into a toast.
            finish();
        }

        try{
            setTitle("NNI: "+mob.NNI);
            txtNni.setText(mob.NNI);
            txtUnidadNegocio.setText(mob.Unidad_negocio);
            txtDescripcion.setText(mob.Descripcion);
            txtComplementoDesc.setText(mob.Complemento_descripcion);
            txtModelo.setText(mob.Modelo);
            txtSerie.setText(mob.Serie);
            txtFabricante.setText(mob.Nombre_fabricante);
            txtCategoria.setText(mob.Categoria);
            txtUOper.setText(mob.Unidad_operacion);
            txtUInfor.setText(mob.Unidad_informacion);
            txtDescripcionUnidadInformacion.setText(mob.Descripcion_unidad_informacion);
            txtCentroCosto.setText(mob.Centro_costo_orig);
            txtDescriCentroCosto.setText(mob.Descripcion_centro_costo);
            txtDivision.setText(mob.Division);
            txtSubdivision.setText(mob.Subdivision);
            txtUbicacion.setText(mob.Ubicacion);
            txtSR.setText(mob.SR);
            txtCosto.setText(mob.Costo);
            txtNumActa.setText(mob.Numero_acta);
            txtNomRCAB.setText(mob.Nombre_RCAB);
            txtNumAlta.setText(mob.Num_alta);
            txtContrato.setText(mob.Contrato);
            // The date fields are expected to contain a space between date and time; see
            // getDateSinHora.
            txtFechaAdquisicion.setText(getDateSinHora(mob.Fecha_adquisicion));
            txtFechaUltMov.setText(getDateSinHora(mob.Fecha_ultimo_movimiento));
            txtNumMov.setText(mob.Num_movimiento);
            txtMatricula.setText(mob.Matricula_usuario);
            txtNombreUsuario.setText(mob.Nombre_usuario);

            ImagenMobiliario imgB = null;
            ImagenMobiliario imgE = null;

            // Any image whose Tipo is not "BIEN" is treated as the label image. If several share a
            // type, the last one in the list wins.
            if(mob.Imagenes.size() > 0){
                for (ImagenMobiliario i: mob.Imagenes) {
                    if(i.Tipo.equals("BIEN")){
                        btnImgBien.setText("Ver bien");
                        imgB = i;
                    }else{
                        btnImgEtiqueta.setText("Ver etiqueta");
                        imgE = i;
                    }
                }
            }

            //Ocultamos lo botones
            bienPerteneceUsuario = bienPerteneceUsuario();
            // Users who don't own the asset can only view existing photos, so a button with no
            // photo behind it is hidden. Owners always keep both buttons so they can capture.
            if(!bienPerteneceUsuario){
                if(imgB == null)
                    btnImgBien.setVisibility(View.GONE);
                if(imgE == null)
                    btnImgEtiqueta.setVisibility(View.GONE);
            }

            //Eventos onClicl de los botones para las imagenes
            finalImgBien = imgB;
            btnImgBien.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This caption is set by onResume and is only replaced with "Ver bien" when a
                    // photo exists, so matching it means "no photo yet, capture one".
                    if(btnImgBien.getText().equals("Imagen bien")){
                        // tipo must be set before asking for permission, because the capture may
                        // only start later from onRequestPermissionsResult.
                        tipo = REQUEST_FOTO_BIEN;
                        checkPermissionCamara(Manifest.permission.CAMERA,CAMERA_PERMISSION_CODE);
                    }else{

                        //Abrimos la vista previa que muestra la imagen del bien
                        Intent _intent = new Intent(DetallesBienActivity.this, PreviewFoto.class);
                        _intent.putExtra("Pantalla","Muestra");
                        _intent.putExtra("fileObj",finalImgBien);
                        _intent.putExtra("bienUsuario",bienPerteneceUsuario);
                        startActivity(_intent);

                    }
                }
            });

            //Eventos onClicl de los botones para las imagenes
            finalImgEtiqueta = imgE;
            btnImgEtiqueta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same caption rule as the asset button: "Imagen etiqueta" means no label
                    // photo exists yet.
                    if(btnImgEtiqueta.getText().equals("Imagen etiqueta")){
                        tipo = REQUEST_FOTO_ETIQUETA;
                        checkPermissionCamara(Manifest.permission.CAMERA,CAMERA_PERMISSION_CODE);
                    }else{

                        //Abrimos la vista previa que muestra la imagen de la etiqueta
                        Intent _intent = new Intent(DetallesBienActivity.this, PreviewFoto.class);
                        _intent.putExtra("Pantalla","Muestra");
                        _intent.putExtra("fileObj",finalImgEtiqueta);
                        _intent.putExtra("bienUsuario",bienPerteneceUsuario);
                        startActivity(_intent);

                    }
                }
            });


        }catch (Exception error){
            Toast.makeText(this,"No se puede mostrar de forma correcta la información del bien.",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        progressCDI.setTitle("ESPERE...");
        progressCDI.setMessage("Consultando información...");
        progressCDI.show();

        //Definimos el cliente para los demás usos
        OkHttpClient.Builder okbBuilder = new OkHttpClient.Builder()
                .callTimeout(1, TimeUnit.MINUTES)//tiempo de inicializar la llamada
                .connectTimeout(30, TimeUnit.SECONDS)//tiempo de inicializar una conexión
                .readTimeout(30, TimeUnit.SECONDS)//tiempo esperando cargar los datos de respuesta
                .writeTimeout(30, TimeUnit.SECONDS);//tiempo esperando sunir los datos de la petición

        //Ahora saremos el objeto que contendrá los demás datos de conexión y se enlazaran los demás objetos
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URL_BASE)
                .client(okbBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        //Ahora obtendremos el objeto del servicio web
        InventarioService service = retrofit.create(InventarioService.class);

        //Reiniciamos la vista del botón
        btnImgBien.setText("Imagen bien");
        // Captions and visibility go back to the capture state first; the response below switches
        // them to "Ver" only for the images that still exist.
        btnImgBien.setVisibility(View.VISIBLE);
        btnImgEtiqueta.setText("Imagen etiqueta");
        btnImgEtiqueta.setVisibility(View.VISIBLE);

        //Consultamos las imagenes del bien en el servicio
        service.getImagenesBMC(mob.NNI).enqueue(new Callback<WCFResultGenerico>() {
            @Override
            public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {
                WCFResultGenerico servicioResponse = response.body();

                progressCDI.dismiss();
                // Only HTTP 200 is read; any other code shows a generic "unavailable" message. The
                // body is assumed non-null on 200.
                if(response.code() == 200){

                    if(servicioResponse.ok){
                        Type listaMobiliario = new TypeToken<ArrayList<ImagenMobiliario>>(){}.getType();
                        // servicioResponse.data holds the image list as a JSON string, so it is
                        // parsed a second time here.
                        ArrayList<ImagenMobiliario> imgs = new Gson().fromJson(servicioResponse.data,listaMobiliario);

                        mob.Imagenes = imgs;
                        finalImgBien = null;
                        finalImgEtiqueta = null;

                        if(mob.Imagenes.size() > 0){
                            for (ImagenMobiliario i: mob.Imagenes) {
                                if(i.Tipo.equals("BIEN")){
                                    btnImgBien.setText("Ver bien");
                                    finalImgBien=i;
                                }else{
                                    btnImgEtiqueta.setText("Ver etiqueta");
                                    finalImgEtiqueta=i;
                                }
                            }

                        }

                        // The same visibility rule as in onCreate, applied to the refreshed
                        // images.
                        if(!bienPerteneceUsuario){
                            if(finalImgBien == null)
                                btnImgBien.setVisibility(View.GONE);
                            if(finalImgEtiqueta == null)
                                btnImgEtiqueta.setVisibility(View.GONE);
                        }

                    } else
                        Toast.makeText(DetallesBienActivity.this,servicioResponse.error,Toast.LENGTH_LONG).show();

                }else{
                    Toast.makeText(DetallesBienActivity.this,"El servicio no se encuentra disponible",Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                progressCDI.dismiss();
                // SocketTimeoutException is a subclass of IOException, so it has to be tested
                // first to get its own message.
                if(t instanceof SocketTimeoutException) {
                    Toast.makeText(DetallesBienActivity.this, "Se agotó el tiempo de espera de conexión al servidor." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                else if (t instanceof IOException) {
                    Toast.makeText(DetallesBienActivity.this, "Se agotó el tiempo de espera de la solicitud." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                else if (call.isCanceled()) {
                    Toast.makeText(DetallesBienActivity.this, "Solicitud cancelada por el usuario", Toast.LENGTH_LONG).show();
                }else
                    Toast.makeText(DetallesBienActivity.this,"AVISO: "+t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tipo", tipo);
    }

    /**
     * Metodo que indica si el bien pertenece al usuario o no
     * politica de negocio
     * @return boolean
     */
    private boolean bienPerteneceUsuario(){

        /**
         * Obtenemos las unidades RCAB de la sesión para comprobara si el bien pertenece o no al usuario
         */
        SharedPreferences preferencesSessionUser = getApplicationContext().getSharedPreferences(getString(R.string.preferences_file), MODE_PRIVATE);
        // The session stores the units as a JSON array; "" is the default when the key is missing.
        String str_unidades_rcab = preferencesSessionUser.getString("Unidades_RCAB","");
        ArrayList<Unidad_RCAB> rcabs;
        Type listaRCABS = new TypeToken<ArrayList<Unidad_RCAB>>(){}.getType();
        rcabs = new Gson().fromJson(str_unidades_rcab,listaRCABS);

        //Si la cadena está vacia, simplemente se regresa falos dado que no tienes unidades asociadas
        if(str_unidades_rcab.isEmpty())
            return false;

        for (Unidad_RCAB r: rcabs) {
            //Si la unidad, centro de costo, división y subdivisión coinciden con las del bien, el bien pertenece al usuario
            if(r.UI.equals(mob.Unidad_informacion) &&
                    r.CC.equals(mob.Centro_costo_orig) &&
                    r.Div.equals(mob.Division) &&
                    r.Subdiv.equals(mob.Subdivision)){
                // The first matching unit is enough.
                return true;
            }
        }

        return false;
    }


    /**
     * Abre la camara del celular
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //Creamos un archivo para poder guardar la imagen obtenida de la camara(foto)
        photoFile = getPhotoFileUri(photoFileName);

        //Este es un wrapper para poder cargar el archivo del componente de camara
        Uri fileProvider = FileProvider.getUriForFile(this,"com.codepath.fileprovider",photoFile);

        //Se envia la imagen como información adicional
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,fileProvider);

        //Si la camara se encuentra configurada y disponible con esté codigo se asegura
        if(takePictureIntent.resolveActivity(getPackageManager())!= null){
            //Con esto se ejecuta el evento de la camara
            activityResultLauncher.launch(takePictureIntent);
        }
    }


    //Returns the file for the photo stored on disk given the filename
    public File getPhotoFileUri(String fileName) {
        // Get safe storage directory for photos
        // Use `getExternalFilesDir` on Context to access package-specific directories.
        // This way, we don't need to request external read/write runtime permissions.
        File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_TAG);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // Failure is only logged; the File is still returned, and the camera write will fail
            // later.
            Log.d(APP_TAG, "failed to create directory");
        }

        // Return the file target for the photo based on filename
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }


    /**
     * Método que revisa si se tienen los permisos necesarios,
     * en caso de que no se tienen los permisos el metodo se los
     * pide al usuario y duelve la respuesta a onRequestPermissionsResult
     * el cual se encarga de actualizar la vista acorde al tipo de permiso.
     * @param permission - Tipo de permiso a evaluar, en este caso es para la camara
     * @param requestCode - Código del permiso
     */
    public void checkPermissionCamara(String permission, int requestCode)
    {
        if (ContextCompat.checkSelfPermission(DetallesBienActivity.this, permission)== PackageManager.PERMISSION_GRANTED) {
            //Si el permiso ya habia sido otorgado por el usuario, entonces se ejecuta la camara
            dispatchTakePictureIntent();
        }
        else {
            //en caso de no haber otorgado el permiso, revisamos si el usuario ya lo rechazó antes y se le indica como activarlo
            if (shouldShowRequestPermissionRationale(permission)) {
                //Indicamos al usuario como habilitar el permiso manualmente
                new AlertDialog.Builder(this)
                        .setTitle("AVISO")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage("Debe autorizar el uso de la camara y almacenamiento para el escaneo de los QR y para la carga de las imagenes de los bienes. " +
                                "Ingrese a Configuración->Aplciaciones-SIIMSS->Permisos y active ambos permisos.")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            } else {
                //En caso contrario, se pide el permiso al usuario
                ActivityCompat.requestPermissions(DetallesBienActivity.this, new String[] { permission }, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted camera permission resumes the capture that was interrupted, and it uses the
        // tipo set by the button.
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // An empty grantResults means the request was cancelled, which is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(DetallesBienActivity.this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(DetallesBienActivity.this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DetallesBienActivity.this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Converts a WCF date such as "/Date(0)/" to "dd/MM/yyyy" in the device time zone. The text
     * between the markers must be plain milliseconds; anything else throws NumberFormatException.
     */
    public static String getNormalDateFromWCF(String dato){

        String d = dato.replace("/Date(","").replace(")/","");

        Date fromWCF = new Date(Long.parseLong(d));

        SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");

        return dt.format(fromWCF);
    }

    /**
     * Same parsing rule as getNormalDateFromWCF, but returns the Date itself.
     */
    public static Date getDateFromWCF(String dato){
        String orginal = dato.replace("/Date(","").replace(")/","");
        return new Date(Long.parseLong(orginal));

    }

    /**
     * Keeps everything up to and including the first space: "12/03/2020 00:00:00" becomes
     * "12/03/2020 ". With no space, indexOf gives -1, so the result is "".
     */
    public static String getDateSinHora(String dato){
        //Desde el índice inicial hasta el caraco del espacio
        return dato.substring(0,dato.indexOf(" ")+1);
    }

}
