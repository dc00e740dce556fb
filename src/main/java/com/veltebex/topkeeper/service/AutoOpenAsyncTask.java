/*
 * Runs the auto-open loop on a background thread. Each round posts one scan to the main thread and
 * blocks on a latch until the scan's callback fires. It then waits the user's interval in 500 ms
 * steps. finish(), cancel and a new threshold each end the wait at the next check, and a new
 * threshold also sets the level for the next scan.
 */
package com.veltebex.topkeeper.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.OpenModel;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;

import java.util.concurrent.CountDownLatch;

/**
 * 靠近开门：每轮在主线程上请门禁层打开信号强于阈值的靠近开门设备，等结果后再等用户设定的间隔，
 * 直到 finish() 或 cancel。
 */
public class AutoOpenAsyncTask extends AsyncTask<Boolean, Void, Void> {
    /**
     * Scans are started on the main looper; the background thread only waits.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Written from other threads and read in the loop, so it is volatile.
     */
    private volatile int threshold;
    /**
     * The threshold the latest scan used; comparing it with threshold reveals a setThreshold call
     * made during the wait.
     */
    private volatile int usedThreshold;
    private volatile boolean finished;

    public AutoOpenAsyncTask(Context context, int threshold) {
        this.context = context.getApplicationContext();
        this.threshold = threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void finish() {
        finished = true;
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        try {
            while (!finished && !isCancelled()) {
                final CountDownLatch done = new CountDownLatch(1);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If finish() came in after the post, the latch is still released so the
                        // background thread does not stay blocked on await.
                        if (finished) {
                            done.countDown();
                            return;
                        }
                        // Taken as a snapshot so that the scan and the wait loop compare against
                        // the same value.
                        usedThreshold = threshold;
                        DeviceManagerFacade.startScan(usedThreshold, 1000, OpenModel.AUTOOPEN, new DMModelCallBack.DMCallback() {
                            @Override
                            public void setResult(int code, DMException e) {
                                LogUtils.logInfo("靠近开门结果：" + code);
                                done.countDown();
                            }
                        });
                    }
                });
                done.await();
                String username = PreferenceUtils.getStringPreference("username");
                // The interval is in seconds; multiplying by 1000L keeps the sum in long. An
                // interval of 5 gives an end 5000 ms from now.
                long end = System.currentTimeMillis() + new UserDao(context).getOpenInterval(username) * 1000L;
                // a new threshold (the service's start) begins the next round at once
                while (!finished && !isCancelled() && threshold == usedThreshold && System.currentTimeMillis() < end) {
                    // The 500 ms steps bound how late a finish, cancel or threshold change is
                    // noticed; cancel(true) interrupts the sleep and exits through the catch
                    // below.
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException e) {
            LogUtils.logInfo("靠近开门已停止");
        }
        return null;
    }
}
