package com.veltebex.topkeeper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限工具类
 */
public class PermissionUtils {

    private static final String className = PermissionUtils.class.getSimpleName();

    /**
     * 筛选出尚未授权的权限
     */
    public static String[] filterGranted(Context context, String[] permissions) {
        // Null or empty input gives an empty array, never null.
        if (context == null || permissions == null || permissions.length == 0) {
            return new String[0];
        }

        List<String> requests = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // isNotGranted returns true for permissions not yet granted, so only those are kept, in
            // input order.
            if (isNotGranted(context, permissions[i])) {
                requests.add(permissions[i]);
            }
        }
        return requests.toArray(new String[requests.size()]);
    }

    /**
     * 判断权限是否尚未授权
     *
     * @param context    上下文
     * @param permission 权限
     * @return true 未授权,false 已授权
     */
    public static boolean isNotGranted(Context context, String permission) {
        // True when the result is anything other than PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

}
