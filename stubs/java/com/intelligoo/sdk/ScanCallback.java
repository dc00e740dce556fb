// Stand-in for the Intelligoo BLE door SDK (proprietary, not served by any registry): scan results.
package com.intelligoo.sdk;

import java.util.ArrayList;

public abstract class ScanCallback implements ScanListener {

    /** One controller seen: its serial and its index in the scan. */
    public abstract void onDeviceScanned(String sn, int pos);

    /** The scan's end: the serials seen and their signal strengths (dBm), index for index. */
    public abstract void onScanResults(ArrayList<String> snList, ArrayList<Integer> rssiList);
}
