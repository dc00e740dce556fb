/*
 * Exercises DMVPhoneModel's VoIP flow under Robolectric against the test server behind TestUtil
 * and TestBaseApplication. It covers login, outgoing and incoming calls to the account's door
 * stations, the blacklist, and pushed door-open requests shown in a preview. Each test logs in one
 * account and stores two stations in dev_list. A registered listener records every DMCallState in
 * order, so the assertions compare exact sequences. Activities are built by hand from the intents
 * the code starts. The main looper is drained explicitly, so states and screens appear only after
 * idle() or a wait.
 */
package com.veltebex.vphone.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.activity.TestBaseApplication;
import com.veltebex.topkeeper.activity.DmCallIncomingActivity;
import com.veltebex.topkeeper.activity.DmCallOutgoingActivity;
import com.veltebex.topkeeper.database.DatabaseHelper;
import com.veltebex.topkeeper.flutter.YJCallActivity;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.vphone.activity.DMPreviewActivity;
import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.util.OpenDoorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pushservice.PushService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DMVPhoneModelTest {
    /**
     * The account that setUp logs in with and stores the stations under.
     */
    private static final String USER = "13800000001";
    private Context context;
    /**
     * token_pwd from the app login. The VoIP login accepts it and answers any other password with
     * code 1020.
     */
    private String tokenPwd;
    /**
     * Every state the listener received, in arrival order. JUnit makes a fresh instance per test,
     * so each test starts with an empty list.
     */
    private final List<DMCallState> states = new ArrayList<>();
    /**
     * Registered in setUp and removed in tearDown, so the model never reports into a finished
     * test's list.
     */
    private final DMModelCallBack.DMCallStateListener recorder = new DMModelCallBack.DMCallStateListener() {
        @Override
        public void callState(DMCallState callState, String message) {
            states.add(callState);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The app login comes first because voipLogin needs the token_pwd it returns.
        tokenPwd = TestUtil.login(USER, "abc123").optString("token_pwd");
        // The account's stations, as the community download stores them.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Deleting first leaves exactly the two stations below under this account.
        db.delete("dev_list", "username=?", new String[]{USER});
        // The second argument is the device id that callAccount and the blacklist use. The third
        // is the number that receiveCall and server().visit use for the same station: 1001
        // resolves to 1栋门口机 and 1002 to 北门围墙机 in the tests below.
        TestUtil.storeStation(USER, "VS0000001", "1001", "1栋门口机", 30, 1);
        TestUtil.storeStation(USER, "VS0000002", "1002", "北门围墙机", 33, 2);
        DMVPhoneModel.addCallStateListener(recorder);
    }

    @After
    public void tearDown() {
        // The listener is removed before exit() so that states produced by shutting down are not
        // recorded. Idling afterwards runs whatever exit() posted before the test ends.
        DMVPhoneModel.removeCallStateListener(recorder);
        DMVPhoneModel.exit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in; the code the callback reported, the exception in result[1]. */
    private Object[] voipLogin(String password) {
        // result[0] holds the code boxed as an Integer, so null means the callback has not run
        // yet.
        final Object[] result = new Object[2];
        DMVPhoneModel.loginVPhoneServer(USER, password, 1, context, new DMModelCallBack.DMCallback() {
            @Override
            public void setResult(int errorCode, DMException e) {
                // Fails if one login reports twice.
                assertNull("one callback only", result[0]);
                // The result must be delivered on the main thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                result[0] = errorCode;
                result[1] = e;
            }
        });
        // The login answers asynchronously, so this blocks until the callback has stored a code.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result;
    }

    /**
     * Runs everything queued on the paused main looper. State callbacks reach the listener only
     * after this.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voipLoginSucceedsWithTheServerAndFailsWithADMExceptionOtherwise() {
        // The three logins trace the codes. A wrong password gives 1020 with a DMException. An
        // unreachable server gives -1 with a DMException. The real token gives 0 and no exception.
        Object[] wrong = voipLogin("not-the-token");
        assertEquals(1020, wrong[0]);
        assertTrue(wrong[1] instanceof DMException);
        // Before any successful login, callAccount refuses even a stored station with -1.
        assertEquals(-1, DMVPhoneModel.callAccount("VS0000001", 2));

        String server = AppConfig.getBaseUrl();
        // Points the app at a local port with no server, then restores the real URL so the third
        // login reaches it again.
        PreferenceUtils.putPreferenceInContext("switchServerUrl", "http://127.0.0.1:1", context);
        Object[] down = voipLogin(tokenPwd);
        PreferenceUtils.putPreferenceInContext("switchServerUrl", server, context);
        assertEquals(-1, down[0]);
        assertTrue(down[1] instanceof DMException);

        Object[] ok = voipLogin(tokenPwd);
        assertEquals(0, ok[0]);
        assertNull(ok[1]);
        // Even after a successful login, a device id that is not among the account's stations is
        // refused with -1.
        assertEquals(-1, DMVPhoneModel.callAccount("VS0000009", 2));
    }

    @Test
    public void callToAStationConnectsToTheInCallScreenWhichClosesOnHangUp() {
        voipLogin(tokenPwd);
        // The four-argument overload returns 0 at once, but OutgoingInit is delivered only once
        // the looper runs.
        assertEquals(0, DMVPhoneModel.callAccount("VS0000001", 2, context, "张伟"));
        assertTrue("states come after callAccount returns", states.isEmpty());
        // A second call while the first is still outgoing is refused with -1 and records no state.
        assertEquals(-1, DMVPhoneModel.callAccount("VS0000002", 2, context, "张伟"));
        idle();
        assertEquals(Arrays.asList(DMCallState.OutgoingInit), states);
        assertTrue(DMVPhoneModel.hasOutgoingCall());

        // Act_BlackList opens the outgoing screen on OutgoingInit.
        Intent calling = new Intent(context, DmCallOutgoingActivity.class).putExtra("display_name", "1栋门口机");
        DmCallOutgoingActivity outgoing = Robolectric.buildActivity(DmCallOutgoingActivity.class, calling).setup().get();
        // Advancing the clock by LinphoneManager.RING_MS lets the station answer. That adds
        // Connected, then StreamsRunning, and the outgoing screen hands over to YJCallActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LinphoneManager.RING_MS));
        assertEquals(Arrays.asList(DMCallState.OutgoingInit, DMCallState.Connected, DMCallState.StreamsRunning), states);
        assertTrue(outgoing.isFinishing());
        Intent inCall = shadowOf(outgoing).getNextStartedActivity();
        assertEquals(YJCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("1栋门口机", DMVPhoneModel.getCurConnDevice().dev_name);

        YJCallActivity call = Robolectric.buildActivity(YJCallActivity.class, inCall).setup().get();
        assertEquals("1栋门口机", ((TextView) call.findViewById(R.id.tv_display_name)).getText().toString());
        // The test reads the current setting first because the click flips it instead of setting a
        // fixed value.
        boolean speaker = DMVPhoneModel.isSpeakerEnable();
        call.findViewById(R.id.speaker).performClick();
        assertEquals(!speaker, DMVPhoneModel.isSpeakerEnable());
        call.findViewById(R.id.hang_up).performClick();
        idle();
        // Indices 0 to 2 hold OutgoingInit, Connected and StreamsRunning, so subList(3, 5) is what
        // hang-up added: CallEnd, then CallReleased.
        assertEquals(Arrays.asList(DMCallState.CallEnd, DMCallState.CallReleased), states.subList(3, 5));
        assertTrue(call.isFinishing());
        assertNull(DMVPhoneModel.getCurConnDevice());
    }

    @Test
    public void stationRingsThroughTheNotificationAndIsAnsweredIntoTheInCallScreen() throws Exception {
        voipLogin(tokenPwd);
        // Simulates station 1001 calling in. IncomingReceived is delivered only after idle().
        LinphoneManager.getInstance().receiveCall("1001");
        idle();
        assertEquals(Arrays.asList(DMCallState.IncomingReceived), states);
        assertTrue(DMVPhoneModel.hasIncomingCall());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ring notification's id is the IncomingReceived state's value().
        Notification notification = shadowOf(manager).getNotification(DMCallState.IncomingReceived.value());
        assertEquals("1栋门口机", notification.extras.getString(Notification.EXTRA_TITLE));

        // Sends the PendingIntent the way a tap would. The screen is started from the application,
        // hence the FLAG_ACTIVITY_NEW_TASK check.
        notification.contentIntent.send();
        idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DmCallIncomingActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        DmCallIncomingActivity incoming = Robolectric.buildActivity(DmCallIncomingActivity.class, opened).setup().get();
        assertEquals("1栋门口机", ((TextView) incoming.findViewById(R.id.tv_title)).getText().toString());
        incoming.findViewById(R.id.accept).performClick();
        idle();
        Intent inCall = shadowOf(incoming).getNextStartedActivity();
        assertEquals(YJCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("1栋门口机", inCall.getStringExtra("display_name"));
        // Answering adds Connected and StreamsRunning, clears the pending incoming call and
        // cancels the ring notification.
        assertEquals(Arrays.asList(DMCallState.IncomingReceived, DMCallState.Connected, DMCallState.StreamsRunning), states);
        assertFalse(DMVPhoneModel.hasIncomingCall());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void blacklistedStationIsRefusedWithoutRingingUntilRemoved() {
        // Blacklisting works before the VoIP login, and the list is kept by device id.
        DMVPhoneModel.addAccountToBlackList(context, "VS0000001", 2);
        assertEquals(Arrays.asList("VS0000001"), DMVPhoneModel.getBlackList(context));
        voipLogin(tokenPwd);

        // The call arrives by number 1001 but is matched to the blacklisted VS0000001. It leaves
        // no state, no pending call and no notification.
        LinphoneManager.getInstance().receiveCall("1001");
        idle();
        assertTrue(states.isEmpty());
        assertFalse(DMVPhoneModel.hasIncomingCall());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // After removal, the very same call rings normally.
        DMVPhoneModel.removeAccountFromBlackList(context, "VS0000001");
        assertTrue(DMVPhoneModel.getBlackList(context).isEmpty());
        LinphoneManager.getInstance().receiveCall("1001");
        idle();
        assertEquals(Arrays.asList(DMCallState.IncomingReceived), states);
    }

    /**
     * Preview handling may start the activity after deliver returns, so this waits. The assignment
     * inside the condition keeps the intent that ended the wait.
     */
    private Intent nextStarted() {
        final Intent[] next = new Intent[1];
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    @Test
    public void pushedDoorOpenRequestOfAStationShowsThePreviewWhichOpensTheDoorOrIgnoresIt() {
        voipLogin(tokenPwd);
        // VS0000003 is not a station of this account: its request is dropped.
        PushService.deliver(context, TestBaseApplication.server().visit("VS0000003"));
        // This station is named by its number and resolves to 北门围墙机.
        PushService.deliver(context, TestBaseApplication.server().visit("1002"));
        // VS0000003 started nothing, so the first started intent is the preview for 1002.
        Intent intent = nextStarted();
        assertEquals(DMPreviewActivity.class.getName(), intent.getComponent().getClassName());
        final DMPreviewActivity preview = Robolectric.buildActivity(DMPreviewActivity.class, intent).setup().get();
        // The preview opens an OpenDoorDialog during setup. Its snapshot must already be in the
        // image view.
        OpenDoorDialog dialog = (OpenDoorDialog) ShadowDialog.getLatestDialog();
        assertEquals("北门围墙机", ((TextView) dialog.findViewById(R.id.tv_dev_name)).getText().toString());
        assertNotNull(((ImageView) dialog.findViewById(R.id.iv_snapshot)).getDrawable());
        dialog.findViewById(R.id.btn_open).performClick();
        // Opening the door finishes the preview and toasts success, possibly later, so the test
        // waits for both.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview.isFinishing() && ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(context.getString(R.string.dm_open_succeed), ShadowToast.getTextOfLatestToast());

        // This time the push names the station by device id, and it is still accepted.
        PushService.deliver(context, TestBaseApplication.server().visit("VS0000001"));
        DMPreviewActivity second = Robolectric.buildActivity(DMPreviewActivity.class, nextStarted()).setup().get();
        ((OpenDoorDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_refuse).performClick();
        assertTrue(second.isFinishing());
        // Still one toast, so refusing shows none of its own.
        assertEquals(1, ShadowToast.shownToastCount());
        // Refusing starts no further activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
