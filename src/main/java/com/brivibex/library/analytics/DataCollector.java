/*
 * Records events in a private SharedPreferences file, with the event name as the key and its data
 * string as the value, so a repeated event name overwrites the earlier value.
 */
package com.brivibex.library.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class DataCollector {

    private SharedPreferences prefs;

    public DataCollector(Activity activity, String iOSKey, String googleKey, String amazonKey, String platformId, String deviceId) {
            prefs = activity.getSharedPreferences("data_collect_file_key", Context.MODE_PRIVATE);
            prefs.edit();
    }

    public void trackEvent(String event) {
        trackEventWithData(event, "");
    }

    public void trackEventWithData(String event, String data) {
        // apply() queues the write to disk in the background and returns at once.
        prefs.edit().putString(event, data).apply();
    }

}
