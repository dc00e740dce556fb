// Stand-in for okhttputils' PostStringBuilder (com.zhy.http.okhttp, a jcenter-only library): a POST of a plain string.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

public class PostStringBuilder {

    private String url;
    private String content;

    public PostStringBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public RequestCall build() {
        return new RequestCall("POST", url, content);
    }
}
