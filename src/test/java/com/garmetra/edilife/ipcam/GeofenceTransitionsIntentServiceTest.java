/*
 * Checks that GeofenceTransitionsIntentService turns a geofence exit into a notification, and that
 * an error or a dwell posts nothing. setUp stores a camera row and sets the static
 * AppState.deviceMac, and tearDown clears it again. geofenceEvent builds the extras that
 * GeofencingEvent reads, and handle runs the service on the test thread. The main test then
 * delivers a push through LifeFirebaseMessagingService for the same camera. It follows the
 * notification's tap intent into MainActivity and on to HomeActivity, checking which notification
 * survives and what the camera page learns from the database.
 */
package com.garmetra.edilife.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.main.page.HomePages;
import com.garmetra.edilife.service.LifeFirebaseMessagingService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.device.store.DeviceInfo;
import app.model.AppState;

/** Geofence events as Play services hands them to the service. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsIntentServiceTest {
    /**
     * One MAC ties the pieces together: it keys the database row, follows "Home::" in the geofence
     * request id and comes back as "devid" in the tap bundle.
     */
    private static final String CAMERA = "02A0C1003140";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The program as the user starts it; closes the database after each test. */
    @Rule
    public final HomePages main = new HomePages();

    /**
     * The row must exist before the service runs: the test expects its pushSound "4" to become the
     * channel sound raw/sound4 and the bundle's "sound", and its modelName to reach AppState.
     */
    @Before
    public void setUp() {
        // the database the application opened as the process started; no page has run
        DeviceInfo camera = new DeviceInfo();
        camera.mac = CAMERA;
        camera.username = "admin";
        camera.password = "1234";
        camera.modelName = "IC-3140W";
        camera.deviceType = 1;
        camera.pushSound = "4";
        DatabaseManager.getInstance(app).saveDevice(camera);
        AppState.deviceMac = CAMERA;
    }

    @After
    public void tearDown() {
        // AppState.deviceMac is static, so clearing it keeps this camera from leaking into later
        // tests.
        AppState.deviceMac = null;
    }

    /** The extras GeofencingEvent.fromIntent reads: transition and marshalled geofences. */
    private static Intent geofenceEvent(int transition, String requestId) {
        // Only the request id matters to the assertions; the test expects the notification text
        // "Exited GeoFence Home" from the part before "::".
        Geofence geofence = new Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(25.03, 121.56, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        // The geofence is marshalled to a byte array because the geofence_list extra holds a list
        // of byte arrays, which GeofencingEvent.fromIntent unmarshals.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    private void handle(Intent intent) {
        // handleIntent runs onHandleIntent on the calling thread, so the notification is already
        // posted when this returns.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void transitionPostsNotificationThatOpensTheDeviceWhileAPushShows() throws Exception {
        handle(geofenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT, "Home::" + CAMERA));
        // The push comes after the geofence alert, so both are active when the tap happens.
        Robolectric.setupService(LifeFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender")
                .addData("message", "Motion detected").addData("devid", CAMERA).build());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification id 0 is looked up without a tag, which picks the geofence alert and not the
        // push.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Exited GeoFence Home", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("android.resource://com.garmetra.edilife/raw/sound4",
                manager.getNotificationChannel(notification.getChannelId()).getSound().toString());
        // getSavedIntent gives the intent wrapped in the PendingIntent, that is, exactly what a
        // tap would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Bundle data = tap.getBundleExtra("GeoFence");
        assertEquals(CAMERA, data.getString("devid"));
        assertEquals("4", data.getString("sound"));

        // the tap opens the camera and takes the camera's push away; the untagged alert stays
        MainActivity activity = main.start(tap);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // After the tap only one notification is left and its tag is null, so the tagged push for
        // the camera was cancelled and the geofence alert was kept.
        assertEquals(1, manager.getActiveNotifications().length);
        assertNull(manager.getActiveNotifications()[0].getTag());
        // the camera's page, first of the process, opens on its events knowing the camera's model
        AppState.modelName = null;
        Robolectric.buildActivity(HomeActivity.class, open).create();
        assertEquals("IC-3140W", AppState.modelName);
    }

    @Test
    public void errorOrOtherTransitionPostsNothing() {
        // An intent carrying gms_error_code is an error event, and it posts nothing.
        handle(new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        // Dwell is neither enter nor exit; size() counts every notification posted, so 0 covers
        // both calls.
        handle(geofenceEvent(Geofence.GEOFENCE_TRANSITION_DWELL, "Home::" + CAMERA));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
