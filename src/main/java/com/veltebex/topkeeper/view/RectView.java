/*
 * Draws a centered square outline over its own area, 70% of the shorter side, with a 3dp stroke in
 * the face_frame_line color.
 */
package com.veltebex.topkeeper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.veltebex.topkeeper.R;

/**
 * 人脸取景框：在相机预览上居中画一个矩形框
 */
public class RectView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // 3dp in pixels; at density 2 the stroke is 6px.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.face_frame_line));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: at 1080x1920 the size is 756, so the square spans left 162, top 582 to 918,
        // 1338.
        float size = Math.min(getWidth(), getHeight()) * 0.7f;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        canvas.drawRect(left, top, left + size, top + size, paint);
    }
}
