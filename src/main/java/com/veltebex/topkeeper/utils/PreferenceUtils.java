/*
 * Stores and reads values in the app's default SharedPreferences. Writes go through
 * putPreferenceInContext, which picks the typed editor call from the value's runtime type and
 * commits synchronously. Reads check whether setAppContext has stored a context and, if none is
 * stored, obtain the Application by reflection on ActivityThread.
 */
package com.veltebex.topkeeper.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veltebex.topkeeper.activity.BaseApplication;

import java.lang.reflect.Method;

/**
 * PreferenceUtils
 */
public class PreferenceUtils {
    /**
     * Null until setAppContext is called; the getters test it to decide where their context comes
     * from.
     */
    private static Context appContext;


    /**
     * 设置 app 上下文
     *
     * @param appContext 应用程序上下文
     */
    public static void setAppContext(Context appContext) {
        PreferenceUtils.appContext = appContext;
    }

    /**
     * 使用应用上下文存储
     *
     * @param key   key
     * @param value value
     * @return boolean
     */
    public static boolean putPreference(final String key, final Object value) {
        // Always writes through the BaseApplication instance, whether or not appContext is set.
        return putPreferenceInContext(key, value,
                BaseApplication.getInstance());
    }

    /**
     * 参数对应的上下文
     *
     * @param key     key
     * @param value   value，为 null 时删除该 key
     * @param context context
     * @return boolean
     */
    public static boolean putPreferenceInContext(final String key, final Object value,
                                                 final Context context) {

        SharedPreferences.Editor e
                = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // Only String, Integer, Boolean, Float and Long values are written, and null removes the
        // key; any other type, such as Double, stages no change, yet commit still runs and its
        // result is returned.
        if (value instanceof String) {
            e.putString(key, (String) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            e.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value == null) {
            e.remove(key);
        }
        // commit writes synchronously and returns whether the write reached storage, and that
        // boolean is what the caller gets.
        return e.commit();
    }

    /**
     * @param key   key
     * @param context context
     * @return boolean
     */
    public static boolean getBooleanPreference(final String key, final Context context) {

        Context cxt = context;
        // The passed context is used only while setAppContext has stored one; otherwise it is
        // replaced by the reflected application context. A missing key reads as false.
        if (!hasAppContext()) {
            cxt = getAppContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(
                cxt).getBoolean(key, false);
    }

    /**
     * @param key key
     * @return String
     */
    public static String getStringPreference(final String key) {

        // Starts from the stored appContext and falls back to reflection when it is null; a
        // missing key reads as an empty string.
        Context cxt = appContext;
        if (!hasAppContext()) {
            cxt = getAppContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(
                cxt).getString(key, "");
    }

    public static String getStringPreferenceInContext(final String key, final Context context) {

        // Follows the same context rule as getBooleanPreference, with an empty string for a
        // missing key.
        Context cxt = context;
        if (!hasAppContext()) {
            cxt = getAppContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(
                cxt).getString(key, "");
    }


    /**
     * 判断是否有上下文
     *
     * @return boolean
     */
    private static boolean hasAppContext() {
        return !(appContext == null);
    }

    /**
     * 获取应用上下文
     *
     * @return Context
     */
    public static Context getAppContext() {
        Context context = null;
        try {
            // Reaches the running Application through the non-public ActivityThread class:
            // currentActivityThread() is static, hence invoke(null), and getApplication() is then
            // called on its result.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null);
            Method getApplication = activityThreadClass.getMethod("getApplication");
            Application application = (Application) getApplication.invoke(activityThread);
            context = application.getApplicationContext();
        } catch (Exception e) {
            // Any reflection failure is printed and null is returned, and the preference getters
            // then hand that null to PreferenceManager.
            e.printStackTrace();
        }
        return context;
    }
}
