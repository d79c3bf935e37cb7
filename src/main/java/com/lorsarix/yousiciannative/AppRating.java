/*
 * Leanplum message action that opens the store listing for whatever package the given context
 * belongs to. getName is the key it is run by, and present starts the view intent on that context.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.leanplum.messagetemplates.MessageTemplate;

/**
 * Leanplum action that opens the app's own store page so the user can rate it.
 */
public class AppRating implements MessageTemplate {
    @Override
    public String getName () {
        return "App Rating";
    }

    @Override
    public void present (Context context) {
        Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + context.getPackageName ()));
        context.startActivity (intent);
    }
}
