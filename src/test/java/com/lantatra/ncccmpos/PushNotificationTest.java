/*
 * Imitates the push service on the device. FCMService is built through Robolectric and given a
 * RemoteMessage made from a Bundle, then a new token. The notification it posts is read from the
 * shadow NotificationManager. A logout and login then show that the token reaches the host's
 * device record. A second message after the activity has finished still produces a notification.
 */
package com.lantatra.ncccmpos;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lantatra.ncccmpos.message.FCMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import standin.server.MposHost;

/** J22: a pushed message becomes a notification; a new push token goes to the server at the next login. */
public class PushNotificationTest extends AppHarness {
    @Test
    public void messageShownTokenSentAtNextLogin() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        activate();
        MposHost.Device device = server.host.devices.get(READER_SN);
        // Empty after activation, so the later value can only have come from the login.
        assertEquals("", device.pushToken);

        // what the push service does on the device: a message arrives, then a new token
        FCMService service = onMain(() -> Robolectric.buildService(FCMService.class).create().get());
        Bundle message = new Bundle();
        message.putString("from", "host");
        message.putString("title", "結帳提醒");
        message.putString("body", "今日尚有未結帳交易");
        onMain(() -> service.onMessageReceived(new RemoteMessage(message)));
        onMain(() -> service.onNewToken("push-token-0042"));
        // Notification id 0 is read here and again after the second message.
        Notification shown = onMain(() -> Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0));
        assertEquals("結帳提醒", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("今日尚有未結帳交易", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        click(R.id.img_menu);
        MenuSteps.menu(this, MainMenuFragment2.class, "其他功能");
        MenuSteps.menu(this, OtherMenuFragment.class, "登出");
        login(PASSWORD);
        assertEquals("push-token-0042", device.pushToken);

        // the app is closed when the next message arrives
        onMain(() -> AppMain.finishActivity(activity));
        // The same bundle is reused; only its title changes.
        message.putString("title", "系統公告");
        onMain(() -> service.onMessageReceived(new RemoteMessage(message)));
        // Read through the service's context, since the activity has finished.
        shown = onMain(() -> Shadows.shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0));
        assertEquals("系統公告", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // This must complete without throwing while no activity is open; nothing is checked after
        // it.
        onMain(() -> service.onNewToken("push-token-0043"));
    }
}
