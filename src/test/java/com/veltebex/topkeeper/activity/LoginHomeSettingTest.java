/*
 * Exercises the login screen, the three home tabs and the settings screen under Robolectric
 * against the app server, mostly with the preset account 13800000001. Background work is awaited
 * with TestUtil.waitFor and waitForToast, while screen starts are read synchronously through
 * assertStarted. Results are checked in the local DAOs, in preferences, in started activities and
 * services, and in scheduled alarms. The home-screen tests call TestUtil.login before building
 * HomeActivity. One test points TestUtil.serverAt at a local HttpServer to serve other banner
 * replies. The settings test uses account 13800000002, set only through the username preference.
 */
package com.veltebex.topkeeper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.intelligoo.sdk.DoorControllers;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.database.UsersCardDao;
import com.veltebex.topkeeper.fragment.DoorFragment;
import com.veltebex.topkeeper.receiver.TimerMsgReceiver;
import com.veltebex.topkeeper.service.AutoOpenService;
import com.veltebex.topkeeper.service.ShakeOpenService;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.view.ViewPagerBarnner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The login screen, the home screen's three tabs and the settings screen, against the app server. */
@RunWith(RobolectricTestRunner.class)
public class LoginHomeSettingTest {
    private static final String USER = "13800000001";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next started intent without waiting, so the start must already have happened by
     * the time this is called. A missing start fails with the screen's simple name in the message.
     */
    private Intent assertStarted(BaseActivity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void loginAnswersBadInputAndAGoodLoginKeepsTheAccountLogsInTheVoipAndOpensHome() {
        // Resolves MAIN/LAUNCHER within the app's own package to check that LoginActivity is a
        // launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name);
        }
        assertTrue(entries.contains(LoginActivity.class.getName()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only CAMERA is granted to the app, and the result passes 0 (granted) only at CAMERA's
        // index, with -1 for RECORD_AUDIO and coarse location. The toast must therefore name
        // CAMERA alone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        login.onRequestPermissionsResult(999, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1, 0, -1});
        assertEquals("申请权限成功:" + Manifest.permission.CAMERA, ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_login_username)).setText(USER);
        // The password field is still empty here, so the local check answers before any request.
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.et_login_psw)).setText("abc124");
        // abc124 is one digit off the account's password; the server refusal must leave no local
        // user row.
        login.findViewById(R.id.bt_login).performClick();
        TestUtil.waitForToast("账号或密码错误");
        assertNull(new UserDao(app).findUser(USER));

