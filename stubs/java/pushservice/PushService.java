/*
 * Stand-in for the push service (its cloud and its client on the phone), which can't be had here. It
 * delivers a pushed message in-process, as the push client does: a broadcast of ACTION_MESSAGE, with the
 * message's text in EXTRA_MESSAGE, to the receivers of the app itself.
 */
package pushservice;

import android.content.Context;
import android.content.Intent;

public class PushService {
    public static final String ACTION_MESSAGE = "pushservice.intent.MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /** Delivers message (a push's JSON) to the app of context. */
    public static void deliver(Context context, String message) {
        context.sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(context.getPackageName()).putExtra(EXTRA_MESSAGE, message));
    }
}
