// Stand-in for the Intelligoo BLE door SDK (proprietary, not served by any registry): the SDK's
// bound BLE service. The stand-in radio (DoorControllers) needs no connection, so it only binds.
package com.intelligoo.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BluetoothLeService extends Service {

    public class LocalBinder extends Binder {
        public BluetoothLeService getService(Context context) {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** False when the phone has no Bluetooth. */
    public boolean initialize() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }
}