        // the automatic login after a phone registration
        Intent auto = new Intent(app, LoginActivity.class).putExtra("phone", USER).putExtra("psw", "abc123");
        // The phone and psw extras make the screen log in by itself on setup, without a click.
        final LoginActivity second = Robolectric.buildActivity(LoginActivity.class, auto).setup().get();
        TestUtil.waitForToast("登录成功");
        assertStarted(second, HomeActivity.class);
        assertTrue(second.isFinishing());
        UserBean user = new UserDao(app).findUser(USER);
        assertEquals("张伟", user.getNickName());
        // The password is kept neither in the user row (null) nor in the psw preference (empty
        // string).
        assertNull(user.getPassWord());
        assertEquals("", PreferenceUtils.getStringPreferenceInContext("psw", app));
        String clientId = PreferenceUtils.getStringPreferenceInContext("client_id", app);
        assertEquals(user.getClientID(), clientId);
        assertFalse(clientId.isEmpty());
        assertEquals(USER, PreferenceUtils.getStringPreferenceInContext("username", app));
        assertEquals(user.getToken_pwd(), PreferenceUtils.getStringPreferenceInContext("token_pwd", app));
        // Login also stores the account's card for the "cuihu" key with its section key.
        assertEquals("A1B2C3D4E5F6", new UsersCardDao(app).getUsersCard(USER, "cuihu").getSection_key());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Login leaves an alarm scheduled; the logout test below expects it gone afterwards.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void homeTabsOpenTheDoorReachTheirScreensAndLogOut() {
        TestUtil.login(USER, "abc123");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home loads the account's doors in the background; three rows mark the end of that load.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new AccessDevDao(app).findByUsername(USER).size() == 3;
            }
        });
        // door tab: one-key open with a controller in range
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Puts controller TK0000001 in range with its MAC at signal -60, so the one-key open has a
        // reachable door.
        DoorControllers.putInRange("TK0000001", "AA:BB:CC:DD:EE:01", -60);
        home.findViewById(R.id.dm_bt_open).performClick();
        TestUtil.waitForToast("开门成功");
        assertEquals(1, DoorControllers.get("TK0000001").getOpenCount());
        home.findViewById(R.id.dm_open_right_button).performClick();
        assertStarted(home, Act_AccessDevList.class);

        // community tab: the banner from the server and the service grid
        home.findViewById(R.id.rb_tab_community).performClick();
        // The community tab's banner shows the two ads the server returns once loaded; the view
        // may not exist before the tab is shown.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewPagerBarnner banner = (ViewPagerBarnner) home.findViewById(R.id.vpb);
                return banner != null && banner.getAdapter().getCount() == 2;
            }
        });
        GridView grid = (GridView) home.findViewById(R.id.gv_main);
        // The grid has eight items; the loop below clicks only the first seven.
        assertEquals(8, grid.getAdapter().getCount());
        // Index i is the screen grid item i must start; null marks an item that starts none, so no
        // intent is taken for it.
        Class<?>[] screens = {Act_VisitorPass.class, Act_Notice.class, null, Act_DoorList.class, Act_OpenRecord.class,
                ContactsActivity.class, Act_Setting.class};
        // Ends as the Act_Setting intent, the last non-null entry, at index 6.
        Intent last = null;
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            if (screens[i] != null) last = assertStarted(home, screens[i]);
        }
        // One of the grid clicks must have shown this no-property-info toast.
        TestUtil.waitForToast("暂无物业信息");
        ActivityController<Act_Setting> setting = Robolectric.buildActivity(Act_Setting.class, last).setup();
        // Recreating the controller destroys this instance and replaces it, as a rotation does;
        // turned keeps the old one and open the new one.
        Act_Setting turned = setting.get();
        setting.recreate();
        Act_Setting open = setting.get();

        // third tab: log out closes every screen and ends the message timer that the login started
        TimerMsgReceiver.startTimer(app);
        home.findViewById(R.id.rb_tab_intelligent).performClick();
        // Runs the tab switch's queued main-thread work so the exit button is in place before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.bt_exit).performClick();
        assertStarted(home, LoginActivity.class);
        assertTrue(home.isFinishing());
        assertTrue(open.isFinishing());
        // the screen a rotation destroyed left the stack then: logout does not finish it again
        assertFalse(turned.isFinishing());
        // Logout also turns off automatic login.
        assertFalse(PreferenceUtils.getBooleanPreference("is_autologin", app));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** Banner replies of another server: an ad without images is skipped; a reply without an ad list shows the bundled four. */
    @Test
    public void communityBannerSkipsAnAdWithoutImagesAndFallsBackWithoutAnAdList() throws IOException {
        TestUtil.login(USER, "abc123");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final String[] ads = {"{\"msg\":\"ok\",\"data\":{\"advertisement_list\":[{\"image_link_list\":[]},"
                + "{\"image_link_list\":[\"http://127.0.0.1:1/a.png\"]}]}}"};
        // ads is a one-element array so the anonymous body reads whatever reply the loop last put
        // there.
        HttpServer server = TestUtil.serve(new TestUtil.Body() {
            public String at(String path) {
                return ads[0];
            }
        });
        TestUtil.serverAt("http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // The first reply holds two ads, one with an empty image list, so 1 is expected. The
            // second has no advertisement_list, so the bundled 4 are expected.
            for (final int shown : new int[]{1, 4}) {
                home.findViewById(R.id.rb_tab_community).performClick();
                TestUtil.waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        ViewPagerBarnner banner = (ViewPagerBarnner) home.findViewById(R.id.vpb);
                        return banner != null && banner.getAdapter().getCount() == shown;
                    }
                });
                // Leaves the tab so the next pass enters the community tab afresh.
                home.findViewById(R.id.rb_tab_door).performClick();
                // Switches to the reply without an ad list for the second pass; after the last
                // pass the new value goes unused.
                ads[0] = "{\"msg\":\"ok\",\"data\":{\"total\":0}}";
            }
        } finally {
            // Stopped in finally so a failed wait still frees the port.
            server.stop(0);
        }
    }

    @Test
    public void doorTabScanAndOpenResultsArrivingAfterTheTabIsLeftAreDropped() throws Exception {
        TestUtil.login(USER, "abc123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final AccessDevDao dao = new AccessDevDao(app);
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dao.findByUsername(USER).size() == 3;
            }
        });
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DoorControllers.putInRange("TK0000001", "AA:BB:CC:DD:EE:01", -60);
        FragmentManager tabs = home.getSupportFragmentManager();
        // Starts on the community tab so every pass below enters the door tab by a click.
        home.findViewById(R.id.rb_tab_community).performClick();
        // three doors: a scan; then one door: opened at once; the tab is left before each answers
        for (int doors = 3; doors > 0; doors -= 2) {
            home.findViewById(R.id.rb_tab_door).performClick();
            // Commits the tab switch now, so findFragmentById below finds the door fragment.
            tabs.executePendingTransactions();
            final CountDownLatch loaded = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs its tasks one at a time in order, so this no-op finishes only
            // after the AsyncTasks queued before it. When the latch opens, the fragment's load is
            // done.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    loaded.countDown();
                }
            });
            assertTrue(loaded.await(10, TimeUnit.SECONDS));
            ((DoorFragment) tabs.findFragmentById(R.id.home_container)).startScan();
            home.findViewById(R.id.rb_tab_community).performClick();
            tabs.executePendingTransactions();
            // Delivers any queued answers to the left fragment while it is detached.
            shadowOf(Looper.getMainLooper()).idle();
            // After the first pass, TK0000002 and TK0000003 are deleted, leaving TK0000001 as the
            // only door for the second pass.
            for (String other : doors > 1 ? new String[]{"TK0000002", "TK0000003"} : new String[0]) {
                dao.deleteDevice(USER, dao.findDevice(USER, other));
            }
        }
        // Across both passes, TK0000001 must have been opened exactly once.
        assertEquals(1, DoorControllers.get("TK0000001").getOpenCount());
    }

    @Test
    public void settingsAreKeptForTheAccountAndStartAndStopTheServices() {
        // No login here: the screen takes its account only from this preference.
        PreferenceUtils.putPreferenceInContext("username", "13800000002", app);
        final UserDao dao = new UserDao(app);
        final Act_Setting setting = Robolectric.buildActivity(Act_Setting.class).setup().get();
        // 60 is the shake distance loaded for this account; waiting for it ensures the load won't
        // overwrite the changes below.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((SeekBar) setting.findViewById(R.id.sb_shake_distance)).getProgress() == 60;
            }
        });
        ((SeekBar) setting.findViewById(R.id.sb_shake_distance)).setProgress(40);
        ((SeekBar) setting.findViewById(R.id.sb_auto_distance)).setProgress(20);
        ((SeekBar) setting.findViewById(R.id.sb_auto_interval)).setProgress(15);
        setting.findViewById(R.id.sw_shake_open).performClick();
        setting.findViewById(R.id.sw_auto_open).performClick();
        // Started services come out in click order, shake first and auto second.
        Intent shake = shadowOf(app).getNextStartedService();
        assertEquals(ShakeOpenService.class.getName(), shake.getComponent().getClassName());
        assertEquals(40, shake.getIntExtra("distance", 0));
        Intent near = shadowOf(app).getNextStartedService();
        assertEquals(AutoOpenService.class.getName(), near.getComponent().getClassName());
        assertEquals(20, near.getIntExtra("distance", 0));
        // A second click turns shake open off and stops its service.
        setting.findViewById(R.id.sw_shake_open).performClick();
        assertEquals(ShakeOpenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The switches and seek bars are saved in the background; this waits until the row holds
        // shake off, auto on, distances 40 and 20 and interval 15.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                UserBean user = dao.findUser("13800000002");
                return user.getShake_open() == UserBean.SHAKE_OFF && user.getAuto_open() == UserBean.AUTO_OPEN_ON
                        && dao.getShakeDistance("13800000002") == 40 && user.getAuto_open_progress() == 20
                        && dao.getOpenInterval("13800000002") == 15;
            }
        });
        // A fresh screen reads the saved settings back; the auto switch being checked marks the
        // end of its load.
        final Act_Setting again = Robolectric.buildActivity(Act_Setting.class).setup().get();
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((CompoundButton) again.findViewById(R.id.sw_auto_open)).isChecked();
            }
        });
        assertFalse(((CompoundButton) again.findViewById(R.id.sw_shake_open)).isChecked());
        assertEquals(15, ((SeekBar) again.findViewById(R.id.sb_auto_interval)).getProgress());

        again.findViewById(R.id.tv_modify_psd).performClick();
        Intent modify = shadowOf(again).getNextStartedActivity();
        assertEquals(Act_Modify_Psd.class.getName(), modify.getComponent().getClassName());
        // The password screen receives the account name in its username extra.
        assertEquals("13800000002", modify.getStringExtra("username"));
        again.findViewById(R.id.tv_shake_device).performClick();
        // The account has no door: back still leaves the device choice.
        BaseActivity choice = Robolectric.buildActivity(Act_SelectShakeDevice.class, assertStarted(again, Act_SelectShakeDevice.class)).setup().get();
        // With no doors, the device choice shows this toast.
        TestUtil.waitForToast("当前账号暂无设备");
        choice.onBackPressed();
        assertTrue(choice.isFinishing());
        again.findViewById(R.id.tv_record_manage).performClick();
        assertStarted(again, RecordManageActivity.class);
        again.findViewById(R.id.tv_face_detect).performClick();
        assertStarted(again, FaceDetectActivity.class);
    }
}
