/*
 * A server reply with ret, msg and a payload of type T in data.
 */
package com.veltebex.vphone.entity.network;

public class Response<T> {
    public int ret;
    public String msg;
    public T data;
}
