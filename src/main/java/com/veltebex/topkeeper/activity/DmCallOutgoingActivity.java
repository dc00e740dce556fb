/*
 * Screen shown while an outgoing call placed through DMVPhoneModel is ringing. It finishes when
 * the engine reports CallEnd or CallReleased. On Connected it opens YJCallActivity with the
 * display name it was started with. A 25-second timer, running only while the screen is resumed,
 * hangs up if the call is not answered; the hang-up button, Back and Home hang up at once. The
 * speaker button toggles both the engine's speaker and its own icon.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.flutter.YJCallActivity;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;

import org.linphone.mediastream.Log;

public class DmCallOutgoingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Local copy of the speaker state, initialised from the engine in onCreate; each tap flips it
     * and the icon and engine follow it.
     */
    private boolean speakerOn;
    private DMModelCallBack.DMCallStateListener callStateListener;
    private CallTimeoutTimer timeoutTimer;
    private ImageView speakerButton;
    private ImageView hangUpButton;
    private String displayName;

    
    /**
     * Window flags and the content view are set before super.onCreate is called; displayName and
     * the timer are created after it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//应用运行时，保持屏幕高亮，不锁屏
        setContentView(R.layout.activity_dm_call_outgoing);
        speakerOn = DMVPhoneModel.isSpeakerEnable();
        speakerButton = (ImageView) findViewById(R.id.speaker);
        speakerButton.setOnClickListener(this);
        // Only the grey icon is set here; when the speaker is on, the icon from the layout is left
        // unchanged.
        if (DMVPhoneModel.isSpeakerEnable() == false) {
            speakerButton.setImageResource(R.mipmap.yj_speaker_gray);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON//屏幕由黑屏变亮，分别为了：  
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD   //解锁
        		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  //显示在屏幕锁定的上面   
        );
        hangUpButton = (ImageView) findViewById(R.id.hang_up);
        hangUpButton.setOnClickListener(this);
        // Registered in onCreate and onResume, removed in onPause.
        callStateListener = new DMModelCallBack.DMCallStateListener() {
            @Override
            public void callState(DMCallState state, String callId) {
                if (DMCallState.CallEnd == state || DMCallState.CallReleased == state) {
                    finish();
                }

                if (DMCallState.Connected == state) {
                    Intent intent = new Intent(DmCallOutgoingActivity.this, YJCallActivity.class);
                    intent.putExtra("display_name", displayName);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        };
        DMVPhoneModel.addCallStateListener(callStateListener);
        super.onCreate(savedInstanceState);
        // Read from the starting intent and forwarded to YJCallActivity once the call connects.
        displayName = getIntent().getStringExtra("display_name");
        // Counts down 25,000 ms with 1,000 ms ticks; only onFinish does anything.
        timeoutTimer = new CallTimeoutTimer(25000L, 1000);
    }

  
    protected void onResume() {
        super.onResume();
        DMVPhoneModel.addCallStateListener(callStateListener);
        // finish() does not return early here, so the timer below still starts; onPause cancels
        // it.
        if (!DMVPhoneModel.hasOutgoingCall()) {
            Log.e("CallOutGoingActivity", "Couldn't find outgoing call");
            finish();
        }
        // CountDownTimer.start restarts the full 25 s, so each resume gives the callee a fresh
        // timeout.
        timeoutTimer.start();
    }

  
    protected void onPause() {
        DMVPhoneModel.removeCallStateListener(callStateListener);
        // Cancelling keeps the timeout from hanging up while the screen is not in front.
        timeoutTimer.cancel();
        super.onPause();
    }

    
    protected void onDestroy() {
        super.onDestroy();
    }

    
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.speaker) { // 扬声器
            // Tracks its own flag, taken from the engine when the screen opens, so the first tap
            // turns the speaker off when it was already on.
            speakerOn = !speakerOn;
            if (speakerOn) {
                speakerButton.setImageResource(R.mipmap.yj_speaker);
            } else {
                speakerButton.setImageResource(R.mipmap.yj_speaker_gray);
            }
            DMVPhoneModel.enableSpeaker(speakerOn);

        } else if (id == R.id.hang_up || id == R.id.ll_hang_up) { // 挂机
            hangUp();
        } else if(id == R.id.ll_logs) {
            Log.d("OutGoingActivity", "View logs");
           
        }
    }

    
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back and Home hang up first, and the key is then passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            hangUp();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Ends the call with refuseCall, the same engine call the incoming screen uses to decline. The
     * isFinishing check avoids a second finish when a state callback has already closed the
     * screen.
     */
    private void hangUp() {
    	DMVPhoneModel.refuseCall();
        if (!isFinishing()) finish();
    }

    private class CallTimeoutTimer extends CountDownTimer {
        CallTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        /**
         * Ticks are ignored; no countdown is displayed.
         */
        public void onTick(long millisUntilFinished) {
        }
        
        /**
         * Runs after 25 s that passed without a Connected, CallEnd or CallReleased state and
         * without a pause.
         */
        public void onFinish() {
        	DmCallOutgoingActivity.this.hangUp();
        }
    }
}
