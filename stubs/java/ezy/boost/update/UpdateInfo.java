// Stand-in for czy1121/update's UpdateInfo (ezy.boost.update 1.1.1, jitpack only).
package ezy.boost.update;

public class UpdateInfo {
    public boolean hasUpdate;
    public boolean isSilent;
    /** The user can't put the update off. */
    public boolean isForce;
    public boolean isIgnorable = true;
    public int versionCode;
    public String versionName;
    public String url;
    public String md5;
}
