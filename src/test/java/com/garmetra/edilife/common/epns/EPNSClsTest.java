/*
 * Registers devices with the local PushServer through EPNSCls and checks what the server holds:
 * the phone's id as uid, the Firebase token, the sound, the events and a hash of the credentials.
 * Each call is answered through the callback set in setUp, which queues replies so that reply()
 * can take them in order. The token arrives on the main looper, so until() idles that looper while
 * it waits. The server runs once for the class and is cleared before each test, and the static
 * token is reset so every test fetches it anew. Two tests go through the app's pages, which call
 * EPNSCls themselves.
 */
package com.garmetra.edilife.common.epns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.MainApplication;
import com.garmetra.edilife.R;
import com.garmetra.edilife.common.db.DatabaseManager;
import com.garmetra.edilife.main.page.HomePages;
import com.garmetra.edilife.smartplug.HomeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.defaults.DeviceDefaults;
import app.device.model.DeviceStatusRequest;
import app.device.model.JsonUtils;
import app.device.store.DeviceInfo;
import stubs.push.PushServer;

/**
 * Push registration at the push stand-in, with the uid and token the app gets itself (the phone's
 * id, Firebase started by the application), called the way the device pages call EPNSCls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EPNSClsTest.PhoneApp.class)
// the JDK's TLS serves both ends; Conscrypt as first provider breaks its EC set-up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EPNSClsTest {
    /**
     * Written as the system's ANDROID_ID before the application starts, so it is the uid every
     * registration carries.
     */
    static final String PHONE_ID = "5d1f0c8e2a7b4c90";
    static final String CAMERA = "02A0C1003140", PLUG = "02A0C1002101";
    private static PushServer server;
    private final BlockingQueue<DeviceDefaults> replies = new LinkedBlockingQueue<>();
    private EPNSCls epns;
    /** The program as the user starts it; closes the database and resets the stand-in after each test. */
    @Rule
    public final HomePages main = new HomePages();

    /** The phone's id, which the system has before the application starts. */
    public static class PhoneApp extends MainApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so anything the application reads at start already sees
            // it.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() {
        server = PushServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        server.clear();
        // a new install: no token fetched in this process yet
        EPNSCls.setToken(null);
        epns = new EPNSCls(RuntimeEnvironment.getApplication());
        // Every reply is added to the queue; each call is expected to give exactly one reply.
        epns.setCallback(replies::add);
    }


    /** Runs the main looper (where the token arrives) until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Wall-clock limit of 15 seconds. Replies come from the network on other threads, hence
        // the sleep between looper passes.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private DeviceDefaults reply(String code) throws InterruptedException {
        until(() -> !replies.isEmpty());
        // The queue is known not to be empty here, so the poll returns at once.
        DeviceDefaults value = replies.poll(1, TimeUnit.SECONDS);
        assertEquals(code, value.type);
        // Each reply carries the request code as its type and 200 in its delay field.
        assertEquals("200", value.delay);
        return value;
    }

    private static List<String> codes() {
        List<String> codes = new ArrayList<>();
        // Codes of all the requests the server got, in the order it got them.
        for (Map<String, String> r : server.requests()) codes.add(r.get("code"));
        return codes;
    }

    @Test
    public void openingAPlugSubscribesItWithThisInstallsTokenThenClearsAndCountsItsEvents() throws Exception {
        DeviceInfo d = new DeviceInfo();
        d.mac = d.duid = PLUG;
        d.name = "Desk Lamp";
        d.username = "admin";
        d.password = "plug2101";
        d.modelName = "SP-2101W";
        d.deviceType = 2;
        // The plug must be in the database for its page to find it by duid, which here equals its
        // MAC.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveDevice(d);
        DeviceStatusRequest request = new DeviceStatusRequest();
        request.duid = PLUG;
        Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("com.garmetra.edilife.mainactivity.switch.data", JsonUtils.toJson(request))).setup();

        until(() -> codes().contains("9070"));
        // Opening the plug page alone sends exactly these three requests: a subscription, a reset
        // of the plug's count and a count query.
        assertEquals(Arrays.asList("9010", "9040", "9070"), codes());
        PushServer.Registration held = server.registration(PLUG);
        assertEquals(PHONE_ID, held.uid);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, held.token);
        // an installation id and a token part, kept for this install
        assertTrue(token.matches("[c-f][\\w-]{21}:APA91b[\\w-]{140}"));
    }

    @Test
    public void subscribeHoldsTokenAndSoundAndASoundChangeReplacesIt() throws Exception {
        // Null events leave the registration with the default list, SD;MD;PIR.
        epns.sendEventSound(CAMERA, "admin", "1234", "3", null);
        assertEquals(Arrays.asList(CAMERA), reply("9010").tags);
        PushServer.Registration held = server.registration(CAMERA);
        assertEquals(PHONE_ID, held.uid);
        assertEquals("3", held.sound);
        assertEquals("SD;MD;PIR", held.events);
        // upper-case MD5 of "adminEPNS1234"
        assertEquals("CB150B35409C7BAA66AF4BADAA775AAD", held.md5);

        // A second subscription for the same device replaces the first instead of adding one.
        epns.sendEventSound(CAMERA, "admin", "1234", "5", "SD;MD");
        reply("9010");
        assertEquals(1, server.registrations().size());
        assertEquals("5", server.registration(CAMERA).sound);
        assertEquals("SD;MD", server.registration(CAMERA).events);
    }

    @Test
    public void deletingADeviceFromTheListUnregistersItOnly() throws Exception {
        // Type 1 puts the camera in the home list, so the edit page shows it at row 0.
        HomePages.save(RuntimeEnvironment.getApplication(), CAMERA, "Hall camera", 1, "");
        epns.sendEventSound(CAMERA, "admin", "1234", "1", null);
        reply("9010");
        epns.sendEventSound(PLUG, "admin", "plug2101", "2", null);
        reply("9010");

        MainActivity activity = main.start();
        HomePages.click(activity, R.id.m_main_frame_top_btn_edit);
        RecyclerView list = HomePages.current(activity).findViewById(R.id.m_location_devs_list_edit_lst_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.m_location_dev_list_edit_item_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete sends one unregistration. Both subscriptions came first, so it is
        // the third request.
        until(() -> server.registration(CAMERA) == null);
        assertEquals("9020", server.requests().get(2).get("code"));
        // The plug is not in the list, so its registration is untouched and keeps its sound.
        assertEquals("2", server.registration(PLUG).sound);
    }

    @Test
    public void queryListsHeldDevicesAndBadgeCountsThem() throws Exception {
        epns.sendEventSound(CAMERA, "admin", "1234", "1", null);
        reply("9010");
        epns.sendEventSound(PLUG, "admin", "plug2101", "2", null);
        reply("9010");
        // One pending event per device, so the count starts at 2.
        server.pushEvent(CAMERA);
        server.pushEvent(PLUG);

        epns.queryDevices(Arrays.asList(CAMERA, PLUG));
        // The tags come back in the order they were asked for.
        assertEquals(Arrays.asList(CAMERA, PLUG), reply("9060").tags);
        epns.queryPushNum();
        assertEquals("2", reply("9070").state);
        // 9040 clears one device's count
        epns.deleteDevice(CAMERA, "admin", "1234");
        reply("9040");
        epns.queryPushNum();
        assertEquals("1", reply("9070").state);

        // Code 9030 drops every registration at once.
        epns.unbindAll();
        reply("9030");
        assertEquals(0, server.registrations().size());
    }
}
