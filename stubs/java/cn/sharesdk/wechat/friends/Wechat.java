// Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends, Mob; served only from Mob's own repository).
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
