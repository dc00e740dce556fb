/*
 * Drives the whole app from standard input. The single test brings up the stub server and devices,
 * opens MainActivity, points it at the stub server, then reads commands until end of input,
 * settling the app after each one. The screens list is a back stack this class keeps itself:
 * follow pushes the screens the app starts and pops finished ones, while find, tap, back and print
 * act on its last entry or on a showing dialog. main runs that test through JUnit, so the process
 * exit code tells whether it passed.
 */
package com.veltebex.topkeeper.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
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
 * line "<method> <JSON arguments>" goes over the channel com.veltebex.topkeeper/method; the user
 * and the devices are played by "launch <Activity>", "tap <view id name, text or label>",
 * "type <view id name> <text>", "back", "ring <dev_sn>" (that door station calls the app),
 * "visit <dev_sn>" (it pushes its door-open request) and "shake". After each line it prints the
 * reply and the screen in front with its texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AppStart {

    /**
     * Used both to pick MainActivity's registrar and as the channel of every message that send
     * posts.
     */
    private static final String CHANNEL = "com.veltebex.topkeeper/method";
    /**
     * Back stack of built screens: index 0 is MainActivity, which follow never closes, and the
     * last entry is the screen in front.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The intent of each screen started for a result. */
    private final Map<Activity, Intent> resultRequests = new HashMap<>();
    /**
     * Service controllers by class name, so a second start of the same service reuses the created
     * instance instead of building another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Toast count already printed; print reports a toast only when Robolectric's count has grown
     * past it.
     */
    private int toasts;
    /**
     * Dialog seen at the previous print, so a dialog that stays open is printed once rather than
     * after every command.
     */
    private Dialog shownDialog;

    /**
     * Exits with 0 when the test passed and 1 otherwise, after printing any failures.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // a service that the app binds is created and its binder handed over, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = new JUnitCore().run(AppStart.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Port 0 is passed to start, and the URL below is built from whatever port the server then
        // reports.
        AppServer server = AppServer.start(0, new File("stubs/server/community.json"));
        String url = "http://127.0.0.1:" + server.getPort();
        // Enabled before the first screen is built, so the app sees Bluetooth on from its start.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DoorControllers.loadInRange(new File("stubs/java/com/intelligoo/sdk/in-range.txt"));
        // Without a registered accelerometer, getDefaultSensor in the shake command would return
        // null.
        Shadows.shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // MainActivity is pushed first; send always reaches it at index 0, whatever screen is in
        // front later.
        show(Robolectric.buildActivity(MainActivity.class).setup());
        Map<String, Object> server0 = new HashMap<>();
        server0.put("url", url);
        // Points the app at the stub server through the same channel call that the Flutter side
        // would make.
        send("switchServer", server0);
        System.out.println("app server: " + url);
        // Lets the app apply the switch and prints the first screen.
        settle();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a script file can carry
            // comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits off the command at the first run of whitespace; "type phone 138 0000" gives
            // [type, phone 138 0000], and the type case splits its argument once more into id name
            // and text.
            String[] parts = line.split("\\s+", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "ring":
                    // A result of 0 is printed as no call, which the message attributes to a user
                    // not logged in or a busy line.
                    long call = LinphoneManager.getInstance().receiveCall(argument);
                    System.out.println(call == 0 ? "no call: not logged in or busy" : "ringing");
                    break;
                case "visit":
                    // visit returns null for an unknown serial; otherwise its request is delivered
                    // to the app as a push message.
                    String request = server.visit(argument);
                    if (request == null) {
                        System.out.println("no such station");
                    } else {
                        PushService.deliver(RuntimeEnvironment.getApplication(), request);
                    }
                    break;
                case "launch":
                    launch(argument);
                    break;
                case "tap":
                    tap(argument);
                    break;
                case "type":
                    // A missing text after the id name clears the field.
                    String[] idAndText = argument.split("\\s+", 2);
                    View field = find(idAndText[0]);
                    if (field instanceof EditText) {
                        ((EditText) field).setText(idAndText.length > 1 ? idAndText[1] : "");
                    } else {
                        System.out.println("no text field " + idAndText[0]);
                    }
                    break;
                case "back":
                    back();
                    break;
                case "shake":
                    // the accelerometer's reading of a shaken phone
                    Shadows.shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                            .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                            .setValues(new float[]{15f, 12f, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                    break;
                default:
                    // Any other command is a channel method whose optional argument is a JSON
                    // object; Gson turns its numbers into Double, so {"n":1} arrives as 1.0, and
                    // input that is not a JSON object throws and ends the run.
                    Map<?, ?> arguments = parts.length > 1 ? new Gson().fromJson(parts[1], Map.class) : new HashMap<>();
                    send(parts[0], arguments);
            }
            // Every command, even one that only printed a message, is followed by a settle and a
            // screen print.
            settle();
        }
        // Reached only at end of input.
        server.stop();
    }

    /**
     * Posts the call on the messenger of MainActivity's registrar and prints whichever of the
     * three outcomes the handler reports, a reply serialised back to JSON.
     */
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
        // 50 rounds of 50 ms: the main looper's clock advances 2.5 s in step with 2.5 s of real
        // time, so background threads get time to run while posted main-thread work and timers
        // come due; follow runs every round, so screens opened midway are built and settle too.
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
        }
        print();
    }

    /**
     * Starts the screens and services the app started, stops the services it stopped and closes the
     * screens it finished, handing a screen's result to the one under it that started it for one, as
     * Android would.
     */
    @SuppressWarnings("unchecked")
    private void follow() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every activity start recorded since the last call, including those started from
        // the application context by launch.
        while ((intent = Shadows.shadowOf((android.app.Application) app).getNextStartedActivity()) != null) {
            // Read before the new screen is pushed, since it must come from the screen that did
            // the starting; a request code of at least 0 marks a start for a result.
            ShadowActivity.IntentForResult request = Shadows.shadowOf(front()).getNextStartedActivityForResult();
            Class<? extends Activity> screen = (Class<? extends Activity>) classOf(intent);
            // No loadable component means an implicit intent, such as a share chooser, whose
            // target is printed instead of opened; a chooser is unwrapped to the intent it
            // carries.
            if (screen == null) {
                Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction())
                        ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
                System.out.println("handed to Android: " + shown + " " + shown.getExtras());
                continue;
            }
            // The screen in front is paused before the new one is built, as Android pauses it.
            screens.get(screens.size() - 1).pause();
            show(Robolectric.buildActivity(screen, intent).setup());
            System.out.println("opened: " + screen.getSimpleName());
            if (request.requestCode >= 0) {
                // Keyed by the new screen, so when it finishes, its result goes back to the screen
                // below with the same intent.
                resultRequests.put(front(), intent);
            }
        }
        while ((intent = Shadows.shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Services bound through robolectric.bindRealServices were already built by
            // Robolectric; building another here would give the service two instances.
            if (boundByRobolectric(intent)) {
                continue;
            }
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) classOf(intent), intent).create());
            }
            // Each start delivers one onStartCommand, with flags 0 and start id 1, to the single
            // instance.
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
        // A stop for a service this class never built is ignored.
        while ((intent = Shadows.shadowOf((android.app.Application) app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        // Walks down from the top to index 1, so several screens finishing at once are all closed
        // and MainActivity at index 0 never is.
        for (int i = screens.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isFinishing()) {
                continue;
            }
            // Only the front screen is resumed, so only it needs pausing here; a finishing screen
            // lower down is already paused.
            boolean top = i == screens.size() - 1;
            screens.remove(i);
            if (top) {
                screen.pause();
            }
            // The result reaches the screen below before that screen resumes, the order Android
            // keeps.
            Intent request = resultRequests.remove(screen.get());
            if (request != null) {
                Shadows.shadowOf(screens.get(i - 1).get()).receiveResult(request,
                        Shadows.shadowOf(screen.get()).getResultCode(), Shadows.shadowOf(screen.get()).getResultIntent());
            }
            if (top) {
                screens.get(i - 1).resume();
            }
            // Stopped and destroyed last, after its result code and intent have been read.
            screen.stop().destroy();
        }
    }

    /** Whether Robolectric binds that service itself (robolectric.bindRealServices): bound, not started. */
    private static boolean boundByRobolectric(Intent intent) {
        // Reads ShadowInstrumentation's private realBoundServices and its records map, keyed by
        // component, through reflection; a missing field throws IllegalStateException and ends the
        // run.
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field real = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            real.setAccessible(true);
            Field records = real.getType().getDeclaredField("records");
            records.setAccessible(true);
            return ((Map<?, ?>) records.get(real.get(instrumentation))).containsKey(intent.getComponent());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts that launcher entry of the manifest as the home screen does. */
    private void launch(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // Lists the package's main launcher activities; a name matches by simple class name, so
        // "launch LoginActivity" picks the first entry ending in .LoginActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + name)) {
                // Only recorded here; follow builds the screen at the next settle.
                app.startActivity(launcher.setClassName(app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                return;
            }
        }
        System.out.println("no launcher entry " + name);
    }

    /** A tap on that view: the first clickable one from it up, or the row of a list that holds it. */
    private void tap(String target) {
        // A target that is not found or not shown is reported, and nothing is clicked.
        View view = find(target);
        if (view == null) {
            System.out.println("nothing to tap: " + target);
            return;
        }
        // Climbs from a label to its clickable container; for a text inside a list row it stops at
        // the list and fires an item click with that row's position and id.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        // If nothing up the tree is clickable, the topmost view reached is clicked anyway.
        view.performClick();
    }

    /** The back key, on the dialog in front or else the screen in front. */
    private void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean onDialog = dialog != null && dialog.isShowing();
        // A down event then an up event, as a real key press sends, both to the target chosen
        // before the first one.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (onDialog) {
                dialog.dispatchKeyEvent(key);
            } else {
                front().dispatchKeyEvent(key);
            }
        }
    }

    /** The shown view with that id name, text or label, on the dialog in front first, then on the screen. */
    private View find(String target) {
        Activity front = front();
        // getIdentifier gives 0 when the target is not one of the app's id names, and then the
        // target is matched as a text or label instead.
        int id = front.getResources().getIdentifier(target, "id", front.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> roots = new ArrayList<>();
        // A showing dialog's root is searched first, so a view on the dialog wins over one with
        // the same id or text behind it.
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(front.getWindow().getDecorView());
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : withText(root, target);
            // A match that is not shown moves the search on to the next root.
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the full text exactly or the content description; the search is depth first, so
        // the first match in child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(view.getContentDescription())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Activity front() {
        // run pushes MainActivity before any caller, and follow never removes index 0, so the list
        // is not empty here.
        return screens.get(screens.size() - 1).get();
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static Class<?> classOf(Intent intent) {
        // Null for an implicit intent or a class not on the classpath; follow treats both as
        // handled outside the app.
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
        Activity front = front();
        List<String> texts = new ArrayList<>();
        texts(front.getWindow().getDecorView(), texts);
        System.out.println("screen: " + front.getClass().getSimpleName() + " " + texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only while showing, and only when it differs from the one seen at
        // the previous print.
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("dialog: " + dialogTexts);
        }
        shownDialog = dialog;
        // A later toast that repeats the last one's text still counts, since the check is on the
        // count.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) front.getSystemService(Context.NOTIFICATION_SERVICE);
        // All posted notifications are printed after every settle, not only the new ones.
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Collects visible non-empty texts in tree order, adding [on] or [off] after each switch or
     * check box.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof CompoundButton) {
            out.add(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
