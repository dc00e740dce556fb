/*
 * Robolectric tests for the device list and the shake-open choice, both of which load from the
 * locally stored devices of the account. setUp signs in through DeviceManageTest with two doors:
 * SN with five functions and privilege 1, and TK0000002 with two functions and privilege 2. It
 * then places SN's controller in range and keeps it, so the tests can read the configuration the
 * screens write to it. The row order is not assumed: each test finds SN's index from the adapter
 * before tapping.
 */
package com.veltebex.topkeeper.activity.device_manager;

import static com.veltebex.topkeeper.TestUtil.type;
import static com.veltebex.topkeeper.activity.device_manager.DeviceManageTest.MAC;
import static com.veltebex.topkeeper.activity.device_manager.DeviceManageTest.SN;
import static com.veltebex.topkeeper.activity.device_manager.DeviceManageTest.USER;
import static com.veltebex.topkeeper.activity.device_manager.DeviceManageTest.clickForToast;
import static com.veltebex.topkeeper.activity.device_manager.DeviceManageTest.device;
import static com.veltebex.topkeeper.activity.device_manager.DeviceManageTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.intelligoo.sdk.DoorControllers;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.activity.Act_AccessDevList;
import com.veltebex.topkeeper.activity.Act_SelectShakeDevice;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** The device list and the shake-open choice (they wait for DoorKeyManager, behind DeviceManagerFacade). */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * Controller for SN returned by putInRange; its getters expose the IP and server settings the
     * screen sends.
     */
    private DoorControllers.Controller controller;

    @Before
    public void setUp() throws Exception {
        DeviceManageTest.signIn(device(SN, MAC, "1栋单元门", 1, "card_manage,temp_pwd,modify_pwd,clear_data,lock_setting"),
                device("TK0000002", "AA:BB:CC:DD:EE:02", "小区北门", 2, "temp_pwd,temp_qrcode"));
        // Only SN's controller is placed in range; TK0000002's is not.
        controller = DoorControllers.putInRange(SN, MAC, -50);
    }

    /**
     * Waits until the adapter exists and holds both stored devices, since the list loads after
     * setup.
     */
    private static ListView loaded(final ListView list) {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        return list;
    }

    /** Taps the device's row; the chooser lists the screens its functions and privilege allow. */
    private static ListView chooser(ListView devices, int row) {
        shadowOf(devices).performItemClick(row);
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    @Test
    public void deviceRowOffersAllowedScreensAndSetsTheControllersNetwork() {
        Act_AccessDevList screen = Robolectric.buildActivity(Act_AccessDevList.class).setup().get();
        ListView devices = loaded((ListView) screen.findViewById(R.id.access_dev_list));
        // Index of SN's row, and 1 - admin is the other one: if SN is listed second, admin is 1
        // and TK0000002 is row 0.
        int admin = SN.equals(((AccessDevBean) devices.getAdapter().getItem(0)).getDevSn()) ? 0 : 1;
        // TK0000002 offers two screens, matching its two functions temp_pwd and temp_qrcode.
        assertEquals(2, chooser(devices, 1 - admin).getAdapter().getCount());
        ListView screens = chooser(devices, admin);
        // SN offers five screens, one for each of its five functions.
        assertEquals(5, screens.getAdapter().getCount());
        // Entry 3 is expected to open ConfigDeviceIP for a result.
        shadowOf(screens).performItemClick(3);
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The screen is given the device by its MAC under this extra key.
        assertEquals(MAC, next.getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC"));
        ConfigDeviceIP ip = open(ConfigDeviceIP.class, next);

        type(ip, R.id.set_ip_address_edt, "127.0.0.20");
        type(ip, R.id.set_subnet_edt, "255.0.0.0");
        type(ip, R.id.set_gateway_edt, "127.0.0.1");
        type(ip, R.id.set_dns_edt, "127.0.0.1");
        clickForToast(ip.findViewById(R.id.set_ip_btn), R.string.activity_device_set_ip_success);
        Bundle config = controller.getIpConfig();
        assertEquals("127.0.0.20", config.getString("com.intelligoo.sdk.ConstantsUtils.STATIC_IP"));
        assertEquals("255.0.0.0", config.getString("com.intelligoo.sdk.ConstantsUtils.SUBNET_MASK"));

        type(ip, R.id.set_server_ip_edt, "127.0.0.1");
        // 99999999999 is too large for a port and must be refused with the parameter-error toast,
        // leaving the server setting unwritten.
        type(ip, R.id.set_server_port_edt, "99999999999");
        clickForToast(ip.findViewById(R.id.set_server_ip_btn), R.string.activity_device_param_error);
        type(ip, R.id.set_server_port_edt, "9100");
        clickForToast(ip.findViewById(R.id.set_server_ip_btn), R.string.activity_device_set_ip_success);
        // After a valid port, the controller holds the server IP and port 9100.
        assertEquals("127.0.0.1", controller.getServerConfig().getString("com.intelligoo.sdk.ConstantsUtils.SERVER_IP"));
        assertEquals(9100, controller.getServerConfig().getInt("com.intelligoo.sdk.ConstantsUtils.SERVER_PORT"));
    }

    @Test
    public void shakeDevicesChosenByTappingRowsAreSaved() {
        Act_SelectShakeDevice screen = Robolectric.buildActivity(Act_SelectShakeDevice.class).setup().get();
        ListView devices = loaded((ListView) screen.findViewById(R.id.listView));
        // Index of SN's row; the order from the database is not assumed.
        int row = SN.equals(((AccessDevBean) devices.getAdapter().getItem(0)).getDevSn()) ? 0 : 1;
        // The select buttons keep the screen open (and the server setting as it is) for more choices.
        screen.findViewById(R.id.btn_select_all).performClick();
        // Its save has answered once a task queued after it on the same executor has run.
        final boolean[] saved = {false};
        // SERIAL_EXECUTOR runs tasks in submission order, so this runnable runs only after the
        // save queued by select-all.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                saved[0] = true;
            }
        });
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved[0];
            }
        });
        // Runs the save's main-thread reply before the screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        // The select buttons must leave the server choice as it was.
        assertFalse(ApiUrls.useTestServer);
        // Select-none clears every choice, so tapping SN's row leaves only SN checked.
        screen.findViewById(R.id.btn_select_none).performClick();
        devices.getAdapter().getView(row, null, devices).performClick();
        assertTrue(((CheckBox) devices.getAdapter().getView(row, null, devices).findViewById(R.id.shake_dev_check)).isChecked());
        // The left header button closes the screen, which is when the choice is saved.
        screen.findViewById(R.id.left_layout).performClick();
        TestUtil.waitForFinish(screen);
        List<AccessDevBean> shaking = new AccessDevDao(RuntimeEnvironment.getApplication()).findShakeOpenDevices(USER);
        // Exactly one shake-open device is stored, and it is SN.
        assertEquals(1, shaking.size());
        assertEquals(SN, shaking.get(0).getDevSn());
    }
}
