/*
 * Robolectric tests that drive the door-controller management screens end to end: card management
 * (server batch sync, swipe enrolment, manual entry), the settings menu (admin password, open
 * delay and Wiegand, system info, sector key, clearing data) and the listing and revoking of sent
 * keys. Before every test, setUp logs the account in, stores one device locally and waits until it
 * can be read back, then puts a controller with the same serial and MAC in Bluetooth range.
 * Results are checked on that controller object, on toasts and on the intents screens start. A
 * server outage is simulated by pointing TestUtil.serverAt at an unreachable local port and then
 * back to the saved base URL.
 */
package com.veltebex.topkeeper.activity.device_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.veltebex.topkeeper.TestUtil.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.intelligoo.sdk.DoorControllers;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.TestUtil.Reply;
import com.veltebex.topkeeper.activity.InputManageCard;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.SendKeyRecordBean;
import com.veltebex.topkeeper.bean.SystemInfoBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.SendKeyRecordDao;
import com.veltebex.topkeeper.database.SystemInfoDao;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Door controller management against the app server's replacement and the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest {

    /**
     * USER is both the login name and the account every stored device and record is keyed by; SN
     * and MAC are the extras deviceIntent sends and the identity of the controller setUp puts in
     * range.
     */
    static final String SN = "TK0000001", MAC = "AA:BB:CC:DD:EE:01", USER = "13800000001";
    /**
     * Set by setUp for each test; assertions read its cards, admin password, settings and sector
     * keys to confirm what the screens wrote.
     */
    private DoorControllers.Controller controller;

    /**
     * Only serial, MAC, name, privilege and function list vary; function is a comma-separated list
     * of feature keys, and the validity window is wide enough to cover any run.
     */
    static AccessDevBean device(String sn, String mac, String name, int privilege, String function) {
        AccessDevBean dev = new AccessDevBean();
        dev.setUsername(USER);
        dev.setDevSn(sn);
        dev.setDevMac(mac);
        dev.setDevName(name);
        dev.setDevType(2);
        dev.setPrivilege(privilege);
        dev.setOpenType(1);
        dev.setVerified(1);
        dev.setStartDate("20240101000000");
        dev.setEndDate("20991231235959");
        dev.seteKey("5A1F0C3E9B7D2A41");
        dev.setNetWorkSupport(1);
        dev.setFunction(function);
        dev.setDbname_company("cuihu");
        dev.setDoor_no(1);
        dev.setSection("8");
        dev.setSectionkey("A1B2C3D4E5F6");
        return dev;
    }

    /** Logs the admin of TK0000001 in and stores the account's device, as a session start does. */
    static void signIn(AccessDevBean... devices) throws Exception {
        // Login comes first because every row saved below is keyed by USER, the account it signs
        // in.
        TestUtil.login(USER, "abc123");
        final AccessDevDao dao = new AccessDevDao(RuntimeEnvironment.getApplication());
        for (final AccessDevBean dev : devices) {
            dao.saveDevice(dev);
            // Polls until findDevice returns the row, so screens that look the device up by USER
            // and serial find it when opened.
            TestUtil.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return dao.findDevice(USER, dev.getDevSn()) != null;
                }
            });
        }
        // Screens that talk to the controller over Bluetooth see an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Before
    public void setUp() throws Exception {
        // Privilege 1 with a function list that names every feature these tests exercise.
        signIn(device(SN, MAC, "1栋单元门", 1, "card_manage,temp_pwd,temp_qrcode,modify_pwd,clear_data,lock_setting,sync_time"));
        // -50 is the signal strength the controller reports while in range.
        controller = DoorControllers.putInRange(SN, MAC, -50);
    }

    /**
     * Screens read the device serial and MAC from these two extras; a test that adds the serial
     * key again replaces the value, since intent extras with the same key overwrite.
     */
    static Intent deviceIntent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN", SN)
                .putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC", MAC);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails when a click started a different screen than expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs the full create/start/resume sequence, so the screen's initial loading has
        // begun when it returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the view and waits for the toast with the given text. */
    static void clickForToast(View view, int text) {
        // Clearing old toasts keeps an earlier toast with the same text from satisfying the wait.
        ShadowToast.reset();
        view.performClick();
        TestUtil.waitForToast(RuntimeEnvironment.getApplication().getString(text));
    }

    @Test
    public void cardsAddedByServerSyncBySwipeAndByNumber() throws Exception {
        final Act_CardManage cards = open(Act_CardManage.class, deviceIntent(Act_CardManage.class));
        // The screen loads devBean after it is created; clicking earlier could act on no device,
        // so the test polls the field by reflection.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(cards, "devBean") != null;
            }
        });
        final ShadowActivity shadow = shadowOf(cards);
        // The serial-add button starts the sync screen for a result; the next wait polls until
        // that start is recorded.
        cards.findViewById(R.id.bt_serial_add).performClick();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        SerialCardManageActivity sync = open(SerialCardManageActivity.class, shadow.getNextStartedActivityForResult().intent);
        // The server offers two cards for this device, the ones later checked on the controller.
        assertEquals(2, ((ListView) sync.findViewById(R.id.list_card_view)).getAdapter().getCount());
        // out of reach, the server's update fails, then (after a good update) the next list's fetch: both say so and may be retried
        String server = AppConfig.getBaseUrl();
        View start = sync.findViewById(R.id.bt_serial_start);
        // With the server unreachable, pressing start must toast check_network instead of syncing.
        TestUtil.serverAt("http://127.0.0.1:1");
        clickForToast(start, R.string.check_network);
        TestUtil.serverAt(server);
        ShadowToast.reset();
        // Server restored: this press starts the batch.
        start.performClick();
        // the batch finishes and sends the server's update (only its reply fetches the next list)
        for (int i = 0; i < 50 && !sync.getString(R.string.card_manage_batch_sync_finished).equals(((TextView) start).getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Cutting the server here makes that next-list fetch fail, which must toast check_network
        // and leave start clickable for a retry.
        TestUtil.serverAt("http://127.0.0.1:1");
        TestUtil.waitForToast(sync.getString(R.string.check_network));
        assertTrue(start.isClickable());
        TestUtil.serverAt(server);
        // With the server back, the retry finishes and both cards end up on the controller.
        clickForToast(start, R.string.card_manage_batch_sync_finished);
        assertTrue(controller.getCards().containsAll(Arrays.asList("10000001", "10000002")));
        // the server's synced time moved: nothing is left to sync
        clickForToast(cards.findViewById(R.id.bt_serial_add), R.string.activity_device_no_syncInfo);

        // Starting swipe enrolment: while it lasts, a card swiped at the controller is added.
        clickForToast(cards.findViewById(R.id.bt_swipe_add), R.string.operation_success);
        // swipeCard returns true when the controller accepts the card.
        assertTrue(DoorControllers.swipeCard(SN, "30000001"));
        assertTrue(controller.getCards().contains("30000001"));
        clickForToast(cards.findViewById(R.id.bt_exit_swipe), R.string.operation_success);
        // After leaving swipe mode, a swiped card is refused, and the serial add and delete
        // buttons are shown again.
        assertFalse(DoorControllers.swipeCard(SN, "30000002"));
        assertTrue(cards.findViewById(R.id.bt_serial_add).isShown() && cards.findViewById(R.id.bt_serial_del).isShown());

        // The manual-entry screen is started without a result, so it is taken from
        // getNextStartedActivity.
        cards.findViewById(R.id.bt_input_manager).performClick();
        InputManageCard input = open(InputManageCard.class, shadow.getNextStartedActivity());
        // Adding then deleting the same number checks both directions on the controller.
        type(input, R.id.input_card_edt, "40000001");
        clickForToast(input.findViewById(R.id.input_card_add_btn), R.string.operation_success);
        assertTrue(controller.getCards().contains("40000001"));
        clickForToast(input.findViewById(R.id.input_card_delete_btn), R.string.operation_success);
        assertFalse(controller.getCards().contains("40000001"));

        // a device not stored here (TK0000002): its buttons do nothing
        final Act_CardManage none = open(Act_CardManage.class, deviceIntent(Act_CardManage.class)
                .putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN", "TK0000002"));
        // The screen sets swipeAddButton while building its views even with no stored device, so
        // this wait shows the screen is ready to be clicked.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getField(none, "swipeAddButton") != null;
            }
        });
        none.findViewById(R.id.bt_swipe_add).performClick();
        // A one-element array lets the anonymous handler hand back a crash from a background
        // thread.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on another thread would reach the default handler and not this test thread, so
        // the handler is swapped to catch one.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        none.findViewById(R.id.bt_serial_add).performClick();
        // A crash must arrive within 500 ms to be seen; the JVM's handler is restored before
        // asserting.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(jvm);
        assertNull(crash[0]);
    }

    @Test
    public void settingsMenuWritesReadsAndClearsTheController() {
        // The settings menu for the privilege-1 device must show all four admin rows.
        Act_DeviceSetting menu = open(Act_DeviceSetting.class, deviceIntent(Act_DeviceSetting.class));
        for (int row : new int[]{R.id.ly_device_modify_admin_password, R.id.ly_device_set_dev, R.id.ly_device_delete_all, R.id.ly_device_reset}) {
            assertTrue(menu.findViewById(row).isShown());
        }
        ShadowActivity shadow = shadowOf(menu);

        menu.findViewById(R.id.ly_device_modify_admin_password).performClick();
        Act_ModifyDevicePwd pwd = open(Act_ModifyDevicePwd.class, shadow.getNextStartedActivity());
        // Mismatched new and confirm passwords must toast macth_pwd and leave the controller's
        // password unchanged.
        type(pwd, R.id.device_new_pwd_edt, "246810");
        type(pwd, R.id.device_confirm_pwd_edt, "246811");
        clickForToast(pwd.findViewById(R.id.modify_pwd_btn), R.string.macth_pwd);
        assertFalse("246810".equals(controller.getAdminPassword()));
        type(pwd, R.id.device_confirm_pwd_edt, "246810");
        // Once the two fields match, the password is written to the controller.
        clickForToast(pwd.findViewById(R.id.modify_pwd_btn), R.string.modify_pwd_success);
        assertEquals("246810", controller.getAdminPassword());

        menu.findViewById(R.id.ly_device_set_dev).performClick();
        Act_SetDevice set = open(Act_SetDevice.class, shadow.getNextStartedActivity());
        // Open delay 7 and the 34-bit Wiegand option are written as one settings command.
        type(set, R.id.set_open_delay_edt, "7");
        set.findViewById(R.id.wiegand_34).performClick();
        clickForToast(set.findViewById(R.id.set_device_btn), R.string.operation_success);
        assertEquals(7, controller.getSettings().getInt("open_delay"));
        assertEquals(34, controller.getSettings().getInt("wiegand"));

        // The system info screen reads the controller back: its text must show the 7-second open
        // delay and the saved SystemInfoDao row, keyed by USER and MAC, must hold Wiegand 34.
        menu.findViewById(R.id.ly_device_get_system_info).performClick();
        final TextView info = (TextView) open(Act_GetDeviceSystemInfo.class, shadow.getNextStartedActivity())
                .findViewById(R.id.system_info_text);
        final SystemInfoDao infoDao = new SystemInfoDao(menu);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SystemInfoBean saved = infoDao.getSystemInfo(USER, MAC);
                return info.getText().toString().contains("开门延时：7秒") && saved != null && saved.getWiegand() == 34;
            }
        });

        // Opened straight from deviceIntent; the key field is prefilled with the stored device's
        // section key.
        SetReadSectorKeyActivity sector = open(SetReadSectorKeyActivity.class, deviceIntent(SetReadSectorKeyActivity.class));
        assertEquals("A1B2C3D4E5F6", ((EditText) sector.findViewById(R.id.set_read_sectorkey_edt)).getText().toString());
        // A device id that is not a number must toast parameter_wrong.
        type(sector, R.id.set_dev_id_edt, "1x");
        clickForToast(sector.findViewById(R.id.set_read_sectorkey_btn), R.string.parameter_wrong);
        type(sector, R.id.set_dev_id_edt, "1");
        // The lowercase key is stored uppercased under id 1 and section 8, the section from the
        // stored device bean.
        type(sector, R.id.set_read_sectorkey_edt, "0a1b2c3d4e5f");
        clickForToast(sector.findViewById(R.id.set_read_sectorkey_btn), R.string.activity_config_tmpKey_success);
        assertEquals("0A1B2C3D4E5F", controller.getSectorKey(1, 8));

        menu.findViewById(R.id.ly_device_delete_all).performClick();
        // Clearing data asks for confirmation through DeviceAlertDialog, started with request code
        // 2.
        ShadowActivity.IntentForResult clear = shadow.getNextStartedActivityForResult();
        assertEquals(2, clear.requestCode);
        final DeviceAlertDialog dialog = open(DeviceAlertDialog.class, clear.intent);
        assertEquals(menu.getString(R.string.device_alert_clear_data),
                ((TextView) dialog.findViewById(R.id.device_alert_msg)).getText().toString());
        // Confirming clears the controller's cards and finishes the dialog with result code 3.
        clickForToast(dialog.findViewById(R.id.device_alert_ok), R.string.operation_success);
        assertTrue(dialog.isFinishing());
        assertEquals(3, shadowOf(dialog).getResultCode());
        assertTrue(controller.getCards().isEmpty());
        // Handing result 3 back to the menu makes it finish with result code 2.
        shadow.receiveResult(clear.intent, 3, null);
        assertTrue(menu.isFinishing());
        assertEquals(2, shadow.getResultCode());
    }

    @Test
    public void keySentIsListedThenRevokedAtTheServer() throws Exception {
        // The server's date format; start is now and end is now plus 86400000 ms, one day later.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String start = format.format(new Date()), end = format.format(new Date(System.currentTimeMillis() + 86400000L));
        JSONObject data = new JSONObject().put("dev_sn", SN).put("receiver", "赵六").put("remark", "装修")
                .put("start_date", start).put("end_date", end);
        Reply sent = new Reply();
        // Sends the key command straight to the server through HttpUtils, with the logged-in
        // client id; Reply.await blocks for the JSON reply, where ret 0 means success.
        HttpUtils.postRawContent(ApiUrls.getCommandsUrl(), new JSONObject().put("client_id", PreferenceUtils.getStringPreference("client_id"))
                .put("resource", "key").put("operation", "POST").put("data", data).toString(), sent);
        assertEquals(0, sent.await().getInt("ret"));

        Act_DeleteKey keys = open(Act_DeleteKey.class, deviceIntent(Act_DeleteKey.class));
        ListView list = listed(keys);
        int row = rowOf(list, "赵六");
        SendKeyRecordBean record = (SendKeyRecordBean) list.getAdapter().getItem(row);
        SimpleDateFormat shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        // The list shows the limit as start, "-", a newline, then end, each reformatted from
        // yyyyMMddHHmmss to yyyy/MM/dd HH:mm:ss.
        assertEquals(shown.format(format.parse(start)) + "-\n" + shown.format(format.parse(end)), record.getLimitTime());
        // The send time is stamped by the server, so only closeness to now (under a minute) is
        // checked.
        assertTrue(Math.abs(shown.parse(record.getSendTime()).getTime() - System.currentTimeMillis()) < 60000);
        // out of reach: the records kept from the last listing
        String server = AppConfig.getBaseUrl();
        // With the server unreachable, a new screen still lists the records from the last listing
        // and hides its progress dialog.
        TestUtil.serverAt("http://127.0.0.1:1");
        Act_DeleteKey offline = open(Act_DeleteKey.class, deviceIntent(Act_DeleteKey.class));
        assertTrue(rowOf(listed(offline), "赵六") >= 0);
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(offline, "progressDialog")).isShowing());
        TestUtil.serverAt(server);
        // a device the server lists but that is not stored here: the records kept from when it was; a delete confirmed there sends nothing
        SendKeyRecordBean kept = new SendKeyRecordBean();
        kept.setSender(USER);
        kept.setDevMac("AA:BB:CC:DD:EE:02");
        kept.setReceiver("孙七");
        new SendKeyRecordDao(keys).saveSendKeyRecord(kept);
        ListView gone = listed(open(Act_DeleteKey.class, deviceIntent(Act_DeleteKey.class)
                .putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN", "TK0000002")
                .putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC", "AA:BB:CC:DD:EE:02")));
        // Listed for that device at row 0 although no device with that serial is stored here.
        assertEquals(0, rowOf(gone, "孙七"));
        // Long-pressing the badge asks to delete; confirming and draining the main looper leaves
        // the row in place, because nothing is sent for a device that is not stored.
        gone.getAdapter().getView(0, null, gone).findViewById(R.id.item_contact_badgeview).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gone.getAdapter().getCount());

        // The key sent earlier, deleted from the first screen's list: the server confirms and a
        // fresh listing no longer has its receiver.
        list.getAdapter().getView(row, null, list).findViewById(R.id.item_contact_badgeview).performLongClick();
        clickForToast(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE),
                R.string.delete_send_key_success);
        assertEquals(-1, rowOf(listed(open(Act_DeleteKey.class, deviceIntent(Act_DeleteKey.class))), "赵六"));
    }

    /**
     * Polls until the screen sets an adapter, meaning the first listing has been loaded.
     */
    private static ListView listed(Activity keys) {
        final ListView list = (ListView) keys.findViewById(R.id.sendkey_list);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        return list;
    }

    /**
     * Linear scan; returns the first row whose receiver matches, or -1 when none does.
     */
    private static int rowOf(ListView list, String receiver) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (receiver.equals(((SendKeyRecordBean) list.getAdapter().getItem(i)).getReceiver())) {
                return i;
            }
        }
        return -1;
    }
}
