/*
 * A runnable walk-through that plays the host's part in order: a deep-link launch, a push the user
 * opens, creation of the engine bridges, naming an audio device, and USB MIDI input through the
 * fallback driver. Each step prints what the game or the engine received, drained through
 * gameMessages and NativeEngine.received, so every print shows only new output. The static helpers
 * build fake system devices and are reused by the other tests.
 */
package com.lorsarix.yousiciannative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.leanplum.LeanplumPushService;
import com.rmsl.juce.JuceMidiSupport;
import com.rmsl.juce.MidiDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The start: does the host's part, as the game app and its native engine would, and prints what the
 * library gives back. Run it with mvn test -Dtest=HostExample (it is not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();

    // The app is launched with a deep link.
    Robolectric.buildActivity(LorsarixActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("lorsarix://songs/42"))).setup();
    printGameMessages();

    // GuitarTunaActivity styles the pushes; one arrives and the user opens it.
    Robolectric.buildActivity(GuitarTunaActivity.class).setup();
    // The id marks the bundle as a push, and the _lpx URL is the link the game should end up with.
    Bundle push = new Bundle();
    push.putString("lp_messageId", "1234");
    push.putString("message", "Time to tune up");
    push.putString("_lpx", "{\"URL\":\"guitartuna://tuner\"}");
    int id = LeanplumPushService.showNotification(app, push);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification shown = shadowOf(notifications).getNotification(id);
    System.out.println("push shown: small icon " + app.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));
    try {
      // Sending the content intent does what a tap would do, and any failure ends the run as a
      // test failure.
      shown.contentIntent.send();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    // Idling lets the push-open receiver run; the activity it starts is recorded on the
    // application shadow.
    shadowOf(Looper.getMainLooper()).idle();
    Intent opened = shadowOf(app).getNextStartedActivity();
    // Launching with the intent the receiver started is how the push link reaches the game.
    Robolectric.buildActivity(GuitarTunaActivity.class, opened).setup();
    printGameMessages();

    // The native engine creates its bridges.
    AudioManager audioManager = Singletons.audioManager();
    // Set before VolumeSettings is built, because construction reports straight away.
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    new VolumeSettings(app);
    new LegacyAudioDevicesObserver(app);
    new MediaRouterRouting();
    printEngineCalls();

    // It names an audio device.
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "speaker", 3);
    shadowOf(audioManager).setOutputDevices(Collections.singletonList(speaker));
    DeviceDescriptor named = DeviceDescriptorConversions.fromDeviceInfo(speaker);
    System.out.println("device named: " + named.name + " (" + named.type + "), found back as id "
        + DeviceDescriptorConversions.idFromDecoratedName(named.name, false));

    // The user switches the USB MIDI fallback on and plugs in a keyboard.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    // Without the USB host feature set above, isMidiSupported would report false, as MidiJobsTest
    // shows. Enabling the fallback creates the JUCE manager fetched next.
    MidiSupport.getInstance().setMidiFallbackDriverEnabled(true);
    System.out.println("MIDI supported " + MidiSupport.getInstance().isMidiSupported()
        + ", fallback " + MidiSupport.getInstance().isMidiFallbackDriverEnabled());
    MidiDeviceManager manager = JuceMidiSupport.getAndroidMidiDeviceManager(app);
    UsbDevice keyboard = usbMidiDevice("/dev/bus/usb/001/002", "USB Keys");
    // The device is registered with permission granted and then the attach is broadcast, which is
    // how the fallback manager learns of it.
    shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(keyboard, true);
    app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
    shadowOf(Looper.getMainLooper()).idle();
    // The list alternates name and id, so index 1 holds the keyboard's id.
    String[] inputs = manager.getJuceAndroidMidiInputDeviceNameAndIDs();
    System.out.println("MIDI inputs: " + Arrays.toString(inputs));
    int inputId = Integer.parseInt(inputs[1]);
    // 77 is the host handle, and the engine sees it again in the "midi to host" line.
    JuceMidiSupport.JuceMidiPort port = manager.openMidiInputPortWithID(inputId, 77L);
    port.start();
    // The keyboard sends note-on, middle C, velocity 100, on channel 1.
    ((MidiUsbToJuce.MidiDeviceManager) manager).inputDevices.get(inputId)
        .receivePackets(new byte[] {0x09, (byte) 0x91, 60, 100}, 4);
    printEngineCalls();
  }

  /** An audio device as the system reports it, with its product name and id. */
  static AudioDeviceInfo device(int type, String productName, int id) {
    // The builder sets only the type. The id goes into the port's private AudioHandle and the
    // product name into AudioPort.mName, both by reflection.
    AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    Object port = ReflectionHelpers.getField(device, "mPort");
    ReflectionHelpers.setField(port, "mHandle", ReflectionHelpers.callConstructor(
        ReflectionHelpers.loadClass(HostExample.class.getClassLoader(), "android.media.AudioHandle"),
        ReflectionHelpers.ClassParameter.from(int.class, id)));
    ReflectionHelpers.setField(AudioPort.class, port, "mName", productName);
    return device;
  }

  /** A USB device with one MIDI streaming interface, as the system reports it. */
  static UsbDevice usbMidiDevice(String deviceName, String productName) {
    UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0, 50);
    configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "MIDI", 1, 3, 0)});
    // Vendor and product ids are fixed, so these devices differ only by device name and product
    // name.
    return new UsbDevice.Builder(deviceName, 0x1234, 0x5678, 0, 0, 0, "Maker", productName, "1.0",
        new UsbConfiguration[] {configuration}, null, false, false, true, false, false).build(new IUsbSerialReader.Stub() {
          // Returns the same serial for any package.
          @Override
          public String getSerial(String packageName) {
            return "1";
          }
        });
  }

  /** What the game received through UnityPlayer since the last call. */
  static List<String> gameMessages() {
    // Only lines logged under the Unity tag count, and clear then drops the logs of every tag so
    // the next call starts fresh.
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      messages.add(item.msg);
    }
    ShadowLog.clear();
    return messages;
  }

  private static void printGameMessages() {
    for (String message : gameMessages()) {
      System.out.println("game receives: " + message);
    }
  }

  private static void printEngineCalls() {
    // received also idles the main looper, so work that was posted reports before printing.
    for (String call : NativeEngine.received()) {
      System.out.println("engine receives: " + call);
    }
  }
}
