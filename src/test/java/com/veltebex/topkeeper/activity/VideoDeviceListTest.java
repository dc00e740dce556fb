/*
 * Robolectric tests that drive the video-device screens against the app server: the list with
 * search, call, remote open and blacklist, two overlapping reloads, the ringing screen, the
 * community tab's call button and the station grid. Before each test, the account logs in through
 * TestUtil and then into the VoIP model, and the test waits until that login's callback reports 0.
 * After each test, any call is refused, the model is exited and the main looper is drained. The
 * helpers pulledList, row and waitForCount let a test trigger the pull, find a row by serial and
 * poll until an adapter holds an exact count.
 */
package com.veltebex.topkeeper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.flutter.YJCallActivity;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The video-device list (search, call, remote open, blacklist) and the call grid, against the app server. */
@RunWith(RobolectricTestRunner.class)
public class VideoDeviceListTest {
    /**
     * Account every test signs in as; the station rows and toasts asserted below belong to it on
     * the server.
     */
    private static final String USER = "13800000001";
    private Context context;

    @Before
    public void logIn() {
        context = RuntimeEnvironment.getApplication();
        String token = TestUtil.login(USER, "abc123").optString("token_pwd");
        // Starts at 1 so the wait below ends only once the callback has written 0; any other code
        // it reports keeps the wait polling.
        final int[] voip = {1};
        DMVPhoneModel.loginVPhoneServer(USER, token, 1, context, new DMModelCallBack.DMCallback() {
            @Override
            public void setResult(int code, DMException e) {
                voip[0] = code;
            }
        });
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return voip[0] == 0;
            }
        });
    }

    @After
    public void hangUp() {
        // Declines any call still ringing or connected before the model exits, then runs the
        // main-thread work these steps posted so none of it reaches the next test.
        DMVPhoneModel.refuseCall();
        DMVPhoneModel.exit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for an exact count: waitForCount(list, 2) keeps waiting while the adapter holds 0, 1
     * or 3 rows.
     */
    private static void waitForCount(final AdapterView<?> view, final int count) {
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getCount() == count;
            }
        });
    }

    /** The account's stations are stored by a pull, whose broadcast reloads the list. */
    private ListView pulledList(Act_BlackList screen) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The list must start empty, which shows that the stations arrive only through the pull
        // and its broadcast.
        assertEquals(0, list.getCount());
        ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).pullDownToRefresh();
        // The pull is expected to store this account's two stations, VS0000001 and VS0000002.
        waitForCount(list, 2);
        return list;
    }

    /**
     * Scans the adapter items linearly for a matching getDev_sn and builds a new row view with no
     * recycled view, so each call returns a fresh view carrying the adapter's click listeners; an
     * absent serial fails the test.
     */
    private static View row(ListView list, String sn) {
        for (int i = 0; i < list.getCount(); i++) {
            if (sn.equals(((DevKeyBean) list.getAdapter().getItem(i)).getDev_sn())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(sn + " not listed");
    }

    @Test
    public void pulledStationsAreListedBlacklistedAndOpenedOnlyWhenTheAccountHoldsThem() {
        Act_BlackList screen = Robolectric.buildActivity(Act_BlackList.class).setup().get();
        ListView list = pulledList(screen);
        assertEquals("1栋门口机", ((TextView) row(list, "VS0000001").findViewById(R.id.text_title)).getText().toString());
        // Only checks that the second pulled station is listed.
        row(list, "VS0000002");

        // The same checkbox is clicked twice: the first click adds the station to the blacklist
        // and the second removes it, leaving it empty.
        View blacklist = row(list, "VS0000001").findViewById(R.id.checkbox_operate_data);
        blacklist.performClick();
        // The blacklist is read straight after the click, and only the toast is waited for.
        assertEquals(Arrays.asList("VS0000001"), DMVPhoneModel.getBlackList(context));
        TestUtil.waitForToast("1栋门口机" + context.getString(R.string.join_blacklist));
        blacklist.performClick();
        assertTrue(DMVPhoneModel.getBlackList(context).isEmpty());

        // A freshly built row is used because the earlier one was only read for its checkbox.
        row(list, "VS0000001").findViewById(R.id.iv_remote).performClick();
        TestUtil.waitForToast(context.getString(R.string.open_remote_device_success));

        // A station of another account, held in this one's list: searched for, then refused by the server.
        TestUtil.storeStation(USER, "VS0000003", "1003", "2栋门口机", 35, 3);
        ((EditText) ((ViewGroup) screen.findViewById(R.id.searchview)).getChildAt(0)).setText("VS0000003");
        // Typing the serial into the search field narrows the list to the single stored station.
        waitForCount(list, 1);
        row(list, "VS0000003").findViewById(R.id.iv_remote).performClick();
        TestUtil.waitForToast(context.getString(R.string.open_remote_device_failed));
    }

    @Test
    public void devicesChangedTwiceWhileListedAreLaidOutAndListedOnce() {
        Act_BlackList screen = Robolectric.buildActivity(Act_BlackList.class).setup().get();
        ListView list = pulledList(screen);
        // Two device-changed broadcasts, the second while the first one's load runs, then a layout pass.
        Intent changed = new Intent("com.intelligoo.activity.TimerMsgReceiver.VIDEO_DEVICE_CHANGED_EXTRA");
        for (int i = 0; i < 2; i++) {
            // Calls each registered receiver directly rather than sending the broadcast, so both
            // onReceive calls happen back to back before the first load can finish.
            for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changed)) {
                receiver.onReceive(screen, changed);
            }
        }
        // The layout pass runs while both loads are still pending.
        list.layout(0, 0, 480, 800);
        // Both loads have answered once a task queued after them on the same executor has run.
        final boolean[] loaded = {false};
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this runnable runs only
        // after the two loads queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                loaded[0] = true;
            }
        });
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0];
            }
        });
        // Delivers the loads' results that were posted to the main thread before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows rather than four: the second load must not add the stations a second time.
        assertEquals(2, list.getCount());
    }

    @Test
    public void callFromTheListRingsOnTheOutgoingScreenAndConnectsToTheCallScreenAfterAPause() {
        Act_BlackList screen = Robolectric.buildActivity(Act_BlackList.class).setup().get();
        row(pulledList(screen), "VS0000001").findViewById(R.id.iv_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued so assertOutgoing can consume it; the assertNull then
        // proves the click started only one activity.
        Intent outgoing = shadowOf(screen).peekNextStartedActivity();
        assertOutgoing(screen, "1栋门口机");
        assertNull(shadowOf(screen).getNextStartedActivity());

        ActivityController<DmCallOutgoingActivity> ringing = Robolectric.buildActivity(DmCallOutgoingActivity.class, outgoing).setup();
        // The ringing screen is paused and resumed before its delay runs out, and the call must
        // still connect afterwards.
        ringing.pause().resume();
        // Advancing the main looper by exactly RING_MS lets the ring delay elapse without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LinphoneManager.RING_MS));
        Intent inCall = shadowOf(ringing.get()).getNextStartedActivity();
        assertEquals(YJCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertTrue(ringing.get().isFinishing());
    }

    /**
     * Consumes the next started activity and checks that it is the outgoing-call screen with the
     * given display_name; null expects no such extra.
     */
    private static void assertOutgoing(android.app.Activity from, String displayName) {
        Intent outgoing = shadowOf(from).getNextStartedActivity();
        assertEquals(DmCallOutgoingActivity.class.getName(), outgoing.getComponent().getClassName());
        assertEquals(displayName, outgoing.getStringExtra("display_name"));
    }

    @Test
    public void theCommunityTabsCallButtonCallsTheNumberOnTheOutgoingScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.rb_tab_community).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) home.findViewById(R.id.et_callsip)).setText("1001");
        home.findViewById(R.id.bt_callout).performClick();
        // A typed number has no station name, so no display_name extra is expected.
        assertOutgoing(home, null);
        assertTrue(DMVPhoneModel.hasOutgoingCall());
    }

    @Test
    public void gridShowsTheStoredStationsAndItsMenuRefreshesThemFromTheServer() {
        // The station is stored before the screen is built, so the grid shows it from the database
        // without any server call.
        TestUtil.storeStation(USER, "VS0000001", "1001", "1栋门口机", 30, 1);
        Act_DoorList screen = Robolectric.buildActivity(Act_DoorList.class).setup().get();
        GridView grid = ((PullToRefreshGridView) screen.findViewById(R.id.gridview)).getRefreshableView();
        waitForCount(grid, 1);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("1栋门口机", ((TextView) cell.findViewById(R.id.tv_item)).getText().toString());
        // Clicking the first cell calls its station on the outgoing screen.
        grid.performItemClick(cell, 0, 0);
        assertOutgoing(screen, "1栋门口机");

        // The right header button opens a popup, found as the application's latest popup window.
        screen.findViewById(R.id.right_layout).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.refresh_list).performClick();
        TestUtil.waitForToast(context.getString(R.string.loading));
        // The refresh reloads from the server, whose list for this account holds two stations, so
        // the grid grows from 1 to 2.
        waitForCount(grid, 2);
        assertFalse(screen.isFinishing());
    }
}
