package mx.dramelor.sistemainventarioimss.utils;

import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * Scales the bitmap to the given width, keeping its proportions.
     */
    public static Bitmap scaleToFitWidth(Bitmap b, int width) {
        float factor = width / (float) b.getWidth();
        return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
    }
}
