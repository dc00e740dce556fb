/*
 * Drives the door-opening facade against simulated controllers. Each test logs in, waits until the
 * community's doors and stations are stored, puts controllers in range with given signal
 * strengths, then checks which controllers were opened, what result code came back and what was
 * recorded. The code and error arrays carry the scan callback's result out of the anonymous
 * callback, with Integer.MIN_VALUE meaning that no result has arrived yet.
 */
package com.veltebex.topkeeper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.intelligoo.sdk.BluetoothLeService;
import com.intelligoo.sdk.DoorControllers;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.bean.RecordBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.database.RecordDao;
import com.veltebex.topkeeper.service.AutoOpenService;
import com.veltebex.topkeeper.service.ShakeOpenService;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DoorKeyManagerTest {

    private static final String USER = "13800000001";
    /**
     * Broadcast action the tests wait for as the sign that the community fetch has finished.
     */
    private static final String CHANGED = "com.intelligoo.activity.TimerMsgReceiver.VIDEO_DEVICE_CHANGED_EXTRA";

    private Application app;
    private AccessDevDao doors;
    /**
     * One-element arrays so the anonymous callback can write them; MIN_VALUE is the not-yet-called
     * mark that scan resets and then polls for.
     */
    private final int[] code = {Integer.MIN_VALUE};
    private final DMException[] error = {null};

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Empties the simulated range so controllers placed by an earlier test do not answer in
        // this one.
        DoorControllers.clear();
        doors = new AccessDevDao(app);
    }

    /** Logs in as LoginActivity does, then fetches the community as LoginServer does. */
    private void loginAndRegister() {
        // The client id from the login reply starts the session; the stored doors are read only
        // after the change broadcast arrives.
        String clientId = TestUtil.login(USER, "abc123").optString("client_id");
        DeviceManagerFacade.registerSession(app, clientId);
        DeviceManagerFacade.unregisterSession(app, clientId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if (CHANGED.equals(intent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void oneKeyOpen() {
        // A threshold of -120 is below every signal strength these tests use, so a controller's
        // strength never keeps it from being chosen.
        scan(-120, OpenModel.NORMAL);
    }

    private void scan(int threshold, OpenModel openModel) {
        // Reset first, so a result left from an earlier scan is not taken as this one's.
        code[0] = Integer.MIN_VALUE;
        DeviceManagerFacade.startScan(threshold, 1000, openModel, new DMModelCallBack.DMCallback() {
            @Override
            public void setResult(int errorCode, DMException e) {
                code[0] = errorCode;
                error[0] = e;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return code[0] != Integer.MIN_VALUE;
            }
        });
    }

    private AccessDevBean door(String sn) {
        return doors.findDevice(USER, sn);
    }

    private static void waitFor(Callable<Boolean> condition) {
        TestUtil.waitFor(condition);
    }

    @Test
    public void loginFetchesTheCommunityAndOneKeyOpensTheNearestValidDoor() {
        loginAndRegister();
        List<AccessDevBean> held = doors.findByUsername(USER);
        // The account holds three doors and two call stations in the stub community.
        assertEquals(3, held.size());
        assertEquals("A1B2C3D4E5F6", door("TK0000001").getSectionkey());
        List<DevKeyBean> stations = new CallManager(app).getDevKeys(USER);
        assertEquals(2, stations.size());
        assertEquals("1001", stations.get(0).getDev_voip_account());

        DoorControllers.putInRange("TK0000001", "AA:BB:CC:DD:EE:01", -70);
        DoorControllers.putInRange("TK0000002", "AA:BB:CC:DD:EE:02", -55);
        // TK0000002 at -55 is stronger than TK0000001 at -70, so it is the only one opened.
        oneKeyOpen();
        assertEquals(0, code[0]);
        assertNull(error[0]);
        assertEquals(1, DoorControllers.get("TK0000002").getOpenCount());
        assertEquals(0, DoorControllers.get("TK0000001").getOpenCount());
        TestUtil.waitForToast("开门成功");
        final RecordDao records = new RecordDao(app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<RecordBean> list = records.getRecordsByUser(USER);
                // Waits until the newest record's upload flag drops to 0, leaving the pending
                // state.
                return list != null && list.get(0).getUpload() == 0;
            }
        });
        assertEquals("TK0000002", records.getRecordsByUser(USER).get(0).getDevSn());
        assertEquals(0, records.getRecordsByUser(USER).get(0).getOpRet());
        // Action time is in seconds and may differ from the test clock by up to 60.
        assertEquals(System.currentTimeMillis() / 1000, records.getRecordsByUser(USER).get(0).getActionTime(), 60);

        DoorControllers.clear();
        oneKeyOpen();
        // -106 together with an exception is the result when no controller is in range.
        assertEquals(-106, code[0]);
        assertNotNull(error[0]);
        TestUtil.waitForToast("附近没有扫描到设备");

        DoorControllers.putInRange("TK0000003", "AA:BB:CC:DD:EE:03", -40);
        oneKeyOpen();
        // TK0000003 is in range and the nearest, yet its key has expired, so the scan fails
        // without opening it.
        assertTrue(code[0] != 0);
        assertEquals(0, DoorControllers.get("TK0000003").getOpenCount());
        TestUtil.waitForToast("钥匙已过期");
    }

    @Test
    public void shakeOpensOnlyTheDoorChosenForShake() {
        loginAndRegister();
        final boolean[] saved = {false};
        // The listener fires once the shake choice is saved, and the shake below must wait for
        // that.
        doors.setListener(new AccessDevDao.AccessDevCallback() {
            @Override
            public void onUpdated() {
                saved[0] = true;
            }
        });
        AccessDevBean chosen = door("TK0000002");
        chosen.setShakeOpen(1);
        List<AccessDevBean> choice = new ArrayList<AccessDevBean>();
        choice.add(chosen);
        doors.updateShakeOpen(choice);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return saved[0];
            }
        });
        // TK0000001 is nearer but not chosen for shake, so only TK0000002 may open.
        DoorControllers.putInRange("TK0000001", "AA:BB:CC:DD:EE:01", -50);
        DoorControllers.putInRange("TK0000002", "AA:BB:CC:DD:EE:02", -70);

        // Binding BluetoothLeService hands back the binder of a service that Robolectric builds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // The service is started with a distance extra of 40 before the shake event is sent, since
        // the event is delivered only to listeners present at that moment.
        Robolectric.buildService(ShakeOpenService.class, new Intent().putExtra("distance", 40)).create().startCommand(0, 1);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{15f, 12f, 9.8f}).setTimestamp(1L).build());

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DoorControllers.get("TK0000002").getOpenCount() == 1;
            }
        });
        assertEquals(0, DoorControllers.get("TK0000001").getOpenCount());
    }

    @Test
    public void openWhenNearOpensTheAccountsUsableDoorInRangeAboveTheThreshold() {
        loginAndRegister();
        DoorControllers.putInRange("TK0000001", "AA:BB:CC:DD:EE:01", -60);
        // the account's expired controller, nearer
        DoorControllers.putInRange("TK0000003", "AA:BB:CC:DD:EE:03", -45);
        // Threshold -55: TK0000003 at -45 passes it but its key has expired, and TK0000001 at -60
        // falls below it, so no door is usable and the scan gives -106.
        scan(-50 - 5, OpenModel.AUTOOPEN);
        assertEquals(-106, code[0]);
        assertEquals(0, DoorControllers.get("TK0000001").getOpenCount());

        // The auto-open service, given distance 25, then opens TK0000001 without any scan call,
        // and the expired TK0000003 stays shut.
        ServiceController<AutoOpenService> service = Robolectric.buildService(AutoOpenService.class,
                new Intent().putExtra("distance", 25)).create().startCommand(0, 1);
        final RecordDao records = new RecordDao(app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<RecordBean> list = records.getRecordsByUser(USER);
                return DoorControllers.get("TK0000001").getOpenCount() == 1 && list != null;
            }
        });
        assertEquals("TK0000001", records.getRecordsByUser(USER).get(0).getDevSn());
        assertEquals(0, DoorControllers.get("TK0000003").getOpenCount());
        // Destroyed so the service stops running once the test ends.
        service.destroy();
    }
}
