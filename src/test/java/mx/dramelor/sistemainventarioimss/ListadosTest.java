/*
 * Robolectric tests for the two list screens opened from MainActivity: assets lacking photos, and
 * the per-unit photo summary. Before each test, photos are uploaded for three laboratory assets so
 * their states are known. filas opens a screen through its MainActivity button and waits for its
 * adapter to hold rows. It then forces a layout tall enough for every row to be bound and reads
 * each row's texts and image resource ids in the order asked. The last test checks that both
 * screens ask for the Matricula when no user is stored.
 */
package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The laboratory unit (CC 350200) holds 200001 to 200004, whose photos no other test touches. */
public class ListadosTest extends PruebaApp {

    @Before
    public void fotosDelLaboratorio() throws Exception {
        // 200003 gets no photo and 200004 gets both, which is why 200004 is absent from the
        // lacking-photos rows below.
        subirImagen("200001", "BIEN");
        subirImagen("200002", "ETIQUETA");
        subirImagen("200004", "BIEN");
        subirImagen("200004", "ETIQUETA");
    }

    /** Opens the screen from MainActivity's button and returns its rows' texts, one list a row. */
    private static List<List<String>> filas(int boton, Class<? extends Activity> pantalla, int lista, int... ids) throws Exception {
        MainActivity main = MainActivityTest.abrirMain();
        main.findViewById(boton).performClick();
        // The screen is built from the intent MainActivity actually started, so it gets the same
        // extras as on a phone.
        Activity a = Robolectric.buildActivity(pantalla, esperarSiguiente(main)).setup().get();
        RecyclerView rv = a.findViewById(lista);
        esperar(() -> rv.getAdapter().getItemCount() > 0);
        rv.measure(0, 0);
        // Laid out 100000 px tall so every item is bound as a child; with only the visible rows
        // present, the size check below would fail.
        rv.layout(0, 0, 1080, 100000);
        List<List<String>> filas = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> fila = new ArrayList<>();
            for (int id : ids) {
                View v = rv.getChildAt(i).findViewById(id);
                fila.add(v instanceof TextView ? ((TextView) v).getText().toString()
                        : String.valueOf(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
            }
            filas.add(fila);
        }
        assertEquals(rv.getAdapter().getItemCount(), filas.size());
        return filas;
    }

    /**
     * Resource ids as strings, the form filas records for ImageViews.
     */
    private static final String SI_IMG = String.valueOf(R.drawable.ic_img_yes), NO_IMG = String.valueOf(R.drawable.ic_img_no),
            SI_LBL = String.valueOf(R.drawable.ic_lbl_yes), NO_LBL = String.valueOf(R.drawable.ic_lbl_no);

    @Test
    public void assetsLackingPhotosAreListedWithTheirState() throws Exception {
        List<List<String>> filas = filas(R.id.btnVerFaltantesImagenes, BienesFaltantesImagenesActivity.class, R.id.rvBienesFaltantesImagenes,
                R.id.txtNNI_I, R.id.txtUI_I, R.id.txtCC_I, R.id.txtDIV_I, R.id.txtSUBDIV_I, R.id.txtDescripcion_I, R.id.txtImgBien, R.id.imgBien, R.id.txtImgLabel, R.id.imgLabel);
        List<List<String>> laboratorio = new ArrayList<>();
        for (List<String> f : filas) {
            // Index 2 is txtCC_I, the cost-center column.
            if (f.get(2).equals("350200")) {
                laboratorio.add(f);
            }
        }
        assertEquals(List.of(
                List.of("200001", "350101", "350200", "02", "01", "Microscopio binocular", "CON IMAGEN DE BIEN", SI_IMG, "SIN IMAGEN DE ETIQUETA", NO_LBL),
                List.of("200002", "350101", "350200", "02", "01", "Centrífuga de mesa", "SIN IMAGEN DE BIEN", NO_IMG, "CON IMAGEN DE ETIQUETA", SI_LBL),
                List.of("200003", "350101", "350200", "02", "01", "Refrigerador de reactivos", "SIN IMAGEN DE BIEN", NO_IMG, "SIN IMAGEN DE ETIQUETA", NO_LBL)),
                laboratorio);
        assertTrue(filas.stream().noneMatch(f -> f.get(2).equals("350300")));
    }

    @Test
    public void photoSummaryHasOneRowPerUnitOfTheUser() throws Exception {
        List<List<String>> filas = filas(R.id.btnVerResumenImagenes, ResumenImagenesActivity.class, R.id.rvResumenImagenes,
                R.id.txtUI_I, R.id.txtCC_I, R.id.txtDIV_I, R.id.txtSUBDIV_I, R.id.txtBienes, R.id.txtImgBienes, R.id.txtImgEtiquetas);
        // The user has two units. For the first, only the columns up to the asset count at index 4
        // are checked, since other tests add photos to its assets.
        assertEquals(2, filas.size());
        assertEquals(List.of("350101", "350100", "01", "01", "3"), filas.get(0).subList(0, 5));
        // Laboratory: 4 assets, 2 with an asset photo (200001, 200004) and 2 with a label photo
        // (200002, 200004), all from the uploads in fotosDelLaboratorio.
        assertEquals(List.of("350101", "350200", "02", "01", "4", "2", "2"), filas.get(1));
    }

    @Test
    public void withoutAStoredUserTheListsAskForTheMatricula() {
        Robolectric.buildActivity(BienesFaltantesImagenesActivity.class).setup();
        assertEquals("Se requiere la matrícula del usuario", ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion cannot pass on the first screen's toast.
        ShadowToast.reset();
        Robolectric.buildActivity(ResumenImagenesActivity.class).setup();
        assertEquals("Se requiere la matrícula del usuario", ShadowToast.getTextOfLatestToast());
    }
}
