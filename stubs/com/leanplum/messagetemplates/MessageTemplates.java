// Stand-in for the Leanplum SDK, whose served release lacks registerAction: keeps the registered
// actions and runs one by name, as a campaign would.
package com.leanplum.messagetemplates;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MessageTemplates {
    private static final Map<String, Runnable> actions = new HashMap<> ();

    public static void registerAction (MessageTemplate template, Context context) {
        actions.put (template.getName (), () -> template.present (context));
    }

    /** Runs the action registered under the name; false when none is. */
    public static boolean runAction (String name) {
        Runnable action = actions.get (name);
        if (action == null) {
            return false;
        }
        action.run ();
        return true;
    }
}
