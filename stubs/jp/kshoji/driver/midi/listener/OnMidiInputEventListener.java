// Stand-in for the USB MIDI driver, which no registry serves: the events that a MIDI input device
// reports, by cable and channel.
package jp.kshoji.driver.midi.listener;

import jp.kshoji.driver.midi.device.MidiInputDevice;

public interface OnMidiInputEventListener {
    void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity);
    void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity);
    /**
     * The MidiInputDevice stub calls only the two note methods above, for code index numbers 0x8
     * and 0x9, so this method and every one after it never receives an event from it.
     */
    void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure);
    void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value);
    void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program);
    void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure);
    void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount);
    void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive);
    void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes);
    void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1);
    void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int cable, int timing);
    void onMidiSongSelect(MidiInputDevice sender, int cable, int song);
    void onMidiSongPositionPointer(MidiInputDevice sender, int cable, int position);
    void onMidiTuneRequest(MidiInputDevice sender, int cable);
    void onMidiTimingClock(MidiInputDevice sender, int cable);
    void onMidiStart(MidiInputDevice sender, int cable);
    void onMidiContinue(MidiInputDevice sender, int cable);
    void onMidiStop(MidiInputDevice sender, int cable);
    void onMidiActiveSensing(MidiInputDevice sender, int cable);
    void onMidiReset(MidiInputDevice sender, int cable);
    void onMidiNRPNReceived(MidiInputDevice sender, int cable, int channel, int parameterMsb, int parameterLsb);
    void onMidiNRPNReceived(MidiInputDevice sender, int cable, int channel, int parameterMsb, int parameterLsb, int data);
    void onMidiRPNReceived(MidiInputDevice sender, int cable, int channel, int parameterMsb, int parameterLsb);
    void onMidiRPNReceived(MidiInputDevice sender, int cable, int channel, int parameterMsb, int parameterLsb, int data);
    void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);
    void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);
}
