// Stand-in for the USB MIDI driver, which no registry serves: an output device, which the app never
// opens here.
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;

public final class MidiOutputDevice {
    private final UsbDevice usbDevice;

    public MidiOutputDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    /**
     * Empty here, as is suspend; the driver's output device starts and pauses its sending thread
     * in them.
     */
    public void resume() {
    }

    public void suspend() {
    }
}
