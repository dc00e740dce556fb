/*
 * Shows the account's devices in a pull-to-refresh list, filtered by a search keyword. Each row
 * can call the device, open its door remotely, toggle it on the call blacklist, or open its
 * details. loadDevices looks up the logged-in user and fetches that account's device keys on a
 * background task. Back on the main thread it refills `devices` through the keyword filter and
 * reloads `blackList` from DMVPhoneModel; the adapter holds both lists by reference, so they are
 * changed in place and the adapter notified. A device-changed broadcast and a call-state listener
 * are active only between onResume and onPause.
 */
package com.veltebex.topkeeper.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.device_manager.Act_Device_Info;
import com.veltebex.topkeeper.adapter.DevKeyAdapter;
import com.veltebex.topkeeper.callback.HttpCallback;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.DialogUtils;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.TextMatcher;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.SearchView;
import com.veltebex.topkeeper.view.TitleBar;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class Act_BlackList extends BaseActivity implements View.OnClickListener {
    private Context context;
    private Dialog openDoorDialog;
    private Dialog callingDialog;
    public TitleBar titleBar;
    private PullToRefreshListView refreshList;
    private SearchView searchView;
    private DevKeyAdapter adapter;
    /**
     * The adapter receives this same list instance in createAdapter, so it must be cleared and
     * refilled, never reassigned, or the adapter would keep showing the old list.
     */
    private List<DevKeyBean> devices = new ArrayList<DevKeyBean>();

    /**
     * Holds the dev_sn of each blacklisted device, copied from DMVPhoneModel after every load; the
     * adapter reads it to mark rows, and toggleBlacklist edits it locally so a row updates without
     * a reload.
     */
    private List<String> blackList = new ArrayList<String>();
    /**
     * Trimmed search text; while it is empty every loaded device is shown.
     */
    private String keyword = "";
    private String accountName;
    /**
     * Set when a call is placed and passed as display_name once the call state reaches
     * OutgoingInit.
     */
    private String calleeName;

     //添加黑名单:addAccountToBlackList()
    //删除黑名单:removeAccountFromBlackList()
    // 获取黑名单列表getBlackList():

    private IntentFilter filter = new IntentFilter("com.intelligoo.activity.TimerMsgReceiver.VIDEO_DEVICE_CHANGED_EXTRA");
    /**
     * Reloads the device list and stops the pull-to-refresh spinner; this is the only place in
     * this class that ends the spinner.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(
                    "com.intelligoo.activity.TimerMsgReceiver.VIDEO_DEVICE_CHANGED_EXTRA")) {
                loadDevices();
                refreshList.onRefreshComplete();

            }
        }
    };
    /**
     * The order matters: views must exist before the adapter, and setListeners calls
     * adapter.setItemActionListener, so the adapter must be created first; the load result arrives
     * later and only notifies the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_blacklist);
        context = this;

        findViews();
        createAdapter();
        setListeners();
        loadDevices();
        bindAdapter();
    }

    private void bindAdapter() {
        refreshList.setAdapter(adapter);
    }

    private void setListeners() {
        titleBar.setLeftLayoutClickListener(this);

        // Each position indexes `devices` directly, which matches the adapter's rows because both
        // share one list.
        adapter.setItemActionListener(new DevKeyAdapter.ItemActionListener() {
            @Override
            public void onCall(int position) {
                callDevice(position);
            }

            @Override
            public void onRemote(int position) {
                remoteOpenDoor(devices.get(position).getDev_sn());
            }

            @Override
            public void onAddBlacklist(int position) {
                toggleBlacklist(position);
            }

            @Override
            public void onDetails(int position) {
                openDeviceDetail(position);
            }
        });



        // A pull only re-registers the session with the stored client_id; the list itself is
        // reloaded and the spinner stopped by the device-changed broadcast receiver.
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                LogUtils.logInfo("下拉刷新");
                DeviceManagerFacade.registerSession(Act_BlackList.this,
                        PreferenceUtils.getStringPreferenceInContext("client_id", Act_BlackList.this.context));
            }
        });


        searchView.setOnTextChangeListener(new SearchView.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
//                设备搜索。
                com.orhanobut.logger.Logger.d("要搜索的是："+s);
                onKeywordChanged(s);
            }
        });
    }

    /**
     * Every text change reruns the whole load. The list is cleared and refilled when the result
     * arrives, with the keyword filter applied then.
     */
    private void onKeywordChanged(CharSequence text) {
        keyword = text.toString().trim();
        loadDevices();
        // This redraws the current contents straight away; the filtered contents come with a
        // second notify from onDevKeysLoaded once the background load finishes.
        adapter.notifyDataSetChanged();
    }

    //查看设备信息
    private void openDeviceDetail(int position) {
        DevKeyBean device = devices.get(position);
        Intent intent = new Intent(this, Act_Device_Info.class);

        intent.putExtra("devSn", device.getDev_sn());
        intent.putExtra("devType", device.getDev_type());
        startActivity(intent);
    }

    /**
     * Membership is decided by the local blackList copy rather than by asking DMVPhoneModel, and
     * the copy is edited alongside the DMVPhoneModel call so the row's state changes at once.
     */
    private void toggleBlacklist(int position) {
        DevKeyBean device = devices.get(position);
        if (!blackList.contains(device.getDev_sn())) {
            blackList.add(device.getDev_sn());
            DMVPhoneModel.addAccountToBlackList(context, device.getDev_sn(), 2);
            LogUtils.logError(device.getDev_sn()+context.getResources().getString(R.string.join_blacklist));
            ToastUtils.showToastMessage(context, device.getDev_name()+context.getResources().getString(R.string.join_blacklist));
        } else {
            blackList.remove(device.getDev_sn());
            DMVPhoneModel.removeAccountFromBlackList(context, device.getDev_sn());
            LogUtils.logError(device.getDev_sn()+this.context.getResources().getString(R.string.remove_from_blacklist));
            ToastUtils.showToastMessage(context, device.getDev_name() + context.getResources().getString(R.string.remove_from_blacklist));
        }

        adapter.notifyDataSetChanged();
    }

    private void callDevice(int position) {
        DevKeyBean device = devices.get(position);
        String devSn = device.getDev_sn();
        // Type 32 is passed through and every other type is sent as 2; for example type 30 becomes
        // 2.
        int devType = device.getDev_type()==32?32:2;
         calleeName = device.getDev_name();
        LogUtils.logError("");
        // nickName comes from the last loadDevices and stays null if no stored user matched. A ret
        // of 0 only means the call was started; the calling dialog stays up until
        // callStateListener dismisses it.
        int ret = DMVPhoneModel.callAccount(devSn, devType, this.context,nickName);
        if (ret == 0) {
            showDialog(callingDialog);

        } else {
            LogUtils.logInfo("ret : " + ret);
            ToastUtils.showToastMessage(context, getResources().getString(R.string.call_error));

        }
    }
    /**
     * The logged-in user's nickname, or the user name when the nickname is null, filled by
     * loadDevices.
     */
    String nickName;
    UserBean user = null;
    private void createAdapter() {
        adapter = new DevKeyAdapter(this, devices, blackList);
    }

    private void findViews() {
        // 门锁远程开门
        openDoorDialog = DialogUtils.createLoadingDialog(this, getResources().getString(R.string.remote_door_opening));
        // 呼叫
        callingDialog = DialogUtils.createLoadingDialog(this,getResources().getString(R.string.calling));
        //数据源列表的布局列表;
        refreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        searchView = (SearchView) findViewById(R.id.searchview);
    }

    /**
     * Runs on every keyword change, broadcast and on create. If no stored user matches the saved
     * username, nothing is loaded and both lists keep their previous contents.
     */
    private void loadDevices() {
        accountName = PreferenceUtils.getStringPreference("username");
        UserDao userDao = new UserDao(getApplicationContext());
        user = userDao.findUser(accountName);
        if (user != null) {
            nickName = user.getNickName()!=null?user.getNickName():user.getUserName();


            // Created on the main thread but used only inside doInBackground.
            final CallManager callManager = new CallManager(getApplicationContext());

            //耗时的操作需要放入异步中执行
            new BackgroundTask<List<DevKeyBean>>() {
                @Override
                protected List<DevKeyBean> doInBackground() {
                    return loadDevKeys();
                }

                @Override
                protected void onPostExecute(List<DevKeyBean> result) {
                    onDevKeysLoaded(result);
                }

                protected List<DevKeyBean> loadDevKeys() {
                    return callManager.getDevKeys(accountName);
                }

                protected void onDevKeysLoaded(List<DevKeyBean> devKeyBeans) {
                    // Cleared only when a result arrives, just before it refills the list and the
                    // adapter is notified, so overlapping loads do not add their devices twice.
                    if (devices != null)
                        devices.clear();
                    if(devKeyBeans!=null&&devKeyBeans.size()>0){
                        LogUtils.logInfo("视频列表： "+ devKeyBeans);

                        for (DevKeyBean device : devKeyBeans) {

                            // A device is kept if there is no keyword, or its name or serial
                            // contains the keyword ignoring case, or its type name does; for
                            // example keyword "gate" keeps a device named "Main Gate".
                            if ("".equals(keyword) || keyword == null) {
                                devices.add(device);
                            } else if (TextMatcher.containsIgnoreCase(device.getDev_name(), keyword)
                                    || TextMatcher.containsIgnoreCase(device.getDev_sn(), keyword)) {
                                devices.add(device);
                            } else if (matchesDeviceType(device.getDev_type())) {
                                devices.add(device);
                            }
                        }
                    }

                    // The blacklist is re-read from DMVPhoneModel after each load, so the local
                    // copy matches it even after toggles.
                    if (blackList != null)
                        blackList.clear();
                    List<String> blacklists = DMVPhoneModel.getBlackList(context);
                    if (blacklists != null && blacklists.size() > 0)
                        blackList.addAll(blacklists);

                    adapter.notifyDataSetChanged();
                }
            }.execute();
        }

    }

    /**
     * Unknown type codes map to "", which is rejected before matching; for example type 99 gives
     * "" and returns false, while type 31 is tested against types[1].
     */
    private boolean matchesDeviceType(int type) {
        String deviceTypeName = getDeviceTypeName(type);
        return !"".equals(deviceTypeName) && TextMatcher.containsIgnoreCase(deviceTypeName, keyword);
    }

    /**
     * Codes 30 to 35 map to entries 0 to 5, and codes 40 and 41 to entries 6 and 7; any other code
     * returns "". The resource array therefore needs at least eight entries, and it is re-read on
     * every call.
     */
    private String getDeviceTypeName(int type) {
        String[] types = getResources().getStringArray(R.array.device_type_string);

        LogUtils.logErrorTag("Act_BlackList", "types=" + Arrays.toString(types));
        if (type == 30)
            return types[0];
        else if (type == 31)
            return types[1];
        else if (type == 32)
            return types[2];
        else if (type == 33)
            return types[3];
        else if (type == 34)
            return types[4];
        else if (type == 35)
            return types[5];
        else if (type == 40)
            return types[6];
        else if (type == 41)
            return types[7];
        else
            return "";
    }

    /**
     * Only the title bar's left layout is handled, and it closes the screen.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_layout:
                finish();
                break;
        }
    }
    /**
     * Dismisses the calling dialog on IncomingReceived, OutgoingInit and CallReleased; only
     * OutgoingInit opens the outgoing call screen, labelled with calleeName.
     */
    private DMModelCallBack.DMCallStateListener callStateListener = new DMModelCallBack.DMCallStateListener() {
        @Override
        public void callState(DMCallState state, String message) {
            Log.d("CallStateLis main", "value=" + state.value() +",message=" + message);

            if (state == DMCallState.IncomingReceived) {
                dismissDialog(callingDialog);
            } else if (state == DMCallState.OutgoingInit) {
                dismissDialog(callingDialog);
                Intent intentCalling = new Intent(Act_BlackList.this,
                        DmCallOutgoingActivity.class);
                intentCalling.putExtra("display_name", calleeName);
                startActivity(intentCalling);
            } else if (state == DMCallState.CallReleased) {
                dismissDialog(callingDialog);
                ToastUtils.showToastMessage(context, getResources().getString(R.string.call_end));
            }
        }
    };

    /**
     * Each registration here is undone in onPause, so the receiver and call listener are active
     * only while this screen is in the foreground.
     */
    @Override
    protected void onResume() {
        DMVPhoneModel.addCallStateListener(callStateListener);
        registerReceiver(receiver, filter);

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (receiver != null){
            unregisterReceiver(receiver);
        }
        DMVPhoneModel.removeCallStateListener(callStateListener);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * 远程开门
     *
     * @param dev_sn
     */
    private void remoteOpenDoor(String dev_sn) {
        try {
            JSONObject remote_open_door_root = new JSONObject();

            String client_id = PreferenceUtils.getStringPreferenceInContext(
                    "client_id", context);
            // With no stored client_id, a failure toast is shown and no request is sent.
            if (TextUtils.isEmpty(client_id)) {
                ToastUtils.showToastResource(Act_BlackList.this,
                        R.string.open_remote_device_failed);
            } else {
                // The body sent looks like
                // {"client_id":…,"resource":"door","operation":"OPEN","data":{"dev_sn":…,"door_no":1,"action_time":5}}.
                remote_open_door_root.put("client_id", client_id);
                remote_open_door_root.put("resource", "door");
                remote_open_door_root.put("operation", "OPEN");
                JSONObject remote_open_door_data = new JSONObject();
                remote_open_door_data.put("dev_sn", dev_sn);
                remote_open_door_data.put("door_no", 1);
                remote_open_door_data.put("action_time", 5);

                remote_open_door_root.put("data", remote_open_door_data);

                LogUtils.logInfo(remote_open_door_root.toString());
                // Shown before posting; both onError and onResponse dismiss it.
                showDialog(openDoorDialog);
                HttpUtils.postBody(remote_open_door_root.toString(), new HttpCallback() {

                    // A transport error only closes the progress dialog beyond what the superclass
                    // does; no toast is shown here.
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        dismissDialog(openDoorDialog);
                    }

                    // A ret of 0 shows success, any other, missing or null ret shows failure.
                    // Unparsable JSON is only printed.
                    @Override
                    public void onResponse(String response) {
                        super.onResponse(response);
                        dismissDialog(openDoorDialog);
                        try {
                            JSONObject remoteOpenJson = new JSONObject(response);
                            if (!remoteOpenJson.isNull("ret")) {
                                int ret = remoteOpenJson.getInt("ret");
                                LogUtils.logInfo("remote_open_ret: "+ remoteOpenJson.toString());
                                if (ret == 0)
                                    ToastUtils.showToastResource(Act_BlackList.this,
                                            R.string.open_remote_device_success);
                                else
                                    ToastUtils.showToastResource(Act_BlackList.this,
                                            R.string.open_remote_device_failed);
                            } else {
                                ToastUtils.showToastResource(Act_BlackList.this,
                                        R.string.open_remote_device_failed);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Both dialogs are dismissed so neither stays attached to the finishing activity's window, and
     * the keyword is reset.
     */
    @Override
    protected void onDestroy() {
        dismissDialog(openDoorDialog);
        dismissDialog(callingDialog);
        keyword = "";
        super.onDestroy();
    }


    /**
     * Skips null or already showing dialogs, so repeated calls have no effect.
     */
    private void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Skips null or hidden dialogs, so it is safe to call from several callbacks for the same
     * dialog.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
