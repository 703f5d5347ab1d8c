package com.lantatra.ncccmpos.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lantatra.ncccmpos.AppMain;
import com.lantatra.ncccmpos.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FCMServiceTest {
    @Test
    public void messageShowsNotificationAndTokenIsStored() {
        // The notification's intent and PrefStore both use the current activity.
        AppMain.setActivity(Robolectric.buildActivity(Activity.class).setup().get(), false);
        FCMService service = Robolectric.buildService(FCMService.class).create().get();

        Bundle message = new Bundle();
        message.putString("from", "server");
        message.putString("title", "Batch settled");
        message.putString("body", "Batch 12 closed");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Batch settled", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Batch 12 closed", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onNewToken("token-7f3a");
        assertEquals("token-7f3a", PrefStore.getPref(PrefStore.PrefKey.GcmRegID, ""));
    }
}
