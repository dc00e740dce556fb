// Stand-in for okhttputils' RequestCall (com.zhy.http.okhttp 2.x, a jcenter-only library): sends through OkHttp 3.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestCall {

    /**
     * A default OkHttpClient of its own. In okhttputils, calls go through the client that
     * OkHttpUtils holds, which also carries the timeouts set on a call.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private final String method;
    private final String url;
    private final String content;

    public RequestCall(String method, String url, String content) {
        this.method = method;
        this.url = url;
        this.content = content;
    }

    /**
     * Sends on OkHttp's thread, parses there, and reports on the main thread. A request that
     * can't be built (an invalid URL) is reported through onError with a null call.
     */
    public <T> void execute(final Callback<T> callback) {
        // This stub's Callback has no onBefore or onAfter, so nothing is reported before or after
        // the request, unlike okhttputils, which calls both on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        Call call;
        try {
            RequestBody body = content == null ? null : RequestBody.create(PLAIN, content);
            call = CLIENT.newCall(new Request.Builder().url(url).method(method, body).build());
        } catch (RuntimeException e) {
            fail(main, callback, null, e);
            return;
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(main, callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("request failed, response code is: " + response.code());
                    }
                    final T parsed = callback.parseNetworkResponse(response);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(parsed);
                        }
                    });
                } catch (Exception e) {
                    fail(main, callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void fail(Handler main, final Callback<?> callback, final Call call, final Exception e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e);
            }
        });
    }
}
