package mx.dramelor.sistemainventarioimss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example, not a test: does the host's part only. It starts the activity that the
 * manifest names as launcher, as the phone's launcher does, with the app's service URLs pointed at
 * the stub server (-Dstub.port), prints what its screen holds and saves it as target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanzadorApp {

    @Test
    public void lanzar() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Pantalla: " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        View raiz = a.getWindow().getDecorView();
        imprimir(raiz);
        Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(b));
        try (OutputStream out = new FileOutputStream("target/pantalla.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void imprimir(View v) {
        if (v instanceof TextView && v.isShown() && v.getId() != View.NO_ID) {
            System.out.println("  " + v.getClass().getSimpleName() + " " + v.getResources().getResourceEntryName(v.getId())
                    + ": \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
