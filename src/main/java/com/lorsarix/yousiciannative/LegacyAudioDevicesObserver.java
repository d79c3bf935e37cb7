/*
 * Passes each routing change reported by LegacyAudioRouting, as input and output descriptors, to
 * the native devicesChanged method, and release stops the underlying listeners.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;

public class LegacyAudioDevicesObserver {
  public LegacyAudioDevicesObserver(Context context) {
    legacyAudioRouting = new LegacyAudioRouting(context, new LegacyAudioRouting.Observer() {
      @Override
      public void onRoutingChanged(DeviceDescriptor input, DeviceDescriptor output) {
        devicesChanged(input, output);
      }
    });
  }

  public void release() {
    legacyAudioRouting.release();
  }

  private native void devicesChanged(DeviceDescriptor input, DeviceDescriptor output);

  private final LegacyAudioRouting legacyAudioRouting;
}
