// Stand-in for okhttputils' GetBuilder (com.zhy.http.okhttp, a jcenter-only library): a GET, params added to the query.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;

public class GetBuilder {

    private String url;
    private Map<String, String> params;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public GetBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public RequestCall build() {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null || params == null) {
            // An invalid URL is passed on as it is: the call then ends in onError.
            return new RequestCall("GET", url, null);
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        return new RequestCall("GET", builder.build().toString(), null);
    }
}
