/*
 * The dialog builds its views in onCreate from values given to the constructor. setMessage can be
 * called before or after the dialog is shown. Each button reports its choice to the listener
 * together with the dialog.
 */
package com.veltebex.vphone.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.vphone.R;

/**
 * Asks whether to open the door for a station: its name, its snapshot, a message and yes/no.
 */
public class OpenDoorDialog extends Dialog {
    private final String devName;
    private final Bitmap snapshot;
    private final OnDialogActionListener listener;
    /**
     * Kept so a message set before onCreate is still shown once the views exist.
     */
    private String message;
    /**
     * null until onCreate runs, which is why setMessage checks it.
     */
    private TextView messageView;

    public interface OnDialogActionListener {
        /** response is true when the door is to be opened. */
        void onResult(Dialog dialog, boolean response);
    }

    public OpenDoorDialog(Context context, int themeResId, String devName, Bitmap snapshot, OnDialogActionListener listener) {
        super(context, themeResId);
        this.devName = devName;
        this.snapshot = snapshot;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_open_door);
        ((TextView) findViewById(R.id.tv_dev_name)).setText(devName);
        // Without a snapshot the image view keeps whatever the layout gives it.
        if (snapshot != null) {
            ((ImageView) findViewById(R.id.iv_snapshot)).setImageBitmap(snapshot);
        }
        messageView = (TextView) findViewById(R.id.tv_message);
        // Shows any message that setMessage stored before the view existed.
        messageView.setText(message);
        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not dismiss itself; it passes itself so the listener can dismiss
                // it.
                listener.onResult(OpenDoorDialog.this, true);
            }
        });
        findViewById(R.id.btn_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(OpenDoorDialog.this, false);
            }
        });
    }

    public void setMessage(String message) {
        this.message = message;
        // Before onCreate only the field is updated, and onCreate shows it later.
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
