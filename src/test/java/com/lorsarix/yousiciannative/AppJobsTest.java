/*
 * Robolectric tests for the app-level jobs of the launcher activities: deep links passed to the
 * game, notification checks and settings, push styling, the store-rating action, the push-open
 * receiver and Singletons setup. Each test builds real activities and then reads the results from
 * shadows: started intents, posted notifications and the game messages from
 * HostExample.gameMessages. gameMessages clears the log, so each assertion sees only what arrived
 * since the previous one.
 */
package com.lorsarix.yousiciannative;

import static com.lorsarix.yousiciannative.HostExample.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.messagetemplates.MessageTemplates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** The piano app: the same activity under the package com.lorsarix.piano. */
  public static class PianoActivity extends LorsarixActivity {
    /**
     * Only the package name differs from LorsarixActivity, and push styling is chosen by that name
     * in pushStylingByActivityAndPackage.
     */
    @Override
    public String getPackageName() {
      return "com.lorsarix.piano";
    }
  }

  /**
   * The single line the game should receive for a link, in the form gameMessages returns it.
   */
  private static List<String> deepLink(String link) {
    return List.of("DeepLinkListener.OnDeepLink(" + link + ")");
  }

  /**
   * lp_messageId makes the intent count as a push, _lpx carries the message JSON and dl the
   * fallback link, and each of the last two is left out when null.
   */
  private static Intent push(String lpx, String dl) {
    Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("lp_messageId", "1");
    if (lpx != null) {
      intent.putExtra("_lpx", lpx);
    }
    return dl == null ? intent : intent.putExtra("dl", dl);
  }

  /**
   * A VIEW intent delivers its data, a URL inside _lpx wins over dl, and dl is used when _lpx has
   * no URL or is missing.
   */
  private void assertDeepLinkRules(Class<? extends Activity> activity) {
    // Drops messages from earlier setup so that the first assertion sees only this launch.
    ShadowLog.clear();
    Robolectric.buildActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("app://view"))).setup();
    assertEquals(deepLink("app://view"), gameMessages());

    Robolectric.buildActivity(activity, push("{\"URL\":\"app://url\"}", "app://dl")).setup();
    assertEquals(deepLink("app://url"), gameMessages());

    Robolectric.buildActivity(activity, push("{\"Open\":\"x\"}", "app://dl")).setup();
    assertEquals(deepLink("app://dl"), gameMessages());

    Robolectric.buildActivity(activity, push(null, "app://dl")).setup();
    assertEquals(deepLink("app://dl"), gameMessages());

    // Kept running for the new intent below. This plain launch, a push with empty links and a dl
    // on an intent without lp_messageId must all deliver nothing.
    ActivityController<? extends Activity> running = Robolectric.buildActivity(activity, new Intent(Intent.ACTION_MAIN)).setup();
    Robolectric.buildActivity(activity, push("{\"URL\":\"\"}", "")).setup();
    Robolectric.buildActivity(activity, new Intent(Intent.ACTION_MAIN).putExtra("dl", "app://not-a-push")).setup();
    assertEquals(List.of(), gameMessages());

    // A link sent to an already running activity arrives through onNewIntent and must be delivered
    // the same way.
    running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://running")));
    assertEquals(deepLink("app://running"), gameMessages());
  }

  @Test
  public void lorsarixActivityDeepLinks() {
    assertDeepLinkRules(LorsarixActivity.class);
  }

  @Test
  public void guitarTunaActivityDeepLinks() {
    assertDeepLinkRules(GuitarTunaActivity.class);
  }

  @Test
  public void notificationPermissionAndSettings() {
    // Both activities answer from this manager, so toggling the shadow's flag flips both results
    // together.
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    LorsarixActivity lorsarix = Robolectric.buildActivity(LorsarixActivity.class).setup().get();
    GuitarTunaActivity guitarTuna = Robolectric.buildActivity(GuitarTunaActivity.class).setup().get();

    shadowOf(manager).setNotificationsEnabled(false);
    assertTrue(!lorsarix.areNotificationsEnabled() && !guitarTuna.areNotificationsEnabled());
    shadowOf(manager).setNotificationsEnabled(true);
    assertTrue(lorsarix.areNotificationsEnabled() && guitarTuna.areNotificationsEnabled());

    lorsarix.openSettings();
    Intent settings = shadowOf(lorsarix).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:com.lorsarix.yousiciannative"), settings.getData());
    guitarTuna.openSettings();
    // Intent has no value equality, so the two intents are compared through their URI forms.
    assertEquals(settings.toUri(0), shadowOf(guitarTuna).getNextStartedActivity().toUri(0));
  }

  /**
   * Shows a minimal push through Leanplum and looks up the posted notification by the id that
   * showNotification returns.
   */
  private Notification showPush() {
    Bundle push = new Bundle();
    push.putString("lp_messageId", "7");
    int id = LeanplumPushService.showNotification(app, push);
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  /**
   * The sound that the installed customizer sets. A notification built with a channel, as pushes
   * are on SDK 26 and later, leaves it to the channel, so it is read from a build without one.
   */
  private int customizedDefaults() {
    // The customizer is a private static field, so reflection reads whichever one is currently
    // installed.
    LeanplumPushNotificationCustomizer customizer =
        ReflectionHelpers.getStaticField(LeanplumPushService.class, "customizer");
    NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
    customizer.customize(builder, new Bundle());
    return builder.build().defaults;
  }

  @Test
  public void pushStylingByActivityAndPackage() {
    // The activity set up last decides the styling: its own small icon, accent colour and default
    // sound.
    Robolectric.buildActivity(LorsarixActivity.class).setup();
    Notification shown = showPush();
    assertEquals(R.drawable.ys_small_icon, shown.getSmallIcon().getResId());
    assertEquals(0xFF6FC13E, shown.color);
    assertEquals(NotificationCompat.DEFAULT_SOUND, customizedDefaults());

    // The same activity class under the piano package switches to the piano icon and a different
    // accent colour.
    Robolectric.buildActivity(PianoActivity.class).setup();
    shown = showPush();
    assertEquals(R.drawable.piano_small_icon, shown.getSmallIcon().getResId());
    assertEquals(0xFFFFFFFF, shown.color);
    assertEquals(NotificationCompat.DEFAULT_SOUND, customizedDefaults());

    // For GuitarTunaActivity only the icon and the sound are asserted.
    Robolectric.buildActivity(GuitarTunaActivity.class).setup();
    shown = showPush();
    assertEquals(R.drawable.gt_small_icon, shown.getSmallIcon().getResId());
    assertEquals(NotificationCompat.DEFAULT_SOUND, customizedDefaults());
  }

  @Test
  public void appRatingOpensTheStorePage() {
    Robolectric.buildActivity(LorsarixActivity.class).setup();
    // runAction finds the action by the name AppRating reports. The store intent then appears on
    // the application shadow with this package's id.
    assertTrue(MessageTemplates.runAction(new AppRating().getName()));
    Intent store = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Uri.parse("market://details?id=com.lorsarix.yousiciannative"), store.getData());
  }

  @Test
  public void pushReceiverStartsGuitarTunaActivity() {
    // The broadcast is limited to this package. With no push extras the receiver must start
    // nothing, which is checked once the main looper has delivered it.
    Intent opened = new Intent(LeanplumPushService.ACTION_PUSH_OPENED).setPackage(app.getPackageName());
    app.sendBroadcast(opened);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());

    // The _lpx JSON has no URL, so dl becomes the link to deliver.
    app.sendBroadcast(opened.putExtras(push("{}", "app://tuner")));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(GuitarTunaActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(Intent.ACTION_MAIN, started.getAction());
    assertEquals("1", started.getStringExtra("lp_messageId"));
    // The mask checks only these two flags and ignores any others the receiver sets.
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    assertEquals(flags, started.getFlags() & flags);

    ShadowLog.clear();
    // Launching with the started intent completes the trip, and the dl link reaches the game.
    Robolectric.buildActivity(GuitarTunaActivity.class, started).setup();
    assertEquals(deepLink("app://tuner"), gameMessages());
  }

  @Test
  public void activityStartSetsUpSingletons() {
    // Only create runs, so Singletons must already be filled in during onCreate.
    Robolectric.buildActivity(GuitarTunaActivity.class).create();
    // Singletons holds the application context, not the activity, along with the same service
    // objects that the application returns.
    assertSame(app, Singletons.context());
    assertSame(app.getSystemService(Context.AUDIO_SERVICE), Singletons.audioManager());
    assertSame(app.getSystemService(Context.MEDIA_ROUTER_SERVICE), Singletons.mediaRouter());
    assertNotNull(MidiSupport.getInstance());
  }
}
