package com.veltebex.vphone.entity.network;

/**
 * A SIP account; sip_domain is the SIP server's "host:port".
 */
public class VoipEntity extends RemoteEntity {
    public String sip_account;
    public String sip_password;
    public String sip_domain;
}
