// Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq, Mob; served only from Mob's own repository).
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
