// Stand-in for ShareSDK's WhatsApp platform (cn.sharesdk.whatsapp, Mob; served only from Mob's own repository).
package cn.sharesdk.whatsapp;

public class WhatsApp {
    public static final String NAME = "WhatsApp";
}
