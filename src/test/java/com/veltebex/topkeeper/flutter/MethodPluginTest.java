/*
 * Robolectric tests that start MainActivity as the launcher and send method-channel calls the way
 * the Flutter side does, through the activity's registrar messenger on the shared channel. send
 * wraps each call in a Result that records the reply and polls until it arrives; calls whose reply
 * is not needed are sent with a null result. Effects are checked on preferences, the user DAO, the
 * door controllers, started intents and, in one test, a local HTTP server that replaces the app
 * server. setUp enables Bluetooth and builds a fresh MainActivity before each test.
 */
package com.veltebex.topkeeper.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.intelligoo.sdk.DoorControllers;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.activity.Act_Share;
import com.veltebex.topkeeper.activity.DmCallIncomingActivity;
import com.veltebex.topkeeper.activity.NewFaceRegisterActivity;
import com.veltebex.topkeeper.activity.TestBaseApplication;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Each method-channel call as the Flutter side sends it: MainActivity started as the launcher,
 * the call sent over the stand-in channel com.veltebex.topkeeper/method.
 */
@RunWith(RobolectricTestRunner.class)
public class MethodPluginTest {

    /**
     * Both sides must use this channel name for calls to reach the handler.
     */
    private static final String CHANNEL = "com.veltebex.topkeeper/method";
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends the call; the reply's value once it comes ("notImplemented" or "error:..." for those). */
    private Object send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        final Object[] reply = new Object[1];
        main.get().registrarFor(CHANNEL).messenger().send(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object value) {
                // the platform takes a reply on the main thread only
                reply[0] = Looper.myLooper() != Looper.getMainLooper() ? "error: off the main thread" : value == null ? "null" : value;
            }

            public void error(String code, String message, Object details) {
                reply[0] = "error:" + code + " " + message;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Polls until any of the three callbacks has stored a reply.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return reply[0];
    }

    private Map<?, ?> login(String password) {
        return (Map<?, ?>) send("loginServer", "username", "13800000001", "password", password);
    }

