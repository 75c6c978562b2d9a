/*
 * Background worker that turns queued requests into AlarmManager alarms. Work arrives through
 * enqueue. onHandleWork fetches the alarm manager lazily, then either cancels alarms or schedules
 * one alarm that later broadcasts the notification's extras to LocalNotificationDisplayer. The
 * alarm's PendingIntent uses the notification id as its request code. That lets a later request
 * with the same id replace the earlier alarm, and lets cancelAllAlarms find it.
 */
package com.brivibex.library.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.brivibex.library.util.BriviBexLog;

import java.util.Calendar;

public class LocalNotificationService extends JobIntentService {
    /**
     * Set in onHandleWork before either scheduleNotification or cancelAllAlarms runs; both methods
     * expect it to be non-null.
     */
    AlarmManager alarmManager = null;

    static public void enqueue(Context context, Intent work) {
        // Every piece of work enqueued for this service class must use the same job id, 10111.
        enqueueWork(context, LocalNotificationService.class, 10111, work);
    }

    public void cancelAllAlarms() {
        // Only request codes 0 to 49 are covered; alarms scheduled with an id outside that range
        // stay set.
        for (int i = 0; i < 50; i++) {
            Intent intent = new Intent(this, LocalNotificationDisplayer.class);
            // The match uses the target component and the request code, not the extras, so an
            // intent without extras still finds the scheduled alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    public boolean scheduleNotification(String targetClassName, int id, String title, String theMessage, int seconds, boolean useSound, boolean useVibration) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Example: with seconds = 60, the trigger time is the current wall-clock time plus one
            // minute.
            calendar.add(Calendar.SECOND, seconds);
            BriviBexLog.logDebugTagged("LocalNotificationService", "Target date:" + calendar.toString() + " with id " + id);
            Intent notificationIntent = new Intent(this, LocalNotificationDisplayer.class);
            notificationIntent.putExtra("theTargetClass", targetClassName);
            notificationIntent.putExtra("title", title);
            notificationIntent.putExtra("message", theMessage);
            notificationIntent.putExtra("useVibration", useVibration);
            notificationIntent.putExtra("useSound", useSound);
            notificationIntent.putExtra("id", id);
            // FLAG_CANCEL_CURRENT drops any existing PendingIntent with this id, so scheduling id
            // 3 again replaces the earlier alarm for id 3.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            BriviBexLog.logDebugTagged("LocalNotificationService", "Setting Notification with mess: " + theMessage);
            // An RTC alarm does not wake a sleeping device; it fires once the device is next
            // awake, and on newer API levels the timing may be inexact.
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
            return true;
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("LocalNotificationService", "Can not set local notification!:" + e);
            return false;
        }
    }
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            }
            // Schedule requests lack this extra, so getBoolean returns false for them.
            boolean isCancel = intent.getExtras().getBoolean("isCancel");

            if(isCancel) {
                cancelAllAlarms();
               return;
            }

            String targetClassName = intent.getStringExtra("targetClass");
            String title = intent.getStringExtra("title");
            String theMessage = intent.getStringExtra("message");
            boolean useVibration = intent.getBooleanExtra("useVibration", false);
            boolean useSound = intent.getBooleanExtra("useSound", false);
            // A missing delay means 0 seconds, so the alarm fires almost at once; a missing id
            // falls back to 1.
            int delay = intent.getIntExtra("delay", 0);
            int id = intent.getIntExtra("id", 1);
            scheduleNotification(targetClassName, id, title, theMessage, delay, useSound, useVibration);
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("LocalNotificationService", "Can not handle local notification request: " + e);
        }
    }
}
