/*
 * Robolectric tests of the local database DAOs on the application context: user rows across
 * repeated logins, IP and server configuration, device lookups, open records, rooms, video devices
 * read through CallManager, and messages grouped by sender. Each test writes through one DAO and
 * reads back through the same DAO or a related one, checking merge, default and empty-result
 * rules, such as merged fields on save, empty strings for unset fields, and null or empty results
 * for an unknown user.
 */
package com.veltebex.topkeeper.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.MessageBean;
import com.veltebex.topkeeper.bean.RecordBean;
import com.veltebex.topkeeper.bean.RoomBean;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the bean a login would save; only name and token vary, so a second call with a new
     * token simulates logging in again.
     */
    private UserBean loginBean(String name, String token) {
        UserBean user = new UserBean();
        user.setUserName(name);
        user.setPassWord("pw");
        user.setToken_pwd(token);
        user.setClientID("c-1");
        return user;
    }

    @Test
    public void userSavedAtLoginKeepsFaceAndSwitchesOnTheNextLogin() {
        UserDao dao = new UserDao(context);
        // The stored row is read back, given a face path and shake settings, and saved again, as
        // the app does after login.
        dao.saveUser(loginBean("13800000001", "t1"));
        UserBean stored = dao.findUserByName("13800000001");
        stored.setFace("/faces/1.jpg");
        stored.setShake_open(UserBean.SHAKE_ON);
        stored.setShake_open_progress(20);
        dao.saveUser(stored);

        // A second login with a new token must replace the token but keep the face and shake
        // settings, so saveUser merges these fields into an existing row.
        dao.saveUser(loginBean("13800000001", "t2"));

        UserBean again = dao.getUser("13800000001");
        assertEquals("t2", again.getToken_pwd());
        assertEquals("/faces/1.jpg", again.getFace());
        assertEquals(UserBean.SHAKE_ON, again.getShake_open());
        // getShakeDistance returns the progress value saved above, 20.
        assertEquals(20, dao.getShakeDistance("13800000001"));

        // Saving null for the face clears it, so null is stored as given and not treated as "keep
        // the old value".
        again.setFace(null);
        dao.saveUser(again);
        assertNull(dao.findUser("13800000001").getFace());
        assertNull(dao.findUser("nobody"));
    }

    @Test
    public void ipAndServerConfigAreReadBackWithoutNulls() {
        UserDao dao = new UserDao(context);
        // With no user row, getIpConfig returns null and not an empty map.
        assertNull(dao.getIpConfig("13800000002"));
        dao.saveUser(loginBean("13800000002", "t"));
        dao.saveServerConfig("13800000002", "10.0.0.9", "9000");
        Map<String, String> ip = dao.getIpConfig("13800000002");
        // A field never set reads back as an empty string, not null.
        assertEquals("", ip.get("static_ip"));
        assertEquals("9000", dao.getServerConfig("13800000002").get("device_server_port"));
    }

    @Test
    public void deviceSavedIsFoundByUserSerialAndMacAndItsInfoIsKept() {
        AccessDevBean bean = new AccessDevBean();
        bean.setUsername("u1");
        bean.setDevSn("SN0001");
        bean.setDevMac("AA:BB:CC:00:00:01");
        bean.setDevName("1号门");
        bean.setStartDate("20240101000000");
        bean.setEndDate("20991231000000");
        bean.setFunction("temp_pwd,modify_pwd");
        AccessDevDao dao = new AccessDevDao(context);
        dao.saveDevice(bean);
        final AccessDevDao finder = dao;
        // Polls until the saved device can be found before asserting on it.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finder.findDevice("u1", "SN0001") != null;
            }
        });
        assertEquals("1号门", dao.findDevice("u1", "SN0001").getDevName());
        assertEquals("SN0001", dao.findByMac("u1", "AA:BB:CC:00:00:01").getDevSn());
        assertEquals(1, dao.findByUsername("u1").size());
        // getDevFuncMap turns the comma-separated function list into a map keyed by feature; a
        // null list gives an empty map.
        assertTrue(AccessDevBean.getDevFuncMap(dao.findByUsername("u1").get(0).getFunction()).containsKey("modify_pwd"));
        assertTrue(AccessDevBean.getDevFuncMap(null).isEmpty());

        // saveDevInfo takes the account from the "username" preference, so it is set first.
        PreferenceUtils.putPreferenceInContext("username", "u1", context);
        // An existing serial has its name updated; a new serial gets a row, even with a null
        // company value.
        dao.saveDevInfo("SN0001", "北门", "cuihu", 2);
        dao.saveDevInfo("SN0002", "南门", null, 1);
        assertEquals("北门", dao.findDevice("u1", "SN0001").getDevName());
        assertEquals("南门", dao.findDevice("u1", "SN0002").getDevName());
    }

    @Test
    public void openRecordSavedIsListedForItsUser() {
        RecordBean record = new RecordBean();
        record.setDevSn("SN0001");
        record.setDevMac("AA:BB:CC:00:00:01");
        record.setDevName("1号门");
        record.setEventTime("20240501120000");
        record.setOpUser("u1");
        RecordDao dao = new RecordDao(context);
        dao.saveRecord(record);
        List<RecordBean> records = dao.getRecordsByUser("u1");
        assertEquals(1, records.size());
        assertEquals("1号门", records.get(0).getDevName());
        // A user with no records gets null, not an empty list.
        assertNull(dao.getRecordsByUser("u2"));
    }

    @Test
    public void roomSavedIsListed() {
        RoomBean room = new RoomBean();
        room.community_code = "C01";
        room.room_id = "R101";
        room.room_name = "101室";
        RoomDao dao = new RoomDao(context);
        // Saving the same room twice still leaves one row.
        dao.saveRoom(room);
        dao.saveRoom(room);
        assertEquals(1, dao.findAll().size());
        assertEquals("101室", dao.findAll().get(0).room_name);
    }

    @Test
    public void videoDeviceIsListedForItsUserOnly() {
        ContentValues values = new ContentValues();
        values.put("username", "u1");
        values.put("dev_name", "单元门口机");
        values.put("dev_sn", "V0001");
        values.put("dev_type", 30);
        // Inserts a raw dev_list row with type 30, which CallManager lists as a video device for
        // u1 and not for another user.
        DatabaseHelper.getInstance(context).getWritableDatabase().insert("dev_list", null, values);
        CallManager calls = new CallManager(context);
        assertEquals("V0001", calls.findDevKeys("u1").get(0).getDev_sn());
        assertTrue(calls.getDevKeys("u2").isEmpty());
    }

    private MessageBean message(String sender, String time, String content) {
        MessageBean bean = new MessageBean();
        bean.setUsername("u1");
        bean.setSender(sender);
        bean.setSendTime(time);
        bean.setContent(content);
        return bean;
    }

    @Test
    public void messagesAreGroupedBySenderWithUnreadCounts() {
        MessageDao dao = new MessageDao(context);
        dao.saveMessage(message("物业", "2024-05-01 10:00", "停水通知"));
        dao.saveMessage(message("物业", "2024-05-02 10:00", "停电通知"));
        dao.saveMessage(message("门卫", "2024-05-03 10:00", "快递到了"));

        assertEquals(2, dao.queryContacts("u1").size());
        // Contacts come back newest first: the sender of the latest message is at index 0.
        assertEquals("门卫", dao.queryContacts("u1").get(0));
        // Both messages from the one sender start unread.
        assertEquals(2, dao.countUnread("物业"));
        // Messages for a sender are also newest first.
        assertEquals("停电通知", dao.queryMessages("u1", "物业").get(0).getContent());

        // markAsRead zeroes that sender's unread count; deleteContact then removes the sender from
        // the contact list.
        dao.markAsRead("物业");
        assertEquals(0, dao.countUnread("物业"));
        dao.deleteContact("u1", "物业");
        assertEquals(1, dao.queryContacts("u1").size());
        assertTrue(dao.getMessages("u2", "门卫").isEmpty());
    }
}
