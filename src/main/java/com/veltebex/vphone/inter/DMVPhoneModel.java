/*
 * All state is static and shared by every caller. loginVPhoneServer gets the SIP account over HTTP
 * and registers it with LinphoneManager, and only after both succeed sets account and sipDomain,
 * which findStation and callAccount depend on. The engine listener, installed when the class
 * loads, matches each call's peer to a station and records it in DeviceManager under the call's
 * connTime for getCurConnDevice. It refuses blacklisted callers and passes engine state numbers to
 * dispatch. The blacklist is kept as comma-joined serials in the "dm_vphone" preferences.
 */
package com.veltebex.vphone.inter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixnotia.httplib.IHttpListener;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.vphone.R;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.entity.network.VoipEntity;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.util.HttpHelper;
import com.veltebex.vphone.util.Logger;
import com.veltebex.vphone.util.NotificationHelper;

import org.linphone.LinphoneManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VoIP module: logs the app account in to the SIP server, calls the account's video door stations
 * and answers theirs, refuses stations on the blacklist, and reports call states on the main thread.
 */
public class DMVPhoneModel {
    private static final String TAG = "DMVPhoneModel";
    /**
     * Listener calls are posted here so they run on the main looper whatever thread the engine
     * reports from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds each listener at most once; addCallStateListener checks before adding.
     */
    private static final List<DMModelCallBack.DMCallStateListener> listeners = new ArrayList<>();
    /**
     * Set by initDMVPhoneSDK; while it is null, context() falls back to BaseApplication's context.
     */
    private static Context appContext;
    /** The app account logged in, whose stations (dev_list) can be called; null when logged out. */
    private static String account;
    /**
     * The "host:port" from the last successful login, used to build station SIP URIs; exit leaves
     * it, but findStation then returns null, so callAccount never reaches it.
     */
    private static String sipDomain;

    private static final LinphoneManager.CallStateListener engineListener = new LinphoneManager.CallStateListener() {
        // The last call this listener hung up for the blacklist; the identity check below keeps
        // that call's later states from reaching listeners.
        private LinphoneManager.Call refused;

        @Override
        public void callState(LinphoneManager.Call call, int state, String message) {
            Logger.d(TAG, call.peer + " state " + state + " " + message);
            // Ringing states, in or out, look the peer up as either a station serial or a SIP
            // account.
            if (state == LinphoneManager.IncomingReceived || state == LinphoneManager.OutgoingInit) {
                DevKeyBean station = findStation(call.peer);
                VideoDeviceEntity device = null;
                if (station != null) {
                    device = new VideoDeviceEntity();
                    device.dev_sn = station.getDev_sn();
                    device.dev_name = station.getDev_name();
                    // Keyed by connTime so getCurConnDevice finds it from the current call;
                    // unknown peers leave no entry.
                    DeviceManager.getInstance().addDevice(call.connTime, device);
                }
                if (state == LinphoneManager.IncomingReceived) {
                    // Only known stations can be refused: an unknown caller always rings. The
                    // return skips dispatch, so listeners never see this IncomingReceived.
                    if (device != null && getBlackList(context()).contains(device.dev_sn)) {
                        refused = call;
                        LinphoneManager.getInstance().terminateCall();
                        return;
                    }
                    // The title is the station's name, or the raw peer when no station matches.
                    NotificationHelper.showCallNotification(context(), device == null ? call.peer : device.dev_name,
                            context().getString(R.string.dm_incoming_call), DMCallState.IncomingReceived.value());
                }
            } else if (state == LinphoneManager.Connected || state == LinphoneManager.CallEnd) {
                // Only Connected and CallEnd remove the notification; the other states leave it
                // showing.
                NotificationHelper.getInstance().cancelCallNotification(context());
            }
            // Reference comparison: only the very call that was refused is muted.
            if (call != refused) {
                dispatch(state, message);
            }
        }
    };

    static {
        // Runs on first use of the class, so the engine listener is in place before any login or
        // call.
        LinphoneManager.getInstance().setCallStateListener(engineListener);
    }

    public static void initDMVPhoneSDK(Context context, String appName, boolean b1, boolean b2, int i) {
        // Only the application context is stored, so this static field does not hold an Activity.
        appContext = context.getApplicationContext();
    }

    public static void setLogSwitch(boolean on) {
        Logger.logSwitch = on;
    }

