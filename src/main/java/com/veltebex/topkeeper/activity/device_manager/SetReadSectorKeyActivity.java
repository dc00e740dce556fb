/*
 * Lets the user write a read-sector key to an access device. On creation the screen reads the
 * device serial number and MAC from the launching intent, looks up the current user's stored
 * device record and fills the door number, sector and key fields from it. Pressing confirm checks
 * the three fields, looks the device up again, turns it into an SDK request and sends the key with
 * a callback that reports the result. A shared operating flag blocks a second write while one is
 * pending. The back image just closes the screen.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;

import java.util.regex.Pattern;

public class SetReadSectorKeyActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView             imageBack;
    private EditText              devIdEdit;
    private EditText              sectorKeyEdit;
    private EditText              sectorIdEdit;
    private Button                confirmButton;
    private UserDao               deviceHelper;
    private AccessDevDao          accessDevDao;
    private AccessDevBean         accessDev;
    private String                userName;
    private String                deviceSn;
    private String                deviceMac;
    /**
     * True from the moment a write is handed to the SDK until its callback runs or the SDK refuses
     * the call at once; while it is set, confirm only shows a busy toast.
     */
    private boolean operating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set_readsectorkey);
        initViews();
        bindListeners();
    }

    /**
     * 初始化控件
     */
    private void initViews()
    {
        imageBack = (ImageView) findViewById(R.id.set_read_sectorkey_img);
        confirmButton = (Button) findViewById(R.id.set_read_sectorkey_btn);
        devIdEdit = (EditText) findViewById(R.id.set_dev_id_edt);
        sectorIdEdit = (EditText) findViewById(R.id.set_sector_id_edt);
        sectorKeyEdit = (EditText) findViewById(R.id.set_read_sectorkey_edt);

        // The stored user name and the intent's serial number together select the device record,
        // and the same pair is used again when writing.
        userName = PreferenceUtils.getStringPreference("username");
        deviceHelper = new UserDao(SetReadSectorKeyActivity.this);

        deviceSn = getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN");
        deviceMac = getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC");
        accessDevDao = new AccessDevDao(this);
        accessDev = accessDevDao.findDevice(userName, deviceSn);

        // With no stored record every field starts empty, so the user must type all three values.
        devIdEdit.setText(accessDev == null ? "" : String.valueOf(accessDev.getDoor_no()));
        sectorIdEdit.setText(accessDev == null ? "" : accessDev.getSection());
        sectorKeyEdit.setText(accessDev == null ? "" : accessDev.getSectionkey());
    }

    /**
     * 绑定各个控件的事件监听器
     */
    private void bindListeners()
    {
        imageBack.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.set_read_sectorkey_img)
        {
            finish();
        }
        else if (id == R.id.set_read_sectorkey_btn)
        {
            writeSectorKey(deviceSn, deviceMac);
        }
    }

    /**
     * 校验输入后，将读扇区密钥写入设备
     */
    private void writeSectorKey(final String sn, String mac)
    {
        // Checked first so that repeated taps during a pending write do not start a second
        // request.
        if(operating){
            Toast.makeText(SetReadSectorKeyActivity.this, R.string.operationing, Toast.LENGTH_SHORT).show();
            return;
        }
        String doorNo = devIdEdit.getText().toString();
        final String key = sectorKeyEdit.getText().toString();
        String sectorStr = sectorIdEdit.getText().toString();

        // Any empty field stops here with the empty-input toast, before any parsing.
        if ((doorNo.length() > 0) && (key.length() > 0) && (sectorStr.length() > 0))
        {
            int doorNumber = -1;
            int sectorIndex = -1;
            try
            {
                doorNumber = Integer.valueOf(doorNo);
                sectorIndex = Integer.valueOf(sectorStr);
            }
            catch (NumberFormatException e)
            {
                // Text that is no number stays -1 and fails the range check below.
            }
            // The door number must fit one byte (0 to 255), the sector must be 0 to 15 and the key
            // must be exactly twelve hex digits. Example: door "7", sector "3" and key
            // "A1B2C3D4E5F6" pass, while door "256" or sector "16" fails with the wrong-parameter
            // toast.
            if (doorNumber <= 0xFF && doorNumber >= 0x00 && isValidKey(key) && (sectorIndex >= 0) && (sectorIndex <= 0xF))
            {

                DeviceCommander.CommandCallback callback = new DeviceCommander.CommandCallback()
                {
                    @Override
                    public void onResult(int code, Bundle result)
                    {
                        // Toasts and the operating flag are handled on the UI thread, which is
                        // also the thread where onClick reads the flag.
                        SetReadSectorKeyActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Code 0 means success; any other code is shown through the shared
                                // error-code toast and logged.
                                if (code == 0)
                                {
                                    Toast.makeText(SetReadSectorKeyActivity.this, R.string.activity_config_tmpKey_success, Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    ToastUtils.showErrorCodeToast(code);
                                    LogUtils.logInfo("result" + code);
                                }
                                operating = false;
                            }
                        });
                    }
                };

                // The device is looked up again at click time instead of reusing the record loaded
                // in initViews, so a record deleted after the screen opened is reported rather
                // than written.
                AccessDevDao deviceDao = new AccessDevDao((BaseApplication.getInstance()));
                AccessDevBean device = deviceDao.findDevice(userName, sn);
                if (null == device)
                {
                    Toast.makeText(this, R.string.device_has_been_delete, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The flag is set before the call. If writeSectorKey returns non-zero, the
                    // request was refused at once and the flag is cleared here instead of in the
                    // callback.
                    operating = true;
                    KeyConfigRequest keyConfigRequest = toSdkDevice(device);
                    if (0 != KeyConfigRequest.writeSectorKey(BaseApplication.getInstance(),
                            keyConfigRequest,
                            doorNumber,
                            sectorIndex,
                            key,
                            callback))
                    {
                        Toast.makeText(BaseApplication.getInstance(), R.string.parameter_wrong, Toast.LENGTH_SHORT).show();
                        operating = false;
                    }
                }
            }
            else
            {
                Toast.makeText(BaseApplication.getInstance(), R.string.parameter_wrong, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(SetReadSectorKeyActivity.this, R.string.config_id_pwd_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 校验密码是否合法
     */
    private boolean isValidKey(String key)
    {
        // Exactly twelve characters, each 0-9, a-f or A-F. Pattern.matches needs the whole string
        // to match, so "a1b2c3d4e5f6" passes and a thirteen-digit key or a key with spaces fails.
        String regex = "[a-f0-9A-F]{12}";
        return Pattern.matches(regex, key);
    }

    /**
     * Copies the stored device's serial, MAC, type, key, validity dates, open type, privilege, use
     * count and verified fields into a new SDK request; devBean must not be null.
     */
    public static KeyConfigRequest toSdkDevice(AccessDevBean devBean)
    {
        KeyConfigRequest sdkDeviceBean = new KeyConfigRequest();
        sdkDeviceBean.devSn = devBean.getDevSn();
        sdkDeviceBean.devMac = devBean.getDevMac();
        sdkDeviceBean.devType = devBean.getDevType();
        sdkDeviceBean.eKey = devBean.geteKey();
        sdkDeviceBean.endDate = devBean.getEndDate();
        sdkDeviceBean.openType = devBean.getOpenType();
        sdkDeviceBean.privilege = devBean.getPrivilege();
        sdkDeviceBean.startDate = devBean.getStartDate();
        sdkDeviceBean.useCount = devBean.getUseCount();
        sdkDeviceBean.verified = devBean.getVerified();
        return sdkDeviceBean;
    }
}
