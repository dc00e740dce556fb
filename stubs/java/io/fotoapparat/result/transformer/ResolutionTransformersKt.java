// Stand-in for Fotoapparat 2.x's ResolutionTransformers (io.fotoapparat, not on any reachable registry).
package io.fotoapparat.result.transformer;

import io.fotoapparat.parameter.Resolution;

public class ResolutionTransformersKt {

    public static ResolutionTransformer scaled(final float scaleFactor) {
        return new ResolutionTransformer() {
            @Override
            public Resolution transform(Resolution input) {
                return new Resolution(Math.round(input.width * scaleFactor), Math.round(input.height * scaleFactor));
            }
        };
    }
}
