package com.veltebex.topkeeper.activity;

import android.support.v4.content.FileProvider;

import com.intelligoo.sdk.DoorControllers;
import com.veltebex.topkeeper.database.DatabaseHelper;
import com.veltebex.topkeeper.flutter.plugins.impl.LoginServer;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import appserver.AppServer;

/**
 * The application Robolectric uses in tests (it picks "Test" + the manifest's application class):
 * before anything reads the base URL, the app is pointed, as the Flutter call switchServer does,
 * at the app server's replacement, started once per test JVM on 127.0.0.1.
 */
public class TestBaseApplication extends BaseApplication {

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

    public static synchronized String serverUrl() {
        String url = System.getProperty("topkeeper.test.server");
        if (url == null) {
            try {
                AppServer server = AppServer.start(0, new File("stubs/server/community.json"));
                url = "http://127.0.0.1:" + server.getPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("topkeeper.test.server", url);
        }
        return url;
    }
}
