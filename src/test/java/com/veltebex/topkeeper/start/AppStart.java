package com.veltebex.topkeeper.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.intelligoo.sdk.DoorControllers;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.flutter.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import appserver.AppServer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import pushservice.PushService;

/**
 * The start: the app server's replacement on 127.0.0.1, then the app from its launcher
 * flutter/MainActivity under Robolectric, with Bluetooth on and the door controllers of
 * stubs/java/com/intelligoo/sdk/in-range.txt in range. Standard input plays the Flutter side: each
 * line "<method> <JSON arguments>" goes over the channel com.veltebex.topkeeper/method,
 * "ring <dev_sn>" lets that door station call the app and "visit <dev_sn>" push its door-open
 * request. After each line it prints the reply and the screen in front with its texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AppStart {

    private static final String CHANNEL = "com.veltebex.topkeeper/method";
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int toasts;
    private Dialog shownDialog;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppStart.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppServer server = AppServer.start(0, new File("stubs/server/community.json"));
        String url = "http://127.0.0.1:" + server.getPort();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DoorControllers.loadInRange(new File("stubs/java/com/intelligoo/sdk/in-range.txt"));

        show(Robolectric.buildActivity(MainActivity.class).setup());
        Map<String, Object> server0 = new HashMap<>();
        server0.put("url", url);
        send("switchServer", server0);
        System.out.println("app server: " + url);
        settle();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            if ("ring".equals(parts[0])) {
                long call = LinphoneManager.getInstance().receiveCall(parts.length > 1 ? parts[1] : "");
                System.out.println(call == 0 ? "no call: not logged in or busy" : "ringing");
            } else if ("visit".equals(parts[0])) {
                String request = server.visit(parts.length > 1 ? parts[1] : "");
                if (request == null) {
                    System.out.println("no such station");
                } else {
                    PushService.deliver(RuntimeEnvironment.getApplication(), request);
                }
            } else {
                Map<?, ?> arguments = parts.length > 1 ? new Gson().fromJson(parts[1], Map.class) : new HashMap<>();
                send(parts[0], arguments);
            }
            settle();
        }
        server.stop();
    }

    private void send(final String method, Object arguments) {
        MainActivity main = (MainActivity) screens.get(0).get();
        main.registrarFor(CHANNEL).messenger().send(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                System.out.println("reply: " + new Gson().toJson(value));
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("error: " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("not implemented");
            }
        });
    }

    /** Lets the app work for a while (HTTP, the radio, the SIP far side), its clock in step. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
        }
        print();
    }

    /** Starts the screens and services the app started and closes the screens it finished, as Android would. */
    @SuppressWarnings("unchecked")
    private void follow() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = Shadows.shadowOf((android.app.Application) app).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = (Class<? extends Activity>) classOf(intent);
            if (screen == null) {
                Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction())
                        ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
                System.out.println("handed to Android: " + shown + " " + shown.getExtras());
                continue;
            }
            screens.get(screens.size() - 1).pause();
            show(Robolectric.buildActivity(screen, intent).setup());
        }
        while ((intent = Shadows.shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            Robolectric.buildService((Class<? extends Service>) classOf(intent), intent).create().startCommand(0, 1);
        }
        while (screens.size() > 1 && screens.get(screens.size() - 1).get().isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            screens.get(screens.size() - 1).resume();
        }
    }

    private static Class<?> classOf(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void show(ActivityController<? extends Activity> screen) {
        screens.add(screen);
    }

    private void print() {
        Activity front = screens.get(screens.size() - 1).get();
        List<String> texts = new ArrayList<>();
        texts(front.getWindow().getDecorView(), texts);
        System.out.println("screen: " + front.getClass().getSimpleName() + " " + texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("dialog: " + dialogTexts);
        }
        shownDialog = dialog;
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) front.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
