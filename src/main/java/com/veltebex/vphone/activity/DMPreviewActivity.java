/*
 * Shows an open-door prompt for the device whose key arrives in the "connTime" extra, waking and
 * unlocking the screen first. Declining stops the ringing and closes the screen. Accepting sends a
 * remote open-door request, and the screen closes only when the server answers ret == 0. A
 * call-state listener is registered before the dialog appears and removed in onDestroy; it closes
 * the screen when an incoming call is received. Dialogs are tracked in a list so onDestroy can
 * dismiss any still showing.
 */
package com.veltebex.vphone.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.veltebex.vphone.R;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.entity.network.RemoteEntity;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;
import com.veltebex.vphone.inter.DeviceManager;
import com.veltebex.vphone.util.HttpHelper;
import com.veltebex.vphone.util.Logger;
import com.veltebex.vphone.util.OpenDoorDialog;
import com.veltebex.vphone.util.ToastUtil;
import com.ixnotia.httplib.IHttpListener;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneManager;

public class DMPreviewActivity extends BaseActivity {
    private Context context;
    /**
     * Every dialog shown here, so none outlives the activity.
     */
    private List<OpenDoorDialog> dialogs = new ArrayList<>();

    private void dismissDialogs() {
        if (dialogs.size() > 0) {
            for (OpenDoorDialog d : dialogs) {
                if (d.isShowing()) {
                    d.dismiss();
                }
            }

            dialogs.clear();
        }
    }

    @Override
    public void onBackPressed() {
        LinphoneManager.getInstance().stopRinging();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dmpreview);

        context = this;

        // 0 is the default when the extra is missing. In that case, or when no device matches,
        // only the layout stays shown, with no dialog and no listener.
        long connTime = getIntent().getLongExtra("connTime", 0);

        if (connTime == 0) {
            return;
        }

        final VideoDeviceEntity device = DeviceManager.getInstance().getDevice(connTime);

        if (device == null) {
            return;
        }

        // Set only once a device is found, so the prompt appears over the lock screen and turns
        // the display on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.initialLinphone();

        OpenDoorDialog dialog = new OpenDoorDialog(this, R.style.dialog, device.dev_name, device.bitmap, new OpenDoorDialog.OnDialogActionListener() {

            @Override
            public void onResult(final Dialog dialog, boolean response) {

                // A negative answer from the dialog declines: ringing stops and the screen closes
                // without any request.
                if (!response) {
                    LinphoneManager.getInstance().stopRinging();
                    finish();
                    return;
                }

                // Asks the server to open the door with a delay of 5; ringing stops on any parsed
                // reply, whatever its ret value.
                HttpHelper.openDoor(device.dev_sn, 5, new IHttpListener<RemoteEntity>() {
                    @Override
                    public void onSuccess(RemoteEntity entity) {
                        LinphoneManager.getInstance().stopRinging();

                        if (entity.ret == 0) {
                            dialog.dismiss();
                            finish();
                            ToastUtil.show(context, getResources().getString(R.string.dm_open_succeed));
                            Logger.d(activityName, getResources().getString(R.string.dm_open_succeed) + ":" + entity.msg);

                        } else {
                            // For a non-zero ret there is only a failure toast and log; neither
                            // the dialog nor the activity is closed here.
                            ToastUtil.show(context, getResources().getString(R.string.dm_open_fail));
                            Logger.d(activityName, getResources().getString(R.string.dm_open_fail) + ":" + entity.msg);
                        }

                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        // A transport failure is only logged; stopRinging is not called and
                        // nothing is closed here.
                        Logger.d(activityName, getResources().getString(R.string.dm_open_fail) + msg);
                    }
                });
            }


        });


        dialog.setMessage(getResources().getString(R.string.dm_open_request));
        dialog.show();
        this.dialogs.add(dialog);

    }


    @Override
    protected void onDestroy() {
        // Dismisses dialogs before the window goes away, then unregisters the listener added in
        // initialLinphone.
        this.dismissDialogs();
        DMVPhoneModel.removeCallStateListener(callStateListener);


        super.onDestroy();

    }

    private DMModelCallBack.DMCallStateListener callStateListener = new DMModelCallBack.DMCallStateListener() {
        @Override
        public void callState(DMCallState state, String message) {

            // Only IncomingReceived ends this screen; other states are ignored.
            if (state == DMCallState.IncomingReceived) {
                finish();
            }
        }
    };


    private void initialLinphone() {
        DMVPhoneModel.addCallStateListener(callStateListener);
    }
}
