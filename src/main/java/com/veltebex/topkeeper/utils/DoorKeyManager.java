/*
 * Runs Bluetooth door opening and downloads the account's community data. startScan picks
 * candidate devices from AccessDevDao by open mode, checks Bluetooth, scans, and opens the device
 * with the strongest signal above the threshold; executeCommand skips the scan and opens a given
 * device. Both share pending and round: one request runs at a time, and finish answers only if its
 * round is still current, so results arriving after stopScan are dropped. registerSession fetches
 * the device list over HTTP, stores it through the DAOs and a BackgroundTask, and broadcasts
 * DEVICE_CHANGED whether the fetch succeeded or failed.
 */
package com.veltebex.topkeeper.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;
import com.intelligoo.sdk.ScanCallback;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.bean.PropertyBean;
import com.veltebex.topkeeper.bean.RoomBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.database.PropertyDao;
import com.veltebex.topkeeper.database.RoomDao;
import com.veltebex.topkeeper.record.RecordManager;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 蓝牙门禁：开门（扫描、选最近的设备、发开门命令、记录）与账号设备列表的下载。
 * Called on the main thread; each startScan/executeCommand answers its callback once, on the main thread.
 */
public class DoorKeyManager {

    private static final int STATE_IDLE = 0;
    private static final int STATE_SCANNING = 1;
    private static final int STATE_PAUSED = 2;
    /**
     * Result codes given to callbacks: BUSY for a request refused while another runs or while
     * paused, STOPPED for one ended by stopScan. A scan start that returns BUSY is not toasted.
     */
    private static final int BUSY = -112;
    private static final int STOPPED = -113;
    /**
     * Action of the broadcast that ends every community fetch, sent after saving or on any
     * failure.
     */
    private static final String DEVICE_CHANGED = "com.intelligoo.activity.TimerMsgReceiver.VIDEO_DEVICE_CHANGED_EXTRA";

    private static DoorKeyManager instance;

    /**
     * Lets deliver move results from SDK threads onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Callback of the running request; non-null means busy. finish and stopScan clear it before
     * answering, so each callback is answered once.
     */
    private DMModelCallBack.DMCallback pending;
    /** Raised by each request and by stopScan, so results of a stopped request are dropped. */
    private int round;
    private boolean paused;
    private StatusCallback statusCallback;
    private boolean autoRetry;
    private int retryPauseTime;
    /**
     * Client id of the last registerSession; unregisterSession clears it only when given the same
     * id.
     */
    private String sessionId;

