// Stand-in for Linphone's org.linphone.mediastream.Version (the SIP engine's SDK, not on a reachable registry).
package org.linphone.mediastream;

import android.os.Build;

public class Version {

    public static boolean sdkAboveOrEqual(int value) {
        return Build.VERSION.SDK_INT >= value;
    }
}
