package com.lorsarix.yousiciannative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Registers a receiver and records whether that worked, so release only unregisters a receiver
 * that was registered. Failures are logged, not thrown.
 */
class SafeReceiverRegistration {
    private final Context context;
    private final BroadcastReceiver receiver;
    private final boolean registered;

    public SafeReceiverRegistration (Context context, BroadcastReceiver receiver, String receiverName, IntentFilter intentFilter) {
        this.context = context;
        this.receiver = receiver;

        boolean registration_result;
        try {
            context.registerReceiver (receiver, intentFilter);
            registration_result = true;
        } catch (Exception e) {
            Log.e ("LorsarixNative", "Error registering receiver " + receiverName + ".", e);
            // The final field must be assigned on every path, including this early return.
            registered = false;
            return;
        }

        registered = registration_result;
    }

    public void release () {
        if (registered) {
            context.unregisterReceiver (receiver);
        }
    }
}
