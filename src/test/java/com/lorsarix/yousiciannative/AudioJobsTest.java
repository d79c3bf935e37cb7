/*
 * Robolectric tests for the audio bridges that report to the native engine: volume settings,
 * broadcast-driven legacy routing, MediaRouter routes and device naming. Every engine call lands
 * in NativeEngine's log, and received() idles the main looper before draining it, so each
 * assertion sees only the calls made since the previous one. startApp sets up an activity so that
 * Singletons holds the services these classes use.
 */
package com.lorsarix.yousiciannative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static com.lorsarix.yousiciannative.HostExample.device;
import static com.lorsarix.yousiciannative.NativeEngine.received;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRouter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioManager audioManager;

  @Before
  public void startApp() {
    Robolectric.buildActivity(LorsarixActivity.class).setup();
    audioManager = Singletons.audioManager();
    // Drains the calls made during startup so that each test begins with an empty log.
    received();
  }

  private void settingsChanged() {
    // Notifies observers of the system settings URI, which is the signal these tests use to make
    // live bridges recheck their state.
    app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
  }

  @Test
  public void volumeSettings() {
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    // Construction reports at once; the stream at 7 is expected as 0.467 after NativeEngine's
    // three-decimal format.
    VolumeSettings first = new VolumeSettings(app);
    assertEquals(List.of("volume 0.467 muted false"), received());

    shadowOf(audioManager).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
    settingsChanged();
    assertEquals(List.of("volume 0.467 muted true"), received());
    // A second notice with nothing changed sends nothing, so only real changes are reported.
    settingsChanged();
    assertEquals(List.of(), received());

    VolumeSettings second = new VolumeSettings(app);
    received();
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
    // updateAll reports from every live instance, which gives two identical lines, one each from
    // first and second.
    VolumeSettings.updateAll();
    assertEquals(List.of("volume 1.000 muted true", "volume 1.000 muted true"), received());

    // Released instances stop both settings-driven reports and updateAll reports.
    first.release();
    second.release();
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    settingsChanged();
    VolumeSettings.updateAll();
    assertEquals(List.of(), received());
  }

  /**
   * The pair reported while no accessory is active.
   */
  private static final String speaker = "devices Built-in microphone (BuiltIn) / Built-in speaker (BuiltIn)";

  /**
   * state 1 means plugged, and microphone 1 means the headset has a microphone.
   */
  private void headset(int state, int microphone) {
    app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
  }

  @Test
  public void legacyRoutingByPriority() {
    LegacyAudioDevicesObserver observer = new LegacyAudioDevicesObserver(app);
    // Construction reports the devices currently in force.
    assertEquals(List.of(speaker), received());

    headset(1, 1);
    assertEquals(List.of("devices Headset or iRig (ExternalWired) / Headset or iRig (ExternalWired)"), received());
    // The same plug again changes nothing, so nothing is reported.
    headset(1, 1);
    assertEquals(List.of(), received());
    headset(1, 0);
    assertEquals(List.of("devices Built-in microphone (BuiltIn) / Headphones (ExternalWired)"), received());

    // A2DP playback moves only the output to Bluetooth, ahead of the wired headphones that are
    // still plugged in.
    app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
        .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING));
    assertEquals(List.of("devices Built-in microphone (BuiltIn) / Bluetooth (ExternalWireless)"), received());
    // Stopping playback, unplugging and plugging in HDMI each give one report: headphones, then
    // the speaker pair, then HDMI.
    app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
        .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING));
    headset(0, 0);
    app.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
    assertEquals(List.of("devices Built-in microphone (BuiltIn) / Headphones (ExternalWired)", speaker,
        "devices Built-in microphone (BuiltIn) / HDMI (ExternalWired)"), received());

    // After release, neither headset broadcasts nor settings notices reach the engine.
    observer.release();
    headset(1, 1);
    settingsChanged();
    assertEquals(List.of(), received());
  }

  @Test
  public void legacyRoutingDevices() {
    // Uses LegacyAudioRouting directly with a listener that ignores changes, so the pair can be
    // read through devices().
    LegacyAudioRouting routing = new LegacyAudioRouting(app, (input, output) -> { });
    headset(1, 0);
    // Idling delivers the broadcast before the pair is read.
    shadowOf(Looper.getMainLooper()).idle();
    Pair<DeviceDescriptor, DeviceDescriptor> devices = routing.devices();
    assertEquals("Built-in microphone", devices.first.name);
    assertEquals("Headphones", devices.second.name);
    assertSame(DeviceDescriptor.Type.ExternalWired, devices.second.type);
    routing.release();
  }

  @Test
  public void mediaRoute() {
    // Construction reports the currently selected live audio route by its name.
    MediaRouterRouting routing = new MediaRouterRouting();
    String selected = Singletons.mediaRouter().getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).getName().toString();
    assertEquals(List.of("route " + selected), received());

    // Selecting a route reports it, and so may each change to it.
    shadowOf(Singletons.mediaRouter()).addBluetoothRoute();
    assertEquals(Set.of("route " + ShadowMediaRouter.BLUETOOTH_DEVICE_NAME), new HashSet<>(received()));

    // After release, removing the route reports nothing.
    routing.release();
    shadowOf(Singletons.mediaRouter()).removeBluetoothRoute();
    assertEquals(List.of(), received());
  }

  @Test
  public void deviceNames() {
    // Two USB entries share a product name but differ in id and direction.
    AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "speaker", 3);
    AudioDeviceInfo interfaceOut = device(AudioDeviceInfo.TYPE_USB_DEVICE, "Scarlett 2i2", 7);
    AudioDeviceInfo interfaceIn = device(AudioDeviceInfo.TYPE_USB_DEVICE, "Scarlett 2i2", 8);
    shadowOf(audioManager).setOutputDevices(Arrays.asList(speaker, interfaceOut));
    shadowOf(audioManager).setInputDevices(Collections.singletonList(interfaceIn));

    // Built-in types get a fixed name instead of the product name, and every name gets the [ID:n]
    // suffix.
    DeviceDescriptor named = DeviceDescriptorConversions.fromDeviceInfo(speaker);
    assertEquals("Built-in speaker [ID:3]", named.name);
    assertSame(DeviceDescriptor.Type.BuiltIn, named.type);
    named = DeviceDescriptorConversions.fromDeviceInfo(interfaceOut);
    assertEquals("Scarlett 2i2 [ID:7]", named.name);
    assertSame(DeviceDescriptor.Type.ExternalWired, named.type);
    // A type with no mapping, such as a hearing aid, becomes Unknown, and a null device gives
    // null.
    assertSame(DeviceDescriptor.Type.Unknown,
        DeviceDescriptorConversions.fromDeviceInfo(device(AudioDeviceInfo.TYPE_HEARING_AID, "aid", 9)).type);
    assertNull(DeviceDescriptorConversions.fromDeviceInfo(null));

    // The lookup searches only the given direction and needs both the base name and the id to
    // match. Id 7 as an input, id 8 as an output, a name with no suffix, or the speaker's name
    // with the interface's id all give null.
    assertSame(interfaceOut, DeviceDescriptorConversions.deviceInfo("Scarlett 2i2 [ID:7]", Direction.Output));
    assertSame(interfaceIn, DeviceDescriptorConversions.deviceInfo("Scarlett 2i2 [ID:8]", Direction.Input));
    assertNull(DeviceDescriptorConversions.deviceInfo("Scarlett 2i2 [ID:7]", Direction.Input));
    assertNull(DeviceDescriptorConversions.deviceInfo("Scarlett 2i2 [ID:8]", Direction.Output));
    assertNull(DeviceDescriptorConversions.deviceInfo("Scarlett 2i2", Direction.Output));
    assertNull(DeviceDescriptorConversions.deviceInfo("Built-in speaker [ID:7]", Direction.Output));

    // A true flag selects inputs, as fromId shows: id 8 exists only among inputs. An id that no
    // device in the searched direction has gives -1.
    assertEquals(3, DeviceDescriptorConversions.idFromDecoratedName("Built-in speaker [ID:3]", false));
    assertEquals(-1, DeviceDescriptorConversions.idFromDecoratedName("Built-in speaker [ID:4]", false));
    assertEquals("Scarlett 2i2 [ID:8]", DeviceDescriptorConversions.fromId(8, true).name);
    assertNull(DeviceDescriptorConversions.fromId(8, false));
  }
}
