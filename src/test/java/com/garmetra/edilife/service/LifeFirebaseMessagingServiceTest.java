/*
 * Drives LifeFirebaseMessagingService the way the messaging host would, by handing it
 * RemoteMessage objects built in push. It then checks three places the message lands: the
 * NotificationManager, the broadcasts the application sent, and a LocalBroadcastManager receiver.
 * Each test gets a service freshly set up in setUp and a receiver registered for the in-app push
 * action. tearDown unregisters that receiver, so intents from one test never reach another test's
 * list. push always idles the main looper after delivery, so work the service posted there has run
 * before any assertion reads its result.
 */
package com.garmetra.edilife.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Push messages as the messaging host hands them to the service. */
@RunWith(RobolectricTestRunner.class)
public class LifeFirebaseMessagingServiceTest {
    /**
     * Device ids sent as the devid data field. The tag assertion compares against them unchanged,
     * and the limit test alternates between them to show the cap holds across two tags.
     */
    private static final String CAMERA = "02A0C1003140", PLUG = "02A0C1002101";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Filled by receiver in arrival order, so index 0 is the local copy of the first push in a
     * test.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private LifeFirebaseMessagingService service;

    @Before
    public void setUp() {
        // setupService takes the service through creation so onMessageReceived can be called on it
        // directly.
        service = Robolectric.setupService(LifeFirebaseMessagingService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.garmetra.edilife.gcm.recv.pn"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Every message carries sound "2" and badge "3". devid is added only when non-null, which lets
     * a test exercise the untagged path.
     */
    private void push(String devid, String message) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", message).addData("sound", "2").addData("badge", "3");
        if (devid != null) {
            builder.addData("devid", devid);
        }
        service.onMessageReceived(builder.build());
        // Without idling, anything the service queued on the main looper would not yet have posted
        // its notification or broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tapIntent(Notification notification) {
        // The PendingIntent shadow keeps the Intent it was created with, which is what a tap would
        // launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagePostsTaggedNotificationThatOpensTheDevice() {
        push(CAMERA, "Motion detected");

        StatusBarNotification[] active = manager.getActiveNotifications();
        assertEquals(1, active.length);
        assertEquals(CAMERA, active[0].getTag());
        Notification notification = active[0].getNotification();
        assertEquals("EDILIFE_CHANNEL_ID", notification.getChannelId());
        assertEquals("Motion detected", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Edilife Channel", manager.getNotificationChannel("EDILIFE_CHANNEL_ID").getName());

        Intent tap = tapIntent(notification);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Bundle data = tap.getBundleExtra("GCM");
        assertEquals(CAMERA, data.getString("devid"));
        assertEquals("2", data.getString("sound"));

        // the launcher badge and the in-app copy of the data
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        // The badge string "3" must arrive as the int 3. The default of -1 makes a missing extra
        // fail instead of passing as zero.
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(CAMERA, received.get(0).getBundleExtra("GCM").getString("devid"));
    }

    @Test
    public void keepsAtMostTheLimitDroppingTheOldest() {
        // Odd i goes to PLUG and even i to CAMERA, so the last push, event 30, is a CAMERA
        // message.
        for (int i = 1; i <= 30; i++) {
            push(i % 2 == 0 ? CAMERA : PLUG, "event " + i);
        }
        StatusBarNotification[] active = manager.getActiveNotifications();
        // Only 24 of the 30 remain. Ids all fall in 1..23, so by count some id is shared by both
        // tags, since a notification is keyed by tag and id together.
        assertEquals(24, active.length);
        List<String> texts = new ArrayList<>();
        for (StatusBarNotification n : active) {
            assertTrue(n.getId() >= 1 && n.getId() < 24);
            texts.add(n.getNotification().extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(texts.contains("event 30"));
        // The first push is gone while the last survives, so the oldest are the ones dropped.
        assertFalse(texts.contains("event 1"));
    }

    @Test
    public void messageWithoutDeviceIdIsPostedUntaggedAndOpensNoDevice() {
        push(null, "Service notice");

        StatusBarNotification[] active = manager.getActiveNotifications();
        assertEquals(1, active.length);
        assertNull(active[0].getTag());
        // The GCM bundle is still attached to the tap intent, only without a devid, so
        // getBundleExtra must not return null here.
        assertNull(tapIntent(active[0].getNotification()).getBundleExtra("GCM").getString("devid"));
    }
}
