package com.veltebex.topkeeper.callback;

import com.veltebex.topkeeper.utils.LogUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * A StringCallback that logs each outcome; callers override and call super.
 */
public class HttpCallback extends StringCallback {

    @Override
    public void onError(Call call, Exception e) {
        LogUtils.logError("http error: " + e);
    }

    @Override
    public void onResponse(String response) {
        LogUtils.logDebug("http response: " + response);
    }
}
