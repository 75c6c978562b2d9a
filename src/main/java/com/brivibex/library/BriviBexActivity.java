package com.brivibex.library;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity, which Unity launches. The library reads its static settings.
 */
public class BriviBexActivity extends UnityPlayerActivity {
    // Turns the library's own log lines on
    public static boolean isDebug = false;

    // Lets house ads of apps already installed be shown
    public static boolean showInstalledAds = false;
}
