package com.lorsarix.yousiciannative;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that monitors audio routing and notifies its observer about the change
 * of audio routing. It registers for headset, HDMI and bluetooth playing state changes
 * to see if the audio input / output devices have changed.
 */

public class LegacyAudioRouting {

  /**
   * Observer to the audio routing.
   */
  public interface Observer {
    void onRoutingChanged(DeviceDescriptor input, DeviceDescriptor output);
  }

  /**
   * Possible different audio output setups.
   */
  private enum OutputType {
    /**
     * Declaration order matters: the ordinal indexes deviceMappings in OutputTypeUpdater.
     * Reordering or adding entries must be done in both places.
     */
    BluetoothA2dp,
    Hdmi,
    Speaker,
    WiredHeadset,
    WiredHeadsetWithMic
  }

  private final List<SafeReceiverRegistration> registrations = new ArrayList<>();

  private final Handler handler;
  private final AudioManager audioManager;
  private final OutputTypeUpdater updater;
  private final Context context;

  private boolean a2dpPlaying;
  private boolean headsetConnected;
  private boolean headsetHasMic;
  private boolean hdmiConnected;

  public LegacyAudioRouting(Context context, Observer observer) {
    this.context = context;
    // Content observer callbacks are delivered on the main thread through this handler.
    this.handler = new Handler(context.getMainLooper());
    this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    // updater must exist before the next lines, because resolveOutputStateChange calls it.
    this.updater = new OutputTypeUpdater(observer);

    a2dpPlaying = audioManager.isBluetoothA2dpOn();
    // Starts with no headset, which also reports an initial routing to the observer during
    // construction. ACTION_HEADSET_PLUG and ACTION_HDMI_AUDIO_PLUG are sticky broadcasts, so
    // registering delivers the current state and corrects this.
    onHeadsetStateChanged(false, false);

    registrations.add(new SafeReceiverRegistration(context, new HeadsetConnectionChangeReceiver(), "headset",
      new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
    registrations.add(new SafeReceiverRegistration(context, new HdmiConnectionChangeReceiver(), "hdmi",
      new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)));
    registrations.add(new SafeReceiverRegistration(context, new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A missing state extra counts as not playing.
        a2dpPlaying = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING)
          == BluetoothA2dp.STATE_PLAYING;
        resolveOutputStateChange();
      }
    }, "playstate", new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)));

    // Watches all of Settings.System, including child URIs.
    context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);
  }

  /**
   * @return A pair of (input device, output device)
   */
  public Pair<DeviceDescriptor, DeviceDescriptor> devices() {
    return updater.devices();
  }

  /**
   * Stop any listeners and notifiers related to audio connectivity.
   */
  public void release() {
    // No routing callbacks come after this returns.
    context.getContentResolver().unregisterContentObserver(settingsContentObserver);

    for (SafeReceiverRegistration r : registrations)
      r.release();
  }

  // Broadcast receiver to audio plugging into headset / mic state
  private class HeadsetConnectionChangeReceiver extends BroadcastReceiver {
    private static final String stateKey = "state";
    private static final String microphoneKey = "microphone";

    @Override

    public void onReceive(Context context, Intent intent) {
      if (intent.hasExtra(stateKey)) {
        // A missing microphone extra counts as no microphone.
        boolean state = intent.getIntExtra(stateKey, 0) != 0;
        boolean microphone = intent.getIntExtra(microphoneKey, 0) != 0;
        onHeadsetStateChanged(state, microphone);
      }
    }
  }

  // Broadcast receiver to hdmi plugging in / out state
  private class HdmiConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.hasExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE)) {
        onHdmiStateChanged(intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) != 0);
      }
    }
  }

  // Settings.System content observer to audio userfacing settings such as volume
  private class SettingsContentObserver extends ContentObserver {
    public SettingsContentObserver() {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      // Null keeps the current output type, so this reports nothing once a type has been set.
      updater.update(null);
    }
  }

  private final ContentObserver settingsContentObserver = new SettingsContentObserver();

  /**
   * Updates the output type based on whether a headset is plugged in / removed.
   * @param headsetConnected True if headset is connected, false otherwise.
   * @param headsetHasMic True if headset is connected and has a microphone.
   */
  private void onHeadsetStateChanged(boolean headsetConnected, boolean headsetHasMic) {
    this.headsetConnected = headsetConnected;
    this.headsetHasMic = headsetHasMic;
    resolveOutputStateChange();
  }

  /**
   * Updates the output type based on whether a HDMI cable is plugged in / removed.
   * @param hdmiConnected  True if HDMI cable is connected, false otherwise.
   */
  private void onHdmiStateChanged(boolean hdmiConnected) {
    this.hdmiConnected = hdmiConnected;
    resolveOutputStateChange();
  }

  // Picks the output type by priority: bluetooth, wired headset, HDMI, then speaker.
  private void resolveOutputStateChange() {
    // A2DP is picked only while it is playing, not merely connected. Paused Bluetooth falls
    // through to headset, HDMI or speaker.
    OutputType outputType = null;

    if (a2dpPlaying)
      outputType = OutputType.BluetoothA2dp;
    else if (headsetConnected)
      outputType = headsetHasMic ? OutputType.WiredHeadsetWithMic : OutputType.WiredHeadset;
    else if (hdmiConnected)
      outputType = OutputType.Hdmi;

    if (outputType == null)
      outputType = OutputType.Speaker;

    updater.update(outputType);
  }

  /**
   * Keeps track of the current output device descriptions.
   */
  private class OutputTypeUpdater {
    // indexed by OutputType ordinal
    private final List<Pair<DeviceDescriptor, DeviceDescriptor>> deviceMappings =
      Collections.unmodifiableList(new ArrayList<Pair<DeviceDescriptor, DeviceDescriptor>>() {{
        // Follows OutputType order: BluetoothA2dp, Hdmi, Speaker, WiredHeadset,
        // WiredHeadsetWithMic. Only the last one uses the headset as input.
        add(new Pair<>(new DeviceDescriptor("Built-in microphone", DeviceDescriptor.Type.BuiltIn),
                      new DeviceDescriptor("Bluetooth", DeviceDescriptor.Type.ExternalWireless)));
        add(new Pair<>(new DeviceDescriptor("Built-in microphone", DeviceDescriptor.Type.BuiltIn),
                      new DeviceDescriptor("HDMI", DeviceDescriptor.Type.ExternalWired)));
        add(new Pair<>(new DeviceDescriptor("Built-in microphone", DeviceDescriptor.Type.BuiltIn),
                      new DeviceDescriptor("Built-in speaker", DeviceDescriptor.Type.BuiltIn)));
        add(new Pair<>(new DeviceDescriptor("Built-in microphone", DeviceDescriptor.Type.BuiltIn),
                      new DeviceDescriptor("Headphones", DeviceDescriptor.Type.ExternalWired)));
        add(new Pair<>(new DeviceDescriptor("Headset or iRig", DeviceDescriptor.Type.ExternalWired),
                      new DeviceDescriptor("Headset or iRig", DeviceDescriptor.Type.ExternalWired)));
      }});

    // this observer is used to notify about device changes.
    private final Observer observer;

    // currently active input / output descriptions
    private Pair<DeviceDescriptor, DeviceDescriptor> devices;
    private OutputType output;

    public OutputTypeUpdater(Observer observer) {
      this.observer = observer;
    }

    /**
     *
     * @return A pair of (input device, output device).
     */
    public synchronized Pair<DeviceDescriptor, DeviceDescriptor> devices() {
      return this.devices;
    }

    /**
     * Change the current output type.
     */
    public synchronized void update(final OutputType output) {
      // Null means keep the current type; speaker is used if nothing has been set yet.
      OutputType newType = output != null ? output : this.output;
      if (newType == null) {
        // default to the speaker
        newType = OutputType.Speaker;
      }

      // The observer is told only when the type actually changes, so repeated broadcasts with the
      // same state stay silent. The observer runs while this updater's lock is held.
      if (this.output == null
        || this.output != newType) {
        this.output = newType;
        this.devices = deviceMappings.get(this.output.ordinal());

        observer.onRoutingChanged(this.devices.first, this.devices.second);
        VolumeSettings.updateAll();
      }
    }
  }

}
