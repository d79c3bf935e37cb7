// Stand-in for the Leanplum SDK, whose served release lacks what the app calls: an action that a
// campaign can run by its name.
package com.leanplum.messagetemplates;

import android.content.Context;

public interface MessageTemplate {
    String getName ();

    void present (Context context);
}
