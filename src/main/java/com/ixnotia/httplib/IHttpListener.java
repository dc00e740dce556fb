package com.ixnotia.httplib;

/**
 * The result of an EasyHttpClient request, on the main thread.
 */
public interface IHttpListener<T> {

    void onSuccess(T entity);

    /**
     * errorCode is the HTTP status, or -1 when no usable reply came.
     */
    void onFail(int errorCode, String msg);
}
