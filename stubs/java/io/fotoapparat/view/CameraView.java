// Stand-in for Fotoapparat 2.x's CameraView (io.fotoapparat, not on any reachable registry): the
// preview area, filled with the open lens's colour while the camera runs.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
