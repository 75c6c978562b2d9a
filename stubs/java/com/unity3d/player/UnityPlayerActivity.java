/*
 * Stand-in for the activity that the Unity engine runs the game in, which is not rebuilt here.
 * When it is created it becomes UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only this is done; Unity's activity also builds its UnityPlayer view and makes it the
        // content view.
        UnityPlayer.currentActivity = this;
    }
}
