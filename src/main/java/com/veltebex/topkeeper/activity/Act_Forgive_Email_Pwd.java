/*
 * Asks the server to mail a new password to the entered address. The email is validated locally,
 * and the reply's "ret" code is mapped to a toast. The screen closes once the server accepts the
 * request.
 */
package com.veltebex.topkeeper.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.AppUtils;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 通过邮箱找回密码：服务器把新密码发到邮箱
 */
public class Act_Forgive_Email_Pwd extends BaseActivity {
    private static String TAG = "Act_Forgive_Email_Pwd";
    private EditText emailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_forgive_email_pwd);
        emailEdit = (EditText) findViewById(R.id.et_email);
        ((TitleBar) findViewById(R.id.forget_title_bar)).setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void click(View view) {
        String email = emailEdit.getText().toString().trim();
        // An invalid address stops here, before any progress dialog or request.
        if (!AppUtils.isValidEmail(email)) {
            ToastUtils.showToastResource(this, R.string.enter_right_email_address);
            return;
        }
        showProgress();
        HttpUtils.resetPasswordByEmail(email, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                dismissProgress();
                ToastUtils.showToastResource(Act_Forgive_Email_Pwd.this, R.string.check_network);
            }

            @Override
            public void onResponse(String response) {
                dismissProgress();
                LogUtils.logDebugTag(TAG, "返回：" + response);
                // -1 stands for a reply that could not be parsed, which ends in the generic
                // failure message.
                int ret = -1;
                try {
                    ret = new JSONObject(response).getInt("ret");
                } catch (Exception e) {
                    LogUtils.logErrorTag(TAG, "回复无法解析：" + e);
                }
                // ret 0 means the password was mailed and 1021 an unregistered account. Every
                // other value, including -1, shows reset_pwd_failed.
                ToastUtils.showToastResource(Act_Forgive_Email_Pwd.this, ret == 0 ? R.string.new_pwd_mailed
                        : ret == 1021 ? R.string.account_not_registered : R.string.reset_pwd_failed);
                // Only on success does the screen close. On failure the user can correct the
                // address and retry.
                if (ret == 0) {
                    finish();
                }
            }
        });
    }
}
