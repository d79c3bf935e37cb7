// Stand-in for the Leanplum SDK, whose served release lacks registerAction: keeps the registered
// actions and runs one by name, as a campaign would.
package com.leanplum.messagetemplates;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MessageTemplates {
    private static final Map<String, MessageTemplate> templates = new HashMap<> ();
    private static final Map<String, Context> contexts = new HashMap<> ();

    public static void registerAction (MessageTemplate template, Context context) {
        templates.put (template.getName (), template);
        contexts.put (template.getName (), context);
    }

    /** Runs the action registered under the name; false when none is. */
    public static boolean runAction (String name) {
        MessageTemplate template = templates.get (name);
        if (template == null) {
            return false;
        }
        template.present (contexts.get (name));
        return true;
    }
}
