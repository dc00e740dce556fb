package com.veltebex.topkeeper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.database.DatabaseHelper;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.flutter.YJCallActivity;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.Call;

/** The video-device list (search, call, remote open, blacklist) and the call grid, against the app server. */
@RunWith(RobolectricTestRunner.class)
public class VideoDeviceListTest {
    private static final String USER = "13800000001";
    private Context context;

    @Before
    public void logIn() {
        context = RuntimeEnvironment.getApplication();
        final JSONObject[] data = new JSONObject[1];
        HttpUtils.login(USER, "abc123", new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(String response) {
                try {
                    data[0] = new JSONObject(response).getJSONObject("data");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return data[0] != null;
            }
        });
        UserBean user = new UserBean();
        user.setUserName(USER);
        user.setNickName(data[0].optString("nickname"));
        user.setClientID(data[0].optString("client_id"));
        user.setToken_pwd(data[0].optString("token_pwd"));
        new UserDao(context).saveUser(user);
        PreferenceUtils.putPreferenceInContext("username", USER, context);
        PreferenceUtils.putPreferenceInContext("client_id", user.getClientID(), context);
        PreferenceUtils.putPreferenceInContext("token_pwd", user.getToken_pwd(), context);
        final int[] voip = {1};
        DMVPhoneModel.loginVPhoneServer(USER, user.getToken_pwd(), 1, context, new DMModelCallBack.DMCallback() {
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
        DMVPhoneModel.refuseCall();
        DMVPhoneModel.exit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForCount(final AdapterView<?> view, final int count) {
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getCount() == count;
            }
        });
    }

    private static void waitForToast(final String text) {
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void storeStation(String sn, String sip, String name, int type, int order) {
        ContentValues values = new ContentValues();
        values.put("username", USER);
        values.put("community_code", "C0001");
        values.put("dev_sn", sn);
        values.put("dev_voip_account", sip);
        values.put("dev_name", name);
        values.put("dev_type", type);
        values.put("order_num", order);
        DatabaseHelper.getInstance(context).getWritableDatabase().insert("dev_list", null, values);
    }

    /** The account's stations are stored by a pull, whose broadcast reloads the list. */
    private ListView pulledList(Act_BlackList screen) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        assertEquals(0, list.getCount());
        ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).pullDownToRefresh();
        waitForCount(list, 2);
        return list;
    }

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
        row(list, "VS0000002");

        View blacklist = row(list, "VS0000001").findViewById(R.id.checkbox_operate_data);
        blacklist.performClick();
        assertEquals(Arrays.asList("VS0000001"), DMVPhoneModel.getBlackList(context));
        waitForToast("1栋门口机" + context.getString(R.string.join_blacklist));
        blacklist.performClick();
        assertTrue(DMVPhoneModel.getBlackList(context).isEmpty());

        row(list, "VS0000001").findViewById(R.id.iv_remote).performClick();
        waitForToast(context.getString(R.string.open_remote_device_success));

        // A station of another account, held in this one's list: searched for, then refused by the server.
        storeStation("VS0000003", "1003", "2栋门口机", 35, 3);
        ((EditText) ((ViewGroup) screen.findViewById(R.id.searchview)).getChildAt(0)).setText("VS0000003");
        waitForCount(list, 1);
        row(list, "VS0000003").findViewById(R.id.iv_remote).performClick();
        waitForToast(context.getString(R.string.open_remote_device_failed));
    }

    @Test
    public void callFromTheListRingsOnTheOutgoingScreenAndConnectsToTheCallScreenAfterAPause() {
        Act_BlackList screen = Robolectric.buildActivity(Act_BlackList.class).setup().get();
        row(pulledList(screen), "VS0000001").findViewById(R.id.iv_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent outgoing = shadowOf(screen).getNextStartedActivity();
        assertEquals(DmCallOutgoingActivity.class.getName(), outgoing.getComponent().getClassName());
        assertEquals("1栋门口机", outgoing.getStringExtra("display_name"));

        ActivityController<DmCallOutgoingActivity> ringing = Robolectric.buildActivity(DmCallOutgoingActivity.class, outgoing).setup();
        ringing.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LinphoneManager.RING_MS));
        Intent inCall = shadowOf(ringing.get()).getNextStartedActivity();
        assertEquals(YJCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertTrue(ringing.get().isFinishing());
    }

    @Test
    public void gridShowsTheStoredStationsAndItsMenuRefreshesThemFromTheServer() {
        storeStation("VS0000001", "1001", "1栋门口机", 30, 1);
        Act_DoorList screen = Robolectric.buildActivity(Act_DoorList.class).setup().get();
        GridView grid = ((PullToRefreshGridView) screen.findViewById(R.id.gridview)).getRefreshableView();
        waitForCount(grid, 1);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("1栋门口机", ((TextView) cell.findViewById(R.id.tv_item)).getText().toString());

        screen.findViewById(R.id.right_layout).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.refresh_list).performClick();
        waitForToast(context.getString(R.string.loading));
        waitForCount(grid, 2);
        assertFalse(screen.isFinishing());
    }
}
