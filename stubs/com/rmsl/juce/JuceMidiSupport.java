// Stand-in for JUCE's Java MIDI support, which no registry serves. The native methods are JUCE's C++
// side. While MidiSupport's fallback setting is on, the device manager is the USB MIDI one; JUCE's
// own Android MIDI manager is not rebuilt here, so it is null otherwise.
package com.rmsl.juce;

import android.content.Context;

import com.lorsarix.yousiciannative.MidiSupport;
import com.lorsarix.yousiciannative.MidiUsbToJuce;

public class JuceMidiSupport
{
    public interface JuceMidiPort
    {
        boolean isInputPort();

        void start();

        void stop();

        void close();

        void sendMidi (byte[] msg, int offset, int count);

        String getName();
    }

    public static class JuceMidiInputPort
    {
        public static native void handleReceive (long host, byte[] msg, int offset, int count, long timestamp);
    }

    public static native void midiDevicesChanged();

    private static MidiDeviceManager manager;

    public static synchronized MidiDeviceManager getAndroidMidiDeviceManager (Context context)
    {
        MidiSupport midiSupport = MidiSupport.getInstance();
        if (manager == null && midiSupport != null && midiSupport.isMidiFallbackDriverEnabled())
            manager = new MidiUsbToJuce.MidiDeviceManager (context);

        return manager;
    }

    public static synchronized void resetAndroidMidiDeviceManager (Context context)
    {
        if (manager != null)
            manager.detach();

        manager = null;
    }
}
