/*
 * Serves two device requests from Flutter. getDeviceList loads the logged-in user's BLE access
 * devices and video devices from local databases on a background task, then replies with both
 * lists as JSON strings. searchDevice starts a BLE scan through the SDK and replies with the
 * serials and signal strengths found, or with the SDK's code if the scan can't start. The lists
 * are static and init allocates new ones on every call, so they hold only the latest query.
 */
package com.veltebex.topkeeper.flutter.plugins.impl;

import android.content.Context;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.google.gson.Gson;
import com.intelligoo.sdk.KeyConfigRequest;
import com.intelligoo.sdk.ScanCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUtil {

    private static List<AccessDevBean> bleList;

    /**
     * Filled by init and serialized by getDeviceList; resultVideoList plays the same role for
     * video devices.
     */
    private static List<AccessDevBean> resultBleList;

    private static List<DevKeyBean> videoList;
    private static List<DevKeyBean> resultVideoList;

    private DeviceUtil() {
    }

    /**
     * Meant to run on the background task: it swaps in new empty lists before querying, so each
     * call discards the data from the previous call. The user is looked up by the username stored
     * in preferences.
     */
    private static void init() {
        videoList = new ArrayList<>();
        bleList = new ArrayList<>();
        resultBleList = new ArrayList<>();
        resultVideoList = new ArrayList<>();

        AccessDevDao accessDevDao = new AccessDevDao(BaseApplication.getAppContext());
        CallManager callManager = new CallManager(BaseApplication.getAppContext());
        String username = PreferenceUtils.getStringPreference("username");
        ArrayList<AccessDevBean> bleArrayList = accessDevDao.findByUsername(username);
        ArrayList<DevKeyBean> videoArrayList = callManager.findByUsername(username);

        LogUtils.logInfo("从数据库取出的蓝牙设备列表 " + bleArrayList);
        LogUtils.logInfo("从数据库取出的视频设备列表 " + videoArrayList);

        // A null or empty video result leaves resultVideoList empty, which Gson serializes as
        // "[]".
        if (null != videoArrayList && videoArrayList.size() > 0) {
            resultVideoList.addAll(videoArrayList);
        }

        // bleArrayList is used without a null check, so findByUsername has to return a list,
        // possibly an empty one.
        if (bleArrayList.size() != 0) {
            for (AccessDevBean bean : bleArrayList) {
                bean.getDevType();
                AccessDevBean.getDevFuncMap(bean.getFunction());
                resultBleList.add(bean);
            }
        }
    }

    public static void getDeviceList(final MethodChannel.Result result) {

        // doInBackground fills the lists through init; onPostExecute replies with keys ble and
        // video, each holding a Gson JSON array string rather than a list.
        BackgroundTask<Void> task = new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground() {
                init();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                LogUtils.logInfo("");
                Map<String, Object> reply = new HashMap<>();
                reply.put("ble", new Gson().toJson(resultBleList));
                reply.put("video", new Gson().toJson(resultVideoList));
                result.success(reply);
            }
        };
        task.execute();
    }

    /**
     * Scans for door controllers through the BLE SDK, as DoorFragment does, and replies with the
     * serials and signal strengths found: {ret, devices: [{dev_sn, rssi}]}, ret being the SDK's
     * code when the scan can't start.
     */
    public static void searchDevice(Context context, final MethodChannel.Result result) {
        final Map<String, Object> reply = new HashMap<>();
        // The code returned by scanDevice is checked below: a nonzero value makes this method
        // reply at once with that code and an empty device list.
        int ret = KeyConfigRequest.scanDevice(context, false, 1, new ScanCallback() {
            @Override
            public void onDeviceScanned(String sn, int pos) {
            }

            @Override
            public void onScanResults(ArrayList<String> snList, ArrayList<Integer> rssiList) {
                List<Map<String, Object>> devices = new ArrayList<>();
                // Serials and strengths are read by the same index, so entry i pairs serial i with
                // strength i; a successful scan replies with ret 0.
                for (int i = 0; i < snList.size(); i++) {
                    Map<String, Object> device = new HashMap<>();
                    device.put("dev_sn", snList.get(i));
                    device.put("rssi", rssiList.get(i));
                    devices.add(device);
                }
                reply.put("ret", 0);
                reply.put("devices", devices);
                result.success(reply);
            }
        });
        if (ret != 0) {
            reply.put("ret", ret);
            reply.put("devices", new ArrayList<>());
            result.success(reply);
        }
    }
}