    /**
     * Lazily created single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized DoorKeyManager getInstance() {
        if (instance == null) {
            instance = new DoorKeyManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context so an activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    private Context context() {
        // Falls back to BaseApplication's context when init has not been called.
        return context != null ? context : BaseApplication.getContext();
    }

    /**
     * Scans for scanTime ms and opens the strongest of the account's devices for openModel whose
     * signal is above rssiThreshold. A request while another runs (or while paused) answers -112.
     */
    public void startScan(final int rssiThreshold, int scanTime, OpenModel openModel, DMModelCallBack.DMCallback callback) {
        // Refused before any lookup, so a busy or paused manager leaves the current request and
        // its pending callback untouched.
        if (pending != null || paused) {
            deliver(callback, BUSY, "operation too frequent");
            return;
        }
        // 靠近开门每轮都会扫描，找不到设备时不提示
        final boolean quiet = openModel == OpenModel.AUTOOPEN;
        String username = PreferenceUtils.getStringPreference("username");
        AccessDevDao dao = new AccessDevDao(context());
        // SHAKEOPEN takes the shake-open devices, AUTOOPEN the auto-open devices, and any other
        // mode every device of the account.
        final ArrayList<AccessDevBean> devices = openModel == OpenModel.SHAKEOPEN ? dao.findShakeOpenDevices(username)
                : openModel == OpenModel.AUTOOPEN ? dao.findAutoOpenDevices(username) : dao.findByUsername(username);
        // 没有标记靠近开门的设备时，账号下当前有效的设备都可靠近开门
        if (quiet && devices.isEmpty()) {
            for (AccessDevBean dev : dao.findByUsername(username)) {
                // enable 0 passes the validity check in open(), which rejects 1 and 2.
                if (dev.getEnable() == 0) {
                    devices.add(dev);
                }
            }
        }
        // With no candidates the callback gets -102, and a toast is shown except in auto-open
        // mode.
        if (devices.isEmpty()) {
            if (!quiet) {
                ToastUtils.showToastResource(context(), R.string.without_authorize_device);
            }
            deliver(callback, -102, "no authorized device");
            return;
        }
        // bleReady has already shown a toast and answered the callback when it returns false.
        if (!bleReady(callback)) {
            return;
        }
        // pending is set only after every early return, so refused requests leave the manager
        // idle.
        pending = callback;
        // This request's round; a later request or stopScan raises round, and everything this
        // request does afterwards is then ignored.
        final int thisRound = ++round;
        int ret = KeyConfigRequest.scanDevice(context(), false, scanTime, new ScanCallback() {
            @Override
            public void onDeviceScanned(String sn, int pos) {
            }

            @Override
            public void onScanResults(ArrayList<String> snList, ArrayList<Integer> rssiList) {
                // Results of a stopped or superseded scan are ignored.
                if (thisRound != round) {
                    return;
                }
                LogUtils.logInfo("扫描结果：" + snList + " " + rssiList);
                AccessDevBean best = null;
                // The threshold is the starting best, and the comparison is strict. Example:
                // threshold -80 and results A -85, B -70, C -60, all known: A fails, B then C
                // replace the best, and C is opened; a device at exactly -80 is never chosen.
                int bestRssi = rssiThreshold;
                // Bounded by both lists so a length mismatch cannot overrun either; serials not in
                // devices are skipped.
                for (int i = 0; i < snList.size() && i < rssiList.size(); i++) {
                    AccessDevBean dev = find(devices, snList.get(i));
                    if (dev != null && rssiList.get(i) > bestRssi) {
                        best = dev;
                        bestRssi = rssiList.get(i);
                    }
                }
                if (best != null) {
                    // pending stays set until the open command reports, so the request counts as
                    // busy through the open.
                    open(best, thisRound);
                    return;
                }
                // An empty scan and a scan with no usable device get different toasts, and
                // auto-open mode shows neither.
                if (!quiet && snList.isEmpty()) {
                    ToastUtils.showToastResource(context(), R.string.no_device_was_scaned);
                } else if (!quiet) {
                    ToastUtils.showErrorCodeToast(-106);
                }
                finish(thisRound, -106, "no device near");
            }
        });
        // A non-zero return means the scan never started and no results will come, so the request
        // is finished here to release pending.
        if (ret != 0) {
            if (ret != BUSY) {
                ToastUtils.showErrorCodeToast(ret);
            }
            finish(thisRound, ret, "scan not started: " + ret);
        }
    }

    /** Ends the running request (its callback gets -113) and lifts a pause. */
    public void stopScan() {
        // Raising round makes finish and onScanResults drop any later SDK result of the stopped
        // request; with nothing pending, deliver ignores the null callback.
        paused = false;
        round++;
        DMModelCallBack.DMCallback callback = pending;
        pending = null;
        deliver(callback, STOPPED, "scan stopped");
    }

    /** While paused, new requests answer -112; a running one goes on. */
    public void pauseScan() {
        // Only a flag: a scan or open already running still finishes and answers its callback.
        paused = true;
    }

    public void resumeScan() {
        paused = false;
    }

    public int getScanState() {
        // A pause is reported even while a request is still running.
        return paused ? STATE_PAUSED : pending != null ? STATE_SCANNING : STATE_IDLE;
    }

    public void setDeviceCallback(StatusCallback callback) {
        statusCallback = callback;
    }

