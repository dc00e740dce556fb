/*
 * The tests run against the live app server, whose state persists between runs. Each test
 * registers a fresh phone account with an SMS code scraped from the printed server output. They
 * drive the real screens with Robolectric, then prove the change by logging in with the new
 * password (ret 0) and the old one (ret 1020).
 */
package com.veltebex.topkeeper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.veltebex.topkeeper.TestUtil.clicking;
import static com.veltebex.topkeeper.TestUtil.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.TestUtil.Reply;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password reset by phone code and by mail, and the password change, in force at the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

    /**
     * The application context, used to build the intent and to look up expected toast strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Eight fresh digits per call for a phone number or mail name: the server's state is shared. */
    static String fresh() {
        // Microseconds modulo 10^8, zero-padded: nanoTime 123456789012345 gives 123456789012, then
        // 56789012; a value of 1234567 gives "01234567".
        return String.format("%08d", System.nanoTime() / 1000 % 100000000L);
    }

    /**
     * A raw login that returns the server reply and stores nothing, unlike TestUtil.login.
     */
    private static JSONObject login(String user, String password) {
        Reply reply = new Reply();
        HttpUtils.login(user, password, reply);
        return reply.await();
    }

    private static void click(final Activity screen, final int id) {
        screen.findViewById(id).performClick();
    }

    /** An account registered with an SMS code (type 1) through the app's own calls. */
    private static String registerPhone(String password) {
        // "139" plus eight digits makes an 11-digit number.
        final String phone = "139" + fresh();
        // The code is never returned to the app, so it is taken from the server's printed SMS
        // line.
        String code = TestUtil.serverOutput(new Runnable() {
            public void run() {
                HttpUtils.sendLoginCode(phone, new Reply());
            }
        }, "\\[SMS\\] to " + phone + ": verification code (\\d{6})");
        Reply reply = new Reply();
        HttpUtils.registerUser(phone, password, "测试", code, null, null, reply);
        // -1 stands in for a missing ret, so a reply without one fails.
        assertEquals(0, reply.await().optInt("ret", -1));
        return phone;
    }

    @Test
    public void resetByPhoneCodeAndByMail() {
        final String phone = registerPhone("old123");
        Activity chooser = Robolectric.setupActivity(Act_Forget_Password.class);
        click(chooser, R.id.phone_user);
        // The intent that the chooser click started builds the next screen.
        Activity byPhone = Robolectric.buildActivity(Act_Forget_Phone_Pwd.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        type(byPhone, R.id.et_phone, phone);
        // The "(type 2)" suffix makes the match accept only a reset code, not the registration
        // code.
        String code = TestUtil.serverOutput(clicking(byPhone, R.id.bt_get_code),
                "\\[SMS\\] to " + phone + ": verification code (\\d{6}) \\(type 2\\)");
        type(byPhone, R.id.et_code, code);
        type(byPhone, R.id.et_new_pwd, "new456");
        click(byPhone, R.id.bt_reset);
        // The screen finishing is the sign that the reset was accepted.
        TestUtil.waitForFinish(byPhone);
        assertEquals(0, login(phone, "new456").optInt("ret", -1));
        assertEquals(1020, login(phone, "old123").optInt("ret", -1));

        final String email = "m" + fresh() + "@example.com";
        final Reply registered = new Reply();
        // Setting the mail through updateUserInfo makes the server print an activation link.
        String link = TestUtil.serverOutput(new Runnable() {
            public void run() {
                HttpUtils.updateUserInfo("", "测试", email, "old123", "en", null, null, registered);
            }
        }, "\\[MAIL\\] to " + email + ": activate your account at (\\S+)");
        Reply activated = new Reply();
        // Fetching the link activates the mail, which must happen before the mail reset works.
        OkHttpUtils.get().url(link).build().execute(activated);
        assertEquals(0, activated.await().optInt("ret", -1));
        // The same chooser screen is reused for the mail path.
        click(chooser, R.id.mail_user);
        Activity byMail = Robolectric.buildActivity(Act_Forgive_Email_Pwd.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        type(byMail, R.id.et_email, email);
        // The new password arrives only in the printed mail.
        String mailed = TestUtil.serverOutput(clicking(byMail, R.id.bt_reset),
                "\\[MAIL\\] to " + email + ": .*new password (\\w+)");
        TestUtil.waitForFinish(byMail);
        assertEquals(0, login(email, mailed).optInt("ret", -1));
        assertEquals(1020, login(email, "old123").optInt("ret", -1));
    }

    @Test
    public void changePassword() {
        String phone = registerPhone("old123");
        // Stores the user and preferences that the change screen reads.
        TestUtil.login(phone, "old123");
        Activity screen = Robolectric.buildActivity(Act_Modify_Psd.class,
                new Intent(app, Act_Modify_Psd.class).putExtra("username", phone)).setup().get();
        // An empty form gives a toast and no dialog.
        click(screen, R.id.btn_commit_modify);
        assertEquals(app.getString(R.string.enter_old_password), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(screen, R.id.et_old_pwd, "old123");
        type(screen, R.id.et_new_pwd, "new456");
        // The new passwords differ, so the mismatch toast appears and again no dialog opens.
        type(screen, R.id.et_new_pwd2, "new457");
        click(screen, R.id.btn_commit_modify);
        TestUtil.waitForToast(app.getString(R.string.macth_pwd));
        assertNull(ShadowDialog.getLatestDialog());

        // With matching new passwords the change goes through and the screen finishes.
        type(screen, R.id.et_new_pwd2, "new456");
        click(screen, R.id.btn_commit_modify);
        TestUtil.waitForFinish(screen);
        assertEquals(0, login(phone, "new456").optInt("ret", -1));
        assertEquals(1020, login(phone, "old123").optInt("ret", -1));
    }
}
