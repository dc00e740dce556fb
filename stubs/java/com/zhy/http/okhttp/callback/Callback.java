// Stand-in for okhttputils' Callback (com.zhy.http.okhttp 2.x, a jcenter-only library).
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Runs on OkHttp's thread. */
    public abstract T parseNetworkResponse(Response response) throws Exception;

    /** Runs on the main thread. */
    public abstract void onError(Call call, Exception e);

    /** Runs on the main thread. */
    public abstract void onResponse(T response);
}
