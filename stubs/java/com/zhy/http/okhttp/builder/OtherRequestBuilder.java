// Stand-in for okhttputils' OtherRequestBuilder (com.zhy.http.okhttp, a jcenter-only library): PUT or DELETE with a string body.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

public class OtherRequestBuilder {

    private final String method;
    private String url;
    private String content;

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    public OtherRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public OtherRequestBuilder requestBody(String content) {
        this.content = content;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(method, url, content);
    }
}
