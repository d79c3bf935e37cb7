/*
 * Sets up Singletons with the application context before UnityPlayerActivity's own onCreate runs,
 * so they are ready once the game starts.
 */
package com.lorsarix.yousiciannative;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Base of the launcher activities: sets up Singletons before the game starts.
 */
public class CommonActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        Singletons.initialise (getApplicationContext ());
        super.onCreate (savedInstanceState);
    }
}
