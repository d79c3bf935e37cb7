/*
 * Bridges USB MIDI devices reported by a USB MIDI driver library to JUCE's Android MIDI interface.
 * MidiDeviceManager's connection watcher stores each attached input device in a concurrent map
 * keyed by its hash code and tells JUCE the device list changed. JUCE then reads the name/ID list
 * and opens an InputPort by ID, and that port turns note-on and note-off events into three-byte
 * MIDI messages sent to the native host handle. No output devices are listed and opening an output
 * port returns null. detach stops the watcher and makes later attach or detach events leave the
 * map unchanged.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.midi.MidiDevice;

import androidx.annotation.NonNull;

import com.rmsl.juce.JuceMidiSupport;
import com.rmsl.juce.JuceMidiSupport.JuceMidiInputPort;
import com.rmsl.juce.JuceMidiSupport.JuceMidiPort;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.kshoji.driver.midi.device.MidiDeviceConnectionWatcher;
import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.driver.midi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.driver.midi.listener.OnMidiInputEventListener;

public class MidiUsbToJuce
{
    /**
     * Returned as the empty output list and passed to toArray as its type argument, which yields a
     * new String[] of the right size when the list is not empty.
     */
    private static final String[] emptyStringArray = {};

    /**
     * Receives events from one USB input device and hands them to JUCE; start, stop and close map
     * onto the device's resume and suspend.
     */
    public static class InputPort implements JuceMidiPort
    {
        private final MidiInputDevice device;
        /**
         * Native handle given back unchanged on every handleReceive call, so JUCE can route the
         * bytes to the port it opened.
         */
        private final long host;
        /**
         * Scratch array reused for every message; only bytes 0 to 2 are written and sent, and the
         * fourth is never touched.
         */
        private final byte[] buffer = new byte[4];

        InputPort (MidiInputDevice midiInputDevice, long midiHost)
        {
            device = midiInputDevice;
            host = midiHost;

            // Only note-off and note-on produce output; every other callback has an empty body, so
            // those message kinds never reach JUCE.
            device.setMidiEventListener (new OnMidiInputEventListener()
            {
                @Override
                public void onMidiNoteOff (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity)
                {
                    // Status nibble 0x8 marks note-off; channel 2 gives first byte 0x82.
                    buffer[0] = firstMidiByte (0x8, channel);
                    buffer[1] = (byte) (note & 0xFF);
                    buffer[2] = (byte) (velocity & 0xFF);

                    // Sends three bytes from offset 0 with a System.nanoTime timestamp in
                    // nanoseconds.
                    JuceMidiInputPort.handleReceive (host, buffer, 0, 3, System.nanoTime());
                }

                @Override
                public void onMidiNoteOn (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity)
                {
                    // Status nibble 0x9 marks note-on; channel 0 gives 0x90 and channel 15 gives
                    // 0x9F.
                    buffer[0] = firstMidiByte (0x9, channel);
                    buffer[1] = (byte) (note & 0xFF);
                    buffer[2] = (byte) (velocity & 0xFF);

                    JuceMidiInputPort.handleReceive (host, buffer, 0, 3, System.nanoTime());
                }

                @Override
                public void onMidiPolyphonicAftertouch (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int pressure)
                {
                }

                @Override
                public void onMidiControlChange (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int function, int value)
                {

                }

                @Override
                public void onMidiProgramChange (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int program)
                {

                }

                @Override
                public void onMidiChannelAftertouch (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int pressure)
                {

                }

                @Override
                public void onMidiPitchWheel (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int amount)
                {

                }

                @Override
                public void onMidiSystemExclusive (@NonNull MidiInputDevice midiInputDevice, int cable, @NonNull byte[] bytes)
                {

                }

                @Override
                public void onMidiSystemCommonMessage (@NonNull MidiInputDevice midiInputDevice, int cable, @NonNull byte[] bytes)
                {

                }

                @Override
                public void onMidiSingleByte (@NonNull MidiInputDevice midiInputDevice, int cable, int byte1)
                {

                }

                @Override
                public void onMidiTimeCodeQuarterFrame (@NonNull MidiInputDevice midiInputDevice, int cable, int timing)
                {

                }

                @Override
                public void onMidiSongSelect (@NonNull MidiInputDevice midiInputDevice, int cable, int song)
                {

                }

                @Override
                public void onMidiSongPositionPointer (@NonNull MidiInputDevice midiInputDevice, int cable, int position)
                {

                }

                @Override
                public void onMidiTuneRequest (@NonNull MidiInputDevice midiInputDevice, int cable)
                {

                }

                @Override
                public void onMidiTimingClock (@NonNull MidiInputDevice midiInputDevice, int cable)
                {

                }

                @Override
                public void onMidiStart (@NonNull MidiInputDevice midiInputDevice, int cable)
                {

                }

                @Override
                public void onMidiContinue (@NonNull MidiInputDevice midiInputDevice, int cable)
                {

                }

                @Override
                public void onMidiStop (@NonNull MidiInputDevice midiInputDevice, int cable)
                {

                }

                @Override
                public void onMidiActiveSensing (@NonNull MidiInputDevice midiInputDevice, int cable)
                {

                }

                @Override
                public void onMidiReset (@NonNull MidiInputDevice midiInputDevice, int cable)
                {

                }

                @Override
                public void onMidiNRPNReceived (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int parameterMsb,
                                                int parameterLsb)
                {

                }

                @Override
                public void onMidiNRPNReceived (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int parameterMsb,
                                                int parameterLsb, int data)
                {

                }

                @Override
                public void onMidiRPNReceived (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int parameterMsb,
                                               int parameterLsb)
                {

                }

                @Override
                public void onMidiRPNReceived (@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int parameterMsb,
                                               int parameterLsb, int data)
                {

                }

                @Override
                public void onMidiMiscellaneousFunctionCodes (@NonNull MidiInputDevice midiInputDevice, int cable, int byte1, int byte2,
                                                              int byte3)
                {

                }

                @Override
                public void onMidiCableEvents (@NonNull MidiInputDevice midiInputDevice, int cable, int byte1, int byte2, int byte3)
                {

                }
            });
        }

        @Override
        public void start()
        {
            // stop and close both call suspend, so after close a call to start would resume the
            // device again.
            device.resume();
        }

        @Override
        public void stop()
        {
            device.suspend();
        }

        @Override
        public void close()
        {
            device.suspend();
        }

        @Override
        public String getName()
        {
            return device.getProductName();
        }

        @Override
        public boolean isInputPort()
        {
            return true;
        }

        @Override
        public void sendMidi (byte[] midiMessage, int offset, int length)
        {
        }

        /**
         * Puts the status in the high nibble and the channel in the low nibble; both are masked to
         * four bits, so channel 18 with status 0x9 wraps to 0x92.
         */
        private static byte firstMidiByte (int midiStatus, int channel)
        {
            return (byte) (((midiStatus & 0xF) << 4) | (channel & 0xF));
        }
    }

    /**
     * Wraps an output device and resumes it as soon as it is built; start, stop and close follow
     * the same resume and suspend pattern as InputPort.
     */
    public static class OutputPort implements JuceMidiPort
    {
        MidiOutputDevice device;

        OutputPort (MidiOutputDevice midiOutputDevice)
        {
            device = midiOutputDevice;
            device.resume();
        }

        @Override
        public void start()
        {
            device.resume();
        }

        @Override
        public void stop()
        {
            device.suspend();
        }

        @Override
        public void close()
        {
            device.suspend();
        }

        @Override
        public String getName()
        {
            return device.getProductName();
        }

        @Override
        public boolean isInputPort()
        {
            return false;
        }

        @Override
        public void sendMidi (byte[] midiMessage, int offset, int length)
        {
        }
    }

    /**
     * Supplies JUCE's device lists and ports from USB input devices that the connection watcher
     * reports.
     */
    public static class MidiDeviceManager implements com.rmsl.juce.MidiDeviceManager
    {
        /**
         * The key is the device object's hashCode, which also serves as the ID string JUCE later
         * passes back to openMidiInputPortWithID.
         */
        ConcurrentHashMap<Integer, MidiInputDevice> inputDevices;
        MidiDeviceConnectionWatcher connectionWatcher;
        /**
         * volatile so watcher callbacks running on other threads see the flag as soon as detach
         * sets it.
         */
        private volatile boolean isDetaching = false;

        public MidiDeviceManager (Context context)
        {
            inputDevices = new ConcurrentHashMap<> ();
            // The watcher calls these listeners as USB MIDI devices come and go; only the
            // input-device callbacks change state.
            connectionWatcher = new MidiDeviceConnectionWatcher (
                context,
                (UsbManager) context.getSystemService (Context.USB_SERVICE),
                new OnMidiDeviceAttachedListener()
                {
                    @Override
                    public void onDeviceAttached (@NonNull UsbDevice usbDevice)
                    {

                    }

                    @Override
                    public void onMidiInputDeviceAttached (@NonNull MidiInputDevice midiInputDevice)
                    {
                        // After detach, late attach events are dropped so neither the map nor
                        // JUCE's device list changes.
                        if (! isDetaching)
                        {
                            inputDevices.put (midiInputDevice.hashCode(), midiInputDevice);
                            // Prompts JUCE to read the device lists again through the getters
                            // below.
                            JuceMidiSupport.midiDevicesChanged();
                        }
                    }

                    @Override
                    public void onMidiOutputDeviceAttached (@NonNull MidiOutputDevice midiOutputDevice)
                    {

                    }
                },
                new OnMidiDeviceDetachedListener()
                {
                    @Override
                    public void onDeviceDetached (@NonNull UsbDevice usbDevice)
                    {

                    }

                    @Override
                    public void onMidiOutputDeviceDetached (@NonNull MidiOutputDevice midiOutputDevice)
                    {

                    }

                    @Override
                    public void onMidiInputDeviceDetached (@NonNull MidiInputDevice midiInputDevice)
                    {

                        // Same guard as on attach, so a detach event after detach leaves the map
                        // unchanged.
                        if (! isDetaching)
                        {
                            inputDevices.remove (midiInputDevice.hashCode());
                            JuceMidiSupport.midiDevicesChanged();
                        }
                    }
                }
            );
        }

        @Override
        public String[] getJuceAndroidMidiOutputDeviceNameAndIDs()
        {
            return emptyStringArray;
        }

        @Override
        public String[] getJuceAndroidMidiInputDeviceNameAndIDs()
        {
            // Builds a flat array of name then ID for each device, e.g. two devices give {"Keys",
            // "1234", "Pad", "5678"}; order follows map iteration, not attach order.
            ArrayList<String> names = new ArrayList<> ();
            for (Map.Entry<Integer, MidiInputDevice> entry : inputDevices.entrySet())
            {
                names.add (entry.getValue().getProductName());
                names.add (String.valueOf (entry.getKey()));
            }

            return names.toArray (emptyStringArray);
        }

        @Override
        public JuceMidiPort openMidiInputPortWithID (int deviceId, long host)
        {
            // An unknown ID, or one removed on detach, yields null instead of a port; each
            // successful call builds a new InputPort that installs its own event listener on the
            // device.
            MidiInputDevice device = inputDevices.getOrDefault (deviceId, null);
            return (device != null) ? new InputPort (device, host) : null;
        }

        @Override
        public JuceMidiPort openMidiOutputPortWithID (int deviceId)
        {
            return null;
        }

        @Override
        public void injectMidiDevice (MidiDevice midiDevice)
        {
            // Devices cannot be injected from outside; only the USB watcher fills the map.
            throw new UnsupportedOperationException ("USB Midi driver does not support Bluetooth");
        }

        @Override
        public void detach()
        {
            // The flag is set before the watcher stops, so callbacks arriving while it shuts down
            // are ignored.
            isDetaching = true;
            connectionWatcher.stop();
        }

        @Override
        protected void finalize()
        {
            // Calls detach when the garbage collector finalizes the manager, stopping the watcher
            // if detach was never called.
            detach();
        }
    }
}
