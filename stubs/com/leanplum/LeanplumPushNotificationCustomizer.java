// Stand-in for the Leanplum SDK, whose served release lacks what the app calls and which talks to
// Leanplum's servers: the hook through which the app styles a push before it is shown.
package com.leanplum;

import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public interface LeanplumPushNotificationCustomizer {
    void customize (NotificationCompat.Builder builder, Bundle notificationPayload);

    void customize (Notification.Builder builder, Bundle notificationPayload, Notification.Style pushStyle);
}
