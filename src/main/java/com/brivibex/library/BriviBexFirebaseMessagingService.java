/*
 * Handles Firebase Cloud Messaging callbacks. A message with a non-empty data payload is logged
 * and enqueues one BriviBexWorker job through WorkManager. A notification payload is only logged.
 * A refreshed token is handed to sendRegistrationToServer.
 */
package com.brivibex.library;

import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class BriviBexFirebaseMessagingService  extends FirebaseMessagingService {
    @Override
    public void  onMessageReceived  ( RemoteMessage remoteMessage ) {
        Log.d( "MyFirebaseMsgService" , "From: " + remoteMessage.getFrom());

        // Only data-carrying messages schedule work; a notification-only message just logs its
        // body below.
        if (remoteMessage .getData().size() > 0) {
            Log.d( "MyFirebaseMsgService" , "Message data payload: " + remoteMessage .getData() );

            scheduleWork();
        }

        if (remoteMessage .getNotification () != null) {
            Log.d( "MyFirebaseMsgService" , "Message Notification Body: " + remoteMessage .getNotification (). getBody () );
        }
    }

    @Override
    public void  onNewToken ( String token ) {
        Log.d( "MyFirebaseMsgService" , "Refreshed token" );

        sendRegistrationToServer (token);
    }

    private void scheduleWork() {
        OneTimeWorkRequest  workRequest  = new OneTimeWorkRequest .Builder(BriviBexWorker .class )
                .build();
        // The no-argument getInstance() requires WorkManager to be initialized already, otherwise
        // it throws. Each data message enqueues a separate new request.
        WorkManager .getInstance().beginWith(workRequest).enqueue();
    }

    private void sendRegistrationToServer(String token) {
    }
}
