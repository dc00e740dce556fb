/*
 * Lets the user type a card number and add it to, or remove it from, one access device. onCreate
 * loads the device from the local table by the logged-in username and the serial passed in the
 * intent, then closes the screen if no row matches. The two button handlers share sendCard, which
 * converts the stored device with AccessDevConverter.toSdkDevice and sends a one-card list through
 * KeyConfigRequest.sendCards. Failures are reported as error-code toasts.
 */
package com.veltebex.topkeeper.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.utils.AccessDevConverter;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;

import java.util.Collections;

/**
 * 输入卡号，在设备上添加或删除该卡
 */
public class InputManageCard extends BaseActivity {

    /**
     * Holds the row found in onCreate, which every later send converts into the request.
     */
    private AccessDevBean accessDev;
    private EditText cardEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_manage_card);
        ((TextView) findViewById(R.id.ib_frag_title)).setText(R.string.card_manage_input_manage);
        cardEdit = (EditText) findViewById(R.id.input_card_edt);
        // Lookup is by username preference plus the serial extra, so a serial that belongs to
        // another account yields null.
        accessDev = new AccessDevDao(getApplicationContext()).findDevice(PreferenceUtils.getStringPreference("username"),
                getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN"));
        if (accessDev == null) {
            ToastUtils.showToastResource(this, R.string.device_not_exist);
            finish();
        }
    }

    public void addCard(View view) {
        sendCard(true);
    }

    public void deleteCard(View view) {
        sendCard(false);
    }

    /**
     * Both the add and delete buttons route here, and add picks the send path.
     */
    private void sendCard(boolean add) {
        String cardno = cardEdit.getText().toString().trim();
        // Input is trimmed first, so a number made only of spaces counts as empty and nothing is
        // sent.
        if (cardno.isEmpty()) {
            ToastUtils.showToastResource(this, R.string.cardno_null);
            return;
        }
        DeviceCommander.CommandCallback callback = new DeviceCommander.CommandCallback() {
            @Override
            public void onResult(int code, Bundle data) {
                if (code == 0) {
                    ToastUtils.showToastResource(InputManageCard.this, R.string.operation_success);
                } else {
                    ToastUtils.showErrorCodeToast(code);
                }
            }
        };
        KeyConfigRequest request = AccessDevConverter.toSdkDevice(accessDev);
        // The add path calls the overload with a trailing true, while delete uses the
        // four-argument overload. Either way the list holds exactly this one card.
        int ret = add ? KeyConfigRequest.sendCards(this, request, Collections.singletonList(cardno), callback, true)
                : KeyConfigRequest.sendCards(this, request, Collections.singletonList(cardno), callback);
        // A nonzero return from sendCards is shown here, while the device's own reply code arrives
        // through onResult above.
        if (ret != 0) {
            ToastUtils.showErrorCodeToast(ret);
        }
    }
}
