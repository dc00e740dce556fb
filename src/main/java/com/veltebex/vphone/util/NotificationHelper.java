/*
 * Posts and cancels call notifications. showCallNotification is static and builds a notification
 * whose tap and swipe-away each send a broadcast to NotificationBroadcastReceiver with the call
 * state attached. cancelCallNotification runs on the lazily created singleton and stores the
 * context and manager it uses.
 */
package com.veltebex.vphone.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.veltebex.vphone.R;
import com.veltebex.topkeeper.activity.DmCallIncomingActivity;
import com.veltebex.vphone.receiver.NotificationBroadcastReceiver;

@SuppressWarnings({"deprecation", "ConstantConditions"})
public class NotificationHelper {
    // Used only by cancelCallNotification, while showCallNotification posts under the callState
    // id, so the cancel removes a call notification only when callState was 1.
    private static final int IN_APP_NOTIF_ID = 1;
    // Set to 0 in the static block; nothing in this class changes it.
    public static int activeCount;
    private Context appContext;
    private NotificationManager notificationManager;
    // Defaults to DmCallIncomingActivity and is only exposed through getNotificationActivity.
    private Class<? extends Activity> notificationActivity = DmCallIncomingActivity.class;

    static {
        activeCount = 0;
    }

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        return SingletonHolder.instance;
    }

    public Class<? extends Activity> getNotificationActivity() {
        return notificationActivity;
    }

    public static void showCallNotification(Context context, String contentTitle, String contentText, int callState) {
        Intent clickIntent = new Intent(context, NotificationBroadcastReceiver.class);
        clickIntent.setAction("notification_clicked");
        // Carries callState as "type" so the broadcast tells which notification fired.
        clickIntent.putExtra("type", callState);
        // Both PendingIntents use callState as request code, so each notification keeps its own
        // extras; their actions differ, so the system keeps the two apart. FLAG_ONE_SHOT lets each
        // one fire only once.
        PendingIntent pendingIntentClicked = PendingIntent.getBroadcast(context, callState, clickIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent cancelIntent = new Intent(context, NotificationBroadcastReceiver.class);
        cancelIntent.setAction("notification_cancelled");
        cancelIntent.putExtra("type", callState);

        PendingIntent pendingIntentCancelled = PendingIntent.getBroadcast(context, callState, cancelIntent, PendingIntent.FLAG_ONE_SHOT);

        //默认通知铃声
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Plays the default notification sound and uses only the default lights. It fires the
        // clicked intent on tap and the cancelled intent when the notification is dismissed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.dm_notify_icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSound(uri)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntentClicked)
                .setDeleteIntent(pendingIntentCancelled);

        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is callState, so a later call with the same state replaces this notification
        // instead of adding another.
        notifyManager.notify(callState, builder.build());
    }

    public void cancelCallNotification(Context context) {
        appContext = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(IN_APP_NOTIF_ID);
    }

    /*
    * 单例模式
    * */
    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, on the first getInstance call; JVM class
         * initialization makes this happen once.
         */
        private static final NotificationHelper instance = new NotificationHelper();
    }
}
