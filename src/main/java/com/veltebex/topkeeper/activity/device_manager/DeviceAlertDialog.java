/*
 * Confirms and runs one of two destructive commands on an access device, shown as a dialog-styled
 * activity. The intent's INTENT_ID extra picks the mode: the DELET value means clear data, and
 * anything else means reset. confirm sends CLEAR_DATA or RESET. On success it reports result code
 * 3 only for a clear, and then closes.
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
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.utils.AccessDevConverter;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;

/**
 * 确认框（对话框样式的Activity）：清空设备数据或重置设备
 */
public class DeviceAlertDialog extends BaseActivity {

    /**
     * Fixed in onCreate from the intent. It chooses the message text, the command sent and whether
     * result 3 is set.
     */
    private boolean clearData;
    private AccessDevBean accessDev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_alert);
        // The constant is compared against the extra rather than the reverse, so a missing extra
        // yields false and the dialog falls back to reset.
        clearData = "com.intelligoo.app.task.DeviceAlertDialog.INTENT_ID_DELET".equals(
                getIntent().getStringExtra("com.intelligoo.app.task.DeviceAlertDialog.INTENT_ID"));
        ((TextView) findViewById(R.id.device_alert_msg)).setText(clearData ? R.string.device_alert_clear_data
                : R.string.device_alert_reset);
        accessDev = new AccessDevDao(getApplicationContext()).findDevice(PreferenceUtils.getStringPreference("username"),
                getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN"));
        if (accessDev == null) {
            ToastUtils.showToastResource(this, R.string.device_not_exist);
            finish();
        }
    }

    public void confirm(View view) {
        int ret = KeyConfigRequest.send(this, clearData ? KeyConfigRequest.CLEAR_DATA : KeyConfigRequest.RESET,
                AccessDevConverter.toSdkDevice(accessDev), null, new DeviceCommander.CommandCallback() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        if (code != 0) {
                            ToastUtils.showErrorCodeToast(code);
                            return;
                        }
                        ToastUtils.showToastResource(DeviceAlertDialog.this, R.string.operation_success);
                        if (clearData) {
                            // A successful reset finishes without setResult, so the caller sees
                            // the default RESULT_CANCELED and can tell the two outcomes apart.
                            setResult(3);
                        }
                        finish();
                    }
                });
        if (ret != 0) {
            ToastUtils.showErrorCodeToast(ret);
        }
    }
}
