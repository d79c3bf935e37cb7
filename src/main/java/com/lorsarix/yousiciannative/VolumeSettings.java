/*
 * Reports the music stream's volume, as a fraction of its maximum, and its mute state to native
 * code whenever system settings change and either value differs from the last report. Each
 * instance registers a content observer and triggers it once at construction so native code starts
 * with a value. A static list of live instances lets updateAll force a fresh check on all of them,
 * and release unregisters the observer and removes the instance from the list.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class VolumeSettings {
    private final AudioManager audioManager;
    private final ContentObserver contentObserver = new SettingsObserver ();
    private final Context context;
    private static List<VolumeSettings> instances = new ArrayList<> ();

    VolumeSettings (Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);

        context.getContentResolver ().registerContentObserver (Settings.System.CONTENT_URI, true, contentObserver);
        contentObserver.dispatchChange (true, null);

        synchronized (VolumeSettings.class) {
            instances.add (this);
        }
    }

    /**
     * Locks VolumeSettings.class, the same lock the constructor and release take, so iteration
     * cannot race with adding or removing instances.
     */
    static public synchronized void updateAll () {
        for (VolumeSettings instance : instances) {
            instance.contentObserver.dispatchChange (true, null);
        }
    }

    public void release () {
        context.getContentResolver ().unregisterContentObserver (contentObserver);

        synchronized (VolumeSettings.class) {
            instances.remove (this);
        }
    }

    private boolean musicStreamMuted () {
        return audioManager.isStreamMute (AudioManager.STREAM_MUSIC);
    }

    private native void volumeSettingsChanged (float volume, boolean muted);

    private class SettingsObserver extends ContentObserver {
        private Integer volume;
        private Boolean muted;

        public SettingsObserver () {
            // The no-argument Handler binds to the constructing thread's Looper, so change
            // callbacks run there and construction needs a thread that has one.
            super (new Handler ());
        }

        @Override
        public boolean deliverSelfNotifications () {
            return true;
        }

        @Override
        public void onChange (boolean selfChange) {
            this.onChange (selfChange, null);
        }

        @Override
        public void onChange (boolean selfChange, Uri uri) {
            int newVolume = audioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
            boolean newMuted = musicStreamMuted ();

            // A null volume means nothing has been reported yet, so the first check always
            // reports; muted is assigned together with volume, so it is never null when compared.
            if (volume == null || volume != newVolume || muted != newMuted) {
                volume = newVolume;
                muted = newMuted;
                // For example, volume 7 with maximum 15 reports about 0.467; volume 0 reports 0.0.
                volumeSettingsChanged ((float) volume / audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC), muted);
            }
        }
    }
}
