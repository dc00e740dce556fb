/*
 * Shows the email activation hint, and its submit button opens the login screen and closes this
 * one.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.LogUtils;

public class Act_Email_Activate extends BaseActivity {
    private TextView hintText = null;
    private Button submitButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_email_atcivate);
        LogUtils.logInfo("come success");
        hintText = (TextView) findViewById(R.id.email_hint);
        submitButton = (Button) findViewById(R.id.bt_register_submit);
    }

    /**
     * Finishing after starting LoginActivity removes this screen from the back stack, so Back from
     * login does not return here.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.bt_register_submit:
                Intent intent = new Intent(Act_Email_Activate.this, LoginActivity.class);
                LogUtils.logInfo("leave success");
                startActivity(intent);
                finish();
                break;
        }
    }
}
