// Stand-in for Fotoapparat 2.x's PhotoResult (io.fotoapparat, not on any reachable registry): the
// picture just taken, saved as a JPEG or handed back as a bitmap, both on the camera's worker thread.
package io.fotoapparat.result;

import android.graphics.Bitmap;

import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.result.transformer.ResolutionTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class PhotoResult {
    private final ExecutorService worker;
    private final Future<Bitmap> picture;

    public PhotoResult(ExecutorService worker, Future<Bitmap> picture) {
        this.worker = worker;
        this.picture = picture;
    }

    private Bitmap picture() throws Exception {
        Bitmap bitmap = picture.get();
        if (bitmap == null) throw new CameraException("No picture taken: the camera is not open");
        return bitmap;
    }

    public PendingResult<Void> saveToFile(final File file) {
        return new PendingResult<>(worker, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                OutputStream out = new FileOutputStream(file);
                try {
                    // This writes a fresh JPEG at quality 100 made from the plain bitmap, whereas
                    // the library saves the camera's own JPEG bytes.
                    picture().compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }
                return null;
            }
        });
    }

    public PendingResult<BitmapPhoto> toBitmap(final ResolutionTransformer transformer) {
        return new PendingResult<>(worker, new Callable<BitmapPhoto>() {
            @Override
            public BitmapPhoto call() throws Exception {
                Bitmap bitmap = picture();
                Resolution size = transformer.transform(new Resolution(bitmap.getWidth(), bitmap.getHeight()));
                return new BitmapPhoto(Bitmap.createScaledBitmap(bitmap, size.width, size.height, true), 0);
            }
        });
    }
}
