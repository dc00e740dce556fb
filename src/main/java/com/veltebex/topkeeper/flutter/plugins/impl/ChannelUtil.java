/*
 * Maps a channel name to the numeric AppConfig.channelId and picks a banner drawable from the
 * channel id. changeChannel writes the shared static field. getBanner reads the id through
 * AppConfig.getChannelId, so the banner depends on what that getter returns.
 */
package com.veltebex.topkeeper.flutter.plugins.impl;

import android.text.TextUtils;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.AppConfig;

public class ChannelUtil {

    public static void changeChannel(String channel) {
        // A null or empty name leaves the current id unchanged. Any name not listed below also
        // leaves it unchanged, since the switch has no default.
        if (TextUtils.isEmpty(channel)) {
            return;
        }

        switch (channel) {
            case "TopKeeper":
                AppConfig.channelId = 1;
                break;
            case "HuaWei":
                AppConfig.channelId = 6;
                break;
            case "ZhangJin":
                AppConfig.channelId = 7;
                break;
            case "RuanYing":
                AppConfig.channelId = 9;
                break;
            case "KeKuLa":
                AppConfig.channelId = 10;
                break;
            case "YaZhiLian":
                AppConfig.channelId = 13;
                break;
            case "HuiShengHuo":
                AppConfig.channelId = 12;
                break;
            case "YuanYang":
                AppConfig.channelId = 14;
                break;
            case "TopKeeperProperty":
                AppConfig.channelId = 15;
                break;
            case "TopKeeperOwner":
                AppConfig.channelId = 16;
                break;
            case "HongKong":
                AppConfig.channelId = 17;
                break;
            case "JiuYin":
                AppConfig.channelId = 11;
                break;

        }
    }

    /**
     * Starts from banner_default and replaces it only for ids 7, 9, 12, 13 and 14; for example, id
     * 1 or 6 returns banner_default.
     */
    public static int getBanner() {
        int bannerId = R.drawable.banner_default;
        int channelId = AppConfig.getChannelId();
        switch (channelId) {
            case 7:
                bannerId = R.drawable.banner_zj;
                break;
            case 9:
                bannerId = R.drawable.banner_ry;
                break;
            case 12:
                bannerId = R.drawable.banner_hsh;
                break;
            case 13:
                bannerId = R.drawable.banner_yzl;
                break;
            case 14:
                bannerId = R.drawable.banner_yuanyang;
                break;
        }

        return bannerId;
    }
}
