// Stand-in for the USB MIDI driver, which no registry serves: one USB MIDI input. The device's
// reading side is not rebuilt; receivePackets takes the 4-byte USB-MIDI event packets that it sends.
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;

import jp.kshoji.driver.midi.listener.OnMidiInputEventListener;

public final class MidiInputDevice {
    private final UsbDevice usbDevice;
    private volatile OnMidiInputEventListener listener;
    private volatile boolean resumed;

    public MidiInputDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    public void setMidiEventListener(OnMidiInputEventListener listener) {
        this.listener = listener;
    }

    public void resume() {
        resumed = true;
    }

    public void suspend() {
        resumed = false;
    }

    /**
     * Each packet: cable number and code index number, then the three MIDI bytes. Only note-off
     * (code index 0x8) and note-on (0x9) are decoded; nothing is handed on while suspended.
     */
    public void receivePackets(byte[] packets, int length) {
        OnMidiInputEventListener listener = this.listener;
        if (!resumed || listener == null) {
            return;
        }
        for (int i = 0; i + 4 <= length; i += 4) {
            int cable = (packets[i] >> 4) & 0xF;
            int channel = packets[i + 1] & 0xF;
            int note = packets[i + 2] & 0xFF;
            int velocity = packets[i + 3] & 0xFF;
            switch (packets[i] & 0xF) {
                case 0x8:
                    listener.onMidiNoteOff(this, cable, channel, note, velocity);
                    break;
                case 0x9:
                    listener.onMidiNoteOn(this, cable, channel, note, velocity);
                    break;
                default:
                    break;
            }
        }
    }
}
