/*
 * Gathers app-wide helpers: image loading that tells resource IDs from paths, phone and email
 * checks, service lookup, case swapping, version numbers, the saved user and their client ID, the
 * app name per channel, and day counts between two yyyyMMdd dates. Most methods read from
 * BaseApplication, preferences or the user database.
 */
package com.veltebex.topkeeper.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.database.UserDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 包含的一些APP绝对单一的一些业务逻辑
 */

public class AppUtils {

    /**
     * Glide加载本地/网络图片
     */
    public static void loadImage(Context context, String imagePath, ImageView svHead) {
        if (imagePath != null) {
            try {
                // A purely numeric string is taken as a drawable resource ID. Any other path fails
                // to parse and falls into the catch, where it is loaded with full disk caching and
                // a placeholder.
                int resourceId = Integer.parseInt(imagePath);
                Glide.with(context)
                        .load(resourceId)
                        .into(svHead);
            } catch (Exception e) {

                Glide.with(context)
                        .load(imagePath)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.banner2)
                        .into(svHead);
            }
        } else {
            // A null path shows the default banner, but only when a context is available.
            if (context != null)
                Glide.with(context)
                        .load(R.drawable.banner1)
                        .into(svHead);
        }
    }

    /**
     * 判断手机号是否有效
     */
    public static boolean isValidPhone(String mobiles) {
        // Accepts exactly 11 digits: the prefixes 13x, 15x except 154, 17x, 18x or 147, then 8
        // more digits.
        Pattern p = Pattern.compile("^((13[0-9])|(15[0-35-9])|(18[0-9])|(17[0-9])|(147))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * 判断邮箱是否有效
     */
    public static boolean isValidEmail(String email) {
        boolean flag;
        try {
            // The local part starts and ends with a letter or digit and has at least two
            // characters. Single separators may sit between them. Each domain label may hold one
            // hyphenated segment, and the final label needs two or more letters.
            String check = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
        } catch (Exception e) {
            // A null email makes the matcher throw, so it ends here as false.
            flag = false;
        }
        return flag;
    }


    /**
     * 判断服务是否存活
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager =
                (ActivityManager) mContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // Only the first 30 running services are searched, matching the fully qualified class name
        // exactly.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        if (serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * 转换到大小写
     */
    public static String swapCase(String str) {
        StringBuffer sb = new StringBuffer();
        char ch;
        // A null input leaves the loop at once and gives an empty string.
        for (int i = 0; (str != null) && (i < str.length()); i++) {
            ch = str.charAt(i);
            if (Character.isUpperCase(ch)) {
                sb.append(Character.toLowerCase(ch));
            } else if (Character.isLowerCase(ch)) {
                sb.append(Character.toUpperCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * 获取本地软件版本号
     *
     * @return 本地版本号
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays 0 if the package info can't be found.
        return versionCode;
    }

    public static int parseVersionNumber(String version) {
        // Dashes are removed before parsing, so "1-2-3" gives 123; any other non-digit throws
        // NumberFormatException.
        return Integer.valueOf(removeDashes(version));
    }

    public static String removeDashes(String version) {
        return version.replace("-", "");
    }

    /**
     * 获取客户端默认的代表ID
     */
    public static String getClientId(Context context) {
        // Returns "" when the context is null, no username is saved, or the stored user's client
        // ID is empty.
        String clientId = "";
        if (context == null) {
            return clientId;
        }

        String userName = getSavedUsername();
        if (TextUtils.isEmpty(userName)) {
            return clientId;
        }

        // The user found for the saved name is dereferenced directly.
        clientId = new UserDao(context.getApplicationContext()).findUser(userName).getClientID();
        if (TextUtils.isEmpty(clientId)) {
            clientId = "";
        }
        return clientId;
    }

    /**
     * 获取上次的保存的用户名
     */
    public static String getSavedUsername() {
        String username = PreferenceUtils.getStringPreference("username");
        if (TextUtils.isEmpty(username)) {
            username = "";
        }
        return username;
    }

    /**
     * 获取当前APP项目的名称
     */
    public static String getAppName() {
        Resources res = BaseApplication.getInstance().getResources();
        String appName;
        // Channel IDs map to branded name strings; unknown IDs fall back to the same name as
        // channel 1.
        switch (AppConfig.getChannelId()) {
            case 1:
                appName = res.getString(R.string.app_name_topkeeper);
                break;
            case 8:
                appName = res.getString(R.string.app_name_msm);
                break;
            case 10:
                appName = res.getString(R.string.app_name_kekula);
                break;
            case 7:
                appName = res.getString(R.string.app_name_zj);
                break;
            case 11:
                appName = res.getString(R.string.app_name_jy);
                break;
            case 12:
                appName = res.getString(R.string.app_name_hsh);
                break;
            case 13:
                appName = res.getString(R.string.app_name_yzl);
                break;
            case 9:
                appName = res.getString(R.string.app_name_ry);
                break;
            case 16:
                appName = res.getString(R.string.app_name_znwl_mgj);
                break;
            default:
                appName = res.getString(R.string.app_name_topkeeper);
        }
        return appName;
    }


    /**
     * 系统版本是否至少为Android 6.0 (API 23)
     */
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 计算两个日期之差
     *
     * @param startDate yyyyMMdd
     * @param endDate   yyyyMMdd
     * @return 天数
     */
    @SuppressLint("SimpleDateFormat")
    public static int daysBetween(String startDate, String endDate) {
        // Parsed in UTC, where every day has 24 hours, so the millisecond gap is whole days:
        // consecutive days give 1, across a daylight-saving change too.
        SimpleDateFormat form = new SimpleDateFormat("yyyyMMdd");
        form.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date sDate = null;
        Date eDate = null;
        try {
            sDate = form.parse(startDate);
            eDate = form.parse(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure in either string returns -1.
        if (sDate == null || eDate == null) {
            return -1;
        }
        //1000 * 60 * 60 * 24 = 86400000
        return (int) ((eDate.getTime() - sDate.getTime()) / 1000 / 86400);
    }

}
