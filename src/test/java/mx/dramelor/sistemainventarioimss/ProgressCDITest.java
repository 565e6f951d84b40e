/*
 * Checks that ProgressCDI, opened over MainActivity, shows the given title and message in its
 * dialog, and that after dismiss both the dialog and the wrapper report closed.
 */
package mx.dramelor.sistemainventarioimss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class ProgressCDITest extends PruebaApp {

    @Test
    public void showsItsTitleAndMessageUntilDismissed() throws Exception {
        MainActivity a = MainActivityTest.abrirMain();
        // Waits until MainActivity's own progress dialog has closed, so only the new one is
        // showing.
        esperar(() -> !a.progressCDI.isShowing());
        ProgressCDI p = new ProgressCDI(a);
        p.setTitle("ESPERE...");
        p.setMessage("Consultando información...");
        p.show();
        assertTrue(p.alertDialog.isShowing());
        assertEquals("ESPERE...", ((TextView) p.alertDialog.findViewById(R.id.txtTitulo)).getText().toString());
        assertEquals("Consultando información...", ((TextView) p.alertDialog.findViewById(R.id.txtMensaje)).getText().toString());
        p.dismiss();
        // Closing can take a looper pass, so the wait covers both the inner dialog and the
        // wrapper's flag.
        esperar(() -> !p.alertDialog.isShowing() && !p.isShowing());
    }
}
