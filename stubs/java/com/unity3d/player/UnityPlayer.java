/*
 * Stand-in for Unity's UnityPlayer, which the Unity engine gives the game and which is not rebuilt
 * here. It holds only the static currentActivity that the library reads; UnityPlayerActivity sets it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
