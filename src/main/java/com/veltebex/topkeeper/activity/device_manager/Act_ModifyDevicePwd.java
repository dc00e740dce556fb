/*
 * Changes the administrator password stored on one access device. onCreate loads the device by
 * username and serial and closes if it is missing. modifyPassword checks that the password is
 * non-empty and matches the confirmation, then sends MODIFY_ADMIN_PASSWORD with the new value
 * under the "password" key. The screen closes only after the device reports success.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
 * 修改设备管理员密码
 */
public class Act_ModifyDevicePwd extends BaseActivity {

    private AccessDevBean accessDev;
    private EditText passwordEdit;
    private EditText confirmEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_device_pwd);
        ((TextView) findViewById(R.id.ib_frag_title)).setText(R.string.device_setting_modify_admin_pwd);
        passwordEdit = (EditText) findViewById(R.id.device_new_pwd_edt);
        confirmEdit = (EditText) findViewById(R.id.device_confirm_pwd_edt);
        accessDev = new AccessDevDao(getApplicationContext()).findDevice(PreferenceUtils.getStringPreference("username"),
                getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN"));
        if (accessDev == null) {
            ToastUtils.showToastResource(this, R.string.device_not_exist);
            finish();
        }
    }

    public void modifyPassword(View view) {
        // The text is not trimmed, so leading or trailing spaces become part of the password and
        // must match exactly in the confirmation.
        String password = passwordEdit.getText().toString();
        if (password.isEmpty()) {
            ToastUtils.showToastResource(this, R.string.msg_write_pwd);
            return;
        }
        // The comparison is exact and case-sensitive, so "abc" and "ABC" are rejected as a
        // mismatch.
        if (!password.equals(confirmEdit.getText().toString())) {
            ToastUtils.showToastResource(this, R.string.macth_pwd);
            return;
        }
        Bundle params = new Bundle();
        params.putString("password", password);
        int ret = KeyConfigRequest.send(this, KeyConfigRequest.MODIFY_ADMIN_PASSWORD,
                AccessDevConverter.toSdkDevice(accessDev), params, new DeviceCommander.CommandCallback() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        // Only code 0 counts as success. Any other code leaves the screen open so
                        // the user can retry.
                        if (code == 0) {
                            ToastUtils.showToastResource(Act_ModifyDevicePwd.this, R.string.modify_pwd_success);
                            finish();
                        } else {
                            ToastUtils.showErrorCodeToast(code);
                        }
                    }
                });
        // This catches a send that fails at once with a nonzero return. In that case the error is
        // shown here rather than in onResult.
        if (ret != 0) {
            ToastUtils.showErrorCodeToast(ret);
        }
    }
}
