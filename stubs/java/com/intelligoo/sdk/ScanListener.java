// Stand-in for the Intelligoo BLE door SDK (proprietary, not served by any registry): what a scan reports to.
package com.intelligoo.sdk;

public interface ScanListener {
}