    @Test
    public void loginListsTheAccountsDevicesAndRoomsAndLogoutClearsIt() {
        // A wrong password gets ret -1 with a message.
        Map<?, ?> refused = login("wrong");
        assertEquals(-1, refused.get("ret"));
        assertNotNull(refused.get("message"));

        Map<?, ?> reply = login("abc123");
        assertEquals(0, reply.get("ret"));
        // The reply's clientId is the one stored in preferences, and the password is kept nowhere:
        // the psw preference is empty and the stored user row has no password.
        assertEquals(PreferenceUtils.getStringPreference("client_id"), reply.get("clientId"));
        assertEquals("", PreferenceUtils.getStringPreference("psw"));
        assertEquals(null, new UserDao(app).findUser("13800000001").getPassWord());
        // The device lists arrive after login, so getDeviceList is sent again until both the video
        // and BLE lists name the account's devices.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Map<?, ?> devices = (Map<?, ?>) send("getDeviceList");
                return ((String) devices.get("video")).contains("VS0000002") && ((String) devices.get("ble")).contains("TK0000001");
            }
        });
        assertTrue(((String) ((Map<?, ?>) send("getRoomList")).get("room")).contains("1单元101"));

        // Logout succeeds and empties the username and client_id preferences.
        assertEquals(0, ((Map<?, ?>) send("logout")).get("ret"));
        assertEquals("", PreferenceUtils.getStringPreference("username"));
        assertEquals("", PreferenceUtils.getStringPreference("client_id"));
    }

    /** A server whose login reply lacks its data, then one whose user-info reply is an error. */
    @Test
    public void aLoginReplyWithoutDataIsAnsweredAndAUserInfoErrorIsSkipped() throws IOException {
        assertEquals(AppConfig.getBaseUrl(), ApiUrls.baseUrl); // ApiUrls' static URLs keep the real server
        // A one-element array lets the test change the login reply the server gives; the first
        // reply has no data.
        final String[] login = {"{\"ret\":0,\"msg\":\"ok\"}"};
        final int[] details = new int[1];
        // Counts requests ending in /details; /connection returns the current login reply and
        // every other path gets error 1003.
        HttpServer server = TestUtil.serve(new TestUtil.Body() {
            public String at(String path) {
                details[0] += path.endsWith("/details") ? 1 : 0;
                return path.endsWith("/connection") ? login[0] : "{\"ret\":1003,\"msg\":\"invalid client\"}";
            }
        });
        try {
            // switchServer points the app at the local server; sent with a null result since no
            // reply is needed.
            main.get().registrarFor(CHANNEL).messenger().send(CHANNEL, new MethodCall("switchServer",
                    map("url", "127.0.0.1:" + server.getAddress().getPort(), "token", "test-token")), null);
            // A successful ret with no data is answered with ret -1.
            assertEquals(-1, login("abc123").get("ret"));
            login[0] = "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"client_id\":\"c1\",\"token_pwd\":\"t1\"}}";
            // With data, login succeeds, and it still does after the one user-info request, whose
            // error reply is skipped.
            assertEquals(0, login("abc123").get("ret"));
            TestUtil.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return details[0] == 1;
                }
            });
            ((TestBaseApplication) app).afterTest(null);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void oneKeyOpenOpensADoorInRangeAndSearchDeviceReportsIt() {
        // The login fills the device list; no controller is in range yet, so oneKeyOpen toasts
        // no_device_was_scaned.
        login("abc123");
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((String) ((Map<?, ?>) send("getDeviceList")).get("ble")).contains("TK0000002");
            }
        });
        main.get().registrarFor(CHANNEL).messenger().send(CHANNEL, new MethodCall("oneKeyOpen", new HashMap<>()), null);
        TestUtil.waitForToast(app.getString(R.string.no_device_was_scaned));

        // With the controller in range at -62, searchDevice reports it with the same serial and
        // RSSI.
        DoorControllers.putInRange("TK0000002", "AA:BB:CC:DD:EE:02", -62);
        List<?> found = (List<?>) ((Map<?, ?>) send("searchDevice")).get("devices");
        assertEquals(1, found.size());
        assertEquals("TK0000002", ((Map<?, ?>) found.get(0)).get("dev_sn"));
        assertEquals(-62, ((Map<?, ?>) found.get(0)).get("rssi"));

        // Now in range, oneKeyOpen opens it once.
        main.get().registrarFor(CHANNEL).messenger().send(CHANNEL, new MethodCall("oneKeyOpen", new HashMap<>()), null);
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DoorControllers.get("TK0000002").getOpenCount() == 1;
            }
        });
    }

    @Test
    public void shareCallsHandTheShareToAndroid() {
        // Any error or notImplemented reply fails the test.
        main.get().registrarFor(CHANNEL).messenger().send(CHANNEL, new MethodCall("shareURL",
                map("shareURL", "http://127.0.0.1/app", "shareDialogTitle", "分享")), new MethodChannel.Result() {
            public void success(Object value) {
            }

            public void error(String code, String message, Object details) {
                throw new AssertionError(message);
            }

            public void notImplemented() {
                throw new AssertionError("shareURL answered notImplemented");
            }
        });
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The share may be wrapped in a chooser; the send intent then sits in EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1/app"));

        // shareTempPwd starts Act_Share with the password as its tempPwd extra.
        main.get().registrarFor(CHANNEL).messenger().send(CHANNEL, new MethodCall("shareTempPwd",
                map("authName", "王芳", "tempPwd", "135790", "link", "http://127.0.0.1/v", "startDate", "20250101",
                        "endDate", "20250102", "fromFlutter", true)), null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Act_Share.class.getName(), share.getComponent().getClassName());
        assertEquals("135790", share.getStringExtra("tempPwd"));
    }

    @Test
    public void takePhotoRepliesWithThePicture() {
        // Camera permission and mounted storage let the photo screen capture and save a picture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Object[] reply = new Object[1];
        main.get().registrarFor(CHANNEL).messenger().send(CHANNEL, new MethodCall("takePhoto", map("isFront", true)), new MethodChannel.Result() {
            public void success(Object value) {
                reply[0] = value;
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        });
        // takePhoto starts the face screen; the test builds it from that intent and presses
        // capture.
        Intent camera = shadowOf(app).getNextStartedActivity();
        NewFaceRegisterActivity screen = Robolectric.buildActivity(NewFaceRegisterActivity.class, camera).setup().get();
        screen.findViewById(R.id.iv_capture).performClick();
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        });
        // The reply carries the saved .jpg path and the picture as a non-empty base64 string.
        Map<?, ?> picture = (Map<?, ?>) reply[0];
        assertTrue(((String) picture.get("face_register")).endsWith(".jpg"));
        assertFalse(((String) picture.get("base64")).isEmpty());
    }

    @Test
    public void aRingingCallOpensTheIncomingScreenOnResume() {
        login("abc123");
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // receiveCall is retried until it returns non-zero, since it depends on the login
                // having finished.
                return LinphoneManager.getInstance().receiveCall("1001") != 0;
            }
        });
        // Resuming MainActivity is what checks for a ringing call; started intents are skipped
        // until the incoming-call screen, and null means it was never started.
        main.pause().resume();
        Intent incoming = shadowOf(app).getNextStartedActivity();
        while (incoming != null && !DmCallIncomingActivity.class.getName().equals(incoming.getComponent().getClassName())) {
            incoming = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(incoming);
    }

    /**
     * Same key/value pairing as send, for calls sent directly.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
