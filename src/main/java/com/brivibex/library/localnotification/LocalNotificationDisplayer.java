/*
 * Broadcast receiver that turns an alarm's intent extras into a posted notification. onReceive
 * first caches the context's resources, the context and the package name in static fields, and the
 * icon helpers read those fields, so the helpers only work once onReceive has set them. It then
 * builds a tap intent to the activity named by the "theTargetClass" extra and posts the
 * notification on LocalNotificationFacade.channelId under the intent's id. It also records a show
 * event through MobclickAgent. Any failure, such as a null or unknown class name, is logged and
 * swallowed, so nothing is posted.
 */
package com.brivibex.library.localnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.umeng.analytics.MobclickAgent;
import com.brivibex.library.util.BriviBexLog;

public class LocalNotificationDisplayer extends  BroadcastReceiver{
    private static Resources appResources;
    private static Context appContext;
    private static String packageName;

    /**
     * getIdentifier yields 0 when no drawable of that name exists in the package.
     */
    private static int getDrawableId(String name) {
        return appResources.getIdentifier(name, "drawable", packageName);
    }

    /**
     * Tries three icons in turn: the named drawable, then the app's launcher icon, then an
     * "app_icon" drawable; it can still return 0 if none exist.
     */
    private static int getNotificationIcon() {
        int notificationIcon = getDrawableId("ic_stat_onesignal_default");

        if (notificationIcon == 0) {
            ApplicationInfo appInfo = appContext.getApplicationInfo();
            notificationIcon = appInfo.icon;
        }

        if (notificationIcon == 0)
            notificationIcon = appResources.getIdentifier("app_icon", "drawable", packageName);
        return notificationIcon;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            appResources = context.getResources();
            appContext = context;
            packageName = context.getPackageName();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            String theMessage = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            BriviBexLog.logDebugTagged("LocalNotificationFacade", "onReceive message: " + theMessage);
            boolean useSound = intent.getBooleanExtra("useSound", false);
            boolean useVibration = intent.getBooleanExtra("useVibration", false);
            // The id defaults to 1. It serves as both the PendingIntent request code and the
            // notification id, so a later notification with the same id replaces this one.
            int id = intent.getIntExtra("id", 1);

            // Load the target activity from the intent
            String theTargetClassName = intent.getStringExtra("theTargetClass");
            int icon = getNotificationIcon();
            // A null name throws NullPointerException and an unknown one throws
            // ClassNotFoundException; both end in the catch below.
            Class<?> theTargetClass = Class.forName(theTargetClassName);
            Intent myIntent = new Intent(context, theTargetClass);
            myIntent.putExtra("PEAK_LOCAL", true);
            // Using the id as the request code keeps tap intents for different ids from
            // overwriting each other's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, myIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LocalNotificationFacade.channelId);
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(theMessage);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(icon);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            if (useSound) {
                // On Android 8.0 and later the channel's own sound and vibration settings take
                // precedence over these builder settings.
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (useVibration) {
                // The pattern is {delay before starting, vibrate duration} in milliseconds: wait
                // one second, then vibrate for one second.
                long[] pattern = {1000, 1000};
                builder.setVibrate(pattern);
            }

            // The light stays on for 3000 ms and off for 3000 ms.
            builder.setLights(16711936, 3000, 3000);

            BriviBexLog.logDebugTagged("LocalNotificationFacade", "onReceive id:" + id);

            notificationManager.notify(id, builder.build());
            // Custom analytics event with the message as its label
            MobclickAgent.onEvent(
                    appContext,
                    "MLU_LocalNotificationShow",
                    theMessage
            );
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("LocalNotificationFacade", "Can not play local notification!" + e);
        }
    }
}
