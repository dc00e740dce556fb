// Stand-in for ShareSDK's ShortMessage platform (cn.sharesdk.system.text, Mob; served only from Mob's own repository).
package cn.sharesdk.system.text;

public class ShortMessage {
    public static final String NAME = "ShortMessage";
}