    /**
     * Logs account (the app user, with the token_pwd of the app login) in and registers its SIP account.
     * The callback comes once, on the main thread, with a null exception on success.
     */
    public static int loginVPhoneServer(final String account, String password, int accountType, Context context,
                                        final DMModelCallBack.DMCallback callback) {
        // The HTTP reply is handled in order: a nonzero ret fails with the server's msg; otherwise
        // a failed SIP register fails with -1; only then is the login recorded.
        HttpHelper.loginVoip(account, password, accountType, new IHttpListener<VoipEntity>() {
            @Override
            public void onSuccess(VoipEntity entity) {
                if (entity.ret != 0) {
                    callback.setResult(entity.ret, new DMException(entity.msg));
                } else if (!LinphoneManager.getInstance().register(context(), entity.sip_account, entity.sip_password, entity.sip_domain)) {
                    callback.setResult(-1, new DMException(context().getString(R.string.dm_sip_register_failed)));
                } else {
                    // Set before the callback, so a callback that calls callAccount already finds
                    // the stations.
                    DMVPhoneModel.account = account;
                    sipDomain = entity.sip_domain;
                    callback.setResult(0, null);
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                callback.setResult(errorCode, new DMException(msg));
            }
        });
        // Always 0; the real outcome arrives only through the callback.
        return 0;
    }

    public static void exit() {
        LinphoneManager.getInstance().unregister();
        // With account null, findStation returns null, so stations cannot be called and every
        // incoming peer counts as unknown.
        account = null;
    }

    public static int callAccount(String devSn, int devType) {
        // Uses the module context and no display name.
        return callAccount(devSn, devType, context(), null);
    }

    /**
     * Calls the account's station devSn; 0 when the call starts (its states follow), -1 when not
     * logged in, the station is unknown or a call is up.
     */
    public static int callAccount(String devSn, int devType, Context context, String displayName) {
        DevKeyBean station = findStation(devSn);
        // Also taken when logged out, because findStation then returns null.
        if (station == null) {
            return -1;
        }
        // For example, voip account 1001 and sipDomain "host:5060" give "sip:1001@host:5060".
        String sipUri = "sip:" + station.getDev_voip_account() + "@" + sipDomain;
        // A null call from the engine means no call was started, and the result is -1.
        return LinphoneManager.getInstance().newOutgoingCall(sipUri, displayName) == null ? -1 : 0;
    }

    public static void answerCall() {
        LinphoneManager.getInstance().acceptCall();
    }

    /** Declines a ringing call and hangs up any other. */
    public static void refuseCall() {
        LinphoneManager.getInstance().terminateCall();
    }

    public static void enableSpeaker(boolean on) {
        audio().setSpeakerphoneOn(on);
    }

    public static boolean isSpeakerEnable() {
        return audio().isSpeakerphoneOn();
    }

    /** A station's call rings, neither answered nor refused. */
    public static boolean hasIncomingCall() {
        LinphoneManager.Call call = LinphoneManager.getInstance().getCurrentCall();
        // Requires both the incoming direction and the still-ringing state, so an answered call
        // gives false.
        return call != null && !call.outgoing && call.getState() == LinphoneManager.IncomingReceived;
    }

    /** A call to a station rings, not yet answered. */
    public static boolean hasOutgoingCall() {
        LinphoneManager.Call call = LinphoneManager.getInstance().getCurrentCall();
        return call != null && call.outgoing && call.getState() == LinphoneManager.OutgoingInit;
    }

    /** The station on the call in progress, null with no call or an unknown caller. */
    public static VideoDeviceEntity getCurConnDevice() {
        LinphoneManager.Call call = LinphoneManager.getInstance().getCurrentCall();
        // null when there is no call, or when no station was recorded for that call's connTime.
        return call == null ? null : DeviceManager.getInstance().getDevice(call.connTime);
    }

    public static void addCallStateListener(DMModelCallBack.DMCallStateListener listener) {
        // Stops duplicates, so one listener gets each state only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeCallStateListener(DMModelCallBack.DMCallStateListener listener) {
        listeners.remove(listener);
    }

    public static void addAccountToBlackList(Context context, String devSn, int type) {
        List<String> blackList = getBlackList(context);
        // Saves only when the serial is new, so adding twice changes nothing.
        if (!blackList.contains(devSn)) {
            blackList.add(devSn);
            saveBlackList(context, blackList);
        }
    }

    public static void removeAccountFromBlackList(Context context, String devSn) {
        List<String> blackList = getBlackList(context);
        // remove returns true only when the serial was present, so unknown serials cause no write.
        if (blackList.remove(devSn)) {
            saveBlackList(context, blackList);
        }
    }

    /** The serials of the stations whose calls are refused. */
    public static List<String> getBlackList(Context context) {
        // An empty stored value gives an empty list rather than a list holding "". For example,
        // "A1,B2" gives [A1, B2]. The list is a fresh mutable copy that callers may change before
        // saving.
        String stored = prefs(context).getString("black_list", "");
        return stored.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(stored.split(",")));
    }

    private static void saveBlackList(Context context, List<String> blackList) {
        // commit writes synchronously, so a getBlackList right after sees the change; [A1, B2] is
        // stored as "A1,B2".
        prefs(context).edit().putString("black_list", TextUtils.join(",", blackList)).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("dm_vphone", Context.MODE_PRIVATE);
    }

    private static Context context() {
        return appContext != null ? appContext : BaseApplication.getAppContext();
    }

    private static AudioManager audio() {
        return (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
    }

    /** The logged-in account's station with this serial or SIP account, null when there is none. */
    public static DevKeyBean findStation(String key) {
        if (account == null) {
            return null;
        }
        // The stations are read afresh from CallManager on every lookup, and the first station
        // whose serial or SIP account equals key wins.
        for (DevKeyBean station : new CallManager(context()).getDevKeys(account)) {
            if (key.equals(station.getDev_sn()) || key.equals(station.getDev_voip_account())) {
                return station;
            }
        }
        return null;
    }

    /**
     * Only engine numbers that match a DMCallState value reach listeners: 6 becomes Connected,
     * while a number such as 3 is dropped.
     */
    private static void dispatch(int value, final String message) {
        for (final DMCallState state : DMCallState.values()) {
            if (state.value() == value) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Iterates over a copy so a listener may remove itself; the contains check
                        // skips listeners removed after the copy was taken.
                        for (DMModelCallBack.DMCallStateListener listener : new ArrayList<>(listeners)) {
                            if (listeners.contains(listener)) {
                                listener.callState(state, message);
                            }
                        }
                    }
                });
            }
        }
    }
}
