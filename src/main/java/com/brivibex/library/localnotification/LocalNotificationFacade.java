/*
 * Static entry points for scheduling and cancelling local notifications and for setting up the
 * notification channel. queueNotification and cancelAll do not touch alarms themselves: they pack
 * their arguments into intent extras and hand them to LocalNotificationService, which reads them
 * on a background worker. channelId and groupName are shared static state.
 * LocalNotificationDisplayer reads channelId when it posts, and createChannels rewrites both from
 * the current Unity activity's package name, so createChannels must run before notifications fire
 * for them to land on the channel it creates.
 */
package com.brivibex.library.localnotification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;
import com.brivibex.library.util.BriviBexLog;

public class LocalNotificationFacade {

    public static String channelId = "com.brivibex.library.notification";
    public static String groupName = "com.brivibex.library.group";

    public static void cancelAll(Context context) {
        try {
            Intent intent = new Intent();
            // This request carries only the cancel flag; the service checks that flag first and
            // skips scheduling.
            intent.putExtra("isCancel", true);
            LocalNotificationService.enqueue(context, intent);
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("LocalNotificationFacade", "Can not cancel all local notification " + e);
        }
    }

    /**
     * Returning true means only that the request was enqueued; scheduling errors inside
     * LocalNotificationService are logged there and never reach this result.
     */
    public static boolean queueNotification(Context context, String targetClassName, int seconds, String title, boolean useSound, boolean useVibration, String theMessage, int id) {
        BriviBexLog.logDebugTagged("LocalNotificationFacade", "Create notif for id: " + id);
        try {
            Intent intent = new Intent();
            // The key here is "targetClass"; the service copies the value into "theTargetClass"
            // for the displayer.
            intent.putExtra("targetClass", targetClassName);
            intent.putExtra("title", title);
            intent.putExtra("message", theMessage);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            // The delay is counted in seconds from the moment the service handles the request.
            intent.putExtra("delay", seconds);
            intent.putExtra("id", id);
            LocalNotificationService.enqueue(context, intent);
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("LocalNotificationFacade", "Can not set local notification " + e);
            return false;
        }
        return true;
    }

    public static void createChannels(Context context, String notificationChannelName) {
        // The package name comes from UnityPlayer.currentActivity rather than the context
        // argument, so a current Unity activity must exist.
        channelId = UnityPlayer.currentActivity.getPackageName() + ".notification";
        groupName = UnityPlayer.currentActivity.getPackageName() + ".group";
        BriviBexLog.logDebugTagged("LocalNotificationFacade", "CHANNEL_ID " + channelId);
        BriviBexLog.logDebugTagged("LocalNotificationFacade", "GROUP_NAME " + groupName);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        int sdkInt = Build.VERSION.SDK_INT;
        // Channels exist only on API 26 and later; on older devices neither block creates
        // anything.
        if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, notificationChannelName, importance);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupName, "Device");
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);
            channel.setGroup(groupName);
            // This channel has no sound and no vibration, whatever each notification requests.
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (sdkInt >= Build.VERSION_CODES.O) {
            // The same id is registered again. Creating an existing channel id updates that
            // channel rather than adding a second one, and the platform lowers its importance only
            // if the user has not changed the channel's settings.
            NotificationChannel channel = new NotificationChannel(channelId, notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
