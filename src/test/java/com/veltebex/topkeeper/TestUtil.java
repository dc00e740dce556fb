package com.veltebex.topkeeper;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.database.DatabaseHelper;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

/**
 * Test helpers: a login and replies of the app server, screen input, and waiting for work that
 * the app hands to other threads (HTTP, AsyncTask) while running the main looper, where the
 * app's callbacks arrive.
 */
public final class TestUtil {

    /**
     * Logs the account in at the app server as LoginActivity does: keeps the user row and the
     * "username", "client_id" and "token_pwd" preferences; returns the reply's data.
     */
    public static JSONObject login(String username, String password) {
        Reply reply = new Reply();
        HttpUtils.login(username, password, reply);
        JSONObject data = reply.await().optJSONObject("data");
        if (data == null) {
            fail("login failed: " + reply.body);
        }
        UserBean user = new UserBean();
        user.setUserName(username);
        user.setNickName(data.optString("nickname"));
        user.setIdentity(data.optString("identity"));
        user.setCardno(data.optString("cardno"));
        user.setToken_pwd(data.optString("token_pwd"));
        user.setClientID(data.optString("client_id"));
        user.setPin(data.optString("pin"));
        user.setImagePath(data.optString("image_path"));
        user.setAuto_upload_event(data.optString("auto_upload_event"));
        Context context = BaseApplication.getInstance();
        new UserDao(context).saveUser(user);
        PreferenceUtils.putPreferenceInContext("username", username, context);
        PreferenceUtils.putPreferenceInContext("client_id", user.getClientID(), context);
        PreferenceUtils.putPreferenceInContext("token_pwd", user.getToken_pwd(), context);
        return data;
    }

    /** A reply of the app server ("{}" on a failed call), awaited as JSON. */
    public static class Reply extends StringCallback {
        private String body;

        @Override
        public void onError(Call call, Exception e) {
            body = "{}";
        }

        @Override
        public void onResponse(String response) {
            body = response;
        }

        public JSONObject await() {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return body != null;
                }
            });
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new AssertionError(body);
            }
        }
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static Runnable clicking(final Activity screen, final int id) {
        return new Runnable() {
            public void run() {
                screen.findViewById(id).performClick();
            }
        };
    }

    public static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public static void waitForFinish(final Activity screen) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    /** A video door station of the account, as the community download stores it. */
    public static void storeStation(String username, String sn, String sip, String name, int type, int order) {
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("community_code", "C0001");
        values.put("dev_sn", sn);
        values.put("dev_voip_account", sip);
        values.put("dev_name", name);
        values.put("dev_type", type);
        values.put("order_num", order);
        DatabaseHelper.getInstance(BaseApplication.getInstance()).getWritableDatabase().insert("dev_list", null, values);
    }

    /** The body that another server answers for a request's path. */
    public interface Body {
        String at(String path);
    }

    /** Starts another server on 127.0.0.1 answering each request with body's text; stop it when done. */
    public static HttpServer serve(final Body body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] bytes = body.at(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    /** Points the app at url, as the switchServer setting does (a closed port: the server is out of reach). */
    public static void serverAt(String url) {
        PreferenceUtils.putPreferenceInContext("switchServerUrl", url, BaseApplication.getInstance());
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
