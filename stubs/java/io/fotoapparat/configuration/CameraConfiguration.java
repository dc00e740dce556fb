// Stand-in for Fotoapparat 2.x's CameraConfiguration (io.fotoapparat, not on any reachable
// registry): the defaults, the sensor's highest resolution, which is the stand-in camera's only one.
package io.fotoapparat.configuration;

public class CameraConfiguration {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public CameraConfiguration build() {
            return new CameraConfiguration();
        }
    }
}
