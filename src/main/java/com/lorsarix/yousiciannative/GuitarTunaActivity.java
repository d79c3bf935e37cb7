/*
 * Forwards deep links from the launch intent and from later intents to the Unity side, and
 * restyles push notifications. A link comes from a VIEW intent's data URI. For a MAIN intent
 * carrying Leanplum extras, it comes from the URL inside the "_lpx" JSON, or otherwise from the
 * "dl" extra. Any non-empty link is sent to the DeepLinkListener object's OnDeepLink method.
 * Helpers also report whether notifications are enabled and open this app's system settings page.
 */
package com.lorsarix.yousiciannative;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GuitarTunaActivity extends CommonActivity {

  /**
   * Both fields are null until onCreate runs, so areNotificationsEnabled and openSettings depend
   * on it having run first.
   */
  private Context mainContext;
  private String packageName;

  public boolean areNotificationsEnabled() {
    return NotificationManagerCompat.from(mainContext).areNotificationsEnabled();
  }

  public void openSettings() {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The "package" scheme URI selects this app's own details page.
    Uri uri = Uri.fromParts("package", packageName, null);
    intent.setData(uri);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mainContext = this;
    packageName = getPackageName();
    // The launch intent is handled here, and intents delivered to a running activity arrive
    // through onNewIntent.
    onDeepLink(getIntent());
    overrideNotificationCustomizer();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    onDeepLink(intent);
  }

  /**
   * For any action other than MAIN or VIEW, dataString stays null and nothing is sent.
   */
  protected void onDeepLink(Intent intent) {

    String action = intent.getAction();
    Bundle extras = intent.getExtras();
    String dataString = null;

    // The action will be ACTION_MAIN or ACTION_VIEW
    // ACTION_MAIN with Leanplum extras means the app was launched from a push notification
    if (Intent.ACTION_MAIN.equals(action)) {
      if (extras != null && extras.keySet().contains("lp_messageId")) {
        try {
          // A missing "_lpx" extra or a JSON object without a "URL" key lands in the catch and
          // leaves dataString null.
          JSONObject jsonObject = new JSONObject(intent.getStringExtra("_lpx"));
          dataString = jsonObject.getString("URL");
          Log.d("LorsarixNative", "Received MAIN intent with OpenURL action for " + dataString);
        } catch (JSONException | NullPointerException e) {
          // If there is no JSON or it does not contain url, it's a plain push notification, ignore.
        }
        // Falls back to the "dl" extra when the JSON gave no URL or an empty one.
        if (dataString == null || dataString.isEmpty()) {
          dataString = intent.getStringExtra("dl");
          Log.d("LorsarixNative", "Received MAIN intent with deeplink in data " + dataString);
        }
      }
    } else if (Intent.ACTION_VIEW.equals(action)) {
      dataString = intent.getDataString();
      Log.d("LorsarixNative", "Received VIEW intent for URL " + dataString);
    }

    // Null and empty links are not forwarded to Unity.
    if (dataString != null && !dataString.isEmpty()) {
      UnityPlayer.UnitySendMessage(listenerGameObject, deepLinkCallback, dataString);
    }
  }

  protected void overrideNotificationCustomizer() {
    // Only the compat-builder variant sets the small icon and default sound. The
    // Notification.Builder variant leaves its builder unchanged.
    LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
      @Override
      public void customize(NotificationCompat.Builder notificationBuilder, Bundle notificationExtras) {
        notificationBuilder
          .setSmallIcon(R.drawable.gt_small_icon)
          .setDefaults(NotificationCompat.DEFAULT_SOUND);
      }

      @Override
      public void customize(Notification.Builder notificationBuilder, Bundle notificationExtras, Notification.Style style) {
      }
    });
  }

  /**
   * Game object and method names targeted by UnitySendMessage.
   */
  protected static final String listenerGameObject = "DeepLinkListener";
  protected static final String deepLinkCallback = "OnDeepLink";
  protected static final String pushNotificationCallback = "OnPushNotificationDeepLink";

}
