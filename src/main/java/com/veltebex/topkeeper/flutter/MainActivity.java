/*
 * Hosts the Flutter UI and bridges it to the calling module. onCreate attaches the context holder,
 * initialises the device manager, asks for any missing runtime permissions, and registers the
 * generated plugins plus the app's own method-channel plugin. Each time the activity resumes, it
 * checks DMVPhoneModel for a pending incoming call and opens the incoming-call screen if one is
 * found. onDestroy detaches the context. Two callback fields give a toast for login results and
 * open the outgoing-call screen when an outgoing call starts.
 */
package com.veltebex.topkeeper.flutter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.DmCallOutgoingActivity;
import com.veltebex.topkeeper.flutter.plugins.MethodPlugin;
import com.veltebex.topkeeper.utils.AppUtils;
import com.veltebex.topkeeper.utils.ContextHolder;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FlutterActivity {

    /**
     * Public name of the stream channel, kept static so other classes can read it without an
     * instance.
     */
    public static String streamChannel = "com.ixnotia.veltebex/stream";
    /**
     * The eight permissions checked on every onCreate.
     */
    final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo("MainActivity onCreate");
        // This attach is paired with the detach in onDestroy.
        ContextHolder.attach(this);
        DeviceManagerFacade.init(this);
        requestPermissions();
        GeneratedPluginRegistrant.registerWith(this);
        registerPlugins(this);
    }

    private void requestPermissions() {
        // Runtime permission prompts apply only from Android 6.0 on; earlier versions grant them
        // at install time.
        if (AppUtils.isAtLeastMarshmallow()) {
            //只有是6.0及以上的系统才能获取到权限要写的代码
            List<String> permissionsToRequestList = new ArrayList<>();
            // Only permissions not yet granted are collected. For example, if CAMERA and
            // RECORD_AUDIO are already granted, the request lists the other six; if all eight are
            // granted, no dialog is shown.
            for (String s : permissions) {
                if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequestList.add(s);
                }
            }
            if (!permissionsToRequestList.isEmpty()) {
                // Request code 1 identifies this batch in the permission result callback.
                ActivityCompat.requestPermissions(this, permissionsToRequestList.toArray(new String[permissionsToRequestList.size()]), 1);
            }
        }
    }

    private void registerPlugins(PluginRegistry pluginRegistry) {
        // The string is the key under which the registry tracks this plugin.
        MethodPlugin.registerWith(pluginRegistry.registrarFor("com.veltebex.topkeeper/method"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This check runs on every return to the foreground, so a call that arrived while another
        // screen was in front is shown the next time this activity resumes.
        if (!DMVPhoneModel.hasIncomingCall()) {
            LogUtils.logError("Couldn't find incoming call");
            return;
        } else {
            LogUtils.logError("find incoming call");
            startActivity(new Intent(this, com.veltebex.topkeeper.activity.DmCallIncomingActivity.class));
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContextHolder.detach(this);
    }

    //设置登入的回调
    private DMModelCallBack.DMCallback loginCallback = new DMModelCallBack.DMCallback() {
        @Override
        public void setResult(int errorCode, DMException exception) {
            // A null exception means success; otherwise the toast shows the error code and the
            // exception text.
            if (exception == null) {
                Toast.makeText(ContextHolder.getContext(), getString(R.string.login_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ContextHolder.getContext(), getString(R.string.login_failure_result) + "，errorCode=" + errorCode + ",e=" + exception.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private DMModelCallBack.DMCallStateListener stateListener = new DMModelCallBack.DMCallStateListener() {
        @Override
        public void callState(DMCallState callState, String message) {
            // Only OutgoingInit opens a screen; every other call state is ignored.
            if (callState == DMCallState.OutgoingInit) { //呼出电话
                Intent intent = new Intent(MainActivity.this, DmCallOutgoingActivity.class);
                startActivity(intent);
            }
        }
    };

}
