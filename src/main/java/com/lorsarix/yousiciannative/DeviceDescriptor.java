/*
 * An immutable name and Type pair that the audio bridges hand to the native engine, one for input
 * and one for output.
 */
package com.lorsarix.yousiciannative;

/**
 * An audio device as the native engine sees it: a display name and a kind.
 */
public class DeviceDescriptor {
  public enum Type {
    BuiltIn,
    ExternalWired,
    ExternalWireless,
    ExternalBluetoothHeadset,
    Unknown
  }

  public final String name;
  public final Type type;

  public DeviceDescriptor(String name, Type type) {
    this.name = name;
    this.type = type;
  }
}
