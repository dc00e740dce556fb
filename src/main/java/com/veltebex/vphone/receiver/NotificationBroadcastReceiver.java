/*
 * The receiver handles two notification actions; on a click it asks NotificationHelper for the
 * activity class each time and starts it in a new task.
 */
package com.veltebex.vphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltebex.vphone.util.NotificationHelper;

/**
 * A click on the call notification opens the incoming-call screen; swiping it away cancels it.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("notification_clicked".equals(intent.getAction())) {
            Intent open = new Intent(context, NotificationHelper.getInstance().getNotificationActivity());
            // Required because a receiver's context is not an Activity.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        } else if ("notification_cancelled".equals(intent.getAction())) {
            NotificationHelper.getInstance().cancelCallNotification(context);
        }
    }
}
