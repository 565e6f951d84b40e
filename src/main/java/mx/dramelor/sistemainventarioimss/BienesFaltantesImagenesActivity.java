/*
 * Loads the list of goods missing images for the stored user from a remote service and shows it in
 * a RecyclerView. onCreate binds an adapter to an initially empty list, reads the user's Matricula
 * from the stored user JSON in shared preferences, and passes it to getBienesFaltantesImagenes.
 * That method builds a Retrofit client and enqueues an asynchronous call. On success it decodes
 * the response's data into BienFaltanteImagen items, appends them to the same list the adapter was
 * given, and refreshes the view. Every error path ends in a Toast.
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

import mx.dramelor.sistemainventarioimss.adapters.BienesFaltantesImagenesAdapter;
import mx.dramelor.sistemainventarioimss.interfaces.InventarioService;
import mx.dramelor.sistemainventarioimss.pojos.BienFaltanteImagen;
import mx.dramelor.sistemainventarioimss.pojos.Usuario;
import mx.dramelor.sistemainventarioimss.pojos.WCFResultGenerico;
import mx.dramelor.sistemainventarioimss.utils.ClaseGlobal;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BienesFaltantesImagenesActivity extends AppCompatActivity {

    /**
     * Being static final, the URL is read from ClaseGlobal once, when this class is first loaded.
     */
    private static final String URL_BASE = ClaseGlobal.getURL();

    ProgressCDI progressCDI;

    private RecyclerView rvFaltantes;
    private BienesFaltantesImagenesAdapter adapter;
    /**
     * This is the list handed to the adapter in onCreate; the response callback fills it in place
     * and then notifies the adapter.
     */
    private ArrayList<BienFaltanteImagen> arrayFaltantes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bienes_faltantes_imagenes);
        setTitle("Bienes faltantes de imagenes");

        progressCDI = new ProgressCDI(this);

        rvFaltantes = findViewById(R.id.rvBienesFaltantesImagenes);

        arrayFaltantes = new ArrayList<>();

        rvFaltantes.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty list, so the screen shows no rows until the response
        // arrives.
        adapter = new BienesFaltantesImagenesAdapter(arrayFaltantes);
        rvFaltantes.setAdapter(adapter);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                getString(R.string.preferences_file),
                MODE_PRIVATE);
        String usuario = prefs.getString("Usuario", "");
        // With no stored user the Matricula is blank, and the request method shows its warning.
        String matricula = usuario.isEmpty() ? "" : new Gson().fromJson(usuario, Usuario.class).Matricula;

        getBienesFaltantesImagenes(matricula);
    }

    private void getBienesFaltantesImagenes(String matricula) {
        try {
            if (!matricula.isEmpty()) {
                progressCDI.setTitle("ESPERE...");
                progressCDI.setMessage("Consultando información...");
                progressCDI.show();
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                // The connect, read and write phases each get 30 seconds, while the whole call is
                // capped at one minute.
                httpClient.callTimeout(1, TimeUnit.MINUTES);
                httpClient.connectTimeout(30, TimeUnit.SECONDS);
                httpClient.readTimeout(30, TimeUnit.SECONDS);
                httpClient.writeTimeout(30, TimeUnit.SECONDS);

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(URL_BASE)
                        .client(httpClient.build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                InventarioService service = retrofit.create(InventarioService.class);

                Call<WCFResultGenerico> call = service.GetResumenDetalladoBienesImagenesPorRCAB(matricula);

                // The list is cleared before the request so a repeated load does not duplicate
                // rows; the adapter is only notified later, when new data arrives.
                arrayFaltantes.clear();

                call.enqueue(new Callback<WCFResultGenerico>() {
                    @Override
                    public void onResponse(Call<WCFResultGenerico> call, Response<WCFResultGenerico> response) {
                        // Dismissing first closes the dialog on every response path, including the
                        // error Toasts below.
                        progressCDI.dismiss();
                        WCFResultGenerico res = response.body();
                        // Only status 200 counts as success; any other code, even another 2xx,
                        // shows the unavailable-service message.
                        if (response.code() == 200) {
                            if (res.ok) {
                                Gson gson = new Gson();
                                // The anonymous TypeToken subclass captures the full generic type
                                // List<BienFaltanteImagen>, which a plain List.class would lose to
                                // erasure.
                                Type listaBienes = new TypeToken<List<BienFaltanteImagen>>() {}.getType();
                                // res.data is decoded as a JSON list, and its items are appended
                                // after the earlier clear.
                                List<BienFaltanteImagen> lista = gson.fromJson(res.data, listaBienes);
                                arrayFaltantes.addAll(lista);
                                adapter.notifyDataSetChanged();
                            } else
                                Toast.makeText(BienesFaltantesImagenesActivity.this, res.error, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(BienesFaltantesImagenesActivity.this, "El servicio no se encuentra disponible", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<WCFResultGenerico> call, Throwable t) {
                        progressCDI.dismiss();
                        // SocketTimeoutException is a subclass of IOException, so it must be
                        // tested first; otherwise timeouts would get the IOException message.
                        if (t instanceof SocketTimeoutException)
                            Toast.makeText(BienesFaltantesImagenesActivity.this, "Se agotó el tiempo de espera de conexión al servidor." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        else if (t instanceof IOException)
                            Toast.makeText(BienesFaltantesImagenesActivity.this, "Se agotó el tiempo de espera de la solicitud." + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        else if (call.isCanceled())
                            Toast.makeText(BienesFaltantesImagenesActivity.this, "Solicitud cancelada por el usuario", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(BienesFaltantesImagenesActivity.this, "AVISO: " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } else Toast.makeText(this, "Se requiere la matrícula del usuario", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            // This catch covers exceptions thrown synchronously while building the client or the
            // call; failures of the request itself arrive in onFailure instead.
            Toast.makeText(this, "AVISO: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
