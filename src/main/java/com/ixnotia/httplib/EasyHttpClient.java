/*
 * Builds one JSON request per RequestBuilder and reports the outcome to an IHttpListener on the
 * main thread. The builder collects the URL, the target type, params, method and timeout.
 * request() serializes the params with Gson as the body and enqueues the call on a per-call copy
 * of the shared OkHttp client. On a reply it reads the body, checks the status and parses the body
 * into the type, then posts onSuccess through the main-looper handler. Error paths all go through
 * fail(), which posts onFail with -1 or the HTTP status.
 */
package com.ixnotia.httplib;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the params as a JSON body and parses the JSON reply into the given type.
 */
public class EasyHttpClient {
    /**
     * Shared by every request. newBuilder() in request() shares this client's connection pool and
     * dispatcher while applying the per-request call timeout.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Every listener callback is posted through this handler, so listeners run on the main thread
     * even though OkHttp calls back on its own threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static class RequestBuilder<T> {
        private final String url;
        private final Type type;
        private final IHttpListener<T> listener;
        /**
         * With no setParams call, the body is the empty JSON object "{}".
         */
        private Map<String, Object> params = new HashMap<>();
        /**
         * The method must accept a request body, because request() always attaches the JSON params
         * as one.
         */
        private String method = "POST";
        /**
         * Milliseconds, applied as OkHttp's call timeout, which covers the whole call rather than
         * one phase of it.
         */
        private int timeOut = 10000;

        public RequestBuilder(String url, Type type, IHttpListener<T> listener) {
            this.url = url;
            this.type = type;
            this.listener = listener;
        }

        public RequestBuilder<T> setParams(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public RequestBuilder<T> setRequestMethod(String method) {
            this.method = method;
            return this;
        }

        public RequestBuilder<T> setTimeOut(int timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public void request() {
            Request request;
            try {
                // Request.Builder throws IllegalArgumentException for a malformed URL, or for a
                // method such as GET that cannot carry a body. The catch turns both into
                // onFail(-1, message) instead of a crash.
                request = new Request.Builder().url(url)
                        .method(method, RequestBody.create(JSON, new Gson().toJson(params))).build();
            } catch (IllegalArgumentException e) {
                fail(-1, e.getMessage());
                return;
            }
            client.newBuilder().callTimeout(timeOut, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(-1, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String body;
                    try {
                        // The body is read before the status check, so it is consumed for every
                        // reply. A read failure counts as a -1 failure, like a network error.
                        body = response.body().string();
                    } catch (IOException e) {
                        fail(-1, e.toString());
                        return;
                    }
                    if (!response.isSuccessful()) {
                        fail(response.code(), response.message());
                        return;
                    }
                    final T entity;
                    try {
                        // Gson returns null for an empty body rather than throwing. That case is
                        // caught separately below and reported as "empty reply".
                        entity = new Gson().fromJson(body, type);
                    } catch (JsonParseException e) {
                        fail(-1, e.toString());
                        return;
                    }
                    if (entity == null) {
                        fail(-1, "empty reply");
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(entity);
                        }
                    });
                }
            });
        }

        private void fail(final int code, final String msg) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(code, msg);
                }
            });
        }
    }
}
