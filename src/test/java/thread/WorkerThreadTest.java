package thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garmetra.sdk.LifeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.cgi.JsonUtils;
import app.device.settings.DeviceConfig;
import app.device.settings.FeatureSwitchConfig;
import app.device.settings.PowerConfig;
import app.state.ComponentHolder;
import app.state.DeviceState;
import device.control.DeviceController;
import device.control.LocalDeviceController;
import stubs.sdk.ShadowLifeManager;

/**
 * The power switch of the stand-in plug: job 1 sets it, job 200 reads it back through WorkerThread,
 * with the custom id offset (293) and envelope that the plug pages use.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerThreadTest {

    private static final String PLUG = "02A0C1002101";
    private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();

    private Object[] reply() throws InterruptedException {
        // poll gives null once 10 s pass with no reply, which the assertion turns into a failure.
        Object[] r = replies.poll(10, TimeUnit.SECONDS);
        assertTrue("no reply", r != null);
        return r;
    }

    private static void drain(WorkerThread worker) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The looper runs posts in order, so this Runnable runs only after everything queued on
        // the worker before it.
        new Handler(worker.getLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Messages the worker sent to the main-looper handler are delivered only when the main
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void powerSwitchIsSetThenReadBack() throws Exception {
        ShadowLifeManager.reset();
        LifeManager.getInstance().setLifeCallbackListener(new LifeManager.LifeCallbackListener() {
            public void onMainEvent(String devid, int job, int customId, byte[] data, int len, int ret) {
                replies.add(new Object[]{job, customId, new String(data, 0, len), ret});
            }
            public void onVideoFrame(String m, byte[] d, int s, int f, int id, int w, int h, long t) {}
            public void onAudioData(String m, byte[] d, int s, int f, long t) {}
        });
        DeviceController controller = LocalDeviceController.getInstance();
        controller.connect(PLUG, PLUG, "admin", "plug2101");
        // Index 3 is ret; connect must answer 0 before login is sent.
        assertEquals(0, reply()[3]);
        controller.login(PLUG, "admin", "plug2101",
                JsonUtils.buildCommandJson("GARMETRA", PLUG, PLUG, "get", new DeviceConfig()));
        assertEquals(0, reply()[3]);

        FeatureSwitchConfig off = new FeatureSwitchConfig();
        off.feature.powerSwitch = 0;
        // 1 + 293 = 294, and the reply must carry that same custom id back.
        controller.sendCustomCgi(PLUG, 1 + 293, JsonUtils.buildCommandJson("GARMETRA", PLUG, PLUG, "set", off));
        Object[] set = reply();
        assertEquals(294, set[1]);
        assertEquals(1, JsonUtils.getCmdResult((String) set[2]));

        ComponentHolder holder = new ComponentHolder();
        holder.setFrameSource(new app.device.settings.DeviceState());
        List<Message> done = new ArrayList<>();
        WorkerThread worker = new WorkerThread(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()) {
                    // The looper recycles msg once handleMessage returns, so a copy is kept
                    // instead.
                    public void handleMessage(Message msg) { done.add(Message.obtain(msg)); }
                }, holder);
        worker.start();
        drain(worker);
        // Set to 1 after the worker starts, so the 0 asserted below can only come from the worker
        // applying the status reply.
        DeviceState.getInstance().powerSwitch = 1;

        controller.sendCustomCgi(PLUG, 200 + 293, JsonUtils.buildCommandJson("GARMETRA", PLUG, PLUG, "get", new PowerConfig()));
        Object[] status = reply();
        assertEquals(493, status[1]);
        byte[] data = ((String) status[2]).getBytes();
        // 493 - 293 = 200 gives the packet type, the job the worker is expected to report back.
        worker.sendPacket(2, new MessagePacket().setType((Integer) status[1] - 293).setData(data).setLength(data.length));
        drain(worker);
        worker.quit();

        // The plug was switched off by the set above, so the status reply carries 0.
        assertEquals(0, DeviceState.getInstance().powerSwitch);
        assertEquals(ShadowLifeManager.deviceValue(PLUG, "status.power.last.toggle.time"),
                holder.getPowerConfig().status.lastToggleTime);
        assertEquals(1, done.size());
        // Exactly one message reaches the main handler, and its obj is the job number 200.
        assertEquals(200, done.get(0).obj);
    }
}
