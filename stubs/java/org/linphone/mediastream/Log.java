// Stand-in for Linphone's org.linphone.mediastream.Log (the SIP engine's SDK, not on a reachable registry):
// the parts of a message are joined by spaces and written to the Android log under the tag "Linphone".
package org.linphone.mediastream;

import android.text.TextUtils;

public class Log {

    public static void d(Object... objects) {
        android.util.Log.d("Linphone", TextUtils.join(" ", objects));
    }

    public static void e(Object... objects) {
        android.util.Log.e("Linphone", TextUtils.join(" ", objects));
    }
}
