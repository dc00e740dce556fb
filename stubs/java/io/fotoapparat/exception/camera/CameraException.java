// Stand-in for Fotoapparat 2.x's CameraException (io.fotoapparat, not on any reachable registry).
package io.fotoapparat.exception.camera;

public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }
}
