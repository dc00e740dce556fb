/*
 * Drives the door-opening screen: an open button, plus two buttons that lead to the door list and
 * the device list. When the view is built, it loads the logged-in user's access devices from the
 * local database on a background task, prepares a click sound and asks for any missing runtime
 * permissions. startScan checks Bluetooth and the stored list, then either opens the only stored
 * device or scans and picks the strongest signal that matches a stored device, handing it to
 * openDoor. A static operating flag blocks a second scan until a callback or a failed start clears
 * it. The open button instead hands scanning to DeviceManagerFacade, guarded by the per-instance
 * openPending flag.
 */
package com.veltebex.topkeeper.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.Act_AccessDevList;
import com.veltebex.topkeeper.activity.Act_DoorList;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.utils.BluetoothUtils;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.OpenModel;
import com.veltebex.topkeeper.utils.PermissionUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;
import com.intelligoo.sdk.ScanCallback;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as click listener for its own three buttons; accessDevs and operating are static, so every
 * instance of this fragment shares them.
 */
public class DoorFragment extends BaseFragment implements View.OnClickListener {

    private ImageView advertiseView;
    /**
     * Filled by the background load in onCreateView and read by startScan; until that load
     * finishes it stays null, which startScan treats like an empty list.
     */
    private static ArrayList<AccessDevBean> accessDevs = null;
    private String userName;
    private ImageButton openButton;
    private SoundPool soundPool;
    private int openSoundId;
    /**
     * Set true only after scanDevice returns 0, and cleared on each result path of the scan and
     * open callbacks and on each failed start, so a second startScan call in between only toasts.
     */
    private static boolean operating = false; //操作中标志，保证不能同时进行两次及以上扫描操作
    private Animation openAnim;
    private Button leftButton;
    private Button rightButton;

