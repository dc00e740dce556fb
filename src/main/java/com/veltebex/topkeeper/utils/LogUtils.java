/*
 * Thin wrappers over the Logger library, each gated by comparing the static logLevel with
 * Android's Log level constants. With logLevel at 1, below Log.VERBOSE (2), every gated method
 * logs; raising it to Log.INFO (4) silences the verbose and debug methods.
 */
package com.veltebex.topkeeper.utils;

import android.util.Log;

import com.orhanobut.logger.Logger;

public class LogUtils {

    //日志级别
    public static int logLevel = 1;
    //日志级别判断说明
    //Log.VERBOSE<Log.DEBUG<Log.INFO<Log.WARN<Log.ERROR<Log.ASSERT

    public static void logInfo(String msg) {
        if (logLevel <= Log.VERBOSE) {
            Logger.v(msg);
        }
    }

    public static void logSequence(String tag,CharSequence sb){
        if (logLevel <= Log.VERBOSE) {
            Logger
                    .t(tag)
                    .v(sb.toString());
        }
    }

    public static void logDebug(String msg) {
        if (logLevel <= Log.DEBUG) {
            Logger.d(msg);
        }
    }

    public static void logDebugTag(String tag, String msg) {
        if (logLevel <= Log.DEBUG) {
            Logger

                    .t(tag)
                    .d(msg);
        }
    }

    public static void logWarnTag(String tag, String msg) {
        if (logLevel <= Log.INFO) {
            // Passes msg to Logger's JSON formatter under the tag, so msg is expected to be JSON
            // text; it is shown while logLevel is at most Log.INFO.
            Logger.t(tag).json(msg);
        }
    }

    public static void logError(String msg) {
        if (logLevel <= Log.WARN) {
            Logger.e(msg);
        }
    }

    /**
     * 输出Error级别的日志
     */
    public static void logErrorTag(String tag, String msg) {
        if (logLevel <= Log.WARN) {
            Logger.t(tag).e(msg);
        }
    }

    /**
     * 输出Json日志
     */
    public static void logJson(String msg) {
        // Not gated by logLevel, so this prints at any level.
        Logger.json(msg);
    }
}
