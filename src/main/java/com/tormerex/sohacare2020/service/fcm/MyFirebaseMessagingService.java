/*
 * Holds a static helper that posts a high-importance notification on the soha_care channel,
 * opening a given intent or the main screen when tapped.
 */
package com.tormerex.sohacare2020.service.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.screen.SohaActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_ID = "soha_care";

    /** Posts a system notification; a null intent opens the main screen, tag is the notification's tag. */
    public static void generateNotification(Context context, String title, String content, Intent intent, String tag) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the channel must exist before notify; creating it again on later
            // calls doesn't reset its settings.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        if (intent == null) {
            intent = new Intent(context, SohaActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a later intent equal to an earlier one,
        // extras aside, also updates the earlier notification's extras; FLAG_IMMUTABLE is required
        // from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_info)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The id is the current time cut to int, so notifications posted at different milliseconds
        // don't replace each other, even under one tag.
        manager.notify(tag, (int) System.currentTimeMillis(), builder.build());
    }
}
