// Stand-in for Fotoapparat 2.x's BitmapPhoto (io.fotoapparat, not on any reachable registry).
package io.fotoapparat.result;

import android.graphics.Bitmap;

public class BitmapPhoto {
    public final Bitmap bitmap;
    /** Clockwise rotation that shows the picture upright; the stand-in's sensor needs none. */
    public final int rotationDegrees;

    BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
