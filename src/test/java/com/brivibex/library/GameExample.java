/*
 * Plays through the library in order, as a Unity game would, printing each step instead of
 * asserting. It starts the activity, fetches house ads from a local server, taps the full and exit
 * ad dialogs, queues and fires a local notification, and delivers a push message. All steps share
 * the one activity, and the order matters: the dialogs need the controller's fetched config, and
 * the notification needs its channels. Helpers from LocalNotificationTest do the job scheduler's
 * and the alarm's part.
 */
package com.brivibex.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.brivibex.library.ads.ExitAdDialog;
import com.brivibex.library.ads.FullHouseAdDialog;
import com.brivibex.library.ads.HouseAdsController;
import com.brivibex.library.analytics.DataCollector;
import com.brivibex.library.localnotification.LocalNotificationFacade;
import com.brivibex.library.localnotification.LocalNotificationService;
import com.brivibex.library.localnotification.LocalNotificationTest;
import com.brivibex.library.localnotification.LocalNotificationTest.QueueKeepingJobScheduler;
import com.google.firebase.messaging.RemoteMessage;

import houseads.HouseAdsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity game's part, played under Robolectric: not a test, and left out of the test run.
 * Run it with: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueueKeepingJobScheduler.class)
public class GameExample {
    private BriviBexActivity activity;

    /**
     * Prints the data URI of the activity that the last click started, or "nothing";
     * getNextStartedActivity consumes it, so each call sees only the starts since the previous
     * one.
     */
    private void started(String what) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println(">> " + what + " started " + (intent == null ? "nothing" : intent.getData()));
    }

    @Test
    public void play() throws Exception {
        System.out.println(">> Unity starts BriviBexActivity with isDebug on");
        // Set before anything of the library runs so its log lines show from the start;
        // ShadowLog.stream then echoes Android logs to the console.
        BriviBexActivity.isDebug = true;
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(BriviBexActivity.class).setup().get();

        // Serves stubs/houseads on a free local port; the controller reads this address from
        // houseads.url, so the property is set before the controller is made.
        HouseAdsServer server = new HouseAdsServer(new File("stubs/houseads"));
        System.setProperty("houseads.url", server.url());
        System.out.println(">> house-ads stand-in server at " + server.url());
        // Must come before the push message, whose worker then runs at once on the synchronous
        // executor, so its state is final when printed.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        HouseAdsController controller = new HouseAdsController(activity,
                new DataCollector(activity, "", "", "", "", ""), new BriviBexPluginCallback() {
                    @Override
                    public void OnExitAdClosed() {
                        System.out.println(">> callback OnExitAdClosed()");
                    }

                    @Override
                    public void onInterstitialAdClosed(String adType) {
                        System.out.println(">> callback onInterstitialAdClosed(" + adType + ")");
                    }
                });
        // The controller fetches in the background, so wait up to 500 × 20 ms, about 10 s, for
        // moreUrl and four requests: the config and three images.
        for (int i = 0; i < 500 && (controller.moreUrl == null || server.requests.size() < 4); i++) {
            Thread.sleep(20);
        }
        // A request is logged only after its response is sent, so this extra 200 ms gives the
        // controller time to finish saving the last image.
        Thread.sleep(200);
        System.out.println(">> server answered " + server.requests + "; available ads " + controller.getAvailableAds());

        // Showing records MLU_HouseFullAdShowed and lowers the shown ad's weight, as HouseAdsTest
        // checks.
        FullHouseAdDialog fullAd = new FullHouseAdDialog(activity, controller);
        fullAd.show();
        fullAd.findViewById(ViewIds.adImage).performClick();
        started("full ad tap");
        fullAd.findViewById(ViewIds.fullAdCloseIcon).performClick();

        ExitAdDialog exitAd = new ExitAdDialog(activity, controller);
        exitAd.show();
        // The "more" icon opens the developer's Play page built from moreUrl; the exit icon is
        // left alone because it ends the process.
        exitAd.findViewById(ViewIds.moreIcon).performClick();
        started("exit ad \"more\"");
        exitAd.findViewById(ViewIds.exitCloseIcon).performClick();

        // Channels must exist before the notification is posted into the package's .notification
        // channel.
        LocalNotificationFacade.createChannels(activity, "Game news");
        // Queues notification 7 to fire in 60 s with title "Energy full" and text "Come back and
        // play"; the request goes to the job queue, not straight to AlarmManager.
        LocalNotificationFacade.queueNotification(activity, BriviBexActivity.class.getName(), 60,
                "Energy full", true, false, "Come back and play", 7);
        // The queued Intent reaches the service, which sets the alarm; fireAlarm then delivers
        // that alarm's Intent to the displayer, which posts the notification.
        LocalNotificationTest.runQueuedWork(Robolectric.setupService(LocalNotificationService.class));
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        System.out.println(">> alarm set for " + new java.util.Date(alarm.getTriggerAtMs()));
        LocalNotificationTest.fireAlarm(activity, alarm);
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        System.out.println(">> posted in " + posted.getChannelId() + ": \"" + shadowOf(posted).getContentTitle() + "\" / \""
                + shadowOf(posted).getContentText() + "\", opens " + opens.getComponent().getShortClassName()
                + " with PEAK_LOCAL=" + opens.getBooleanExtra("PEAK_LOCAL", false));

        // A data message makes the service enqueue a BriviBexWorker, tagged with its class name,
        // which the lookup below uses.
        Robolectric.setupService(BriviBexFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("game@fcm.googleapis.com").addData("reward", "coins").build());
        System.out.println(">> push message's worker: " + WorkManager.getInstance(activity)
                .getWorkInfosByTag(BriviBexWorker.class.getName()).get().get(0).getState());

        // Every tracked event is one key of this shared preferences file.
        System.out.println(">> DataCollector recorded " + activity.getSharedPreferences("data_collect_file_key", Context.MODE_PRIVATE).getAll());
        server.stop();
    }
}
