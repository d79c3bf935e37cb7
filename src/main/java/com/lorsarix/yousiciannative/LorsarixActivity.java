/*
 * Forwards deep links to a Unity game object and styles Leanplum push notifications. onCreate
 * stores the package name and this activity as the context, handles the launching intent, installs
 * a notification customizer chosen by package name, and registers an AppRating action with
 * MessageTemplates. Intents that arrive while the activity is running come through onNewIntent and
 * take the same deep-link path. A link comes either from a push (an ACTION_MAIN intent with
 * Leanplum extras) or from ACTION_VIEW data, and only a non-empty link is sent to Unity.
 */
package com.lorsarix.yousiciannative;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.messagetemplates.MessageTemplates;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class LorsarixActivity extends CommonActivity {
    /**
     * Unity game object that UnitySendMessage targets; deepLinkCallback names the method called on
     * it with the link string.
     */
    protected static final String listenerGameObject = "DeepLinkListener";
    protected static final String deepLinkCallback = "OnDeepLink";
    protected static final String pushNotificationCallback = "OnPushNotificationDeepLink";
    private String packageName;
    private Context mainContext;

    public LorsarixActivity () {
    }

    /**
     * Reads mainContext, which is null until onCreate has run.
     */
    public boolean areNotificationsEnabled () {
        return NotificationManagerCompat.from (mainContext).areNotificationsEnabled ();
    }

    /**
     * Opens the system app-details screen for this package through a "package:<name>" URI, where
     * the user can change notification and other app settings.
     */
    public void openSettings () {
        Intent intent = new Intent ();
        intent.setAction (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts ("package", packageName, null);
        intent.setData (uri);
        startActivity (intent);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        mainContext = this;

        packageName = getPackageName ();

        // Handle deep links when the app is not running.
        onDeepLink (getIntent ());

        // Must come after packageName is set, because the customizer switches on it and a switch
        // on a null String throws.
        overrideNotificationCustomizer ();

        MessageTemplates.registerAction (new AppRating (), this);
    }

    @Override
    protected void onNewIntent (final Intent intent) {
        super.onNewIntent (intent);

        // Handles deep links when the app is running.
        onDeepLink (intent);
    }

    protected void onDeepLink (final Intent intent) {
        String action = intent.getAction ();
        String deepLink = null;
        if (Intent.ACTION_MAIN.equals (action)) {
            Bundle extras = intent.getExtras ();
            // The "lp_messageId" extra is what marks a Leanplum push; a plain launcher start has
            // no such extra.
            if (extras == null || !extras.keySet ().contains ("lp_messageId")) {
                // This was not a push, do nothing.
            } else {
                // This was a push, extract deep link target
                try {
                    // The link is taken from the "URL" field of the JSON in the "_lpx" extra.
                    // A missing extra, malformed JSON or a missing field leaves it null.
                    String rawJson = intent.getStringExtra ("_lpx");
                    JSONObject jsonObject = new JSONObject (rawJson);

                    deepLink = jsonObject.getString ("URL");
                } catch (JSONException | NullPointerException exception) {
                    // Keep the null value
                }

                // When the JSON gave no usable link, the "dl" extra is tried instead.
                if (deepLink == null || deepLink.isEmpty ()) {
                    deepLink = intent.getStringExtra ("dl");
                }
            }
        } else if (Intent.ACTION_VIEW.equals (action)) {
            deepLink = intent.getDataString ();
        }

        // Any other action, or a push or view intent without a link, ends here without messaging
        // Unity.
        if (deepLink == null || deepLink.isEmpty ()) {
            return;
        }

        UnityPlayer.UnitySendMessage (listenerGameObject, deepLinkCallback, deepLink);
    }

    protected void overrideNotificationCustomizer () {
        LeanplumPushService.setCustomizer (new LeanplumPushNotificationCustomizer () {
            @Override
            public void customize (NotificationCompat.Builder builder, Bundle notificationPayload) {
                // For example, package "com.lorsarix.piano" gets the piano icon on white; every
                // other package is logged and gets ys_small_icon with a fixed opaque ARGB colour.
                switch (packageName) {
                    case "com.lorsarix.piano":
                        builder
                                .setSmallIcon (R.drawable.piano_small_icon)
                                .setColor (Color.WHITE);
                        break;
                    default:
                        Log.v ("pushit", packageName);
                        builder
                                .setSmallIcon (R.drawable.ys_small_icon)
                                .setColor (0xFF6FC13E);
                        break;
                }
                // Runs after either branch, so every customized notification uses the default
                // sound.
                builder.setDefaults (NotificationCompat.DEFAULT_SOUND);
            }

            @Override
            public void customize (Notification.Builder builder, Bundle notificationPayload,
                                          Notification.Style pushStyle) {
            }
        });
    }
}
