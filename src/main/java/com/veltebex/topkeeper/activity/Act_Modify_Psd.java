/*
 * Lets a user change their password. The screen reads three text fields, checks them locally in a
 * fixed order, then sends the client id with the old and new password through
 * HttpUtils.changePassword while a progress dialog is shown. The callback dismisses the dialog,
 * parses the reply as JSON and treats a "ret" of 0 as success: it clears the stored "psw"
 * preference and closes the screen. Any other parsed response shows a failure toast, while a
 * network error only dismisses the dialog.
 */
package com.veltebex.topkeeper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.callback.HttpCallback;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class Act_Modify_Psd extends BaseActivity implements View.OnClickListener{
    private static String TAG = "Act_Modify_Psd";

    public TitleBar titleBar;
    public EditText oldPwdEdit;
    public EditText newPwdEdit;
    public EditText confirmPwdEdit;
    public Button commitButton;

    private ProgressDialog progressDialog;
    private String username;
    /**
     * Hold the trimmed inputs from the most recent commit attempt.
     */
    private String oldPassword,newPassword,confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_modify_psd);

        // initViews must run first, because initData attaches listeners to the views it looks up.
        initViews();
        initData();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.modify_title_bar);
        oldPwdEdit = (EditText) findViewById(R.id.et_old_pwd);
        newPwdEdit = (EditText) findViewById(R.id.et_new_pwd);
        confirmPwdEdit = (EditText) findViewById(R.id.et_new_pwd2);
        commitButton = (Button) findViewById(R.id.btn_commit_modify);

        progressDialog = new ProgressDialog(this);
    }

    private void initData() {
        commitButton.setOnClickListener(this);
        username = getIntent().getStringExtra("username");
        titleBar.setLeftImageResource(R.drawable.yoho_close);
        // The left layout's id is R.id.left_layout, so onClick routes a tap there to finish().
        titleBar.setLeftLayoutClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_layout:
                finish();
                break;
            case R.id.btn_commit_modify:
                commitModify();
                break;
            default:
                break;
        }
    }

    private void commitModify() {
        // The account is identified to the server by the stored client id.
        String clientId = PreferenceUtils.getStringPreference("client_id");
        // Trimming makes whitespace-only input count as empty, so "  " fails the first check.
        oldPassword = oldPwdEdit.getText().toString().trim();
        newPassword = newPwdEdit.getText().toString().trim();
        confirmPassword = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPassword)) {
            Toast.makeText(this, getString(R.string.enter_old_password), Toast.LENGTH_SHORT).show();
            oldPwdEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            Toast.makeText(this, getString(R.string.enter_new_password), Toast.LENGTH_SHORT).show();
            newPwdEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, getString(R.string.msg_ensure_pwd), Toast.LENGTH_SHORT).show();
            confirmPwdEdit.requestFocus();
            return;
        }
        // The checks run in order, and the first one that fails shows its message, focuses its
        // field and stops. For example, new "abc" with confirm "abd" passes all three emptiness
        // checks but stops here.
        if (!newPassword.equals(confirmPassword)) {
            ToastUtils.showToastResource(this, R.string.macth_pwd);
            confirmPwdEdit.requestFocus();
            return;
        }
        // The dialog appears only after every check passes, so an early return never leaves it
        // visible.
        progressDialog.show();
        HttpUtils.changePassword(clientId, oldPassword, newPassword, new HttpCallback() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                // The guard keeps dismiss from running on a dialog that is already hidden.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                LogUtils.logDebugTag(TAG, "response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // An empty object "{}", a missing "ret" or any nonzero value, such as
                    // {"ret":1}, falls through to the failure toast.
                    if (jsonObject.length() > 0) {
                        try {
                            int ret = jsonObject.getInt("ret");
                            LogUtils.logDebugTag(TAG, "modify_para_ret: " + jsonObject.toString());
                            if (ret == 0) {
                                Toast.makeText(instance, R.string.modify_pwd_success, Toast.LENGTH_SHORT).show();
                                // The saved password is cleared, so it no longer matches the
                                // account after the change.
                                PreferenceUtils.putPreferenceInContext("psw", null, instance);
                                // Returning here is the only path that skips the failure toast
                                // below.
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for every response except a parsed "ret" of 0, including replies that
                // are not valid JSON.
                ToastUtils.showToastResource(Act_Modify_Psd.this, R.string.modify_pwd_failed);
            }
        });
    }
}
