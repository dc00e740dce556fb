/*
 * Opens a door by shaking the phone: while the screen is on, a strong accelerometer reading starts
 * an open attempt. If the signed-in user has exactly one stored access device, its MAC is opened
 * directly. Otherwise a BLE scan runs, and the scanned serials are matched against the user's
 * device list, which onCreate loads in the background. The strongest matching signal must pass a
 * per-user threshold before the door is opened. The static flags openInProgress and scanRunning
 * block new attempts while one is running, and each result path clears them through resetState or
 * directly.
 */
package com.veltebex.topkeeper.service;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.SoundUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.intelligoo.sdk.BluetoothLeService;
import com.intelligoo.sdk.KeyConfigRequest;
import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.ScanCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机摇一摇开门
 */
public class ShakeOpenService2 extends Service {

    /**
     * Bound to the main looper so that toasts and SDK results posted from any thread run on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public long lastShakeTime;
    /**
     * Set once a foreground scan has started and cleared on every scan outcome, so that a second
     * shake does not start an overlapping scan.
     */
    private static boolean scanRunning = false;
    /**
     * Guards the shake listener: it is set before tryOpenDoor and cleared by the failure paths,
     * the scan results or the open callback.
     */
    private static boolean openInProgress = false;

    private static AccessDevDao accessDevDao;
    /**
     * Filled by the background task in onCreate; until that finishes it is null, and a shake then
     * only shows the "no permitted" toast.
     */
    private static ArrayList<AccessDevBean> accessDevs;

    /**
     * Kept in a field so the asynchronous open callback can put the device name in its success
     * message.
     */
    private String deviceName = null;

    private SensorManager sensorManager;
    private Vibrator vibrator;

    /**
     * Comes from the bound local service; it is set back to null if initialize() fails or the
     * service disconnects.
     */
    private static BluetoothLeService bleService;
    BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Parallel to rssiList: index i of each refers to the same scanned, permitted device.
     */
    private ArrayList<AccessDevBean> matchedDevs = new ArrayList<>();
    private ArrayList<Integer> rssiList = new ArrayList<>();

    private static Map<BluetoothDevice, Integer> deviceRssiMap = new HashMap<>();
    private static List<Map.Entry<BluetoothDevice, Integer>> rssiEntries = new ArrayList<>();

    /**
     * Read by the shake listener and by openDoor, so that shakes and late scan results are ignored
     * while the screen is off.
     */
    private boolean screenOff = false;

