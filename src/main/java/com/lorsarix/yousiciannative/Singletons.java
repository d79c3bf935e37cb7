/*
 * Static holder for a Context, its audio and media-router services and a MidiSupport; the getters
 * return null until initialise has run.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRouter;

public class Singletons {
    private static Context context;
    private static AudioManager audioManager;
    private static MediaRouter mediaRouter;
    private static MidiSupport midiSupport;

    /**
     * Each call replaces every reference and builds a new MidiSupport from the given context.
     */
    public static void initialise (Context context) {
        Singletons.context = context;

        audioManager = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
        mediaRouter = (MediaRouter) context.getSystemService (Context.MEDIA_ROUTER_SERVICE);
        midiSupport = new MidiSupport(context);
    }

    public static Context context () { return context; }
    public static AudioManager audioManager () { return audioManager; }
    public static MediaRouter mediaRouter () { return mediaRouter; }
}
