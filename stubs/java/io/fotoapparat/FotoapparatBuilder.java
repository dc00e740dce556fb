// Stand-in for Fotoapparat 2.x's FotoapparatBuilder (io.fotoapparat, not on any reachable registry).
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.selector.LensPositionSelector;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

public class FotoapparatBuilder {
    private final Context context;
    private CameraView view;
    /**
     * Defaults to the back lens only, whereas the library takes the first available of back, front
     * and external.
     */
    private LensPositionSelector lens = LensPositionSelectorsKt.back();
    private CameraErrorListener errorListener;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView view) {
        this.view = view;
        return this;
    }

    public FotoapparatBuilder lensPosition(LensPositionSelector lens) {
        this.lens = lens;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat(context, view, lens, errorListener);
    }
}
