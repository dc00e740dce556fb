/*
 * Drives one connected call through static DMVPhoneModel calls and keeps the screen on while it is
 * shown. The speaker button flips the model's speaker state and redraws its icon. Hang-up and Back
 * both refuse the call. A listener registered from onCreate to onDestroy finishes the screen once
 * the call reports its end or release.
 */
package com.veltebex.topkeeper.flutter;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;

/**
 * The in-call screen of a connected call: the far side's name ("display_name"), the speaker and
 * hang-up. It closes when the call ends.
 */
public class YJCallActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept so showSpeaker can redraw its icon after each toggle.
     */
    private ImageView speakerButton;

    private DMModelCallBack.DMCallStateListener callStateListener = new DMModelCallBack.DMCallStateListener() {
        @Override
        public void callState(DMCallState state, String message) {
            // Either end state closes the screen, so hanging up here or on the far side both end
            // up in finish.
            if (state == DMCallState.CallEnd || state == DMCallState.CallReleased) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_yj_call);
        String displayName = getIntent().getStringExtra("display_name");
        // Without the extra, the name view keeps whatever the layout gives it.
        if (displayName != null) {
            ((TextView) findViewById(R.id.tv_display_name)).setText(displayName);
        }
        speakerButton = (ImageView) findViewById(R.id.speaker);
        speakerButton.setOnClickListener(this);
        findViewById(R.id.hang_up).setOnClickListener(this);
        // Sets the initial icon from the model's current state, since the speaker may already be
        // on when the screen opens.
        showSpeaker();
        // Added for the screen's whole life, so a call ending while it is in the background closes it too.
        DMVPhoneModel.addCallStateListener(callStateListener);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the model stops calling back into, and holding, a
        // destroyed activity.
        DMVPhoneModel.removeCallStateListener(callStateListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.speaker) {
            // The new state is read back from the model instead of being tracked here, so the icon
            // also matches changes made outside this screen.
            DMVPhoneModel.enableSpeaker(!DMVPhoneModel.isSpeakerEnable());
            showSpeaker();
        } else if (v.getId() == R.id.hang_up) {
            // The screen is not finished here; it closes when the listener sees the resulting end
            // state.
            DMVPhoneModel.refuseCall();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key still goes on to the default handling below, after the call has been
            // refused.
            DMVPhoneModel.refuseCall();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showSpeaker() {
        speakerButton.setImageResource(DMVPhoneModel.isSpeakerEnable() ? R.mipmap.yj_speaker : R.mipmap.yj_speaker_gray);
    }
}
