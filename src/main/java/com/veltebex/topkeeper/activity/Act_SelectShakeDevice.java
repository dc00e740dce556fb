/*
 * Lists the logged-in user's stored devices and lets the user set each device's shake flag with
 * select-all, select-none and invert buttons; each button writes the whole list back at once.
 * Devices are read by username through AccessDevDao on a BackgroundTask and handed to
 * DeviceListAdapter, which holds the same bean list, so flag changes show after
 * notifyDataSetChanged. Leaving by the title bar's left button or by Back sets closing, shows
 * progress and saves. The DAO's onUpdated callback then dismisses the progress and finishes the
 * activity.
 */
package com.veltebex.topkeeper.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.adapter.DeviceListAdapter;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.view.TitleBar;

import java.util.List;

/**
 * 选择打开摇一摇功能的设备
 */
public class Act_SelectShakeDevice extends BaseActivity implements View.OnClickListener {

    public TitleBar titleBar;
    private DeviceListAdapter adapter;
    private List<AccessDevBean> devices;
    private String username;

    /**
     * Index 0 selects all, 1 selects none and 2 inverts; highlightButton uses the same indexes.
     */
    public Button[] selectButtons = new Button[3];
    private ListView deviceListView;
    private AccessDevDao deviceDb;
    /**
     * Set when the screen is left: only the save made then closes it, not a select button's.
     */
    private boolean closing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_shake_device);

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        selectButtons[0] = (Button) findViewById(R.id.btn_select_all);
        selectButtons[1] = (Button) findViewById(R.id.btn_select_none);
        selectButtons[2] = (Button) findViewById(R.id.btn_select_opposite);
        deviceListView = (ListView) findViewById(R.id.listView);
        titleBar.setLeftLayoutClickListener(this);

        deviceDb = new AccessDevDao(getApplicationContext());
        username = PreferenceUtils.getStringPreference("username");

        // Until onPostExecute runs, devices and adapter are null, so the select methods return at
        // once and saveDevices writes nothing.
        new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground() {
                return loadDevices();
            }

            @Override
            protected void onPostExecute(Void nothing) {
                showDevices(nothing);

            }

            // 读取设备
            protected Void loadDevices() {
                // 读取用户名下的设备
                devices = deviceDb.findByUsername(username);
                return null;
            }

            // 显示设备列表
            protected void showDevices(Void nothing) {
                // 无设备时提示
                if (devices == null || devices.size() == 0) {
                    Toast.makeText(instance, "当前账号暂无设备", Toast.LENGTH_LONG).show();
                } else {
                    adapter = new DeviceListAdapter(Act_SelectShakeDevice.this, devices);
                    deviceListView.setAdapter(adapter);
                }
            }
        }.execute();

        for (Button button : selectButtons) {
            button.setOnClickListener(this);
        }

        //修改设备状态返回回调
        deviceDb.setListener(new AccessDevDao.AccessDevCallback() {
            @Override
            public void onUpdated() {
                dismissProgress();
                if (closing) finish();
            }
        });
    }

    // 全选
    public void selectAllDevices() {
        if (devices == null || adapter == null) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            devices.get(i).setShakeOpen(1);
        }
        adapter.notifyDataSetChanged();
    }

    // 全不选
    public void selectNoneDevices() {
        if (devices == null || adapter == null) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            devices.get(i).setShakeOpen(0);
        }
        adapter.notifyDataSetChanged();
    }

    // 反选
    public void invertSelection() {
        if (devices == null || adapter == null) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            // Any value other than 1 becomes 1, so both 0 and an unexpected flag are switched on.
            if (devices.get(i).getShakeOpen()==1){
                devices.get(i).setShakeOpen(0);
            }else {
                devices.get(i).setShakeOpen(1);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void saveDevices() {
        // With an empty or unloaded list nothing is written, and a screen being left closes here,
        // as no update callback will come.
        if (devices != null && devices.size() != 0) {

            // 保存选择到数据库
            deviceDb.updateShakeOpen(devices);

            DeviceManagerFacade.getScanState();
        } else if (closing) {
            dismissProgress();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_layout) {
            // Closing waits for the save. finish() happens in onUpdated (or in saveDevices when
            // nothing is written), not here.
            closing = true;
            showProgress();
            saveDevices();
        } else if (id == R.id.btn_select_all) {
            highlightButton(0);
            selectAllDevices();
            // Each select button saves at once, so the database follows every change and not only
            // the state when the screen is left.
            saveDevices();
        } else if (id == R.id.btn_select_none) {
            highlightButton(1);
            selectNoneDevices();
            saveDevices();
        } else if (id == R.id.btn_select_opposite) {
            highlightButton(2);
            invertSelection();
            saveDevices();
        }
    }

    /**
     * Colors the button at index n blue and the others gray; for example, n = 1 marks select-none.
     */
    private void highlightButton(int n) {
        for (int i = 0; i < selectButtons.length; i++) {
            if (i == n) {
                selectButtons[i].setTextColor(getResources().getColor(R.color.wisdomlife_blue_color));
            } else {
                selectButtons[i].setTextColor(getResources().getColor(R.color.gray_text_color));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called. Back saves the selection and leaves closing to the
        // update callback (or to saveDevices when nothing is written).
        closing = true;
        showProgress();
        saveDevices();
    }
}
