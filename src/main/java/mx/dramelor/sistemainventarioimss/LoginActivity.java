/*
 * Decides whether a session already exists and, if not, runs a two-step login before opening
 * MainActivity. When the stored preferences hold both a user and a unit list, it goes straight to
 * MainActivity and closes itself. Otherwise it shows the form, and the button starts two
 * asynchronous calls in a fixed order. First comes a login call against the admin base URL, whose
 * data becomes a WCFUsuario. Then comes a validation call against the inventory base URL using
 * that user's Matricula, and only when both report ok are the user and its UNIDADES_RCAB written
 * to preferences as JSON. One ProgressCDI dialog is shown before each call and dismissed at the
 * top of every callback.
 */
package mx.dramelor.sistemainventarioimss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import mx.dramelor.sistemainventarioimss.interfaces.AdminService;
import mx.dramelor.sistemainventarioimss.interfaces.InventarioService;
import mx.dramelor.sistemainventarioimss.pojos.Login;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;
import mx.dramelor.sistemainventarioimss.pojos.WCFUsuario;
import mx.dramelor.sistemainventarioimss.pojos.WCFValidaUsuario;
import mx.dramelor.sistemainventarioimss.utils.ClaseGlobal;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity {

    /**
     * Both base URLs are read once, when the class is initialised, and are kept for the life of
     * the process.
     */
    private static final String URL_BASE_ADMIN = ClaseGlobal.getmURL_ADMIN();
    private static final String URL_BASE = ClaseGlobal.getURL();

    private EditText txtUsuario;
    private EditText txtPassword;

    private Button btnIniciar;

    /**
     * One dialog is reused for both stages of a login; its title and message are reset before each
     * show.
     */
    ProgressCDI progressCDI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //valida si hay el usuario logueado en preferences
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.preferences_file), Context.MODE_PRIVATE);
        // Skipping the form needs both keys non-empty. They are written together only after both
        // server calls succeed, so a half-finished login never counts as a session.
        String user = preferences.getString("Usuario", "");
        String unidadesSesion = preferences.getString("Unidades_RCAB","");
        if (!user.isEmpty() && !unidadesSesion.isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing takes the login screen off the back stack, so Back from MainActivity does
            // not land on the form again.
            finish();
        } else {
            // The layout and the views are set up only in this branch, so the view fields stay
            // null when the activity forwards straight to MainActivity.
            setContentView(R.layout.activity_login);

            progressCDI = new ProgressCDI(this);

            txtUsuario = findViewById(R.id.txtUsuario);
            txtPassword = findViewById(R.id.txtPassword);

            btnIniciar = findViewById(R.id.btnIniciarSesion);
            btnIniciar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String usuario = txtUsuario.getText().toString();
                    String password = txtPassword.getText().toString();

                    // The checks run in order, so with both fields blank only the user message
                    // appears, and no request is sent in either case.
                    if (usuario.isEmpty()) {
                        Toast.makeText(LoginActivity.this, "El usuario es requerido", Toast.LENGTH_LONG).show();
                        return;
                    } else if (password.isEmpty()) {
                        Toast.makeText(LoginActivity.this, "La contraseña es requerida", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Login l = new Login();
                    l.Usuario = usuario;
                    l.Password = password;

                    progressCDI.setTitle("ESPERE...");
                    progressCDI.setMessage("Iniciando sesión...");
                    progressCDI.show();

                    // Each phase (connect, read, write) may take up to 30 s, but the whole call is
                    // capped at 1 min. For example, a 30 s connect followed by a 30 s read already
                    // reaches the cap.
                    OkHttpClient.Builder client = new OkHttpClient.Builder()
                            .callTimeout(1, TimeUnit.MINUTES)
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS);
                    // A new client and Retrofit instance is built on every press. This stage uses
                    // the default Gson converter, while the validation stage uses a lenient one.
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(URL_BASE_ADMIN)
                            .client(client.build())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();

                    AdminService service = retrofit.create(AdminService.class);
                    // enqueue runs the request off the main thread, and Retrofit on Android
                    // delivers the callbacks on the main thread, which is what allows the Toast
                    // and dialog calls inside them.
                    service.Login(l).enqueue(new Callback<WCFResultGenerico>() {
                        @Override
                        public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {
                            WCFResultGenerico result = response.body();

                            progressCDI.dismiss();

                            // Only HTTP 200 moves on. A 400 gets its own message, and every other
                            // status gets the generic unavailable message.
                            if (response.code() == 200) {
                                if (result.ok) {

                                    // The dialog dismissed just above is shown again with a new
                                    // message for the validation stage.
                                    progressCDI.setTitle("ESPERE...");
                                    progressCDI.setMessage("Validando al usuario...");
                                    progressCDI.show();

                                    Gson gson = new Gson();
                                    // result.data is parsed into WCFUsuario. Its nested Usuario
                                    // supplies the Matricula for the next call and is the object
                                    // later stored under "Usuario".
                                    WCFUsuario wcfUsuario = gson.fromJson(result.data, WCFUsuario.class);

                                    OkHttpClient.Builder client = new OkHttpClient.Builder()
                                            .callTimeout(1, TimeUnit.MINUTES)
                                            .connectTimeout(30, TimeUnit.SECONDS)
                                            .readTimeout(30, TimeUnit.SECONDS)
                                            .writeTimeout(30, TimeUnit.SECONDS);

                                    // A lenient Gson lets the converter accept JSON that strict
                                    // parsing rejects, such as unquoted names or single-quoted
                                    // strings.
                                    Gson gson2 = new GsonBuilder().setLenient().create();
                                    Retrofit retrofit = new Retrofit.Builder()
                                            .baseUrl(URL_BASE)
                                            .client(client.build())
                                            .addConverterFactory(GsonConverterFactory.create(gson2))
                                            .build();

                                    InventarioService service = retrofit.create(InventarioService.class);
                                    // The call is nested in the first callback, so validation
                                    // starts only after a successful login. wcfUsuario is captured
                                    // here and saved only if this second call also succeeds.
                                    service.validaUsuario(wcfUsuario.Usuario.Matricula).enqueue(new Callback<WCFResultGenerico>() {
                                        @Override
                                        public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {
                                            WCFResultGenerico result = response.body();

                                            progressCDI.dismiss();

                                            if (response.code() == 200) {
                                                if (result.ok) {
                                                    Gson gson = new Gson();
                                                    WCFValidaUsuario usuarioSesion = gson.fromJson(result.data, WCFValidaUsuario.class);
                                                    // Both values are stored as JSON strings, and
                                                    // MainActivity parses "Usuario" back into a Usuario.
                                                    // commit writes synchronously, so both keys are
                                                    // saved before MainActivity starts and reads them.
                                                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(getString(R.string.preferences_file), Context.MODE_PRIVATE).edit();
                                                    editor.putString("Usuario", new Gson().toJson(wcfUsuario.Usuario));
                                                    editor.putString("Unidades_RCAB", new Gson().toJson(usuarioSesion.UNIDADES_RCAB));
                                                    editor.commit();
                                                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                                    startActivity(i);
                                                    // Finishing here keeps the form out of the back
                                                    // stack, just as the early exit at startup does.
                                                    finish();
                                                } else {
                                                    // When validation fails, nothing is saved even
                                                    // though the login step succeeded, so the next
                                                    // launch shows the form again.
                                                    Toast.makeText(LoginActivity.this, result.error, Toast.LENGTH_LONG).show();
                                                }
                                            } else if (response.code() == 400) {
                                                Toast.makeText(LoginActivity.this, "Solicitud erronea hacia el servidor", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(LoginActivity.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                                            progressCDI.dismiss();
                                            // SocketTimeoutException is a subclass of IOException,
                                            // so it must be tested first or the more general
                                            // message would take it. The cancellation check is
                                            // reached only for throwables that are not
                                            // IOExceptions.
                                            if(t instanceof SocketTimeoutException) {
                                                Toast.makeText(LoginActivity.this,"Se agotó el tiempo de espera de conexión al servidor."+t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                                            }else if(t instanceof IOException) {
                                                Toast.makeText(LoginActivity.this,"Se agotó el tiempo de espera de la solicitud."+t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                                            }else if (call.isCanceled()) {
                                                Toast.makeText(LoginActivity.this,"Solicitud cancelada por el usuario",Toast.LENGTH_LONG).show();
                                            }else{
                                                Toast.makeText(LoginActivity.this,"AVISO: "+t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    progressCDI.dismiss();
                                    // When login is refused, the server's error text is shown,
                                    // nothing is stored and the form stays open for another try.
                                    Toast.makeText(LoginActivity.this, result.error, Toast.LENGTH_LONG).show();
                                }
                            } else if (response.code() == 400) {
                                Toast.makeText(LoginActivity.this, "Solicitud erronea hacia el servidor", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(LoginActivity.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                            progressCDI.dismiss();
                            // The branches are ordered the same way as in the validation stage:
                            // timeout first, then other I/O errors, then cancellation, then
                            // everything else.
                            if(t instanceof SocketTimeoutException) {
                                Toast.makeText(LoginActivity.this,"Se agotó el tiempo de espera de conexión al servidor."+t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                            }else if(t instanceof IOException) {
                                Toast.makeText(LoginActivity.this,"Se agotó el tiempo de espera de la solicitud."+t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                            }else if (call.isCanceled()) {
                                Toast.makeText(LoginActivity.this,"Solicitud cancelada por el usuario",Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(LoginActivity.this,"AVISO: "+t.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
    }
}
