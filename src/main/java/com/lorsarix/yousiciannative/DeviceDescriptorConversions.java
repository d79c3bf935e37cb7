/*
 * Converts between platform AudioDeviceInfo objects and DeviceDescriptor values. Each device is
 * encoded as a display name with its numeric id appended as "Name [ID:n]", plus a coarse type
 * taken from a lookup table. The reverse lookups parse that decorated name back into a name and an
 * id. They then search the current inputs or outputs of the shared audio manager for a device
 * whose descriptive name and id both match. Both directions use descriptiveDeviceName, so a name
 * built by fromDeviceInfo can be resolved again by deviceInfo.
 */
package com.lorsarix.yousiciannative;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceDescriptorConversions {

  /**
   * Group 1 is greedy, so a name that itself contains " [ID:" still splits at the last bracket,
   * and the anchors require the suffix to end the string; for example "Headphones [ID:7]" gives
   * "Headphones" and 7.
   */
  private static final Pattern namingPattern = Pattern.compile("^(.+) \\[ID:(\\d+)\\]$");

  /**
   * Raw device type value used as a key in the type table below.
   */
  private static final int TYPE_REMOTE_SUBMIX = 25;

  /**
   * Maps a platform device type to a coarse category, and types missing from it fall back to
   * Unknown in fromDeviceInfo. The double-brace initializer builds an anonymous HashMap subclass,
   * and the wrapper makes it read-only.
   */
  private static final Map<Integer, DeviceDescriptor.Type> typeMappings = Collections.unmodifiableMap(new HashMap<>() {{
    put(AudioDeviceInfo.TYPE_AUX_LINE, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, DeviceDescriptor.Type.ExternalWireless);
    put(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, DeviceDescriptor.Type.ExternalBluetoothHeadset);
    put(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, DeviceDescriptor.Type.BuiltIn);
    put(AudioDeviceInfo.TYPE_BUILTIN_MIC, DeviceDescriptor.Type.BuiltIn);
    put(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, DeviceDescriptor.Type.BuiltIn);
    put(AudioDeviceInfo.TYPE_BUS, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_DOCK, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_FM, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_FM_TUNER, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_HDMI, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_HDMI_ARC, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_IP, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_LINE_ANALOG, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_LINE_DIGITAL, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_TELEPHONY, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_TV_TUNER, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_UNKNOWN, DeviceDescriptor.Type.Unknown);
    put(AudioDeviceInfo.TYPE_USB_ACCESSORY, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_USB_DEVICE, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_USB_HEADSET, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, DeviceDescriptor.Type.ExternalWired);
    put(AudioDeviceInfo.TYPE_WIRED_HEADSET, DeviceDescriptor.Type.ExternalWired);
    // Remote submix - audio playback being routed for remote transmission (such as wifi display).
    put(TYPE_REMOTE_SUBMIX, DeviceDescriptor.Type.ExternalWireless);
  }});

  /**
   * Four common types get fixed English labels and every other type uses the platform product
   * name. deviceInfo matches against this same text, so changing a label also changes which
   * decorated names resolve.
   */
  private static String descriptiveDeviceName(AudioDeviceInfo device) {
    String productName;
    switch (device.getType()) {
      case AudioDeviceInfo.TYPE_BUILTIN_MIC:
        productName = "Built-in microphone";
        break;
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        productName = "Built-in speaker";
        break;
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
        productName = "Headphones";
        break;
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        productName = "Headset or iRig";
        break;
      default:
        productName = device.getProductName().toString();
        break;
    }
    return productName;
  }

  /**
   * Returns null for a null device. For example, a built-in speaker with id 3 becomes "Built-in
   * speaker [ID:3]" with type BuiltIn.
   */
  public static DeviceDescriptor fromDeviceInfo(AudioDeviceInfo device) {
    if (device == null) {
      return null;
    }

    DeviceDescriptor.Type type = typeMappings.get(device.getType());
    if (type == null)
      type = DeviceDescriptor.Type.Unknown;

    return new DeviceDescriptor(descriptiveDeviceName(device) + " [ID:" + device.getId() + "]", type);
  }

  /**
   * Returns null when the name lacks the "[ID:n]" suffix or when no current device in the
   * requested direction matches both parts. A digit run too large for an int makes
   * Integer.parseInt throw NumberFormatException.
   */
  public static AudioDeviceInfo deviceInfo(String name, Direction direction) {
    Matcher m = namingPattern.matcher(name);
    if (!m.find()) {
      return null;
    }

    String desiredProductName = m.group(1);
    int desiredId = Integer.parseInt(m.group(2));

    int flags = direction == Direction.Input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS;

    // Devices are listed at call time, so a device removed since its name was produced is no
    // longer found.
    for (AudioDeviceInfo device : Singletons.audioManager().getDevices(flags)) {
      if (descriptiveDeviceName(device).equals(desiredProductName) && device.getId() == desiredId) {
        return device;
      }
    }

    return null;
  }

  /**
   * Looks up the device matching a decorated device name of the style "Name [ID:id]"
   * and returns its id, or -1 if no such device exists.
   */
  public static int idFromDecoratedName(String decoratedName, boolean isInput) {
    AudioDeviceInfo device = deviceInfo(decoratedName, isInput ? Direction.Input : Direction.Output);
    if (device != null)
      return device.getId();

    return -1;
  }

  /**
   * Searches only the requested direction and returns the same descriptor fromDeviceInfo would
   * build, or null when no device has that id.
   */
  public static DeviceDescriptor fromId(int id, boolean isInput) {
    int direction = isInput ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS;
    for (AudioDeviceInfo device : Singletons.audioManager().getDevices(direction)) {
      if (device.getId() == id) {
        return fromDeviceInfo(device);
      }
    }

    return null;
  }
}
