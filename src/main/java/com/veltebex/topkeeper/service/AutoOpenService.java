/*
 * Runs automatic door opening as a foreground service. Creation posts a notification, promotes the
 * service to the foreground and, for machine types other than 8, starts an AutoOpenAsyncTask on
 * the thread pool. Each start command turns the distance extra into a signal threshold and passes
 * it to that task. Destruction finishes and cancels whichever tasks the static fields hold, then
 * leaves the foreground.
 */
package com.veltebex.topkeeper.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.AppUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.ToastUtils;

public class AutoOpenService extends Service {
    private ScanStatus scanStatus = ScanStatus.START;
    private Handler handler = new Handler();

    /**
     * Static, so every instance of the service shares these tasks; onDestroy stops each one and
     * then clears its field.
     */
    private static MyAsyncTask scanTask = null;
    private static AutoOpenAsyncTask openTask = null;

    int threshold, distance;

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void showForegroundNotification() {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this).setSmallIcon(
                AppConfig.getAppIcon())
                .setContentTitle(AppUtils.getAppName())
                .setContentText(getString(R.string.automatic_door_opening));
        NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notify = notification.build();
        // The same id 123 is used for notify and startForeground, so both calls refer to one
        // notification.
        nManager.notify(123, notify);
        startForeground(123, notify);

        if(AppConfig.getMachineType() != 8) {
            startScanTask();
        }
    }

    private void startScanTask() {
        // Runs from onCreate, before any onStartCommand, so the threshold passed here is still the
        // field's default of 0; onStartCommand later sets the real value through setThreshold.
        openTask = new AutoOpenAsyncTask( this, threshold);
        //noinspection unchecked
        openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(">>>>>>>>>>>>>>>>2");
        distance = intent.getIntExtra("distance", 25);
        // A larger distance gives a weaker threshold: the default 25 gives -50 - 25 = -75, and 40
        // gives -90.
        threshold = -50 - distance;

        // openTask exists only when onCreate started it, so this check repeats the machine-type
        // condition used there.
        if(AppConfig.getMachineType() != 8) {
            openTask.setThreshold(threshold);
        }

        ToastUtils.showToastResource(this, R.string.near_to_open_is_started);

        // START_REDELIVER_INTENT makes the system restart the service with the last intent, so the
        // distance extra is read again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public boolean stopService(Intent name) {
        LogUtils.logInfo(">>>>>>>>>>>>>>>>1");
        stopForeground(true);
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        if(openTask != null) {
            LogUtils.logInfo(">>>>>>>>>>>>>>>>4");
            // finish is called before cancel(true); cancel(true) also interrupts the task's thread
            // if the task is running.
            openTask.finish();
            openTask.cancel(true);
            openTask = null;
        }

        if(scanTask != null) {
            LogUtils.logInfo("关闭亮屏开门");
            scanTask.finish();
            scanTask.cancel(true);
            scanTask = null;
        }
        stopSelf();
        stopForeground(true);
        super.onDestroy();
    }

    public enum ScanStatus {
        START, STOP, SCANNING, OPEN_START, OPEN_END, FINISHED,
    }
}
