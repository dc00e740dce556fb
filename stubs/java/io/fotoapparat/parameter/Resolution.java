// Stand-in for Fotoapparat 2.x's Resolution (io.fotoapparat, not on any reachable registry).
package io.fotoapparat.parameter;

public class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
