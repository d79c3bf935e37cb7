// Stand-in for the USB MIDI driver, which no registry serves: reports USB devices with a MIDI
// streaming interface (USB audio class, subclass 3) that are attached now, and those that UsbManager's
// attach and detach broadcasts bring or take, until stop().
package jp.kshoji.driver.midi.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

import jp.kshoji.driver.midi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.driver.midi.listener.OnMidiDeviceDetachedListener;

public final class MidiDeviceConnectionWatcher {
    private final Context context;
    private final OnMidiDeviceAttachedListener attachedListener;
    private final OnMidiDeviceDetachedListener detachedListener;
    private final Map<UsbDevice, MidiInputDevice> inputDevices = new HashMap<>();
    private boolean stopped;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                attach(device);
            } else {
                detach(device);
            }
        }
    };

    public MidiDeviceConnectionWatcher(Context context, UsbManager usbManager,
            OnMidiDeviceAttachedListener attachedListener, OnMidiDeviceDetachedListener detachedListener) {
        this.context = context;
        this.attachedListener = attachedListener;
        this.detachedListener = detachedListener;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            attach(device);
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
    }

    private static boolean hasMidiInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && usbInterface.getInterfaceSubclass() == 3) {
                return true;
            }
        }
        return false;
    }

    private synchronized void attach(UsbDevice device) {
        if (stopped || inputDevices.containsKey(device) || !hasMidiInterface(device)) {
            return;
        }
        // Only an input device is made and reported here; the driver library also opens each MIDI
        // output and reports it through onMidiOutputDeviceAttached, which this stub never calls.
        MidiInputDevice input = new MidiInputDevice(device);
        inputDevices.put(device, input);
        attachedListener.onDeviceAttached(device);
        attachedListener.onMidiInputDeviceAttached(input);
    }

    private synchronized void detach(UsbDevice device) {
        MidiInputDevice input = inputDevices.remove(device);
        if (stopped || input == null) {
            return;
        }
        input.suspend();
        detachedListener.onMidiInputDeviceDetached(input);
        detachedListener.onDeviceDetached(device);
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        context.unregisterReceiver(receiver);
        for (MidiInputDevice input : inputDevices.values()) {
            input.suspend();
        }
    }
}
