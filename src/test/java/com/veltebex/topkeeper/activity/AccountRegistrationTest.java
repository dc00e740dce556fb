/*
 * Drives account registration through the screens under Robolectric against the app server, with
 * one helper that fills in the choice screen and then the phone or mail form. The phone test first
 * submits a wrong code. It then lets the resend countdown run out and reads the new six-digit code
 * from the server's SMS output. The mail test reads the activation link from the server's mail
 * output and fetches it. Both tests end by logging in and checking that the gender and birth date
 * the form sent were stored on the server.
 */
package com.veltebex.topkeeper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.veltebex.topkeeper.TestUtil.clicking;
import static com.veltebex.topkeeper.TestUtil.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.utils.HttpUtils;

import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Registration by phone (SMS code) and by mail, through the screens against the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationTest {

    /**
     * Polls until the screen has queued an activity start, then takes that intent off the queue
     * with getNextStartedActivity (the peek inside the poll leaves it there). It asserts the
     * intent names target and returns it, so the caller can build the next screen from it.
     */
    private static Intent awaitStarted(final Activity screen, Class<?> target) {
        TestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns the filled but not yet submitted form. For mail, clicking register on the choice
     * screen opens the mail form directly. For phone, the click must also put an SMS line to the
     * account in the server output. Either way the form is built from the started intent, so it
     * receives the account in its "email" or "phone" extra.
     */
    private static Activity registerForm(String account, boolean email) {
        Activity choice = Robolectric.setupActivity(Act_Regist.class);
        choice.findViewById(email ? R.id.bt_reg_email : R.id.bt_reg_phone).performClick();
        type(choice, R.id.et_username, account);
        Intent next;
        if (email) {
            choice.findViewById(R.id.bt_reg).performClick();
            next = awaitStarted(choice, Act_Regist_Email.class);
            assertEquals(account, next.getStringExtra("email"));
        } else {
            // The captured text is only checked for presence; registerByPhone gets its own code
            // from the resend later.
            assertNotNull(TestUtil.serverOutput(clicking(choice, R.id.bt_reg), "\\[SMS\\] to " + account + ": (.*)"));
            next = awaitStarted(choice, Act_Regist_Phone.class);
            assertEquals(account, next.getStringExtra("phone"));
        }
        Class<? extends Activity> screen = email ? Act_Regist_Email.class : Act_Regist_Phone.class;
        // Building from next, not a bare class, is what hands the account extra to the form.
        Activity form = Robolectric.buildActivity(screen, next).setup().get();
        type(form, R.id.et_nick, "测试");
        type(form, R.id.et_birthdate, "1990-1-5");
        form.findViewById(R.id.radioFemale).performClick();
        type(form, R.id.et_password, "abc123");
        type(form, R.id.et_password2, "abc123");
        return form;
    }

    @Test
    public void registerByPhone() {
        final String phone = "139" + AccountPasswordTest.fresh();
        Activity form = registerForm(phone, false);
        // Seven characters with a letter, so it can never equal the six-digit code; the form must
        // answer with verify_num_wrong.
        type(form, R.id.et_regist_code, "000000x");
        form.findViewById(R.id.bt_login).performClick();
        TestUtil.waitForToast(form.getString(R.string.verify_num_wrong));
        // After the countdown the resend button asks the server for a new code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The (\d{6}) group takes the six digits of the code sent after the resend click.
        String code = TestUtil.serverOutput(clicking(form, R.id.tv_getcede),
                "\\[SMS\\] to " + phone + ": verification code (\\d{6})");
        type(form, R.id.et_regist_code, code);
        form.findViewById(R.id.bt_login).performClick();
        // A successful phone registration hands over to login with the phone and password as
        // extras.
        Intent login = awaitStarted(form, LoginActivity.class);
        assertEquals(phone, login.getStringExtra("phone"));
        assertEquals("abc123", login.getStringExtra("psw"));
        assertSexAndBirthDateKept(phone);
    }

    /**
     * Logs in with the fixed password abc123 and fetches the user's details with the client_id
     * from that reply. The birthday must come back exactly as typed, "1990-1-5" without zero
     * padding, and the gender as 女 from the female radio button.
     */
    private static void assertSexAndBirthDateKept(String account) {
        TestUtil.Reply details = new TestUtil.Reply();
        HttpUtils.fetchWithSuffix(TestUtil.login(account, "abc123").optString("client_id"), details);
        JSONObject user = details.await().optJSONObject("data");
        assertEquals("女", user.optString("gender"));
        assertEquals("1990-1-5", user.optString("birthday"));
    }

    @Test
    public void registerByMailReachesActivation() {
        String email = "r" + AccountPasswordTest.fresh() + "@example.com";
        Activity form = registerForm(email, true);
        // The mail form shows the address it was given in its username field.
        assertEquals(email, ((EditText) form.findViewById(R.id.et_username)).getText().toString());
        // (\S+) takes the link up to the first whitespace in the mail line that the submit click
        // triggers.
        String link = TestUtil.serverOutput(clicking(form, R.id.bt_login),
                "\\[MAIL\\] to " + email + ": activate your account at (\\S+)");
        // Submitting the mail form opens the activation screen, which is built from that intent
        // before its own submit leads on to login.
        Activity activate = Robolectric.buildActivity(Act_Email_Activate.class,
                awaitStarted(form, Act_Email_Activate.class)).setup().get();
        activate.findViewById(R.id.bt_register_submit).performClick();
        awaitStarted(activate, LoginActivity.class);
        TestUtil.Reply activated = new TestUtil.Reply();
        OkHttpUtils.get().url(link).build().execute(activated);
        // ret defaults to -1 when absent, so a reply without ret fails here as well as a nonzero
        // one.
        assertEquals(0, activated.await().optInt("ret", -1));
        assertSexAndBirthDateKept(email);
    }
}
