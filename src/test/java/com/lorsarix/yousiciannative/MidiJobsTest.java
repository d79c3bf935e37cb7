/*
 * Robolectric tests for MidiSupport and the USB MIDI fallback manager: which support flags the
 * platform state yields, how the persisted fallback switch creates and drops the JUCE device
 * manager, and how attached USB devices become input ports that pass bytes to the engine. Each
 * test starts an activity first, and resetJuce drops the manager afterwards so the next test
 * begins with none.
 */
package com.lorsarix.yousiciannative;

import static com.lorsarix.yousiciannative.NativeEngine.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.midi.IMidiManager;
import android.os.Looper;

import com.rmsl.juce.JuceMidiSupport;
import com.rmsl.juce.MidiDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidiJobsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void startApp() {
    Robolectric.buildActivity(LorsarixActivity.class).setup();
    // Drains the engine calls made during startup.
    received();
  }

  @After
  public void resetJuce() {
    // Without this, a manager from one test would still be present in
    // fallbackSettingPersistsAndResetsJuce, which expects none at first.
    JuceMidiSupport.resetAndroidMidiDeviceManager(app);
  }

  @Test
  public void midiServiceAndUsbHostSupport() {
    MidiSupport midi = MidiSupport.getInstance();
    assertFalse(midi.isMidiSupported());
    // MIDI counts as supported once the USB host feature is present, but the fallback driver stays
    // unavailable until the MIDI system service exists.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    assertTrue(midi.isMidiSupported());
    assertFalse(midi.hasFallbackMidiDriver());

    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, new IMidiManager.Default());
    assertTrue(midi.isAndroidMidiSupported());
    assertTrue(midi.hasFallbackMidiDriver());

    // One maker-and-model pair is held out of Android MIDI support, while another model from the
    // same maker is not.
    ShadowBuild.setManufacturer("Xiaomi");
    ShadowBuild.setModel("MI 8");
    assertFalse(midi.isAndroidMidiSupported());
    ShadowBuild.setModel("MI 9");
    assertTrue(midi.isAndroidMidiSupported());
  }

  @Test
  public void fallbackSettingPersistsAndResetsJuce() {
    assertFalse(MidiSupport.getInstance().isMidiFallbackDriverEnabled());
    assertNull(JuceMidiSupport.getAndroidMidiDeviceManager(app));

    MidiSupport.getInstance().setMidiFallbackDriverEnabled(true);
    // A fresh MidiSupport also reads true, so the switch is stored and not just held by one
    // instance.
    assertTrue(new MidiSupport(app).isMidiFallbackDriverEnabled());
    MidiDeviceManager manager = JuceMidiSupport.getAndroidMidiDeviceManager(app);
    assertNotNull(manager);
    // Enabling twice keeps the same manager; disabling drops it, and re-enabling builds a new one.
    MidiSupport.getInstance().setMidiFallbackDriverEnabled(true);
    assertSame(manager, JuceMidiSupport.getAndroidMidiDeviceManager(app));

    MidiSupport.getInstance().setMidiFallbackDriverEnabled(false);
    assertNull(JuceMidiSupport.getAndroidMidiDeviceManager(app));
    MidiSupport.getInstance().setMidiFallbackDriverEnabled(true);
    assertNotSame(manager, JuceMidiSupport.getAndroidMidiDeviceManager(app));
  }

  private void usb(String action, UsbDevice device) {
    // Idling lets the manager's receiver handle the event before the test reads the result.
    app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void usbMidiFallback() {
    MidiSupport.getInstance().setMidiFallbackDriverEnabled(true);
    MidiDeviceManager manager = JuceMidiSupport.getAndroidMidiDeviceManager(app);
    assertArrayEquals(new String[0], manager.getJuceAndroidMidiInputDeviceNameAndIDs());

    UsbDevice keys = HostExample.usbMidiDevice("/dev/bus/usb/001/005", "Keys");
    // An attach gives one devices-changed call and lists the device as its name followed by its
    // id.
    usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, keys);
    assertEquals(List.of("midi devices changed"), received());
    String[] inputs = manager.getJuceAndroidMidiInputDeviceNameAndIDs();
    assertEquals(2, inputs.length);
    assertEquals("Keys", inputs[0]);
    int id = Integer.parseInt(inputs[1]);

    JuceMidiSupport.JuceMidiPort port = manager.openMidiInputPortWithID(id, 42L);
    assertTrue(port.isInputPort());
    assertEquals("Keys", port.getName());
    port.start();
    ((MidiUsbToJuce.MidiDeviceManager) manager).inputDevices.get(id).receivePackets(
        new byte[] {0x09, (byte) 0x92, 60, 100, 0x08, (byte) 0x85, 61, 0}, 8);
    // Two 4-byte packets with a count of 8 give two calls for host 42, each carrying a packet's
    // last three bytes; for example 0x92, 60, 100 print as 92 3c 64.
    assertEquals(List.of("midi to host 42: 92 3c 64", "midi to host 42: 85 3d 00"), received());

    // An id unknown to the manager gives no port, the manager offers no outputs, and it refuses
    // injected devices.
    assertNull(manager.openMidiInputPortWithID(id + 1, 42L));
    assertArrayEquals(new String[0], manager.getJuceAndroidMidiOutputDeviceNameAndIDs());
    assertNull(manager.openMidiOutputPortWithID(id));
    assertThrows(UnsupportedOperationException.class, () -> manager.injectMidiDevice(null));

    usb(UsbManager.ACTION_USB_DEVICE_DETACHED, keys);
    assertEquals(List.of("midi devices changed"), received());
    assertArrayEquals(new String[0], manager.getJuceAndroidMidiInputDeviceNameAndIDs());

    // After detach the manager ignores attaches and reports no changes.
    manager.detach();
    usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, keys);
    assertEquals(List.of(), received());
    assertArrayEquals(new String[0], manager.getJuceAndroidMidiInputDeviceNameAndIDs());
  }
}
