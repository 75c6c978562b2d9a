/*
 * Runs the local-notification path under Robolectric: LocalNotificationFacade queues a request as
 * job work, the test hands that work to LocalNotificationService, which sets an AlarmManager
 * alarm, and firing the alarm's Intent into LocalNotificationDisplayer posts the notification. The
 * JobScheduler shadow keeps every queued Intent so runQueuedWork can replay it; GameExample uses
 * the same shadow and helpers. Tests check the posted content, cancelling, an unknown target
 * activity and a request without extras.
 */
package com.brivibex.library.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;

import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalNotificationTest.QueueKeepingJobScheduler.class)
public class LocalNotificationTest {
    /** Robolectric's JobScheduler drops the queued work; this one keeps its Intent. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueueKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so the shadow and the static helpers share it; setUp clears it so one test's
         * Intents don't reach the next.
         */
        static final List<Intent> queued = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Keeps the work's Intent, then enqueues as usual and returns that result unchanged.
            queued.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    private BriviBexActivity activity;
    private LocalNotificationService service;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        QueueKeepingJobScheduler.queued.clear();
        activity = Robolectric.buildActivity(BriviBexActivity.class).setup().get();
        service = Robolectric.setupService(LocalNotificationService.class);
        alarms = activity.getSystemService(AlarmManager.class);
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /** Does the job scheduler's part: hands the service the Intent that was queued last. */
    public static void runQueuedWork(LocalNotificationService service) {
        // Takes the newest Intent, so after cancelAll the cancel request runs, not the earlier
        // queue request; with nothing queued the index is -1 and remove throws.
        service.onHandleWork(QueueKeepingJobScheduler.queued.remove(QueueKeepingJobScheduler.queued.size() - 1));
    }

    /** The alarm goes off: its own broadcast reaches the displayer. */
    public static void fireAlarm(Context context, ScheduledAlarm alarm) {
        // Passes the Intent saved in the alarm's PendingIntent straight to a new receiver, without
        // broadcast delivery.
        new LocalNotificationDisplayer().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void queuedNotificationIsPostedWhenItsAlarmFires() {
        LocalNotificationFacade.createChannels(activity, "Game news");
        assertTrue(LocalNotificationFacade.queueNotification(activity, BriviBexActivity.class.getName(), 60,
                "Energy full", true, true, "Come back and play", 7));
        // Taken just after queueing; the alarm must fall within 2 s of this plus 60,000 ms, since
        // the delay is given in seconds.
        long queuedAt = System.currentTimeMillis();
        runQueuedWork(service);

        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // RTC uses wall-clock time and does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(queuedAt + 60_000, alarm.getTriggerAtMs(), 2_000);
        fireAlarm(activity, alarm);

        // The channel id and its group id are the package name plus ".notification" and ".group".
        String channelId = activity.getPackageName() + ".notification";
        assertEquals(activity.getPackageName() + ".group", notifications.getNotificationChannel(channelId).getGroup());
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals(channelId, posted.getChannelId());
        assertEquals("Energy full", shadowOf(posted).getContentTitle());
        assertEquals("Come back and play", shadowOf(posted).getContentText());
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
        // Tapping the notification would start the named activity with PEAK_LOCAL set to true.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(BriviBexActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("PEAK_LOCAL", false));
    }

    @Test
    public void cancelAllClearsTheAlarms() {
        LocalNotificationFacade.queueNotification(activity, BriviBexActivity.class.getName(), 30, "a", false, false, "b", 3);
        runQueuedWork(service);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Cancelling also goes through the job queue, so the alarm stays until this work runs.
        LocalNotificationFacade.cancelAll(activity);
        runQueuedWork(service);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void unknownTargetPostsNothingAndRequestWithoutExtrasIsDropped() {
        // No such activity class exists, so firing the alarm posts nothing for id 4, though the
        // alarm itself was set.
        LocalNotificationFacade.queueNotification(activity, "com.example.NoSuchActivity", 5, "a", false, false, "b", 4);
        runQueuedWork(service);
        fireAlarm(activity, shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(4));

        // An Intent with no extras sets nothing: the first request's alarm is still the only one.
        service.onHandleWork(new Intent());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
