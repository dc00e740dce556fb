/*
 * Writes two settings to one access device, the door-open delay and the Wiegand format. The device
 * is loaded by username and serial in onCreate, and the screen closes if it is not found.
 * setDevice validates the delay text, packs both values into a bundle under "open_delay" and
 * "wiegand", and sends SET_DEVICE. Both the immediate return code and the device's reply are
 * reported by toast.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.utils.AccessDevConverter;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;

/**
 * 设置设备：开门延时与韦根格式
 */
public class Act_SetDevice extends BaseActivity {

    private AccessDevBean accessDev;
    private EditText openDelayEdit;
    private RadioGroup wiegandGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device);
        ((TextView) findViewById(R.id.ib_frag_title)).setText(R.string.device_setting_set_dev);
        openDelayEdit = (EditText) findViewById(R.id.set_open_delay_edt);
        wiegandGroup = (RadioGroup) findViewById(R.id.set_wiegand_rg);
        accessDev = new AccessDevDao(getApplicationContext()).findDevice(PreferenceUtils.getStringPreference("username"),
                getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN"));
        if (accessDev == null) {
            ToastUtils.showToastResource(this, R.string.device_not_exist);
            finish();
        }
    }

    public void setDevice(View view) {
        String delay = openDelayEdit.getText().toString().trim();
        // Only one to three digits pass, so the delay is 0 to 999. For example, "05" is sent as 5,
        // while "1000", "-1" or "" are rejected, and parseInt can never overflow.
        if (!delay.matches("\\d{1,3}")) {
            ToastUtils.showToastResource(this, R.string.activity_device_param_error);
            return;
        }
        Bundle settings = new Bundle();
        settings.putInt("open_delay", Integer.parseInt(delay));
        // Only the 34 button selects 34. Any other state, including nothing checked (-1), sends
        // 26.
        settings.putInt("wiegand", wiegandGroup.getCheckedRadioButtonId() == R.id.wiegand_34 ? 34 : 26);
        int ret = KeyConfigRequest.send(this, KeyConfigRequest.SET_DEVICE, AccessDevConverter.toSdkDevice(accessDev),
                settings, new DeviceCommander.CommandCallback() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        if (code == 0) {
                            ToastUtils.showToastResource(Act_SetDevice.this, R.string.operation_success);
                        } else {
                            ToastUtils.showErrorCodeToast(code);
                        }
                    }
                });
        if (ret != 0) {
            ToastUtils.showErrorCodeToast(ret);
        }
    }
}
