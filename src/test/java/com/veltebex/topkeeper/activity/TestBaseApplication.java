package com.veltebex.topkeeper.activity;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.intelligoo.sdk.DoorControllers;
import com.ixnotia.httplib.EasyHttpClient;
import com.veltebex.topkeeper.database.DatabaseHelper;
import com.veltebex.topkeeper.flutter.plugins.impl.LoginServer;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.zhy.http.okhttp.request.RequestCall;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import appserver.AppServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * The application Robolectric uses in tests (it picks "Test" + the manifest's application class):
 * before anything reads the base URL, the app is pointed, as the Flutter call switchServer does,
 * at the app server's replacement, started once per test JVM on 127.0.0.1.
 */
public class TestBaseApplication extends BaseApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Each test gets a fresh app: no database helper, login context, FileProvider roots (kept
        // statically, they outlive a test's temporary folders) or door controller of an earlier test.
        try {
            Field helper = DatabaseHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
            Field login = LoginServer.class.getDeclaredField("context");
            login.setAccessible(true);
            login.set(null, this);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        DoorControllers.clear();
        PreferenceUtils.putPreferenceInContext("switchServerUrl", AppConfig.formatUrl(serverUrl()), this);
        PreferenceUtils.putPreferenceInContext("switchServerToken", "test-token", this);
    }

    private static AppServer server;

    /** The app server's replacement that the app is pointed at. */
    public static AppServer server() {
        serverUrl();
        return server;
    }

    public static synchronized String serverUrl() {
        String url = System.getProperty("topkeeper.test.server");
        if (url == null) {
            try {
                server = AppServer.start(0, new File("stubs/server/community.json"));
                url = "http://127.0.0.1:" + server.getPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("topkeeper.test.server", url);
        }
        return url;
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Lets the HTTP requests a test started answer within that test, so that no reply reaches the
     * next test's fresh app.
     */
    @Override
    public void afterTest(Method method) {
        try {
            Field calls = RequestCall.class.getDeclaredField("CLIENT");
            calls.setAccessible(true);
            Field voip = EasyHttpClient.class.getDeclaredField("client");
            voip.setAccessible(true);
            Dispatcher[] dispatchers = {((OkHttpClient) calls.get(null)).dispatcher(), ((OkHttpClient) voip.get(null)).dispatcher()};
            for (int i = 0; i < 250; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (dispatchers[0].runningCallsCount() + dispatchers[1].runningCallsCount() == 0) {
                    break;
                }
                Thread.sleep(20);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
