// Stand-in for the Intelligoo BLE door SDK (proprietary, not served by any registry): command results.
package com.intelligoo.sdk;

import android.os.Bundle;

public class DeviceCommander {

    public abstract static class CommandCallback {
        /** code 0 is success; other codes are the SDK's error codes. data carries a command's reply. */
        public abstract void onResult(int code, Bundle data);
    }
}
