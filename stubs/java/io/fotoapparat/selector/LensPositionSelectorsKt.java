// Stand-in for Fotoapparat 2.x's LensPositionSelectors (io.fotoapparat, not on any reachable registry).
package io.fotoapparat.selector;

public class LensPositionSelectorsKt {
    private static final LensPositionSelector FRONT = new LensPositionSelector(0xFFE0B48C);
    private static final LensPositionSelector BACK = new LensPositionSelector(0xFF5C7A8C);

    public static LensPositionSelector front() {
        return FRONT;
    }

    public static LensPositionSelector back() {
        return BACK;
    }
}
