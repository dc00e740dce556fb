/*
 * Robolectric tests for the visitor pass, notices and the message contacts, each run against the
 * app server. The visitor-pass test stores the server's door list through AccessDevDao, picks a
 * door on the device screen, views its details, and returns the pick as an activity result. It
 * then generates a password and shares and copies its link. The notice test lists notices and
 * opens one, including a start date in another form. The message test fires the TimerMsgReceiver
 * alarm to fetch messages, checks the unread badges, deletes a contact and reloads the list after
 * the screen is restarted.
 */
package com.veltebex.topkeeper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.MessageBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.MessageDao;
import com.veltebex.topkeeper.fragment.MsgActivity;
import com.veltebex.topkeeper.receiver.TimerMsgReceiver;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.view.UnreadBadgeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VisitorNoticeMessageTest {

    /**
     * Account the tests sign in as; the doors, notices and messages asserted below are the
     * server's data for it.
     */
    private static final String USER = "13800000001";
    /**
     * Application context used for the DAOs and the clipboard and alarm services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Measures and lays out the list at an exact 1080x1920 before each lookup, because
     * findViewHolderForAdapterPosition returns holders only for items laid out; a position outside
     * that area yields null and the call fails.
     */
    private View holderView(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void visitorPassForADoorIsSentAndSharedWithTheServersPassword() throws Exception {
        TestUtil.Reply info = new TestUtil.Reply();
        // The device request needs the client_id from the login reply.
        HttpUtils.fetchDeviceInfo(info, TestUtil.login(USER, "abc123").optString("client_id"));
        // The doors come from the reply's data.access_dev_table array, one JSON object per door.
        JSONArray doors = info.await().getJSONObject("data").getJSONArray("access_dev_table");
        final AccessDevDao dao = new AccessDevDao(app);
        for (int i = 0; i < doors.length(); i++) {
            JSONObject d = doors.getJSONObject(i);
            AccessDevBean bean = new AccessDevBean();
            bean.setUsername(USER);
            bean.setDevSn(d.getString("devSn"));
            bean.setDevMac(d.getString("devMac"));
            bean.setDevName(d.getString("devName"));
            bean.setDevType(d.getInt("devType"));
            bean.setPrivilege(d.getInt("privilege"));
            bean.setStartDate(d.getString("startDate"));
            bean.setEndDate(d.getString("endData"));
            bean.setFunction(d.getString("function"));
            bean.setEnable(d.getInt("enable"));
            dao.saveDevice(bean);
        }
        // Copied into a final local for the anonymous class; the wait polls until the stored rows
        // for USER match the server's door count.
        final int count = doors.length();
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dao.findByUsername(USER).size() == count;
            }
        });

        Act_VisitorPass pass = Robolectric.buildActivity(Act_VisitorPass.class).setup().get();
        // Asking for a password before any door is chosen must only toast a request to choose a
        // device.
        pass.findViewById(R.id.btn_get_pwd).performClick();
        TestUtil.waitForToast("请选择门禁设备");
        pass.findViewById(R.id.tv_select_device).performClick();
        // The picker is started for a result; its intent is reused both to build the picker and,
        // below, to match the returned result.
        ShadowActivity.IntentForResult pick = shadowOf(pass).getNextStartedActivityForResult();
        Act_VisitorPassDevice devices = Robolectric.buildActivity(Act_VisitorPassDevice.class, pick.intent).setup().get();
        RecyclerView list = (RecyclerView) devices.findViewById(R.id.recyList);
        int position = 0;
        while (!"TK0000001".equals(((AccessDevBean) holderView(list, position).getTag()).getDevSn())) position++;
        // The explain icon opens that door's details instead of selecting it.
        holderView(list, position).findViewById(R.id.iv_item_explain).performClick();
        Activity details = Robolectric.buildActivity(Act_Device_Details.class, shadowOf(devices).getNextStartedActivity()).setup().get();
        assertEquals("TK0000001", ((TextView) details.findViewById(R.id.tv_device_serial)).getText().toString());
        assertEquals("有效期至：2099-12-31 23:59", ((TextView) details.findViewById(R.id.tv_effective_date)).getText().toString());
        // Tapping the row itself selects the door and sets RESULT_OK with a result intent.
        holderView(list, position).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        // Hands the picker's result intent to the pass screen, as if the user had returned from
        // the picker.
        shadowOf(pass).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(devices).getResultIntent());

        assertEquals("TK0000001", ((TextView) pass.findViewById(R.id.tv_select_device)).getText().toString());
        ((EditText) pass.findViewById(R.id.et_visitor_name)).setText("王芳");
        ((Spinner) pass.findViewById(R.id.sp_validity)).setSelection(1);
        pass.findViewById(R.id.btn_get_pwd).performClick();
        final ShadowActivity shadowPass = shadowOf(pass);
        final Intent[] started = new Intent[1];
        // Polls because the password comes through the server; other started activities are
        // consumed and skipped until one for Act_Share appears.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowPass.getNextStartedActivity();
                return started[0] != null && started[0].getComponent().getClassName().equals(Act_Share.class.getName());
            }
        });
        Intent share = started[0];
        String pwd = share.getStringExtra("pwd");
        // The password must be exactly six digits; it is also the failure message.
        assertTrue(pwd, pwd.matches("\\d{6}"));
        assertEquals("王芳", share.getStringExtra("authName"));
        // The shared link carries the same password and the chosen door's serial as query values.
        assertTrue(share.getStringExtra("link").contains("code=" + pwd + "&dev_sn=TK0000001"));

        Act_Share shareScreen = Robolectric.buildActivity(Act_Share.class, share).setup().get();
        assertEquals(pwd, ((TextView) shareScreen.findViewById(R.id.tv_visitor_pwd)).getText().toString());
        // Position 2 of the share targets is expected to be QQ.
        View qq = holderView((RecyclerView) shareScreen.findViewById(R.id.rv_share), 2);
        assertEquals("QQ", ((TextView) qq.findViewById(R.id.item_tv)).getText().toString());
        qq.findViewById(R.id.item_iv).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The send may be wrapped in a chooser; if so, the real ACTION_SEND intent is its
        // EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(pwd));

        // Copying puts the very link from the share intent on the clipboard.
        shareScreen.findViewById(R.id.btn_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(share.getStringExtra("link"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void noticesAreListedAndOneOpens() {
        // Signs in first so the notice screen can request the account's notices.
        TestUtil.login(USER, "abc123");
        Act_Notice notice = Robolectric.buildActivity(Act_Notice.class).setup().get();
        final ListView list = (ListView) notice.findViewById(R.id.lv_notice);
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The server holds three notices for this account.
                return list.getAdapter().getCount() == 3;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("消防演练", ((TextView) row.findViewById(R.id.tv_notice_name)).getText().toString());
        // Clicking the first row starts the detail screen, whose intent is reused below.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(notice).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(Act_NoticeDetail.class, open).setup().get();
        assertEquals("3月15日10:00在小区中心广场举行消防演练，欢迎业主参加。", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("2025-03-10 10:00:00", ((TextView) detail.findViewById(R.id.tv_start_date)).getText().toString());

        // A date in another form is shown as it came rather than ending the screen.
        open.putExtra("start_date", "2025-03-10");
        detail = Robolectric.buildActivity(Act_NoticeDetail.class, open).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.tv_start_date)).getText().toString().startsWith("2025-03-10"));
    }

    @Test
    public void messageIsFetchedListedReadAndItsSenderDeleted() throws Exception {
        String clientId = TestUtil.login(USER, "abc123").optString("client_id");
        ActivityController<ContactsActivity> screen = Robolectric.buildActivity(ContactsActivity.class).setup();
        final ContactsActivity contacts = screen.get();
        // startTimer schedules an alarm, and firing it at once runs the message fetch without
        // waiting for its interval.
        TimerMsgReceiver.startTimer(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        final ListView[] list = new ListView[1];
        // Polls because the fetch answers asynchronously; two contacts are expected from the
        // server's messages.
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list[0] = (ListView) contacts.findViewById(R.id.frag_contacts_list);
                return list[0].getAdapter().getCount() == 2;
            }
        });
        // Delivered messages are acknowledged: the server holds none for the account any more.
        TestUtil.Reply pending = new TestUtil.Reply();
        // Asking the server again for pending messages returns none, which shows that the fetch
        // acknowledged what it delivered.
        HttpUtils.fetchRtDatas("zh", clientId, pending);
        assertEquals(0, pending.await().getJSONArray("data").length());
        // Ending the timer cancels its alarm, so none is left scheduled.
        TimerMsgReceiver.endTimer(app, TimerMsgReceiver.END);
        assertNull(alarms.peekNextScheduledAlarm());

        ViewGroup row = (ViewGroup) list[0].getAdapter().getView(0, null, list[0]);
        assertEquals("1栋门口机", ((TextView) row.findViewById(R.id.frag_msg_name)).getText().toString());
        // The unread badge is read as the row's last child view.
        UnreadBadgeView badge = (UnreadBadgeView) row.getChildAt(row.getChildCount() - 1);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Opening a contact hides its own badge, and a row rebound to a read contact shows none.
        ViewGroup other = (ViewGroup) list[0].getAdapter().getView(1, null, list[0]);
        UnreadBadgeView otherBadge = (UnreadBadgeView) other.getChildAt(other.getChildCount() - 1);
        row.performClick();
        MessageDao messages = new MessageDao(app);
        assertEquals(0, messages.countUnread("1栋门口机"));
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(View.VISIBLE, otherBadge.getVisibility());
        // Rebinding position 0 into the other row's view hides that view's badge, because position
        // 0 is now read.
        list[0].getAdapter().getView(0, other, list[0]);
        assertEquals(View.GONE, otherBadge.getVisibility());
        Intent open = shadowOf(contacts).getNextStartedActivity();
        MsgActivity conversation = Robolectric.buildActivity(MsgActivity.class, open).setup().get();
        ListView messageList = (ListView) conversation.findViewById(R.id.msg_list);
        View message = messageList.getAdapter().getView(0, null, messageList);
        assertEquals("有访客在1栋门口呼叫您。", ((TextView) message.findViewById(R.id.tv_msg_content)).getText().toString());

        // A long click opens the delete dialog, and its positive button removes the contact's
        // messages.
        row.performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the database and the adapter are left with one contact.
        assertEquals(1, messages.queryContacts(USER).size());
        assertEquals(1, list[0].getAdapter().getCount());

        // Back on the list after a chat, a message that came meanwhile is listed.
        screen.pause().stop();
        MessageBean late = new MessageBean();
        late.setUsername(USER);
        late.setSender("2栋门口机");
        late.setSendTime("2025-03-03 08:00:00");
        messages.saveMessage(late);
        // Restarting and resuming must reload from the database, so the list holds the new sender
        // alongside the remaining contact.
        screen.restart().resume();
        assertEquals(2, list[0].getAdapter().getCount());
    }
}
