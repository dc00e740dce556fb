/*
 * Forwards debug lines to LogUtils only while the flag is on; log is the same as d.
 */
package com.veltebex.vphone.util;

import com.veltebex.topkeeper.utils.LogUtils;

/**
 * The module's log, written only while DMVPhoneModel.setLogSwitch(true) holds.
 */
public class Logger {
    public static boolean logSwitch;

    public static void d(String tag, String msg) {
        if (logSwitch) {
            LogUtils.logDebugTag(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }
}
