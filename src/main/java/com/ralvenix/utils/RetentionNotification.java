/*
 * Receives a broadcast and shows a notification whose title, text and optional sound come from its
 * extras. Tapping the notification opens the app's launch activity with those same extras.
 */
package com.ralvenix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.ralvenix.running_common.R;

public class RetentionNotification extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String text = intent.getStringExtra("text");
        final String title = intent.getStringExtra("title");
        final String event = intent.getStringExtra("rra_intent_event");

        final Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent for the package, no notification is shown.
        if (notificationIntent == null) {
            return;
        }
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Copies all the broadcast extras, so the opened activity sees the same title, text and
        // event.
        notificationIntent.replaceExtras(intent.getExtras());
        // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent and replaces its
        // extras with those of the latest broadcast.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 2103, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "com.ralvenix.running.noisy")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setShowWhen(false)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setColorized(true)
                        .setColor(ContextCompat.getColor(context, R.color.rwlaMainColor))
                        .setContentIntent(pendingIntent);

        // Only the open_water event gets a custom sound, taken from the raw resource
        // water_notification_sound; other events keep the defaults.
        if ("open_water".equals(event)) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/water_notification_sound"));
        }

        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed, so each new notification replaces the one still showing.
        notificationManager.notify(214425, notificationBuilder.build());
    }
}
