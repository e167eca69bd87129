/*
 * Builds and posts one notification per received broadcast, titled with the app's label and
 * opening the app's launch activity when tapped, with its text chosen by the intent's "index"
 * extra. On Android O and later a channel is registered first, because builders there need a
 * channel id.
 */
package com.dortano.android.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortano.android.R;

/**
 * Shows the local notification that an alarm of ZCJniHelper brings: the daily reminder, or with an
 * "index" extra (0 to 3) one of the new-player gift reminders. Tapping it opens the game.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // The extra is -1 when absent, which selects the daily string; values from 0 upward index
        // the gift string array.
        int index = intent.getIntExtra("index", -1);
        String text = index < 0 ? context.getString(R.string.notification_daily)
                : context.getResources().getStringArray(R.array.notification_gift)[index];
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Shifting by one gives the daily reminder 0 and gift index 2 the value 3, so each kind
        // gets its own PendingIntent and notification slot, and a repeat of the same kind replaces
        // its earlier notification instead of stacking.
        PendingIntent content = PendingIntent.getActivity(context, index + 1, launch, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text)
                .setContentIntent(content).setAutoCancel(true);
        manager.notify(index + 1, builder.build());
    }
}
