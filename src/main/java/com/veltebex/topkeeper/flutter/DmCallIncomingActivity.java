/*
 * Shows an incoming-call screen that can appear over the lock screen and lets the user answer or
 * refuse the call through DMVPhoneModel. onCreate sets the window flags and wires both buttons and
 * a call-state listener. The listener is registered in onResume and removed in onPause, so it is
 * attached only while the screen is in front. Answering hands off to YJCallActivity and closes
 * this screen; refusing, or pressing back or home, refuses the call and closes it.
 */
package com.veltebex.topkeeper.flutter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veltebex.topkeeper.R;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;

public class DmCallIncomingActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the live activity: it is set in onCreate and again in onResume, and cleared in
     * onDestroy.
     */
    private static DmCallIncomingActivity instance;
    int state = 1;
    private ImageView acceptButton;
    private ImageView declineButton;
    private final int mode = 0;
    private boolean screenOn;
    private static final String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };
    private DMModelCallBack.DMCallStateListener stateListener;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dm_call_incoming);
        // These flags let the window show over the keyguard, dismiss it and wake the display when
        // the call arrives.
        int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        getWindow().addFlags(flags);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH); older devices fall back to the
        // deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = pm.isInteractive();
        } else {
            screenOn = pm.isScreenOn();
        }

        acceptButton = (ImageView) findViewById(R.id.accept);
        declineButton = (ImageView) findViewById(R.id.decline);
        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
        // Built once per activity and reused, so the same object is passed to both add and remove.
        stateListener = new DMModelCallBack.DMCallStateListener() {

            @Override
            public void callState(DMCallState callState, String message) {
                // A CallEnd state, for example when the caller hangs up before an answer, closes
                // the screen without refusing.
                if (DMCallState.CallEnd.equals(callState)) {
                    finish();
                }
                // Passes the current speaker setting back to enableSpeaker so it is reapplied once
                // media starts; this check is independent of the CallEnd check above.
                if (callState == DMCallState.StreamsRunning) {
                    DMVPhoneModel.enableSpeaker(DMVPhoneModel.isSpeakerEnable());
                }

            }
        };
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        DMVPhoneModel.addCallStateListener(stateListener);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so that no state callback reaches this screen while it is
        // in the background.
        DMVPhoneModel.removeCallStateListener(stateListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Refuses the call and then still hands the key to super, so the default back handling
        // also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            refuseAndFinish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void refuseAndFinish() {
        DMVPhoneModel.refuseCall();
        finish();
    }

    private void answerAndOpenCall() {
        // The call is answered before the in-call screen starts, and finish drops this screen from
        // the back stack.
        DMVPhoneModel.answerCall();
        startActivity(new Intent(this, YJCallActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the container ids and the image ids map to the same action, so a listener on either
        // view lands here.
        if (id == R.id.ll_answer || id == R.id.accept) {
            answerAndOpenCall();
        } else if (id == R.id.ll_ignore || id == R.id.decline) {
            refuseAndFinish();
        }
    }
}
