/*
 * Edits the logged-in account's shake-to-open and auto-open settings: two switches, two distance
 * bars and an auto-open interval bar. onCreate loads the account's UserBean in the background,
 * creating the row if needed, then fills the controls and only afterwards attaches the listeners.
 * Each change updates the in-memory bean and persists it through save(). The switches also start
 * or stop ShakeOpenService or AutoOpenService with the current distance.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.service.AutoOpenService;
import com.veltebex.topkeeper.service.ShakeOpenService;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.view.TitleBar;

/**
 * 设置：本账号的摇一摇开门、靠近开门（距离、间隔），并启停对应服务；修改密码、摇一摇设备、开门记录文件、人脸登记入口
 */
public class Act_Setting extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private String username;
    /**
     * null until the background load finishes. The listeners that use it are attached only after
     * it is set.
     */
    private UserBean user;
    private CompoundButton shakeSwitch, autoSwitch;
    private SeekBar shakeBar, autoBar, intervalBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftLayoutClickListener(this);
        shakeSwitch = (CompoundButton) findViewById(R.id.sw_shake_open);
        autoSwitch = (CompoundButton) findViewById(R.id.sw_auto_open);
        shakeBar = (SeekBar) findViewById(R.id.sb_shake_distance);
        autoBar = (SeekBar) findViewById(R.id.sb_auto_distance);
        intervalBar = (SeekBar) findViewById(R.id.sb_auto_interval);
        findViewById(R.id.tv_modify_psd).setOnClickListener(this);
        findViewById(R.id.tv_shake_device).setOnClickListener(this);
        findViewById(R.id.tv_record_manage).setOnClickListener(this);
        findViewById(R.id.tv_face_detect).setOnClickListener(this);
        username = PreferenceUtils.getStringPreferenceInContext("username", this);
        // Creates a bare row for the username when none exists, then reads it back. The controls
        // therefore always start from a stored bean.
        new BackgroundTask<UserBean>() {
            @Override
            protected UserBean doInBackground() {
                UserDao dao = new UserDao(getApplicationContext());
                if (dao.findUser(username) == null) {
                    UserBean bean = new UserBean();
                    bean.setUserName(username);
                    dao.saveUser(bean);
                }
                return dao.findUser(username);
            }

            @Override
            protected void onPostExecute(UserBean found) {
                user = found;
                shakeSwitch.setChecked(user.getShake_open() == UserBean.SHAKE_ON);
                autoSwitch.setChecked(user.getAuto_open() == UserBean.AUTO_OPEN_ON);
                shakeBar.setProgress(user.getShake_open_progress());
                autoBar.setProgress(user.getAuto_open_progress());
                intervalBar.setProgress(user.getAuto_open_space_time());
                // Listeners are attached after the saved values are applied. Otherwise setChecked
                // and setProgress would fire the callbacks, restart services and save the bean
                // again while it is still loading.
                shakeSwitch.setOnCheckedChangeListener(Act_Setting.this);
                autoSwitch.setOnCheckedChangeListener(Act_Setting.this);
                shakeBar.setOnSeekBarChangeListener(Act_Setting.this);
                autoBar.setOnSeekBarChangeListener(Act_Setting.this);
                intervalBar.setOnSeekBarChangeListener(Act_Setting.this);
            }
        }.execute();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean on) {
        // Only the two switches use this listener, so anything other than shakeSwitch is
        // autoSwitch.
        if (button == shakeSwitch) {
            user.setShake_open(on ? UserBean.SHAKE_ON : UserBean.SHAKE_OFF);
            runService(ShakeOpenService.class, on, user.getShake_open_progress());
        } else {
            user.setAuto_open(on ? UserBean.AUTO_OPEN_ON : UserBean.AUTO_OPEN_OFF);
            runService(AutoOpenService.class, on, user.getAuto_open_progress());
        }
        save();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (bar == shakeBar) {
            user.setShake_open_progress(progress);
        } else if (bar == autoBar) {
            user.setAuto_open_progress(progress);
        } else {
            user.setAuto_open_space_time(progress);
        }
        save();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    /** A running service takes the new distance. */
    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // The service is restarted only when its switch is on. Starting a running service delivers
        // the new intent with the updated distance. The interval bar is saved but not sent to any
        // service here.
        if (bar == shakeBar && shakeSwitch.isChecked()) {
            runService(ShakeOpenService.class, true, bar.getProgress());
        } else if (bar == autoBar && autoSwitch.isChecked()) {
            runService(AutoOpenService.class, true, bar.getProgress());
        }
    }

    /**
     * The distance extra only matters when starting. stopService stops the service whatever extras
     * the intent carries.
     */
    private void runService(Class<?> service, boolean on, int distance) {
        Intent intent = new Intent(this, service).putExtra("distance", distance);
        if (on) {
            startService(intent);
        } else {
            stopService(intent);
        }
    }

    private void save() {
        // Captures the bean reference for the background thread, which writes whatever state the
        // shared bean holds when the task runs.
        final UserBean bean = user;
        new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground() {
                new UserDao(getApplicationContext()).saveUser(bean);
                return null;
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_modify_psd) {
            startActivity(new Intent(this, Act_Modify_Psd.class).putExtra("username", username));
        } else if (id == R.id.tv_shake_device) {
            openActivity(Act_SelectShakeDevice.class);
        } else if (id == R.id.tv_record_manage) {
            openActivity(RecordManageActivity.class);
        } else if (id == R.id.tv_face_detect) {
            openActivity(FaceDetectActivity.class);
        } else {
            finish();
        }
    }
}
