// Stand-in for the Leanplum SDK's push service, whose served release lacks what the app calls and
// which talks to Leanplum's servers. showNotification posts a received push as the SDK would: styled
// by the customizer, and opening it broadcasts its extras to the app's push-open receiver.
package com.leanplum;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class LeanplumPushService {
    /** The action of the broadcast sent when a push is opened. */
    public static final String ACTION_PUSH_OPENED = "com.leanplum.PUSH_OPENED";
    private static final String channelId = "leanplum_push";

    private static LeanplumPushNotificationCustomizer customizer;

    public static void setCustomizer (LeanplumPushNotificationCustomizer customizer) {
        LeanplumPushService.customizer = customizer;
    }

    public static void postHandlePushNotification (Context context, Intent intent) {
        Log.i ("Leanplum", "Push opened: " + intent.getStringExtra ("lp_messageId"));
    }

    /** Shows a received push and returns its notification id. */
    public static int showNotification (Context context, Bundle push) {
        int id = String.valueOf (push.getString ("lp_messageId")).hashCode ();
        Intent opened = new Intent (ACTION_PUSH_OPENED).setPackage (context.getPackageName ()).putExtras (push);
        NotificationCompat.Builder builder = new NotificationCompat.Builder (context, channelId)
                .setContentTitle (context.getApplicationInfo ().loadLabel (context.getPackageManager ()))
                .setContentText (push.getString ("message"))
                .setAutoCancel (true)
                .setContentIntent (PendingIntent.getBroadcast (context, id, opened,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (customizer != null) {
            customizer.customize (builder, push);
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from (context);
        manager.createNotificationChannel (new NotificationChannelCompat.Builder (channelId,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName ("Push").build ());
        manager.notify (id, builder.build ());
        return id;
    }
}
