package com.veltebex.topkeeper;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

/**
 * Test helpers: a login at the app server, and waiting for work that the app hands to other
 * threads (HTTP, AsyncTask) while running the main looper, where the app's callbacks arrive.
 */
public final class TestUtil {

    /**
     * Logs the account in at the app server as the login screens do and keeps the "username",
     * "client_id" and "token_pwd" preferences they keep; returns the reply's data.
     */
    public static JSONObject login(String username, String password) {
        final String[] reply = new String[1];
        HttpUtils.login(username, password, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                reply[0] = "{}";
            }

            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        JSONObject data = new JSONObject();
        try {
            data = new JSONObject(reply[0]).getJSONObject("data");
        } catch (JSONException e) {
            fail("login failed: " + reply[0]);
        }
        Context context = BaseApplication.getInstance();
        PreferenceUtils.putPreferenceInContext("username", username, context);
        PreferenceUtils.putPreferenceInContext("client_id", data.optString("client_id"), context);
        PreferenceUtils.putPreferenceInContext("token_pwd", data.optString("token_pwd"), context);
        return data;
    }

    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    /**
     * Runs request with System.out recorded (the app server prints SMS codes and mails there, as
     * the gateway's stand-in) until regex matches what was printed; gives the match's group 1.
     */
    public static String serverOutput(Runnable request, String regex) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final Matcher matcher = Pattern.compile(regex).matcher("");
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        try {
            request.run();
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return matcher.reset(log.toString("UTF-8")).find();
                }
            });
        } finally {
            System.setOut(out);
        }
        return matcher.group(1);
    }
}
