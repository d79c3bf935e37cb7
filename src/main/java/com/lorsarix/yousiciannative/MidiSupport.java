/*
 * Decides whether MIDI is usable. It uses the platform MIDI service unless the manufacturer and
 * model pair is on the exclusion list, and otherwise a USB host fallback. It stores the
 * fallback-driver preference and resets JUCE's MIDI device manager whenever that preference
 * changes. The constructor records itself as the static instance returned by getInstance, which is
 * null until one is built.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import com.rmsl.juce.JuceMidiSupport;

import java.util.Arrays;
import java.util.List;

public class MidiSupport {

  private final Context context;

  public boolean isMidiSupported() {
    if (isAndroidMidiSupported()) {
      return true;
    }

    // Use a fall-back if one is available.
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
  }

  /**
   * True only when the platform service and USB host support are both available.
   */
  public boolean hasFallbackMidiDriver() {
    return isAndroidMidiSupported() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
  }

  public boolean isAndroidMidiSupported() {
    if (midiServiceBlacklist.contains(new Pair<>(Build.MANUFACTURER, Build.MODEL))) {
      return false;
    }

    return context.getSystemService(Context.MIDI_SERVICE) != null;
  }

  public boolean isMidiFallbackDriverEnabled() {
    return midiFallbackSetting.getFallbackEnabled();
  }

  public void setMidiFallbackDriverEnabled(boolean enabled) {
    // The reset runs only on an actual change, so setting the same value again does nothing.
    if (enabled != isMidiFallbackDriverEnabled()) {
      midiFallbackSetting.setFallbackEnabled(enabled);
      JuceMidiSupport.resetAndroidMidiDeviceManager(context);
    }
  }

  MidiSupport(Context context) {
    instance = this;
    this.context = context;
    midiFallbackSetting = new MidiFallbackSetting(context);
  }

  public static MidiSupport getInstance() {
    return instance;
  }

  private final MidiFallbackSetting midiFallbackSetting;

  private static MidiSupport instance;

  // Devices on which the Android MIDI service is not used
  private static final List<Pair<String, String>> midiServiceBlacklist = Arrays.asList(
    new Pair<>("Xiaomi", "MI 8")
  );
}
