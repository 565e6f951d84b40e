/*
 * Shows, for the signed-in user, a per-unit summary of goods and their photos. onCreate links an
 * empty list to the RecyclerView adapter. It then reads the stored user JSON from the app's
 * preferences to get its Matricula and passes that to getResumenImagenes. That method asks the
 * inventory service asynchronously through Retrofit. On a successful reply it parses the result's
 * data into summary rows, appends them to the same list the adapter holds and notifies it; each
 * failure path dismisses the progress dialog and shows a toast instead.
 */
package mx.dramelor.sistemainventarioimss;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mx.dramelor.sistemainventarioimss.adapters.ResumenImagenesAdapter;
import mx.dramelor.sistemainventarioimss.interfaces.InventarioService;
import mx.dramelor.sistemainventarioimss.pojos.ResumenImagenesBienes;
import mx.dramelor.sistemainventarioimss.pojos.Usuario;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;
import mx.dramelor.sistemainventarioimss.utils.ClaseGlobal;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lists, per unit of the user, how many goods it has and how many of them have each photo, fetched
 * by the stored Matricula and shown in a RecyclerView.
 */
public class ResumenImagenesActivity extends AppCompatActivity {

    /**
     * Read once when the class loads, so a url.inventario system property set after that is not
     * seen by this activity.
     */
    private static final String URL_BASE = ClaseGlobal.getURL();

    /**
     * Shown before each request and dismissed first thing in both callbacks, so it closes on every
     * outcome.
     */
    ProgressCDI progressCDI;

    private RecyclerView rvResumen;
    private ResumenImagenesAdapter adapter;
    /**
     * The same list object is handed to the adapter, so rows are added here and the adapter only
     * needs notifyDataSetChanged; replacing this reference would leave the adapter showing the old
     * list.
     */
    private ArrayList<ResumenImagenesBienes> arrayResumen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resumen_imagenes);
        setTitle("Resumen de imagenes");

        progressCDI = new ProgressCDI(this);

        rvResumen = findViewById(R.id.rvResumenImagenes);

        arrayResumen = new ArrayList<>();

        rvResumen.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ResumenImagenesAdapter(arrayResumen);
        rvResumen.setAdapter(adapter);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                getString(R.string.preferences_file),
                MODE_PRIVATE);
        // Empty when no user was stored; then no Gson parsing is attempted and getResumenImagenes
        // reports the missing Matricula.
        String usuario = prefs.getString("Usuario", "");
        String matricula = usuario.isEmpty() ? "" : new Gson().fromJson(usuario, Usuario.class).Matricula;

        getResumenImagenes(matricula);
    }

    /**
     * With an empty Matricula this only shows a toast and sends nothing. Any exception thrown
     * while building the client or the call is caught and shown as an AVISO toast. Errors in the
     * asynchronous reply arrive instead through the callback.
     */
    private void getResumenImagenes(String matricula) {
        try {
            if (!matricula.isEmpty()) {
                progressCDI.setTitle("ESPERE...");
                progressCDI.setMessage("Consultando información...");
                progressCDI.show();
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                // The whole call may take up to one minute, while each connect, read and write
                // step is limited to 30 seconds.
                httpClient.callTimeout(1, TimeUnit.MINUTES);
                httpClient.connectTimeout(30, TimeUnit.SECONDS);
                httpClient.readTimeout(30, TimeUnit.SECONDS);
                httpClient.writeTimeout(30, TimeUnit.SECONDS);

                // A new client and Retrofit instance are built on every call; GsonConverterFactory
                // turns the reply body into WCFResultGenerico.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(URL_BASE)
                        .client(httpClient.build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                InventarioService service = retrofit.create(InventarioService.class);

                Call<WCFResultGenerico> call = service.getResumenBienesImagenesPorRCAB(matricula);

                // Cleared before enqueuing so a repeated call does not append to old rows; the
                // adapter is only notified once the reply arrives.
                arrayResumen.clear();

                call.enqueue(new Callback<WCFResultGenerico>() {
                    @Override
                    public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {
                        progressCDI.dismiss();
                        WCFResultGenerico res = response.body();
                        // Only HTTP 200 is read; any other status, say 500, gives the generic
                        // unavailable-service toast. Within a 200, ok false means the service sent
                        // its own error text, which is shown as is.
                        if (response.code() == 200) {
                            if (res.ok) {
                                // res.data is parsed a second time with Gson, and the TypeToken
                                // keeps the element type as ResumenImagenesBienes rather than
                                // generic maps.
                                Type listaResumen = new TypeToken<List<ResumenImagenesBienes>>() {}.getType();
                                List<ResumenImagenesBienes> lista = new Gson().fromJson(res.data, listaResumen);
                                arrayResumen.addAll(lista);
                                adapter.notifyDataSetChanged();
                            } else
                                Toast.makeText(ResumenImagenesActivity.this, res.error, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(ResumenImagenesActivity.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                        progressCDI.dismiss();
                        // SocketTimeoutException is a subclass of IOException, so it must be
                        // tested first to get the connection-timeout message instead of the
                        // request one.
                        if (t instanceof SocketTimeoutException)
                            Toast.makeText(ResumenImagenesActivity.this, "Se agotó el tiempo de espera de conexión al servidor." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        else if (t instanceof IOException)
                            Toast.makeText(ResumenImagenesActivity.this, "Se agotó el tiempo de espera de la solicitud." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        else if (call.isCanceled())
                            Toast.makeText(ResumenImagenesActivity.this, "Solicitud cancelada por el usuario", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(ResumenImagenesActivity.this, "AVISO: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } else Toast.makeText(this, "Se requiere la matrícula del usuario", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(this, "AVISO: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