    /**
     * Per-instance guard for the open button: set before DeviceManagerFacade.startScan and cleared
     * in its callback whatever the result code.
     */
    boolean openPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_door, container, false);
        advertiseView = (ImageView) v.findViewById(R.id.dm_iv_advertise);//广告
        openButton = (ImageButton) v.findViewById(R.id.dm_bt_open);
        openAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.onceopenanim);
        leftButton = (Button) v.findViewById(R.id.dm_open_left_button);
        rightButton = (Button) v.findViewById(R.id.dm_open_right_button);

        openButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        //加载门
        final AccessDevDao dao = new AccessDevDao(getActivity().getApplication());
        // Read once here; both the background load and every later findAccessDev query are keyed
        // by this name.
        userName = PreferenceUtils.getStringPreference("username");
        // The query runs off the main thread and writes straight into the static accessDevs field,
        // so loadDevices returns null because nothing is delivered back.
        new BackgroundTask(){
            @Override
            protected Object doInBackground() {
                return loadDevices();
            }
            protected Void loadDevices(){
                accessDevs = dao.findByUsername(userName);
                return null;
            }
        }.execute();

        // At most five concurrent streams on the system stream; created per view and released in
        // onDestroyView, so the two must stay paired.
        soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
        openSoundId = soundPool.load(getActivity(), R.raw.open_door_sound, 1);

        // Asks for missing permissions as soon as the view appears; startScan asks again before
        // each scan.
        requestPermissions();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the pool built in onCreateView; it must not be played after this point.
        soundPool.release();
    }

    /**
     * 开始扫描
     */
    public void startScan(){
        //检查蓝牙状态是否为开启
        if(BluetoothUtils.isSupported() && !BluetoothUtils.isEnabled()){
            // When an adapter exists but is off, a system request is launched, yet the method goes
            // on without waiting for the user's answer.
            enableBle();
        }
        requestPermissions();
        // A null list means the background load has not finished; either that or an empty list
        // ends here with a toast and no scan.
        if(accessDevs==null || accessDevs.size()==0){
            ToastUtils.showToastResource(getActivity(),R.string.without_authorize_device);
        }else{
            //正在操作中
            if(operating){
                ToastUtils.showToastResource(getActivity(),R.string.operationing);
            }else {
                //只有一个门禁,找出后直接打开
                if (accessDevs.size() == 1) {
                    // With exactly one stored device no scan is made and no sound is played:
                    // openDoor is called directly. A null single entry falls through to a normal
                    // scan.
                    AccessDevBean accessDevBean = accessDevs.get(0);
                    if (accessDevBean != null) {
                        openDoor(accessDevBean);
                        return;
                    }
                }
                //设置扫描回调
                ScanCallback scanCallBack = new ScanCallback() {

                    @Override
                    public void onDeviceScanned(String sn, int pos) {
                        LogUtils.logInfo("111111111111111111111111"+sn+pos);
                    }

                    @Override
                    public void onScanResults(final ArrayList<String> snList, final ArrayList<Integer> rssi) {
                        // The screen was left while scanning: only the flag is cleared.
                        if (getActivity() == null) {
                            operating = false;
                            return;
                        }
                        // The SDK result is moved to the main thread before any toast is shown or
                        // openDoor is called.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //不存在
                                if (rssi == null || snList == null || rssi.size() == 0 || snList.size() == 0) {
                                    // Either list missing or empty means nothing was found; the
                                    // flag is released so another scan can start.
                                    ToastUtils.showToastResource(getActivity(), R.string.no_device_scaned);
                                    operating = false;
                                } else {
                                    LogUtils.logInfo("snList"+ snList.toString()+"rssi:"+rssi.toString());
                                    // bestRssi starts at -100 and rises to each accepted reading,
                                    // so pos ends on the strongest signal that belongs to a known
                                    // device. For example, rssi [-80, -60, -90] with all three
                                    // known selects index 1. Readings at -100 or lower are never
                                    // chosen. On a tie, the earlier index stays because the test
                                    // is strict.
                                    int bestRssi=-100;
                                    int pos=-1;
                                    for (int i = 0; i < rssi.size(); i++) {
                                        if(rssi.get(i)>bestRssi){

                                            // The loop runs over rssi, so an index past the end of
                                            // snList is skipped rather than read, and lists of
                                            // different lengths cannot throw here.
                                            if(i >= snList.size()){
                                                continue;
                                            }
                                            if(snList.get(i)==null){
                                                continue;
                                            }

                                            // Each reading that beats the current best costs one
                                            // database query; an unknown serial leaves bestRssi
                                            // unchanged, so a stronger unknown device cannot hide
                                            // a weaker known one.
                                            AccessDevBean dev = findAccessDev(snList.get(i));
                                            if(dev!=null){
                                                bestRssi=rssi.get(i);
                                                pos=i;
                                            }
                                        }
                                    }
                                    // pos stays -1 when no reading passed both the signal and the
                                    // database checks, which ends in the no-device toast.
                                    if(pos>-1 && pos < snList.size()) {
                                        String selSn = snList.get(pos);
                                        // Only the index was kept, so the device is looked up
                                        // again by its serial before opening.
                                        final AccessDevBean accessDevBean = findAccessDev(selSn);
                                        openDoor(accessDevBean);
                                    }
                                    else{
                                        ToastUtils.showToastResource(getActivity(), R.string.no_device_scaned);
                                        operating = false;
                                    }
                                }
                            }
                        });
                    }

                };
                //开始扫描
                int ret = KeyConfigRequest.scanDevice(getActivity(), false, 1, scanCallBack);
                // Any non-zero return means the scan never started, so the flag stays false and no
                // sound plays.
                if (ret == 0) {
                    operating = true;
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    int streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // The volume is the music stream's current level as a 0 to 1 ratio; for
                    // example, level 6 of a maximum 15 gives 0.4 on both channels.
                    float volume = streamVolumeCurrent * 1.0f / streamVolumeMax;
                    soundPool.play(openSoundId, volume, volume, 1, 0, 1.0f);
                    LogUtils.logInfo("开始扫描了");
                } else {
                    operating = false;
                    LogUtils.logInfo("开始扫描了ret" + ret);
                }
            }
        }
    }

    /**
     * Returns null for a null serial; otherwise builds a new DAO on each call and looks the serial
     * up under the current userName.
     */
    public AccessDevBean findAccessDev(String sn){
        if(sn==null){
            return null;
        }
        AccessDevDao dao = new AccessDevDao(getActivity().getApplication());
        return dao.findDevice(userName, sn);
    }

    /**
     * Ends the operation on every path: a null device or a refused send clears operating at once,
     * and an accepted send leaves the clearing to the command callback.
     */
    private void openDoor(AccessDevBean accessDevBean){

        if(accessDevBean==null){
            ToastUtils.showToastResource(getActivity(), R.string.no_device_scaned);
            operating = false;
            return;
        }
        DeviceCommander.CommandCallback commandCallBack = new DeviceCommander.CommandCallback(){
            @Override
            public void onResult(final int status, final Bundle bundle) {
                // The result can arrive after the fragment has left its activity; then only the
                // flag is reset and no toast is shown.
                if (getActivity() == null) {
                    operating = false;
                    return;
                }
                //在主线程中toast
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the toast, whatever the status; status 0
                        // counts as success, and any other value counts as failure.
                        operating = false;
                        if(status==0){
                            ToastUtils.showToastResource(getActivity(),R.string.open_succeed);
                        }
                        else{
                            ToastUtils.showToastResource(getActivity(),R.string.open_fail);
                        }
                    }
                });
            }
        };
        
        KeyConfigRequest bean = toSdkBean(accessDevBean);
        
        // Sends the OPEN command with the copied key data; a return of 0 means it was accepted and
        // the outcome will come through commandCallBack.
        int ret = KeyConfigRequest.send(getActivity(), KeyConfigRequest.OPEN, bean, null, commandCallBack);
        if (ret == 0) {
            LogUtils.logInfo("开门操作中...");
        } else {
            operating = false;
            ToastUtils.showToastResource(getActivity(),R.string.open_fail);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dm_bt_open:
                // A tap while a facade scan is pending only toasts; the animation below still runs
                // on every tap.
                if(!openPending){
                    openPending = true;
                    // The callback resets openPending whatever code or exception it reports, so
                    // the next tap can start a new scan.
                    DeviceManagerFacade.startScan(-120, 1000, OpenModel.NORMAL, new DMModelCallBack.DMCallback() {
                        @Override
                        public void setResult(int code, DMException e) {
                            openPending = false;
                        }
                    });
                }else {
                    ToastUtils.showToastResource(getContext(), R.string.operationing);
                }
                openButton.startAnimation(openAnim);
                break;
            case R.id.dm_open_left_button:
                startActivity(new Intent(getActivity(),Act_DoorList.class));
                break;
            case R.id.dm_open_right_button:
                Intent intent = new Intent(getActivity(),Act_AccessDevList.class);
                // CLEAR_TOP closes any activities above an existing device-list activity in the
                // task instead of stacking another copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;

        }
    }

    /**
     * Copies ten fields one to one from the stored bean into a new SDK request; a null bean throws
     * here, so openDoor checks for null before calling it.
     */
    public static KeyConfigRequest toSdkBean(AccessDevBean bean){
        KeyConfigRequest sdkBean = new KeyConfigRequest();
        sdkBean.devSn = bean.getDevSn();
        sdkBean.devMac = bean.getDevMac();
        sdkBean.devType = bean.getDevType();
        sdkBean.eKey = bean.geteKey();
        sdkBean.endDate = bean.getEndDate();
        sdkBean.openType = bean.getOpenType();
        sdkBean.privilege = bean.getPrivilege();
        sdkBean.startDate = bean.getStartDate();
        sdkBean.useCount = bean.getUseCount();
        sdkBean.verified = bean.getVerified();
        return sdkBean;
    }

    public void requestPermissions() {
        String[] targetPermissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        };

        // Only the entries that filterGranted returns are requested, and the system dialog is
        // skipped when it returns none; code 999 routes the answer to onRequestPermissionsResult.
        String[] permissions = PermissionUtils.filterGranted(getActivity(), targetPermissions);
        if (permissions.length > 0) {
           requestPermissions(permissions, 999);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 999:
                LogUtils.logInfo("grantResults="+Arrays.toString(grantResults));
                // For code 999, an empty result array shows a toast for each of the four
                // permissions already granted and then breaks to super; a non-empty array returns
                // without calling super, and other codes go straight to super.
                if (grantResults.length <= 0) {
                    if (!PermissionUtils.isNotGranted(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ToastUtils.showToastMessage(getActivity(), "申请权限成功:" + Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    if (!PermissionUtils.isNotGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ToastUtils.showToastMessage(getActivity(), "申请权限成功:" + Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    if (!PermissionUtils.isNotGranted(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        ToastUtils.showToastMessage(getActivity(), "申请权限成功:" + Manifest.permission.RECORD_AUDIO);
                    }
                    if (!PermissionUtils.isNotGranted(getActivity(), Manifest.permission.CAMERA)) {
                        ToastUtils.showToastMessage(getActivity(), "申请权限成功:" + Manifest.permission.CAMERA);
                    }
                    break;
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void enableBle() {
        Intent discoveryIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // setAction replaces ACTION_REQUEST_ENABLE, so the launched dialog asks for discoverable
        // mode, which also turns Bluetooth on first if it is off.
        discoveryIntent.setAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoveryIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 250);//250为可见时间，可自定义修改  
        // The user's answer comes back under request code 1313.
        startActivityForResult(discoveryIntent,1313);
    }
}
