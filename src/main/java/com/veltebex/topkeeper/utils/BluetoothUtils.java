/*
 * Reports whether the device has a default Bluetooth adapter and whether that adapter is switched
 * on.
 */
package com.veltebex.topkeeper.utils;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {
    /**
     * 判断蓝牙是否支持
     *
     * @return true被支持，false不支持
     */
    public static boolean isSupported() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null;
    }

    /**
     * 判断蓝牙是否已开启
     *
     * @return true已打开，false未打开
     */
    public static boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter this returns false, not an error.
        return adapter != null && adapter.isEnabled();
    }
}
