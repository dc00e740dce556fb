package com.veltebex.vphone.entity.network;

/**
 * A server reply: ret 0 is success, msg the reason otherwise.
 */
public class RemoteEntity {
    public int ret;
    public String msg;
}
