// Stand-in for Fotoapparat 2.x (io.fotoapparat, not on any reachable registry; the camera is a
// device): a camera whose lens takes a plain picture of its sensor's size, one colour per lens. As
// in the library, camera work runs on one worker thread and results and errors arrive on the main
// thread; opening the camera without the CAMERA permission reports a CameraException.
package io.fotoapparat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.LensPositionSelector;
import io.fotoapparat.view.CameraView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fotoapparat {
    private static final int SENSOR_WIDTH = 640, SENSOR_HEIGHT = 480;
    /** The camera device's one worker thread. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final Context context;
    private final CameraView view;
    private final CameraErrorListener errorListener;
    private volatile LensPositionSelector lens;
    private volatile boolean open;

    Fotoapparat(Context context, CameraView view, LensPositionSelector lens, CameraErrorListener errorListener) {
        this.context = context;
        this.view = view;
        this.lens = lens;
        this.errorListener = errorListener;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    public void start() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            final CameraException e = new CameraException("Camera permission not granted");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) errorListener.onError(e);
                }
            });
            return;
        }
        open = true;
        if (view != null) view.setBackgroundColor(lens.color);
    }

    public void stop() {
        open = false;
        if (view != null) view.setBackgroundColor(0);
    }

    public void switchTo(LensPositionSelector lensPosition, CameraConfiguration configuration) {
        lens = lensPosition;
        if (open && view != null) view.setBackgroundColor(lens.color);
    }

    /** The picture is null when the camera is not open. */
    public PhotoResult takePicture() {
        final LensPositionSelector shot = lens;
        return new PhotoResult(worker, worker.submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                if (!open) return null;
                Bitmap picture = Bitmap.createBitmap(SENSOR_WIDTH, SENSOR_HEIGHT, Bitmap.Config.ARGB_8888);
                picture.eraseColor(shot.color);
                return picture;
            }
        }));
    }
}