    public void setRetryMode(boolean isAuto, int pauseTime) {
        autoRetry = isAuto;
        retryPauseTime = pauseTime;
    }

    public KeyConfigRequest getDeviceInfo(AccessDevBean bean) {
        // A null bean gives null instead of reaching the converter.
        return bean == null ? null : AccessDevConverter.toSdkDevice(bean);
    }

    /** Opens that device without scanning. */
    public void executeCommand(AccessDevBean bean, DMModelCallBack.DMCallback callback) {
        // Same guards as startScan, but the device list is not consulted; bean must be non-null
        // because open reads it.
        if (pending != null || paused) {
            deliver(callback, BUSY, "operation too frequent");
            return;
        }
        if (bleReady(callback)) {
            pending = callback;
            open(bean, ++round);
        }
    }

    /**
     * Fetches the account's community (door controllers, video stations, rooms, property contacts),
     * stores it and then broadcasts VIDEO_DEVICE_CHANGED_EXTRA.
     */
    public void registerSession(Context context, String clientId) {
        // Only the application context is kept by the HTTP callbacks.
        final Context app = context.getApplicationContext();
        // Read when the fetch starts, so the rows are saved under the account that was current at
        // the request.
        final String username = PreferenceUtils.getStringPreference("username");
        sessionId = clientId;
        HttpUtils.fetchDeviceInfo(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                LogUtils.logError("获取设备列表失败：" + e.toString());
                // Failure also broadcasts, so receivers hear the end of every fetch.
                app.sendBroadcast(new Intent(DEVICE_CHANGED));
            }

            @Override
            public void onResponse(String response) {
                try {
                    // Malformed JSON, or an entry in the lists that is not an object, lands in the
                    // catch below.
                    saveCommunity(app, username, new JSONObject(response));
                } catch (JSONException e) {
                    LogUtils.logError("设备列表解析失败：" + e.toString());
                    app.sendBroadcast(new Intent(DEVICE_CHANGED));
                }
            }
        }, clientId);
    }

    /** Forgets the session and stops scanning; a fetch under way still completes. */
    public void unregisterSession(Context context, String clientId) {
        LogUtils.logInfo("注销会话：" + clientId);
        // The session is forgotten only for a matching id, but scanning stops in every case.
        if (clientId != null && clientId.equals(sessionId)) {
            sessionId = null;
        }
        stopScan();
    }

    private boolean bleReady(DMModelCallBack.DMCallback callback) {
        // -100 when Bluetooth is unsupported, -101 when it is off, 0 when ready; the support check
        // comes first.
        int code = !BluetoothUtils.isSupported() ? -100 : !BluetoothUtils.isEnabled() ? -101 : 0;
        if (code != 0) {
            ToastUtils.showErrorCodeToast(code);
            deliver(callback, code, "bluetooth not ready");
        }
        return code == 0;
    }

    private void open(AccessDevBean bean, final int thisRound) {
        // enable: 1 未到生效时间，2 已过期
        if (bean.getEnable() == 1 || bean.getEnable() == 2) {
            ToastUtils.showToastResource(context(),
                    bean.getEnable() == 1 ? R.string.unreach_the_useful_time : R.string.key_out_of_date);
            // An invalid key ends the request with -104 before any record is made or command sent.
            finish(thisRound, -104, "key not valid now");
            return;
        }
        // onBegin here is paired with onEnd in opened, which runs for every send result.
        if (statusCallback != null) {
            statusCallback.onBegin();
        }
        // A record is started before sending; opened saves it with the outcome.
        RecordManager.createRecord(bean);
        // A non-zero return means the command was not sent and its callback will not run, so
        // opened is called directly with that code.
        int ret = KeyConfigRequest.send(context(), KeyConfigRequest.OPEN, AccessDevConverter.toSdkDevice(bean), null,
                new DeviceCommander.CommandCallback() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        opened(code, thisRound);
                    }
                });
        if (ret != 0) {
            opened(ret, thisRound);
        }
    }

    private void opened(int code, int thisRound) {
        // The record is saved for failures too, including commands that were never sent.
        RecordManager.saveAndUpload(code == 0);
        if (statusCallback != null) {
            statusCallback.onEnd();
        }
        if (code == 0) {
            ToastUtils.showToastResource(context(), R.string.open_succeed);
        } else {
            ToastUtils.showErrorCodeToast(code);
        }
        // For code 0 deliver passes no exception, so the reason text is unused on success.
        finish(thisRound, code, "open failed: " + code);
    }

    private void finish(int thisRound, int code, String reason) {
        // A stale round answers nothing; its callback was already answered by stopScan.
        if (thisRound != round) {
            return;
        }
        // pending is cleared before delivering so a callback that starts a new request is not
        // refused as busy.
        DMModelCallBack.DMCallback callback = pending;
        pending = null;
        deliver(callback, code, reason);
    }

    private void deliver(final DMModelCallBack.DMCallback callback, final int code, final String reason) {
        if (callback == null) {
            return;
        }
        Runnable result = new Runnable() {
            @Override
            public void run() {
                // 0 is success with a null exception; any other code carries a DMException with
                // the reason.
                callback.setResult(code, code == 0 ? null : new DMException(reason));
            }
        };
        // On the main thread the result runs at once; from any other thread it is posted, so
        // callbacks always run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result.run();
        } else {
            mainHandler.post(result);
        }
    }

    private static AccessDevBean find(ArrayList<AccessDevBean> devices, String sn) {
        for (AccessDevBean dev : devices) {
            // Devices with no serial never match; serials compare exactly.
            if (dev.getDevSn() != null && dev.getDevSn().equals(sn)) {
                return dev;
            }
        }
        return null;
    }

    private static JSONArray list(JSONObject data, String key) {
        // A missing or non-array key gives an empty array, so its loop simply runs zero times.
        JSONArray array = data.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    private void saveCommunity(final Context app, final String username, JSONObject reply) throws JSONException {
        JSONObject data = reply.optJSONObject("data");
        // optInt defaults to -1, so a reply without ret counts as failure just like a non-zero ret
        // or missing data.
        if (reply.optInt("ret", -1) != 0 || data == null) {
            LogUtils.logError("获取设备列表失败：" + reply.optString("msg"));
            app.sendBroadcast(new Intent(DEVICE_CHANGED));
            return;
        }
        AccessDevDao accessDevDao = new AccessDevDao(app);
        // Door controllers are saved one by one here, before the other lists are even parsed.
        JSONArray doors = list(data, "access_dev_table");
        for (int i = 0; i < doors.length(); i++) {
            accessDevDao.saveDevice(toAccessDev(doors.getJSONObject(i), username));
        }
        // Video stations, rooms and property contacts are parsed on this thread into lists, and
        // stored together below.
        final ArrayList<DevKeyBean> stations = new ArrayList<DevKeyBean>();
        JSONArray devList = list(data, "dev_list");
        for (int i = 0; i < devList.length(); i++) {
            JSONObject o = devList.getJSONObject(i);
            DevKeyBean bean = new DevKeyBean();
            bean.setCommunity_code(o.optString("community_code"));
            bean.setDev_name(o.optString("dev_name"));
            bean.setDev_sn(o.optString("dev_sn"));
            bean.setDev_voip_account(o.optString("dev_voip_account"));
            bean.setDev_type(o.optInt("dev_type"));
            bean.setOrderNum(o.optInt("order_num"));
            stations.add(bean);
        }
        final ArrayList<RoomBean> rooms = new ArrayList<RoomBean>();
        JSONArray roomList = list(data, "room_list");
        for (int i = 0; i < roomList.length(); i++) {
            rooms.add(toRoom(roomList.getJSONObject(i)));
        }
        final ArrayList<PropertyBean> properties = new ArrayList<PropertyBean>();
        JSONArray propertyList = list(data, "property_list");
        for (int i = 0; i < propertyList.length(); i++) {
            JSONObject o = propertyList.getJSONObject(i);
            PropertyBean bean = new PropertyBean();
            bean.setPropertyName(o.optString("property_name"));
            bean.setContactNumber(o.optString("contact_number"));
            bean.setAddress(o.optString("address"));
            bean.setCommunity(o.optString("community"));
            bean.setCommunityCode(o.optString("community_code"));
            // Property contacts carry no account in the reply, so each is tagged with the fetching
            // account.
            bean.setUsername(username);
            properties.add(bean);
        }
        // BackgroundTasks run one after another, so this one runs after the saveDevice tasks above.
        new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground() {
                // Stations are stored as one list per account through CallManager, while rooms and
                // properties are saved one at a time.
                new CallManager(app).saveDevKeys(username, stations);
                RoomDao roomDao = RoomDao.getInstance(app);
                for (RoomBean room : rooms) {
                    roomDao.saveRoom(room);
                }
                PropertyDao propertyDao = new PropertyDao(app);
                for (PropertyBean property : properties) {
                    propertyDao.saveProperty(property);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Broadcast only after all storage has finished, so receivers reading the database
                // see the new rows.
                app.sendBroadcast(new Intent(DEVICE_CHANGED));
            }
        }.execute();
    }

    /**
     * Maps one access_dev_table entry; missing keys give "" for strings and 0 for numbers, and 0
     * for enable counts as valid in open().
     */
    private static AccessDevBean toAccessDev(JSONObject o, String username) {
        AccessDevBean bean = new AccessDevBean();
        bean.setUsername(username);
        bean.setDevSn(o.optString("devSn"));
        bean.setDevMac(o.optString("devMac"));
        bean.setDevName(o.optString("devName"));
        bean.setDevType(o.optInt("devType"));
        bean.setPrivilege(o.optInt("privilege"));
        bean.setOpenType(o.optInt("openType"));
        bean.setVerified(o.optInt("verified"));
        bean.setStartDate(o.optString("startDate"));
        bean.setEndDate(o.optString("endData"));
        bean.setUseCount(o.optInt("useCount"));
        bean.setEncrytion(o.optInt("encryption"));
        bean.seteKey(o.optString("eKey"));
        bean.setNetWorkSupport(o.optInt("networkSupport"));
        bean.setEnable(o.optInt("enable"));
        bean.setFunction(o.optString("function"));
        bean.setDevManagerPassword(o.optString("super_manager_pwd"));
        bean.setDbname_company(o.optString("dbname_company"));
        bean.setDoor_no(o.optInt("door_no"));
        bean.setCardno(o.optString("cardno"));
        bean.setSection(o.optString("section"));
        bean.setSectionkey(o.optString("section_key"));
        bean.setOrderNum(o.optInt("ordernumber"));
        return bean;
    }

    /**
     * Maps one room_list entry field by field; missing keys give "" or 0.
     */
    private static RoomBean toRoom(JSONObject o) {
        RoomBean room = new RoomBean();
        room.community_code = o.optString("community_code");
        room.community = o.optString("community");
        room.building = o.optString("building");
        room.room_code = o.optString("room_code");
        room.room_name = o.optString("room_name");
        room.room_id = o.optString("room_id");
        room.start_datetime = o.optString("start_datetime");
        room.end_datetime = o.optString("end_datetime");
        room.relationship = o.optInt("relationship");
        room.room_qrcode = o.optString("room_qrcode");
        room.owner_name = o.optString("owner_name");
        room.owner_phone = o.optString("owner_phone");
        room.roomSize = o.optInt("room_size");
        room.useStatus = o.optInt("use_status");
        room.orientation = o.optInt("orientation");
        room.decorGrade = o.optInt("decor_grade");
        return room;
    }
}
