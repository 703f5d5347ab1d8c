/*
 * Turns each incoming Firebase data message into a system notification and records refreshed
 * registration tokens. onMessageReceived fetches the NotificationManager on first use and caches
 * it. On Android O and later it registers a max-importance channel named after the package. It
 * then builds a notification from the payload's title and body entries, with a PendingIntent for
 * ActyMain as its content intent. Every notification is posted with id 0, so a new message
 * replaces the one still shown.
 */
package com.lantatra.ncccmpos.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lantatra.ncccmpos.ActyMain;
import com.lantatra.ncccmpos.AppMain;
import com.lantatra.ncccmpos.AppUtils;
import com.lantatra.ncccmpos.PrefStore;
import com.lantatra.ncccmpos.R;

public class FCMService extends FirebaseMessagingService {
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logDebug("FCM onMessageReceived getFrom:" + remoteMessage.getFrom());
        AppUtils.logDebug("FCM onMessageReceived getData:" + remoteMessage.getData().toString());
        if(this.notificationManager == null) {
            this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the resource name of the string, not its value.
            NotificationChannel channel = new NotificationChannel(this.getApplication().getResources().getResourceName(R.string.default_notification_channel_id), this.getApplication().getBaseContext().getPackageName(), NotificationManager.IMPORTANCE_MAX);
            this.notificationManager.createNotificationChannel(channel);
            // From O the builder needs the same channel id that was just registered.
            builder = new Notification.Builder(this, this.getApplication().getResources().getResourceName(R.string.default_notification_channel_id));
        } else {
            builder = new Notification.Builder(this);
        }

        // Opens the launcher activity: a message may arrive while no activity is open.
        Intent intent = new Intent(this, ActyMain.class);
        // With FLAG_NO_CREATE no PendingIntent is created when none
        // matches. From API 31 a PendingIntent must also say whether it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // Title and body come from the data map only; a missing key yields null from the map's
        // get.
        builder.setContentText(remoteMessage.getData().get("body"));
        builder.setContentTitle(remoteMessage.getData().get("title"));
        builder.setContentIntent(pendingIntent);
        builder.setTicker("");
        builder.setSmallIcon(R.drawable.pushicon);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getApplication().getResources(), R.drawable.pushicon));
        builder.setAutoCancel(true);
        // Priority matters only before O; from O the system uses the channel importance set above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }

        this.notificationManager.notify(0, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppMain.fcmToken = token;
        // The token is persisted so it survives restarts, since the static field is lost with the
        // process.
        PrefStore.putPref(PrefStore.PrefKey.GcmRegID, token);
        AppUtils.logDebug("FCM Token:" + token);
    }
}
