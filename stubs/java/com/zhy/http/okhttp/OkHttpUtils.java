// Stand-in for okhttputils (com.zhy.http.okhttp, a jcenter-only library): hands requests on to OkHttp 3.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OtherRequestBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;

public class OkHttpUtils {

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static OtherRequestBuilder put() {
        return new OtherRequestBuilder("PUT");
    }

    public static OtherRequestBuilder delete() {
        return new OtherRequestBuilder("DELETE");
    }
}
