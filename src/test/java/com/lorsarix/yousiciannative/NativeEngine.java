/*
 * Robolectric shadows stand in for the engine's native callbacks in VolumeSettings,
 * LegacyAudioDevicesObserver, MediaRouterRouting and JuceMidiSupport. Each one turns a call into a
 * single text line in a shared static list. Tests read and empty that list through received, so
 * lines from one step never show up in the next.
 */
package com.lorsarix.yousiciannative;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rmsl.juce.JuceMidiSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's native engine: shadows of the native methods that write down what arrives, one
 * line a call.
 */
@DoNotInstrument
public class NativeEngine {
  private static final List<String> calls = new ArrayList<>();

  /**
   * Synchronized together with received, so a line recorded from another thread cannot fall
   * between the copy and the clear.
   */
  static synchronized void record(String call) {
    calls.add(call);
  }

  /** What the engine received since the last call, once the main looper has run. */
  static synchronized List<String> received() {
    // Idling first runs work posted to the main looper, so the calls it makes are included.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> received = List.copyOf(calls);
    calls.clear();
    return received;
  }

  @Implements(VolumeSettings.class)
  public static class Volume {
    @Implementation
    protected void volumeSettingsChanged(float volume, boolean muted) {
      record(String.format("volume %.3f muted %b", volume, muted));
    }
  }

  @Implements(LegacyAudioDevicesObserver.class)
  public static class Devices {
    @Implementation
    protected void devicesChanged(DeviceDescriptor input, DeviceDescriptor output) {
      record("devices " + input.name + " (" + input.type + ") / " + output.name + " (" + output.type + ")");
    }
  }

  @Implements(MediaRouterRouting.class)
  public static class Route {
    @Implementation
    protected void routingChanged(String name) {
      record("route " + name);
    }
  }

  @Implements(JuceMidiSupport.class)
  public static class Midi {
    @Implementation
    protected static void midiDevicesChanged() {
      record("midi devices changed");
    }
  }

  @Implements(JuceMidiSupport.JuceMidiInputPort.class)
  public static class MidiInput {
    @Implementation
    protected static void handleReceive(long host, byte[] msg, int offset, int count, long timestamp) {
      StringBuilder call = new StringBuilder("midi to host " + host + ":");
      // Only the count bytes starting at offset are printed, each as two hex digits; for example
      // 60 becomes 3c.
      for (int i = offset; i < offset + count; i++) {
        call.append(String.format(" %02x", msg[i]));
      }
      record(call.toString());
    }
  }
}
