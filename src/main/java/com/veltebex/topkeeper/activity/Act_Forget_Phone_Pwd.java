/*
 * Resets a forgotten password in two steps on one screen. The first button asks the server to send
 * a verification code to the phone. The second sends phone, code and new password to reset it.
 * Both requests share ReplyCallback, whose reset flag picks the success message and whether the
 * screen closes.
 */
package com.veltebex.topkeeper.activity;

import android.os.Bundle;
import android.text.TextUtils;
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
 * 通过手机验证码重置密码
 */
public class Act_Forget_Phone_Pwd extends BaseActivity {
    private static String TAG = "Act_Forget_Phone_Pwd";
    private EditText phoneEdit, codeEdit, pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_forget_phone_pwd);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        codeEdit = (EditText) findViewById(R.id.et_code);
        pwdEdit = (EditText) findViewById(R.id.et_new_pwd);
        ((TitleBar) findViewById(R.id.forget_title_bar)).setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Handles both buttons. The phone number is validated for either button, but code and password
     * are checked only when the reset button is pressed. Requesting a code ignores the other two
     * fields.
     */
    public void click(View view) {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        if (!AppUtils.isValidPhone(phone)) {
            ToastUtils.showToastResource(this, R.string.enter_right_phone_number);
        } else if (view.getId() == R.id.bt_get_code) {
            showProgress();
            HttpUtils.sendForgotCode(phone, new ReplyCallback(false));
        } else if (TextUtils.isEmpty(code)) {
            ToastUtils.showToastResource(this, R.string.enter_verification_code);
        } else if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showToastResource(this, R.string.enter_new_password);
        } else {
            showProgress();
            HttpUtils.resetPassword(phone, code, pwd, new ReplyCallback(true));
        }
    }

    /** 验证码请求和重置密码的回复 */
    private class ReplyCallback extends StringCallback {
        /**
         * false for a code request, true for a reset. It only changes the success and generic
         * failure messages, and whether a success finishes the activity.
         */
        private final boolean reset;

        ReplyCallback(boolean reset) {
            this.reset = reset;
        }

        @Override
        public void onError(Call call, Exception e) {
            dismissProgress();
            ToastUtils.showToastResource(Act_Forget_Phone_Pwd.this, R.string.check_network);
        }

        @Override
        public void onResponse(String response) {
            dismissProgress();
            LogUtils.logDebugTag(TAG, "返回：" + response);
            // A reply that is not JSON or has no integer "ret" keeps -1. That value falls through
            // to the generic failure message.
            int ret = -1;
            try {
                ret = new JSONObject(response).getInt("ret");
            } catch (Exception e) {
                LogUtils.logErrorTag(TAG, "回复无法解析：" + e);
            }
            // Known server codes get specific messages whichever request was sent. Example: ret
            // 1022 shows verify_num_wrong for both. An unknown ret, such as 500, shows
            // reset_pwd_failed for a reset and failed_to_send_verify for a code request.
            int text = ret == 0 ? (reset ? R.string.reset_pwd_success : R.string.verification_sent)
                    : ret == 1021 ? R.string.account_not_registered
                    : ret == 1022 ? R.string.verify_num_wrong
                    : ret == 1023 ? R.string.verify_num_ex_valid
                    : ret == 4082 ? R.string.exceed_five_one_day
                    : reset ? R.string.reset_pwd_failed : R.string.failed_to_send_verify;
            ToastUtils.showToastResource(Act_Forget_Phone_Pwd.this, text);
            // Only a successful reset closes the screen. After a code is sent, the user stays to
            // enter it.
            if (ret == 0 && reset) {
                finish();
            }
        }
    }
}
