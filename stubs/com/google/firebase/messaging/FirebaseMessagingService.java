/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of the Firebase Cloud
 * Messaging SDK, which no registry serves here. A plain Android Service whose onNewToken and
 * onMessageReceived the app's FCMService overrides; the push service's calls of them are not rebuilt.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
