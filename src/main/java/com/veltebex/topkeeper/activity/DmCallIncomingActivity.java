/*
 * Full-screen prompt for an incoming call from the DMVPhoneModel engine, shown even over the lock
 * screen. In onResume it checks that an incoming call exists and finishes at once if there is
 * none; otherwise it listens for call-state changes and titles the screen with the connected
 * device's name. Answering hands off to YJCallActivity with that name. Declining, Back or Home
 * refuses the call and closes the screen, and a CallEnd state closes it as well. The state
 * listener is added in onResume and removed in onPause, so changes are observed only while the
 * screen is in front.
 */
package com.veltebex.topkeeper.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.flutter.YJCallActivity;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;

public class DmCallIncomingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static reference to the live screen: set in onCreate and onResume, cleared in onDestroy.
     */
    private static DmCallIncomingActivity instance;
    private TextView titleView;
    private ImageView acceptButton;
    private ImageView declineButton;


    private DMModelCallBack.DMCallStateListener callStateListener;
    private String deviceName;
    private boolean screenOn;

    private final int status = 0;
    int mode = 1;

    private static final String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};


    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//应用运行时，保持屏幕高亮，不锁屏
        setContentView(R.layout.activity_dm_call_incoming);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON//屏幕由黑屏变亮，分别为了：  
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD   //解锁
        		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  //显示在屏幕锁定的上面   
        );

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        } else {
            screenOn = powerManager.isScreenOn();
        }

        acceptButton = (ImageView) findViewById(R.id.accept);
        declineButton = (ImageView) findViewById(R.id.decline);
        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);

        // Created once here but attached to the engine only between onResume and onPause.
        callStateListener = new DMModelCallBack.DMCallStateListener() {
            @Override
            public void callState(DMCallState state, String callId) {
                if (DMCallState.CallEnd == state){
                    finish();
                }
                // When the media streams start, the engine's current speaker setting is applied
                // again.
                if (state == DMCallState.StreamsRunning) {//通话过程中，有电话进来
                    DMVPhoneModel.enableSpeaker(DMVPhoneModel.isSpeakerEnable());
                    return;
                }
            }
        };
        titleView = (TextView)findViewById(R.id.tv_title);
        instance = this;
    }

   
    protected void onResume() {
        super.onResume();
        instance = this;
        if (!DMVPhoneModel.hasIncomingCall()) {
            LogUtils.logError("Couldn't find incoming call");
            finish();
        } else {
            LogUtils.logError("find incoming call");
            DMVPhoneModel.addCallStateListener(callStateListener);

            PreferenceUtils.getStringPreference("username");
            new CallManager(BaseApplication.getContext());
            // When no device is connected or its name is empty, the title keeps its text from the
            // layout.
            if (DMVPhoneModel.getCurConnDevice() != null) {
                deviceName = DMVPhoneModel.getCurConnDevice().dev_name;
                if (!TextUtils.isEmpty(deviceName)) {
                    titleView.setText(deviceName);
                }
            }
        }
    }

    
    protected void onPause() {
        // Removed before super.onPause, so state callbacks stop once the screen leaves the
        // foreground.
        DMVPhoneModel.removeCallStateListener(callStateListener);
        super.onPause();
    }

    
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    

    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home refuse the call first, and the key is then passed on to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
        	rejectCall();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void rejectCall() {
        DMVPhoneModel.refuseCall();
        finish();
    }

    private void answerCall() {
    	DMVPhoneModel.answerCall();
        // deviceName can still be null here if onResume found no connected device.
        Intent intent = new Intent(DmCallIncomingActivity.this, YJCallActivity.class);
        intent.putExtra("display_name", deviceName);
        startActivity(intent);
        finish();
    }

    
    public void onClick(View v) {
        int id = v.getId();
        // The ll_* ids are handled alongside the two buttons, but in this code only accept and
        // decline are given this listener.
        if (id == R.id.ll_answer || id == R.id.accept) { // 接听
            answerCall();

        } else {
            if (id == R.id.ll_ignore || id == R.id.decline) { // 拒绝            	
                rejectCall();
            } else {

                return;

            }
        }
    }

}
