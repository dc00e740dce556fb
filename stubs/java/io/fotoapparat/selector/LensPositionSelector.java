// Stand-in for Fotoapparat 2.x's LensPositionSelector (io.fotoapparat, not on any reachable
// registry): the stand-in camera's front or back lens, each with the colour of its pictures.
package io.fotoapparat.selector;

public class LensPositionSelector {
    public final int color;

    LensPositionSelector(int color) {
        this.color = color;
    }
}
