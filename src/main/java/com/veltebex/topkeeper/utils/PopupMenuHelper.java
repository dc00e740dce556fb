/*
 * Builds a popup menu with three buttons and keeps the last popup built, with its buttons, in
 * static fields, so setButtonsEnabled acts on whatever createPopupWindow produced most recently.
 */
package com.veltebex.topkeeper.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.veltebex.topkeeper.R;

public class PopupMenuHelper {
    private static PopupWindow popupWindow = null;
    private static Button addDevButton = null;
    private static Button scanDevButton = null;
    private static Button videoDevButton = null;

    public static PopupWindow createPopupWindow(Context context) {
        View popupView = View.inflate(context, R.layout.video_menu_popup, null);
        addDevButton = (Button) popupView.findViewById(R.id.add_dev);
        scanDevButton = (Button) popupView.findViewById(R.id.scan_dev);
        videoDevButton = (Button) popupView.findViewById(R.id.video_dev);
        // Being focusable and outside-touchable, together with a background drawable, lets a tap
        // outside the window dismiss it.
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    /**
     * Does nothing before createPopupWindow has run, and never touches the video button; disabled
     * buttons are also dimmed to 40% opacity.
     */
    public static void setButtonsEnabled(boolean available) {
        float alpha = available?1f:0.4f;
        if (addDevButton != null) {
            addDevButton.setEnabled(available);
            addDevButton.setAlpha(alpha);
        }
        if (scanDevButton != null) {
            scanDevButton.setEnabled(available);
            scanDevButton.setAlpha(alpha);
        }
    }

}
