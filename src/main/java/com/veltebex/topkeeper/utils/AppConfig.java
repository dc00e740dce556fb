package com.veltebex.topkeeper.utils;

import android.content.Context;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;

import okhttp3.HttpUrl;

/**
 * The app server settings that the Flutter call switchServer stores, and the channel that
 * changeChannel sets (ChannelUtil).
 */
public class AppConfig {

    /** Set by ChannelUtil.changeChannel; 1 = TopKeeper. */
    public static int channelId = 1;
    /** The channel id as of the last reload(). */
    public static int productType = 1;

    public static void reload() {
        productType = channelId;
    }

    public static int getChannelId() {
        return channelId;
    }

    public static int getMachineType() {
        return productType;
    }

    /** scheme://host[:port] without a trailing "/", "" when no server is set. */
    public static String getBaseUrl() {
        return PreferenceUtils.getStringPreferenceInContext("switchServerUrl", BaseApplication.getInstance());
    }

    public static String getAccessToken() {
        return PreferenceUtils.getStringPreferenceInContext("switchServerToken", BaseApplication.getInstance());
    }

    /** Sent as access_token by the e-mail registration, like every other request's token. */
    public static String getClientId() {
        return getAccessToken();
    }

    /** Adds "http://" when no scheme is given and drops a trailing "/"; null or empty gives "". */
    public static String formatUrl(String url) {
        String formatted = url == null ? "" : url.trim();
        if (formatted.isEmpty()) {
            return "";
        }
        if (!formatted.contains("://")) {
            formatted = "http://" + formatted;
        }
        return formatted.endsWith("/") ? formatted.substring(0, formatted.length() - 1) : formatted;
    }

    /** The host of url, "" when url is empty or not an http(s) URL. */
    public static String getIp(String url) {
        HttpUrl parsed = HttpUrl.parse(formatUrl(url));
        return parsed == null ? "" : parsed.host();
    }

    /** The port of url, the scheme's default (80/443) when none is given, -1 when url is empty or not http(s). */
    public static int getPort(String url) {
        HttpUrl parsed = HttpUrl.parse(formatUrl(url));
        return parsed == null ? -1 : parsed.port();
    }

    public static int getBackgroundRes() {
        return R.drawable.login_bg;
    }

    public static int getAppIcon() {
        return R.drawable.ic_launcher;
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
