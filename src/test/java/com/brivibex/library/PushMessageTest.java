/*
 * Checks how BriviBexFirebaseMessagingService treats messages: a data message enqueues one
 * BriviBexWorker that runs to success, while a notification message and a new token only write log
 * lines. WorkManager runs on a synchronous executor, so a worker's state is final as soon as
 * onMessageReceived returns.
 */
package com.brivibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BriviBexFirebaseMessagingService service;

    @Before
    public void setUp() {
        // An app's start-up initializes WorkManager; Robolectric runs no content provider.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // setupService runs onCreate, as the system would before delivering messages.
        service = Robolectric.setupService(BriviBexFirebaseMessagingService.class);
    }

    /**
     * Workers are found by the tag equal to BriviBexWorker's class name; a message that started
     * none gives an empty list.
     */
    private List<WorkInfo> workerRuns() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosByTag(BriviBexWorker.class.getName()).get();
    }

    @Test
    public void dataMessageRunsTheWorkerToSuccess() throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("game@fcm.googleapis.com").addData("reward", "coins").build());

        List<WorkInfo> runs = workerRuns();
        assertEquals(1, runs.size());
        assertEquals(WorkInfo.State.SUCCEEDED, runs.get(0).getState());
    }

    @Test
    public void notificationMessageAndNewTokenAreOnlyLogged() throws Exception {
        // The gcm.n.e key set to "1" marks the bundle as a notification message, whose body comes
        // from gcm.n.body.
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.body", "Daily reward");
        service.onMessageReceived(new RemoteMessage(notification));
        service.onNewToken("token-1");

        // The service logs under MyFirebaseMsgService; the whole list is turned into one string so
        // it can be searched and shown when an assertion fails.
        String logs = ShadowLog.getLogsForTag("MyFirebaseMsgService").toString();
        assertTrue(logs, logs.contains("Message Notification Body: Daily reward"));
        assertTrue(logs, logs.contains("Refreshed token"));
        assertTrue(workerRuns().isEmpty());
    }
}
