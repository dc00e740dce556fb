/*
 * Keeps a door-opening loop running on a background thread. Each pass posts a Bluetooth scan to
 * the main thread, and the scan results pick the current user's device with the strongest signal
 * and send it an open command. The worker thread and the main-thread callbacks coordinate only
 * through the volatile scanStatus. The worker moves it to SCANNING, and later from STOP or
 * OPEN_END back to START. The callbacks move it to STOP, OPEN_START or OPEN_END as results arrive.
 * runLoop re-enters scanLoop until finish sets FINISHED and STOP_LOOP.
 */
package com.veltebex.topkeeper.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.intelligoo.sdk.KeyConfigRequest;
import com.intelligoo.sdk.ScanCallback;
import com.intelligoo.sdk.ScanListener;

import java.util.ArrayList;
import java.util.Date;

public class MyAsyncTask extends AsyncTask {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ScanStatus scanStatus;
    /**
     * Runs on the main thread with each scan's results: the strongest of the account's devices in
     * range is opened and, once it answers, the loop waits the open interval (OPEN_END); with none
     * in range it retries after 3 seconds (STOP).
     */
    private ScanListener scanListener = new ScanCallback() {
        @Override
        public void onDeviceScanned(String sn, int pos) {
        }

        @Override
        public void onScanResults(ArrayList<String> snList, ArrayList<Integer> rssiList) {
            if (scanStatus != ScanStatus.SCANNING) {
                return;
            }
            // The list is reloaded from the database for each result, so devices added or removed
            // for the current username apply to the next scan.
            devices = new AccessDevDao(BaseApplication.getContext()).findByUsername(PreferenceUtils.getStringPreference("username"));
            AccessDevBean best = null;
            int bestRssi = Integer.MIN_VALUE;
            // Bounded by both lists, so a shorter rssiList cannot cause an out-of-range read.
            for (int i = 0; i < snList.size() && i < rssiList.size(); i++) {
                for (AccessDevBean dev : devices) {
                    // The strict > keeps the first match on ties: for snList [A, B] with rssi
                    // [-60, -60], both known, A is opened.
                    if (snList.get(i).equals(dev.getDevSn()) && rssiList.get(i) > bestRssi) {
                        best = dev;
                        bestRssi = rssiList.get(i);
                    }
                }
            }
            if (best == null) {
                scanStatus = ScanStatus.STOP;
                return;
            }
            // OPEN_START has no branch in scanLoop, so the worker loops without action until the
            // command callback moves the state on; in this state, cancellation alone does not end
            // scanLoop either.
            scanStatus = ScanStatus.OPEN_START;
            DeviceManagerFacade.executeCommand(best, new DMModelCallBack.DMCallback() {
                @Override
                public void setResult(int errorCode, DMException e) {
                    // Only error code 0 counts as opened; runLoop and the OPEN_END wait read this
                    // flag when the screen flag is set.
                    doorOpened = errorCode == 0;
                    // FINISHED is not overwritten, so a finish() that arrives while the command is
                    // in flight still stops the loop.
                    if (scanStatus != ScanStatus.FINISHED)
                        scanStatus = ScanStatus.OPEN_END;
                }
            });
        }
    };

    private static SoundPool soundPool = null;
    private BroadcastReceiver screenReceiver;
    private static boolean screenLit = false;
    private boolean doorOpened;

    private static BluetoothAdapter bluetoothAdapter = null;
    private static Context context = null;
    private boolean running;

    private volatile LoopStatus loopStatus;

    private static int counter = 0;
    private static ArrayList<AccessDevBean> devices = new ArrayList<>();

    public void finish() {
        // FINISHED ends scanLoop and STOP_LOOP ends runLoop; both fields are volatile, so the
        // worker sees them on its next check.
        scanStatus = ScanStatus.FINISHED;
        loopStatus = LoopStatus.STOP_LOOP;
        unregisterScreenReceiver();
    }

    private void unregisterScreenReceiver() {
        // Unregisters only while the screen flag is set; an IllegalArgumentException from a
        // receiver that is not registered is caught and logged.
        if(screenLit && screenReceiver != null) {
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected Object doInBackground(Object[] objects) {
        return runLoop((Boolean[]) objects);
    }

    protected String runLoop(Boolean... params) {
        running = true;
        loopStatus = LoopStatus.START_LOOP;
        while(loopStatus != LoopStatus.STOP_LOOP) {
            // The condition reduces to screenLit && !doorOpened: while the screen flag is set and
            // the last open failed, the loop idles in 500 ms steps instead of scanning.
            if (screenLit && (!screenLit || !doorOpened)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // Reset on each pass so that the re-entered scanLoop posts a fresh scan.
            scanStatus = ScanStatus.START;
            scanLoop();
        }
        return "123";
    }


    private void scanLoop() {
        // Ends on FINISHED, or on cancellation unless an open command is pending (OPEN_START).
        while(scanStatus != ScanStatus.FINISHED &&
                !(isCancelled() && scanStatus != ScanStatus.OPEN_START)) {
            if (scanStatus == ScanStatus.START) {
                // Set before posting so the worker does not post a second scan. SCANNING has no
                // branch: scanListener moves the state on with the scan's results.
                scanStatus = ScanStatus.SCANNING;
                mainHandler.post(new Runnable() {
            @Override
            public void run() {
                        // Runs on the main thread. A nonzero return is treated as a failed start:
                        // STOP makes the worker retry after 3 seconds, unless finish has already
                        // set FINISHED.
                        if(KeyConfigRequest.scanDevice(BaseApplication.getContext(), false, 1000, scanListener) != 0 && scanStatus != ScanStatus.FINISHED)
                            scanStatus = ScanStatus.STOP;
            }
        });
            }
            else if (scanStatus == ScanStatus.STOP){
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
				// Rechecked after the sleep so that a finish() during the 3 seconds is not
				// overwritten by START.
				if(scanStatus != ScanStatus.FINISHED)
					scanStatus = ScanStatus.START;
            }
            else if (scanStatus == ScanStatus.OPEN_END) {
                // wait for the user's open interval before scanning again
                long nowTime = new Date(System.currentTimeMillis()).getTime();
                long newTime = new Date(System.currentTimeMillis()).getTime();
                String username = PreferenceUtils.getStringPreference("username");
                // The interval is read from the database in seconds on every check; an interval of
                // 5 waits about 5000 ms, roughly ten 500 ms sleeps. The wait ends early on
                // FINISHED, or when the screen flag is set and the open failed.
                while(newTime - nowTime <
                        (new UserDao(BaseApplication.getContext())).getOpenInterval(username) * 1000
                        && (!screenLit || doorOpened)
                        && scanStatus != ScanStatus.FINISHED) {
                    try {
                        Thread.sleep(500);
                        newTime = new Date(System.currentTimeMillis()).getTime();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
				if(scanStatus != ScanStatus.FINISHED)
					scanStatus = ScanStatus.START;
            }
        }
    }

    public enum ScanStatus {
        START, STOP, SCANNING, OPEN_START, OPEN_END, FINISHED,
    }

    public enum LoopStatus {
        START_LOOP, STOP_LOOP,
    }
}
