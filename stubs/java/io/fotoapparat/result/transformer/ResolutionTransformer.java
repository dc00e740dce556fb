// Stand-in for Fotoapparat 2.x's ResolutionTransformer (io.fotoapparat, not on any reachable registry).
package io.fotoapparat.result.transformer;

import io.fotoapparat.parameter.Resolution;

public interface ResolutionTransformer {
    Resolution transform(Resolution input);
}
