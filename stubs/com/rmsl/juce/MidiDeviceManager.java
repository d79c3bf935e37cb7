// Stand-in for JUCE's Java MIDI support, which no registry serves: what JUCE asks of a MIDI device
// manager.
package com.rmsl.juce;

import android.media.midi.MidiDevice;

/**
 * Here a top-level interface; in JUCE, MidiDeviceManager is a class nested in JuceMidiSupport.
 */
public interface MidiDeviceManager
{
    String[] getJuceAndroidMidiInputDeviceNameAndIDs();

    String[] getJuceAndroidMidiOutputDeviceNameAndIDs();

    JuceMidiSupport.JuceMidiPort openMidiInputPortWithID (int deviceId, long host);

    JuceMidiSupport.JuceMidiPort openMidiOutputPortWithID (int deviceId);

    void injectMidiDevice (MidiDevice midiDevice);

    void detach();
}
