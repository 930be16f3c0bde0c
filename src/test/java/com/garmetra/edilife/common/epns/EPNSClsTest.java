package com.garmetra.edilife.common.epns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.garmetra.edilife.MainApplication;
import com.garmetra.edilife.service.LifeFirebaseMessagingService;
import com.google.android.gms.tasks.Tasks;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.defaults.DeviceDefaults;
import stubs.push.PushServer;

/** Push registration at the push stand-in, called the way the device pages call EPNSCls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EPNSClsTest.PhoneApp.class)
// the JDK's TLS serves both ends; Conscrypt as first provider breaks its EC set-up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EPNSClsTest {
    static final String PHONE_ID = "5d1f0c8e2a7b4c90";
    static final String CAMERA = "02A0C1003140", PLUG = "02A0C1002101";
    private static PushServer server;
    private final BlockingQueue<DeviceDefaults> replies = new LinkedBlockingQueue<>();
    private EPNSCls epns;

    /** The phone's id, which the system has before the application starts. */
    public static class PhoneApp extends MainApplication {
        @Override
        public void onCreate() {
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
        EPNSCls.setToken(null);
        epns = new EPNSCls(RuntimeEnvironment.getApplication());
        epns.setCallback(replies::add);
        // the messaging host: no token yet for the request (no Play services here), then a new
        // token handed to the messaging service
        new TokenListener(epns, RuntimeEnvironment.getApplication())
                .onComplete(Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")));
        Robolectric.setupService(LifeFirebaseMessagingService.class).onNewToken("fcm-token-1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DeviceDefaults reply(String code) throws InterruptedException {
        DeviceDefaults value = replies.poll(15, TimeUnit.SECONDS);
        assertNotNull("no reply to " + code, value);
        assertEquals(code, value.type);
        assertEquals("200", value.delay);
        return value;
    }

    @Test
    public void subscribeHoldsTokenAndSoundAndASoundChangeReplacesIt() throws Exception {
        epns.sendEventSound(CAMERA, "admin", "1234", "3", null);
        assertEquals(Arrays.asList(CAMERA), reply("9010").tags);
        PushServer.Registration held = server.registration(CAMERA);
        assertEquals(PHONE_ID, held.uid);
        assertEquals("fcm-token-1", held.token);
        assertEquals("3", held.sound);
        assertEquals("SD;MD;PIR", held.events);
        // upper-case MD5 of "adminEPNS1234"
        assertEquals("CB150B35409C7BAA66AF4BADAA775AAD", held.md5);

        epns.sendEventSound(CAMERA, "admin", "1234", "5", "SD;MD");
        reply("9010");
        assertEquals(1, server.registrations().size());
        assertEquals("5", server.registration(CAMERA).sound);
        assertEquals("SD;MD", server.registration(CAMERA).events);
    }

    @Test
    public void deletingADeviceUnregistersItOnly() throws Exception {
        epns.sendEventSound(CAMERA, "admin", "1234", "1", null);
        reply("9010");
        epns.sendEventSound(PLUG, "admin", "plug2101", "2", null);
        reply("9010");

        // what Location_DevListEditPage sends for a deleted device
        epns.registerDevice(CAMERA, "admin", "1234");
        reply("9020");
        assertNull(server.registration(CAMERA));
        assertEquals("2", server.registration(PLUG).sound);
    }

    @Test
    public void queryListsHeldDevicesAndBadgeCountsThem() throws Exception {
        epns.sendEventSound(CAMERA, "admin", "1234", "1", null);
        reply("9010");
        epns.sendEventSound(PLUG, "admin", "plug2101", "2", null);
        reply("9010");
        server.pushEvent(CAMERA);
        server.pushEvent(PLUG);

        epns.queryDevices(Arrays.asList(CAMERA, PLUG));
        assertEquals(Arrays.asList(CAMERA, PLUG), reply("9060").tags);
        epns.queryPushNum();
        assertEquals("2", reply("9070").state);
        // 9040 clears one device's count
        epns.deleteDevice(CAMERA, "admin", "1234");
        reply("9040");
        epns.queryPushNum();
        assertEquals("1", reply("9070").state);

        epns.unbindAll();
        reply("9030");
        assertEquals(0, server.registrations().size());
    }
}
