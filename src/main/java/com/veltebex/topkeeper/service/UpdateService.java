/*
 * Started service that runs one user-requested update check against the Activity held by
 * ContextHolder and then stops itself. START_NOT_STICKY keeps the system from restarting it once
 * it is gone.
 */
package com.veltebex.topkeeper.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.veltebex.topkeeper.utils.AppUpdater;
import com.veltebex.topkeeper.utils.ContextHolder;
import com.veltebex.topkeeper.utils.LogUtils;

/**
 * 检查新版本（Flutter 调用 checkUpdate）：以 ContextHolder 持有的界面弹出更新提示，随后停止自身
 */
public class UpdateService extends Service {
    /**
     * Passed to AppUpdater as its notification id.
     */
    private static final int NOTIFY_ID = 998;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; it is only reached through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = ContextHolder.getContext();
        // The check needs an Activity to show its dialog, so any other context only logs an error.
        if (context instanceof Activity) {
            // 用户主动检查：已是最新或检查失败时提示；有新版本时弹窗，不强制，可忽略
            AppUpdater.checkUpdate(true, true, false, false, true, NOTIFY_ID, (Activity) context);
        } else {
            LogUtils.logError("检查更新：没有可显示提示的界面");
        }
        // Stops immediately after starting the check, whether or not the check has finished.
        stopSelf();
        return START_NOT_STICKY;
    }
}
