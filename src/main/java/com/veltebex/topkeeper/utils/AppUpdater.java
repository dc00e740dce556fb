/*
 * Runs the update library's version check against the app's versions endpoint and turns the server
 * JSON into the library's update info. The parser compares the server's version code with the
 * installed one, tells every registered listener the result, then fills in force, ignorable and
 * silent from the caller's arguments.
 */
package com.veltebex.topkeeper.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppUpdater {
    /**
     * Built once, when the class is initialized, from the base URL and access token current at
     * that moment.
     */
    private static String updateUrl = AppConfig.getBaseUrl() + "/veltebex/app/versions?client_id=0&app_type=1&access_token=" + AppConfig.getAccessToken();

    /**
     * 更新检查结果的监听
     */
    private static List<UpdateCheckListener> updateListeners = new ArrayList<>();

    /**
     * 获取更新信息，解析服务器返回的Json数据作为更新信息
     *
     * @param activity   当前Activity
     */
    public static void checkUpdate(boolean manual, boolean showsUI, boolean force, boolean silent, boolean ignorable, int notifyId, Activity activity) {
        ezy.boost.update.UpdateManager.create(activity)
                .setUrl(updateUrl)  // 设置访问地址
                .setManual(manual)
                .setNotifyId(notifyId)
                .setWifiOnly(false)
                .setParser(new ezy.boost.update.IUpdateParser() {
                    @Override
                    public ezy.boost.update.UpdateInfo parse(String json) throws Exception {
                        JSONObject obj = new JSONObject(json);
                        LogUtils.logInfo("updateJSON:" + obj.toString());
                        // A non-zero "ret" yields null update info, and listeners are not told
                        // anything.
                        if (obj.optInt("ret") != 0) {
                            return null;
                        }
                        JSONObject data = obj.optJSONObject("data");
                        ezy.boost.update.UpdateInfo up = new ezy.boost.update.UpdateInfo();
                        if (data.has("version_code")) {
                            // version_code arrives as a string; a non-numeric value throws out of
                            // parse. Example: server "12" against installed 11 gives hasUpdate
                            // true.
                            up.versionCode = Integer.valueOf(data.optString("version_code"));
                            LogUtils.logInfo("当前VersionCode:" + AppUtils.getVersionCode() + "====服务器的VersionCode:" + data.optString("version_code"));
                            up.hasUpdate = Integer.valueOf(data.optString("version_code")) > AppUtils.getVersionCode();
                            up.versionName = data.optString("version_name");
                            up.url = data.optString("app_link");
                        } else {
                            up.hasUpdate = false;
                        }
                        // Listeners are called inside parse, before the force, ignorable and
                        // silent flags are set.
                        if (updateListeners.size() > 0) {
                            for (UpdateCheckListener listener : updateListeners) {
                                listener.onUpdateChecked(up.hasUpdate);
                            }
                        }
                        up.md5 = null;
                        // These three flags come from the method's arguments, not from the server
                        // response.
                        up.isForce = force;
                        up.isIgnorable = ignorable;
                        up.isSilent = silent;
                        return up;
                    }
                }).check();
    }

    public interface UpdateCheckListener {
        void onUpdateChecked(boolean hasNewUpdate);
    }
}
