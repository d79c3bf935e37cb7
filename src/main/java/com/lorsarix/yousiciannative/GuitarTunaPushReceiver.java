/*
 * Turns an incoming push broadcast into a MAIN launch of the activity, copying every extra so the
 * activity's deep-link handling sees the Leanplum keys. The same intent is then passed to
 * Leanplum's post-handling. Any Throwable is caught and only its message is logged, so failures
 * never escape onReceive.
 */
package com.lorsarix.yousiciannative;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.leanplum.LeanplumPushService;

import java.util.Random;

public class GuitarTunaPushReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      Log.d("LorsarixNative", "Processing incoming push notification.");
      if (intent == null) {
        Log.e("LorsarixNative", "Received a null intent.");
        return;
      }
      Bundle extras = intent.getExtras();
      if (extras == null) {
        Log.e("LorsarixNative", "Unable to pre handle push notification, extras are null.");
        return;
      }
      Intent mainActivityIntent = new Intent(context, GuitarTunaActivity.class);
      mainActivityIntent.setAction(Intent.ACTION_MAIN);
      mainActivityIntent.putExtras(extras);
      mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // A random request code keeps each pending intent separate instead of updating an earlier
      // one that has the same code.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      pendingIntent.send();
      LeanplumPushService.postHandlePushNotification(context, mainActivityIntent);
    } catch (Throwable error) {
      Log.e("LorsarixNative", String.valueOf(error.getMessage()));
    }
  }
}
