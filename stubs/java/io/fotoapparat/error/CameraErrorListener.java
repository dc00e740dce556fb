// Stand-in for Fotoapparat 2.x's CameraErrorListener (io.fotoapparat, not on any reachable registry).
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {
    void onError(CameraException e);
}
