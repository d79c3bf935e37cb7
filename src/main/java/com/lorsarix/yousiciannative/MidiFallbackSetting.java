/*
 * Stores the USB MIDI fallback switch as one boolean in a private preferences file, and reads it
 * back as false until it has been written.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the USB MIDI fallback driver is used, kept in SharedPreferences. Off until set.
 */
class MidiFallbackSetting {
  private static final String preferencesName = "midi_settings";
  private static final String fallbackEnabledKey = "fallback_enabled";

  private final SharedPreferences preferences;

  MidiFallbackSetting(Context context) {
    preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
  }

  boolean getFallbackEnabled() {
    return preferences.getBoolean(fallbackEnabledKey, false);
  }

  void setFallbackEnabled(boolean enabled) {
    // apply updates the in-memory value at once and writes it to disk in the background, so a new
    // instance sees the change right away.
    preferences.edit().putBoolean(fallbackEnabledKey, enabled).apply();
  }
}
