/*
 * Opens a door when the phone is shaken. Creation binds BluetoothLeService and keeps its instance
 * in a static field. Each start command stores a signal threshold and registers an accelerometer
 * listener. When the acceleration magnitude exceeds 13, the listener vibrates and asks
 * DeviceManagerFacade for a shake-open scan with that threshold. The static shakeTriggered flag
 * allows only one scan at a time. The scan's callback clears it, after a one-second delay when the
 * code is -112. Destruction unbinds the service and unregisters the listener.
 */
package com.veltebex.topkeeper.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.OpenModel;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.intelligoo.sdk.BluetoothLeService;

public class ShakeOpenService extends Service {
    private SensorManager sensorManager;
    private Vibrator vibrator;

    private static BluetoothLeService leService = null;
    /**
     * Static, so the flag is shared by every instance of the service.
     */
    private static boolean shakeTriggered = false;
    public long lastShakeTime;
    public static Handler handler = new Handler(Looper.getMainLooper());

    int threshold, distance;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            leService = ((BluetoothLeService.LocalBinder)iBinder).getService(ShakeOpenService.this);
            LogUtils.logInfo("get mLeService");
            // If initialize fails the instance is dropped, so leService is non-null only for an
            // initialized service.
            if(!leService.initialize()) {
                leService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            leService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        bindService(gattServiceIntent, connection , BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        distance = intent.getIntExtra("distance", 25);
        // Same mapping as for automatic opening: the default distance 25 gives -75, and a larger
        // distance gives a weaker threshold.
        threshold = -50 - distance;

        ToastUtils.showToastResource(this, R.string.shake_to_open_is_started);
        // Without a sensor manager no listener is registered, and shakes are never detected.
        if(sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // START_REDELIVER_INTENT restarts the service with the last intent, so the distance extra
        // and the listener registration are restored.
        return Service.START_REDELIVER_INTENT;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            LogUtils.logInfo("摇动");
            float values[] = event.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];
            // The magnitude includes gravity, so a phone at rest reads about 9.8. For example,
            // x=8, z=10 gives sqrt(164) ≈ 12.8, which does not trigger; x=9, z=10 gives sqrt(181)
            // ≈ 13.45, which does.
            float g = (float)Math.sqrt(Math.pow(x,2) + Math.pow(y,2) + Math.pow(z,2));
            if (g>13 && !shakeTriggered) {
                LogUtils.logInfo("震动");
                vibrator.vibrate(400);
                // Set before startScan so events arriving during the scan are ignored. Only the
                // callback clears it.
                shakeTriggered = true;
                lastShakeTime = System.currentTimeMillis();

                DeviceManagerFacade.startScan(threshold, 1, OpenModel.SHAKEOPEN,
                        new DMModelCallBack.DMCallback() {
                            @Override
                            public void setResult(int code, DMException e) {

                                // Code -112 delays the reset by 1000 ms on the main-looper
                                // handler, so shakes stay ignored for a second after that result;
                                // any other code allows the next shake at once.
                                if(-112 ==code){
                                    // allow the next shake only after a short delay
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            shakeTriggered = false;
                                        }
                                    }, 1000);
                                }else{
                                    shakeTriggered = false;
                                }

                            }
                        });

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(connection != null) {
            // Releases the binding made in onCreate.
            unbindService(connection);
        }

        if(sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        // Cleared after unregistering, so the service no longer holds the sensor manager, the
        // listener or the vibrator.
        sensorManager = null;
        sensorListener = null;
        vibrator = null;
    }
}
