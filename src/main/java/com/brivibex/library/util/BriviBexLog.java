package com.brivibex.library.util;

import android.util.Log;

import com.brivibex.library.BriviBexActivity;

/**
 * Logs only while BriviBexActivity.isDebug is true. Tags become "BriviBexGame_" followed by the given
 * tag.
 */
public class BriviBexLog {
    private static String TAG = "BriviBexGame";

    public static void logDebug(String message) {
        if (BriviBexActivity.isDebug) {
            Log.d(TAG + "_", message);
        }
    }

    public static void logDebugTagged(String tag, String message) {
        if (BriviBexActivity.isDebug) {
            Log.d(TAG + "_" + tag, message);
        }
    }
}
