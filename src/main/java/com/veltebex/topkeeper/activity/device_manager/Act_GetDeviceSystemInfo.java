/*
 * Displays an access device's system parameters, first the copy saved from the last read and then
 * a fresh read from the device. onCreate finds the device by username and serial, shows the
 * SystemInfoDao row keyed by username and device MAC, and then starts readSystemInfo. On a
 * successful reply the callback builds a SystemInfoBean from the returned bundle, saves it, and
 * redraws the text. The same method is also the button handler for a manual refresh.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.SystemInfoBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.SystemInfoDao;
import com.veltebex.topkeeper.utils.AccessDevConverter;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;

/**
 * 获取设备系统信息：先显示上次读到的，再从设备读取并保存
 */
public class Act_GetDeviceSystemInfo extends BaseActivity {

    private AccessDevBean accessDev;
    private TextView infoText;
    /**
     * Cached once in onCreate because both the lookup and the saved record are keyed by it.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_system_info);
        ((TextView) findViewById(R.id.ib_frag_title)).setText(R.string.device_setting_system_info);
        infoText = (TextView) findViewById(R.id.system_info_text);
        username = PreferenceUtils.getStringPreference("username");
        accessDev = new AccessDevDao(getApplicationContext()).findDevice(username,
                getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN"));
        if (accessDev == null) {
            ToastUtils.showToastResource(this, R.string.device_not_exist);
            finish();
            // The return matters here because the code below reads accessDev and would fail on
            // null.
            return;
        }
        // On the first visit nothing is saved yet, so showInfo receives null and the text stays as
        // the layout set it.
        showInfo(new SystemInfoDao(this).getSystemInfo(username, accessDev.getDevMac()));
        // Called with a null view because the method ignores its argument. This lets onCreate and
        // the refresh button share it.
        readSystemInfo(null);
    }

    public void readSystemInfo(View view) {
        int ret = KeyConfigRequest.send(this, KeyConfigRequest.READ_SYSTEM_INFO, AccessDevConverter.toSdkDevice(accessDev),
                null, new DeviceCommander.CommandCallback() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        if (code != 0) {
                            ToastUtils.showErrorCodeToast(code);
                            return;
                        }
                        // Each field comes from a bundle key, and a key the device leaves out
                        // reads as 0 through Bundle.getInt.
                        SystemInfoBean info = new SystemInfoBean();
                        info.setUsername(username);
                        info.setDevMac(accessDev.getDevMac());
                        info.setWiegand(data.getInt("wiegand"));
                        info.setOpenDelay(data.getInt("open_delay"));
                        info.setControlWay(data.getInt("control_way"));
                        info.setRegCardNum(data.getInt("reg_card_num"));
                        info.setRegPhoneNum(data.getInt("reg_phone_num"));
                        info.setVersion(data.getInt("version"));
                        info.setMaxContainer(data.getInt("max_container"));
                        // The row is saved before it is displayed, so the next visit's cached view
                        // matches what is shown now.
                        new SystemInfoDao(Act_GetDeviceSystemInfo.this).saveSystemInfo(info);
                        showInfo(info);
                    }
                });
        if (ret != 0) {
            ToastUtils.showErrorCodeToast(ret);
        }
    }

    /**
     * The format string receives seven values in this order: wiegand, open delay, control way,
     * card count, phone count, version, capacity.
     */
    private void showInfo(SystemInfoBean info) {
        if (info != null) {
            infoText.setText(getString(R.string.device_system_info_format, info.getWiegand(), info.getOpenDelay(),
                    info.getControlWay(), info.getRegCardNum(), info.getRegPhoneNum(), info.getVersion(),
                    info.getMaxContainer()));
        }
    }
}