    /**
     * 注册屏幕广播
     */
    private void registerScreenReceiver() {
        // Both screen actions go to one receiver, which keeps screenOff current.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }


    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                LogUtils.logSequence("ShakeOpenService2", "亮屏");
                screenOff = false;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                LogUtils.logSequence("ShakeOpenService2", "熄屏");
                screenOff = true;
            }

        }
    };


    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * only printed here so that onDestroy can continue.
     */
    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The SDK binder hands out the service with this service as its context argument.
            bleService = ((BluetoothLeService.LocalBinder) service).getService(ShakeOpenService2.this);

            if (!bleService.initialize()) {
                bleService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            bleService = null;
        }

    };

    private SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Pocket or table movement with the screen off must not open a door.
            if (screenOff) {
                return;
            }

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Android reports acceleration in m/s² including gravity, so a phone at rest reads
            // about 9.8 on one axis and stays under 13. A shake that pushes any axis past 13
            // triggers an attempt, unless one is already in progress.
            if ((Math.abs(x) > 13 || Math.abs(y) > 13 || Math.abs(z) > 13)
                    && !openInProgress) {
                lastShakeTime = System.currentTimeMillis();

                if (accessDevs == null || accessDevs.size() == 0) {
                    showToastRes(R.string.no_permitted);
                } else {
                    // The flag is set before tryOpenDoor so that the rapid sensor events of the
                    // same shake are ignored.
                    openInProgress = true;
                    LogUtils.logInfo("传感器回调，准备开门");
                    try {
                        tryOpenDoor();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Tries to open a door in one of three ways. Without BLE support, or with Bluetooth off or
     * absent, it shows a toast and clears openInProgress. If the user has exactly one stored
     * device with a MAC, that device is opened directly with no scan, after the usability check.
     * In every other case (zero or several devices, or no MAC) it falls through to a scan, which
     * starts only if none is already running.
     */
    private void tryOpenDoor() {

        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getApplicationContext(), R.string.ble_not_supported,
                    Toast.LENGTH_SHORT).show();
            openInProgress = false;
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            // 可以使用了，进行后面的
            String username = PreferenceUtils.getStringPreference("username");
            if (username != null && accessDevDao != null &&
                    accessDevDao.findByUsername(username) != null &&
                    accessDevDao.findByUsername(username).size() == 1) {
                AccessDevBean accessDevBean = accessDevDao.findByUsername(username).get(0);
                if (accessDevBean != null && accessDevBean.getDevMac() != null) {
                    // For a device that is not usable, isUsable has already shown its toast or
                    // dialog, so only the flag is released here.
                    if (!isUsable(accessDevBean)) {
                        openInProgress = false;
                        return;
                    }
                    openDoor(accessDevBean.getDevMac());
                    return;
                }
            }

            // 开启后台扫描
            if (!scanRunning) {
                startScan(true);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.ble_disable, Toast.LENGTH_LONG).show();
            openInProgress = false;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The adapter is static so that tryOpenDoor can check isEnabled on later shakes. It may be
        // null on a device without Bluetooth.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // BIND_AUTO_CREATE starts the SDK's BLE service if needed; serviceConnection receives it
        // asynchronously.
        bindService(new Intent(getApplicationContext(), BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);

        accessDevDao = new AccessDevDao(this);
        // The username is read on the calling thread before the task starts, so the background
        // query uses the value from the moment of creation.
        final String username = PreferenceUtils.getStringPreference("username");
        new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return loadAccessDevs();
            }

            protected Void loadAccessDevs() {
                accessDevs = accessDevDao.findByUsername(username);
                return null;
            }
        }.execute();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent means the system restarted the service; in that case the sensor listener
        // is not registered.
        if (sensorManager != null && intent != null)
            sensorManager.registerListener(shakeListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);

        registerScreenReceiver();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts an SDK scan with scanCallback as the receiver and passes 1000 to it. Only a return of
     * 0 with foreground set marks a scan as running. A return of -112 shows the "too frequent"
     * toast and clears both flags after a 1000 ms delay, so repeated shakes stay blocked for that
     * second. Any other outcome clears the flags at once.
     */
    private void startScan(boolean foreground) {
        int startingResult = KeyConfigRequest.scanDevice(this, false,
                1000, scanCallback);

        if (foreground && startingResult == 0) {
            scanRunning = true;
        } else if (startingResult == -112) {
            showToastRes(R.string.operatio_frequent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanRunning = false;
                    openInProgress = false;
                }
            }, 1000L);
        } else {
            scanRunning = false;
            openInProgress = false;
        }
    }

    /**
     * Picks the door to open from one scan: it keeps the scanned serials that appear in
     * accessDevs, takes the one with the highest RSSI, and opens it only if that RSSI is above the
     * distance threshold. Every branch that does not open a door calls resetState.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResults(ArrayList<String> snList,
                                 ArrayList<Integer> rssiList) {

            // 没扫描到
            if (snList.size() == 0) {
                showToastRes(R.string.no_device_was_scaned);
                resetState();

            } else {
                matchedDevs.clear();
                ShakeOpenService2.this.rssiList.clear();

                // 筛选权限匹配的
                for (int i = 0; i < snList.size(); i++)
                    for (int j = 0; j < accessDevs.size(); j++)
                        if (snList.get(i).equals(accessDevs.get(j).getDevSn())) {
                            matchedDevs.add(accessDevs.get(j));
                            ShakeOpenService2.this.rssiList.add(rssiList.get(i));
                        }

                // 是否扫到有权限的
                if (matchedDevs.size() == 0) {
                    showToastRes(R.string.no_permitted);
                    resetState();

                } else {
                    // 找到信号最大的设备的下标
                    int rssiMax = ShakeOpenService2.this.rssiList.get(0);
                    int rssiMaxIndex = 0;
                    // The strict < keeps the first device when two share the highest RSSI.
                    for (int i = 1; i < ShakeOpenService2.this.rssiList.size(); i++) {
                        if (rssiMax < ShakeOpenService2.this.rssiList.get(i)) {
                            rssiMax = ShakeOpenService2.this.rssiList.get(i);
                            rssiMaxIndex = i;
                        }
                    }

                    // 信号最大的是否满足阀值
                    String username = PreferenceUtils.getStringPreference("username");
                    // A larger shake distance lowers the threshold and so allows weaker signals.
                    // For example, a value of 20 gives -50 - 20 = -70, so an RSSI of -65 opens the
                    // door while -75 shows the "too far away" toast.
                    int distThreshold = -50 - new UserDao(BaseApplication.getAppContext()).getShakeDistance(username);
                    if (ShakeOpenService2.this.rssiList.get(rssiMaxIndex) > distThreshold) {
                        AccessDevBean accessDevBean = matchedDevs.get(rssiMaxIndex);
                        if (isUsable(accessDevBean)) {
                            String devMac = accessDevBean.getDevMac();
                            openDoor(devMac);
                        } else {
                            resetState();
                        }

                    } else {
                        showToastRes(R.string.distance_is_too_far_away);
                        resetState();
                    }
                }
            }
        }

        @Override
        public void onDeviceScanned(String sn, int pos) {

        }
    };

    /**
     * Static, like the flags it clears, so it can be called without an instance of the service.
     */
    public static void resetState() {
        scanRunning = false;
        openInProgress = false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterScreenReceiver();

        // Undoes the bindService from onCreate and the sensor registration from onStartCommand.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if (sensorManager != null && shakeListener != null) {
            sensorManager.unregisterListener(shakeListener);

        }
        sensorManager = null;
        shakeListener = null;
        vibrator = null;
    }

    /**
     * Opens the door at the given MAC. The device record is looked up again by username and MAC, a
     * sound plays and the phone vibrates for 400 ms, then an OPEN request built from that record
     * is sent through the SDK. The result arrives in feedbackCallback. Each early exit clears both
     * flags so that the next shake can start again.
     */
    private void openDoor(String devMac) {

        // Releases both flags, so a later shake can scan again.
        if (screenOff) {
            openInProgress = false;
            scanRunning = false;
            return;
        }


        // A null MAC ends the attempt the same way as a dark screen.
        if (devMac == null) {
            openInProgress = false;
            scanRunning = false;
            return;
        }


        AccessDevDao accessDevDao = new AccessDevDao(this);
        String username = PreferenceUtils.getStringPreference("username");
        final AccessDevBean devBean = accessDevDao.findByMac(username, devMac);

        // The MAC may no longer belong to this user's stored devices, for example after the
        // expired-key dialog deleted it.
        if (devBean == null) {
            openInProgress = false;
            scanRunning = false;
            return;
        }

        SoundUtils.playSound();
        vibrator.vibrate(400);

        UserDao userDao = new UserDao(this);
        UserBean userBean = userDao.getUser(username);
        deviceName = devBean.getDevName();

        Bundle bleParams = new Bundle();
        bleParams.putString("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC", devMac);
        bleParams.putString(UserBean.USER_IDENTITY, userBean.getIdentity());
        bleParams.putInt("com.intelligoo.sdk.DeviceModel.DEV_FROM", 1);

        if (devBean.getDevResPhone() != null && devBean.getDevResPhone().length() > 0) {

            bleParams.putString("com.intelligoo.sdk.DeviceModel.DEV_FROM_PHONE",
                    devBean.getDevResPhone());

        } else {

            bleParams.putString("com.intelligoo.sdk.DeviceModel.DEV_FROM_PHONE",
                    userBean.getIdentity());
        }


        // The SDK may call back off the main thread, so the handling is posted to mainHandler. The
        // flags are cleared first, whatever the error code. An error code of 0 shows a success
        // toast. For device types other than 1 and 9 the toast includes the device name. Code 6
        // goes to onDeviceRejected, and any other code only clears the flags.
        DeviceCommander.CommandCallback feedbackCallback = new DeviceCommander.CommandCallback() {
            @Override
            public void onResult(final int errcode, final Bundle response) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        scanRunning = false;
                        openInProgress = false;

                        if (errcode == 0) {
                            if (devBean.getDevType() != 1
                                    && devBean.getDevType() != 9) {
                                // 成功
                                String msg = deviceName
                                        + " "
                                        + getResources().getString(
                                        R.string.open_succeed);
                                showMessage(msg);
                            } else {
                                showToastRes(R.string.operation_success);
                            }

                        } else if (errcode == 6) {
                            String devSn = devBean.getDevSn();
                            onDeviceRejected(devSn);
                        }
                    }
                });
            }
        };
        int performingResult = KeyConfigRequest.send(this,
                KeyConfigRequest.OPEN, toBleParams(devBean), null,
                feedbackCallback);

        // A non-zero return from send clears the flags here, so the next shake can start a new
        // attempt.
        if (performingResult != 0) {
            openInProgress = false;
            scanRunning = false;
        }

    }

    // 钥匙被拒绝时不做处理
    private void onDeviceRejected(String devSn) {
    }

    /**
     * Returns true only when getEnable() is neither 1 nor 2. A value of 1 shows a "not yet usable"
     * toast. A value of 2 shows a dialog whose confirm button deletes the device from this user's
     * stored list. The method returns false right away and does not wait for the user's answer.
     */
    private boolean isUsable(AccessDevBean accessDevBean) {
        if (accessDevBean.getEnable() == 1) {
            showToastRes(R.string.unreach_the_useful_time);
            return false;

        } else if (accessDevBean.getEnable() == 2) {
            // The builder uses the service as its context because no activity is available here.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.remind);
            builder.setMessage(R.string.out_of_limit_date);
            builder.setPositiveButton(R.string.lock_info_input_ensure, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String username = PreferenceUtils.getStringPreference("username");
                    AccessDevDao accessDevDao = new AccessDevDao(ShakeOpenService2.this);
                    accessDevDao.deleteDevice(username, accessDevBean);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.lock_info_input_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 允许弹出对话框
            dialog.show();
            return false;
        }

        return true;
    }

    /**
     * Copies the stored key fields one for one into a new SDK request. It is static and reads only
     * the given bean.
     */
    public static KeyConfigRequest toBleParams(AccessDevBean accessDevBean) {
        KeyConfigRequest bleParams = new KeyConfigRequest();
        bleParams.devSn = accessDevBean.getDevSn();
        bleParams.devMac = accessDevBean.getDevMac();
        bleParams.devType = accessDevBean.getDevType();
        bleParams.eKey = accessDevBean.geteKey();

        bleParams.endDate = accessDevBean.getEndDate();
        bleParams.openType = accessDevBean.getOpenType();
        bleParams.privilege = accessDevBean.getPrivilege();
        bleParams.startDate = accessDevBean.getStartDate();
        bleParams.useCount = accessDevBean.getUseCount();
        bleParams.verified = accessDevBean.getVerified();
        bleParams.cardno = accessDevBean.getCardno();
        return bleParams;
    }

    /**
     * Posts to the main looper so that the toast can be shown from SDK callback threads too.
     */
    private void showMessage(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShakeOpenService2.this, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Does the same as showMessage, but takes a string resource id instead of text.
     */
    private void showToastRes(final int resId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShakeOpenService2.this, resId, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
