/*
 * Registers a broadcast receiver while logging and swallowing any exception. It records whether
 * registration succeeded, and release unregisters only a receiver that was actually registered.
 */
package com.lorsarix.yousiciannative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

class SafeReceiverRegistration {
    private final Context context;
    private final BroadcastReceiver receiver;
    /**
     * Final and assigned on both constructor paths: false when registerReceiver threw, true
     * otherwise.
     */
    private final boolean registered;

    public SafeReceiverRegistration (Context context, BroadcastReceiver receiver, String receiverName, IntentFilter intentFilter) {
        this.context = context;
        this.receiver = receiver;

        try {
            context.registerReceiver (receiver, intentFilter);
        } catch (Exception e) {
            Log.e ("LorsarixNative", "Error registering receiver " + receiverName + ".", e);
            registered = false;
            return;
        }

        registered = true;
    }

    public void release () {
        if (registered) {
            context.unregisterReceiver (receiver);
        }
    }
}
