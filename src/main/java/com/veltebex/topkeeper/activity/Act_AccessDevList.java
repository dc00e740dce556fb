/*
 * Lists the access devices stored for the logged-in username and opens a management screen for the
 * tapped device. loadDevices reads them from AccessDevDao off the main thread and refills the
 * adapter's list. chooseScreen filters five screens by the device's function map and privilege and
 * offers the allowed ones in a dialog. It starts the picked screen for a result, and a result code
 * of 2 triggers a reload.
 */
package com.veltebex.topkeeper.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.device_manager.Act_CardManage;
import com.veltebex.topkeeper.activity.device_manager.Act_DeleteKey;
import com.veltebex.topkeeper.activity.device_manager.Act_DeviceSetting;
import com.veltebex.topkeeper.activity.device_manager.ConfigDeviceIP;
import com.veltebex.topkeeper.activity.device_manager.SetReadSectorKeyActivity;
import com.veltebex.topkeeper.adapter.BaseListAdapter;
import com.veltebex.topkeeper.adapter.CommonViewHolder;
import com.veltebex.topkeeper.api.CommandNames;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 门禁设备列表：点击一台设备，选择该设备的功能与权限允许的管理界面
 */
public class Act_AccessDevList extends BaseActivity {

    /**
     * The adapter holds this same list, so it is only mutated in place, never reassigned.
     * Otherwise the adapter would keep showing the old list.
     */
    private final List<AccessDevBean> devices = new ArrayList<AccessDevBean>();
    private BaseListAdapter<AccessDevBean> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_dev_list);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.access_dev_list);
        adapter = new BaseListAdapter<AccessDevBean>(this, devices, R.layout.item_access_dev) {
            @Override
            public void bindViewHolder(CommonViewHolder holder, AccessDevBean item, int position) {
                holder.setText(R.id.access_dev_name, item.getDevName()).setText(R.id.access_dev_sn, item.getDevSn());
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseScreen(devices.get(position));
            }
        });
        loadDevices();
    }

    /**
     * Runs the DAO query in the background and applies the result on the main thread. It is called
     * once from onCreate and again when a started screen answers 2.
     */
    private void loadDevices() {
        new BackgroundTask<List<AccessDevBean>>() {
            @Override
            protected List<AccessDevBean> doInBackground() {
                return new AccessDevDao(getApplicationContext()).findByUsername(PreferenceUtils.getStringPreference("username"));
            }

            @Override
            protected void onPostExecute(List<AccessDevBean> result) {
                // The list is cleared first so that a reload replaces the previous devices instead
                // of appending duplicates.
                devices.clear();
                devices.addAll(result);
                adapter.notifyDataSetChanged();
                if (result.isEmpty()) {
                    ToastUtils.showToastResource(Act_AccessDevList.this, R.string.current_account_has_no_device);
                }
            }
        }.execute();
    }

    /**
     * all and allowed are parallel arrays. Index i is offered only when allowed[i] holds, which
     * keeps screens and names aligned with each other. Example: privilege 0 with only the
     * tempPassword function gives allowed = {true, false, true, false, false}, so the dialog lists
     * labels[0] and labels[2], for Act_DeviceSetting and Act_DeleteKey. Privilege 1 always adds
     * ConfigDeviceIP and SetReadSectorKeyActivity.
     */
    private void chooseScreen(final AccessDevBean dev) {
        Map<String, String> funcs = AccessDevBean.getDevFuncMap(dev.getFunction());
        boolean admin = dev.getPrivilege() == 1;
        Class<?>[] all = {Act_DeviceSetting.class, Act_CardManage.class, Act_DeleteKey.class, ConfigDeviceIP.class,
                SetReadSectorKeyActivity.class};
        boolean[] allowed = {true, funcs.containsKey(CommandNames.cardManage) || funcs.containsKey(CommandNames.cardLoss),
                funcs.containsKey(CommandNames.tempPassword), admin, admin || funcs.containsKey(CommandNames.readSectionKey)};
        // This string array is indexed with the same i as all, so its entries must stay in the
        // same order as the five classes.
        String[] labels = getResources().getStringArray(R.array.access_dev_screens);
        final List<Class<?>> screens = new ArrayList<Class<?>>();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < all.length; i++) {
            if (allowed[i]) {
                screens.add(all[i]);
                names.add(labels[i]);
            }
        }
        new AlertDialog.Builder(this).setTitle(dev.getDevName())
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in the filtered dialog items, so it indexes the
                        // filtered screens list, not all.
                        Intent intent = new Intent(Act_AccessDevList.this, screens.get(which));
                        intent.putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN", dev.getDevSn());
                        intent.putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC", dev.getDevMac());
                        // Act_DeviceSetting answers 2 after the device's data was cleared.
                        startActivityForResult(intent, 1);
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts here. Only result code 2 reloads the list, while other results
        // leave it as it is.
        if (resultCode == 2) {
            loadDevices();
        }
    }
}
