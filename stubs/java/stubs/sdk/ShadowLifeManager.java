// Stand-in for the native device SDK (libLifeAPI) behind com.garmetra.sdk.LifeManager: a Robolectric
// shadow implementing its native methods over the simulated devices of stubs/devices.json. Every
// answer comes back through LifeMainCallback / LifeVideoCallback / LifeAudioCallback from the
// stand-in's own worker thread, never from inside the call.
package stubs.sdk;

import com.garmetra.sdk.LifeManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Every argument is JSON, as the app's callers build it: connect {devid,vendor,url,mac,username,
 * password,rule}; connectByIP {devid,vendor,mac,ip,port};
 * login (request {devid,user,password,path}, command envelope); customCGI (request {devid,id,path},
 * command envelope); disconnect, getSnapshot, stopRTSP, getEventList {devid}; startRTSP {devid,port,
 * path}; getEventFile {devid,id,path}; panTilt {devid,move}; audio {devid,..} plus the bytes.
 * Request fields are read by name where the name is plain (devid, mac, ip, port, rule, move,
 * username, password, path), else by position: the first string after devid is the user, the next
 * the password; the first number is the custom id or port.
 * Answers: LifeMainCallback(devid as given, job, customId, data, len, ret); ret 0 ok, -5 no command
 * envelope, -10 unknown device, -20 no tunnel, -21 tunnel already open, -24 device unreachable,
 * -30 wrong user or password, -31 not supported, -34 already running, -40 no such file.
 */
@Implements(LifeManager.class)
public class ShadowLifeManager {

    private static final byte[] NONE = new byte[0];
    private static final int FRAME_MS = 250;

    private static final long SEARCH_WINDOW_MS = 500;
    private static final long LATENCY_MS = 30;
    private static volatile ScheduledFuture<?> lastSearch, lastAnswer;
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in device SDK");
        t.setDaemon(true);
        return t;
    });

    // touched on the worker thread only
    private static List<SimDevice> devices;
    private static final Map<SimDevice, Tunnel> tunnels = new LinkedHashMap<>();
    private static SimDevice apDevice;

    @RealObject
    private LifeManager self;

    /** An open tunnel to a device, held for the LifeManager that opened it. */
    private static final class Tunnel {
        final Request opener;
        final String type;
        /** Other ids a connect named the device by while the tunnel was open; they reach it too. */
        final Set<String> aliases = new HashSet<>();
        ScheduledFuture<?> stream;
        boolean talking;
        long frames;

        Tunnel(Request opener, String type) {
            this.opener = opener;
            this.type = type;
        }
    }

    // ---- natives --------------------------------------------------------------------------

    @Implementation
    protected int init(String className, String mainCb, String videoCb, String audioCb, String msgCb) {
        return 0;
    }

    @Implementation
    protected void release() {
        LifeManager me = self;
        run(() -> tunnels.entrySet().removeIf(e -> e.getValue().opener.me == me && stopStream(e.getValue())));
    }

    @Implementation
    public void search() {
        Request r = new Request("{\"devid\":\"\"}", self, 90);
        // a LAN search collects the devices' replies for a while before it answers
        lastSearch = WORKER.schedule(() -> run(() -> {
            JsonArray list = new JsonArray();
            for (SimDevice d : devices) {
                if ((apDevice == null || apDevice == d) && !d.isDown()) list.add(d.searchEntry());
            }
            r.answer(bytes(SimDevice.json("search", list)), 0);
        }), SEARCH_WINDOW_MS, TimeUnit.MILLISECONDS);
    }

    @Implementation
    public void connect(String ruleJson) {
        Request r = new Request(ruleJson, self, 1);
        run(() -> {
            int rule = r.number("rule", -1);
            open(r, find(r.devid, r.text("mac", -1)), rule == 1 || rule == 3 ? "RELAY" : rule == 2 ? "P2P" : "LAN");
        });
    }

    @Implementation
    public void connectByIP(String paramsJson) {
        Request r = new Request(paramsJson, self, 1);
        run(() -> {
            // the address is all a connect by IP has: the device at that ip and port answers
            String ip = r.text("ip", -1);
            int port = r.number("port", 0);
            SimDevice found = apDevice;
            for (SimDevice d : devices) {
                if (d.field("ip").equals(ip) && (port <= 0 || d.entry.get("port").getAsInt() == port)) found = d;
            }
            open(r, found, "LAN");
        });
    }

    @Implementation
    public void disconnect(String json) {
        Request r = new Request(json, self, 2);
        run(() -> {
            SimDevice d = find(r.devid, null);
            if (d != null) stopStream(tunnels.remove(d));
            r.answer(NONE, 0);
        });
    }

    @Implementation
    public void login(String loginJson, String commandJson) {
        onDevice(loginJson, 10, (r, d) -> {
            if (!d.checkLogin(r.text("username", 1), r.text("password", 2))) r.answer(NONE, -30);
            else r.execute(d, commandJson);
        });
    }

    @Implementation
    public void customCGI(String cgiJson, String commandJson) {
        onDevice(cgiJson, 11, (r, d) -> r.execute(d, commandJson));
    }

    @Implementation
    public void getSnapshot(String json) {
        Request r = new Request(json, self, 100);
        run(() -> {
            SimDevice d = find(r.devid, null);
            if (d == null || d.isDown()) r.answer(NONE, d == null ? -10 : -24);
            else r.answer(SimMedia.jpeg(d, "snapshot " + d.now().format(SimDevice.CLOCK)), 0);
        });
    }

    @Implementation
    public void startRTSP(String json) {
        onDevice(json, 101, (r, d) -> {
            Tunnel t = tunnels.get(d);
            if (t.stream != null) {
                r.answer(NONE, -34);
                return;
            }
            String path = r.text("path", 1);
            int streamId = path.matches(".*\\d") ? path.charAt(path.length() - 1) - '0' : 0;
            r.answer(bytes(SimDevice.json("path", path, "port", r.number("port", 0), "format", 1, "width", SimMedia.WIDTH, "height", SimMedia.HEIGHT)), 0);
            t.stream = WORKER.scheduleAtFixedRate(() -> frame(d, t, r, streamId), FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        });
    }

    @Implementation
    public void stopRTSP(String json) {
        onDevice(json, 102, (r, d) -> {
            stopStream(tunnels.get(d));
            r.answer(NONE, 0);
        });
    }

    /** Moves 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 down-left, 6 up-right, 7 down-right, else centre. */
    @Implementation
    public void panTilt(String json) {
        onDevice(json, 110, (r, d) -> {
            if (!"1".equals(d.text("properties", "support.ptz"))) {
                r.answer(NONE, -31);
                return;
            }
            int move = r.number("move", 8);
            int[] dx = {0, 0, -1, 1, -1, -1, 1, 1};
            int[] dy = {-1, 1, 0, 0, -1, 1, -1, 1};
            boolean step = move >= 0 && move < 8;
            d.pan = step ? Math.max(-10, Math.min(10, d.pan + dx[move])) : 0;
            d.tilt = step ? Math.max(-10, Math.min(10, d.tilt + dy[move])) : 0;
            r.answer(NONE, 0);
        });
    }

    @Implementation
    public void getEventList(String json) {
        onDevice(json, 111, (r, d) -> r.execute(d, "{\"cmd\":[{\"id\":\"get\"},{\"events\":{\"event.list\":[]}}]}"));
    }

    /** An event's picture (img.path) as JPEG or its clip (rec.path) as MJPEG AVI. */
    @Implementation
    public void getEventFile(String json) {
        onDevice(json, 112, (r, d) -> {
            String path = r.text("path", 1);
            JsonElement list = d.section("events") == null ? null : d.section("events").get("event.list");
            for (JsonElement e : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
                JsonObject ev = e.getAsJsonObject();
                String caption = "event " + ev.get("date").getAsString() + " type " + ev.get("type").getAsString();
                if (path.equals(ev.get("img.path").getAsString())) {
                    r.answer(SimMedia.jpeg(d, caption), 0);
                    return;
                }
                if (path.equals(ev.get("rec.path").getAsString())) {
                    List<byte[]> frames = new ArrayList<>();
                    for (int i = 0; i < 12; i++) frames.add(SimMedia.jpeg(d, caption + " #" + i));
                    r.answer(SimMedia.avi(frames, FRAME_MS), 0);
                    return;
                }
            }
            r.answer(NONE, -40);
        });
    }

    @Implementation
    public void startSendAudio(String json, byte[] data, int size) {
        talk(json, size, 150);
    }

    @Implementation
    public void sendAudio(String json, byte[] data, int size) {
        talk(json, size, 151);
    }

    @Implementation
    public void stopSendAudio(String json) {
        talk(json, 0, 152);
    }

    /** Talk-back: counts the bytes each device receives; 150 and 152 are answered, 151 only when it fails. */
    private void talk(String json, int size, int job) {
        onDevice(json, job, (r, d) -> {
            Tunnel t = tunnels.get(d);
            if (job == 151 && !t.talking) {
                r.answer(NONE, -34);
                return;
            }
            t.talking = job != 152;
            d.audioBytes += Math.max(0, size);
            if (job != 151) r.answer(NONE, 0);
        });
    }

    // ---- the worker's side ----------------------------------------------------------------

    /** Runs job on the worker once the device of json has an open tunnel; else answers -10 or -20. */
    private void onDevice(String json, int job, BiConsumer<Request, SimDevice> task) {
        Request r = new Request(json, self, job);
        run(() -> {
            SimDevice d = find(r.devid, null);
            if (d != null && d.isDown()) stopStream(tunnels.remove(d));
            if (d == null || !tunnels.containsKey(d)) {
                r.answer(NONE, d == null ? -10 : -20);
                return;
            }
            try {
                task.accept(r, d);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r.answer(NONE, -5);
            }
        });
    }

    private static void open(Request r, SimDevice d, String type) {
        if (d == null) {
            r.answer(NONE, -10);
        } else if (d.isDown()) {
            stopStream(tunnels.remove(d));
            r.answer(NONE, -24);
        } else if (tunnels.containsKey(d)) {
            tunnels.get(d).aliases.add(r.devid);
            r.answer(bytes(d.tunnelInfo(tunnels.get(d).type)), -21);
        } else {
            tunnels.put(d, new Tunnel(r, type));
            r.answer(bytes(d.tunnelInfo(type)), 0);
        }
    }

    /**
     * The device of the tunnel opened under devid (the SDK names a tunnel by the id it was opened
     * with, and by any other id a later connect to that device gave), else the device devid or mac
     * names. In AP mode the phone reaches only the device whose access point it joined, whatever id
     * it is given.
     */
    private static SimDevice find(String devid, String mac) {
        for (Map.Entry<SimDevice, Tunnel> t : tunnels.entrySet()) {
            if (!t.getValue().opener.devid.isEmpty() && t.getValue().opener.devid.equals(devid)) return t.getKey();
            if (!devid.isEmpty() && t.getValue().aliases.contains(devid)) return t.getKey();
        }
        for (SimDevice d : devices) {
            if (d.matches(devid) || d.matches(mac)) return d;
        }
        return apDevice;
    }

    /** One live frame (JPEG, format 1) and, from cameras, a quarter second of 8 kHz PCM (format 0). */
    private static void frame(SimDevice d, Tunnel t, Request r, int streamId) {
        if (tunnels.get(d) != t) {
            stopStream(t);
        } else if (d.isDown()) {
            stopStream(tunnels.remove(d));
            t.opener.me.LifeMainCallback(t.opener.devid, 2, 0, NONE, 0, -20);
        } else {
            long now = System.currentTimeMillis();
            byte[] jpeg = SimMedia.jpeg(d, "live " + d.now().format(SimDevice.CLOCK) + " #" + t.frames);
            r.me.LifeVideoCallback(r.devid, jpeg, jpeg.length, 1, streamId, SimMedia.WIDTH, SimMedia.HEIGHT, now);
            if (d.isCamera()) {
                byte[] pcm = SimMedia.tone(8 * FRAME_MS, t.frames * 8 * FRAME_MS);
                r.me.LifeAudioCallback(r.devid, pcm, pcm.length, 0, now);
            }
            t.frames++;
        }
    }

    private static boolean stopStream(Tunnel t) {
        if (t != null && t.stream != null) {
            t.stream.cancel(false);
            t.stream = null;
        }
        return true;
    }

    private static byte[] bytes(JsonObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Each request is answered a network's moment after it is sent, in the order sent. */
    private static void run(Runnable task) {
        lastAnswer = WORKER.schedule(() -> {
            try {
                loadOnce();
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    private static <T> T call(Callable<T> task) {
        try {
            return WORKER.submit(() -> {
                loadOnce();
                return task.call();
            }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void loadOnce() throws IOException {
        if (devices != null) return;
        File file = new File(System.getProperty("stubs.dir", "stubs"), "devices.json");
        JsonObject data = SimDevice.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (data == null) throw new IOException(file + " holds no JSON object");
        char[] own = data.get("alphabet").getAsString().toCharArray();
        List<SimDevice> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("devices")) {
            boolean plug = "2".equals(e.getAsJsonObject().get("type").getAsString());
            list.add(new SimDevice(e.getAsJsonObject(), plug ? appTable("app.state.Log2", "ALPHABET", own) : appTable("app.model.AppLog", "valueChars", own)));
        }
        devices = list;
    }

    /** The app's own digit table for history values when it has one, else the data file's. */
    private static char[] appTable(String className, String field, char[] fallback) {
        try {
            Object v = Class.forName(className, true, ShadowLifeManager.class.getClassLoader()).getField(field).get(null);
            if (v instanceof char[] && ((char[]) v).length > 1) return (char[]) v;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // no table in the app yet
        }
        return fallback;
    }

    private static SimDevice byMac(String mac) {
        for (SimDevice d : devices) if (d.matches(mac)) return d;
        throw new IllegalArgumentException("no simulated device " + mac);
    }

    // ---- for tests and the launcher ------------------------------------------------------

    /** Closes every tunnel, leaves AP mode and reloads the devices from the data file. */
    public static void reset() {
        call(() -> {
            tunnels.values().forEach(ShadowLifeManager::stopStream);
            tunnels.clear();
            apDevice = null;
            devices = null;
            loadOnce();
            return null;
        });
    }

    /**
     * A device's current value: "section.key" of its settings ("basic.name", "status.power.switch",
     * "smartbridge.device" as JSON), else a field of its entry ("username", "password", "ip"); null if none.
     */
    public static String deviceValue(String mac, String key) {
        return call(() -> {
            SimDevice d = byMac(mac);
            int dot = key.indexOf('.');
            JsonObject sec = dot > 0 ? d.section(key.substring(0, dot)) : null;
            JsonElement v = sec != null ? sec.get(key.substring(dot + 1)) : d.entry.get(key);
            return v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
        });
    }

    /** Talk-back bytes the device has received. */
    public static long audioBytes(String mac) {
        return call(() -> byMac(mac).audioBytes);
    }

    public static boolean isConnected(String mac) {
        return call(() -> tunnels.containsKey(byMac(mac)));
    }

    public static boolean isStreaming(String mac) {
        return call(() -> tunnels.containsKey(byMac(mac)) && tunnels.get(byMac(mac)).stream != null);
    }

    /** The phone joins (mac) or leaves (null) a device's setup access point: search then lists that device alone. */
    public static void setApMode(String mac) {
        call(() -> apDevice = mac == null ? null : byMac(mac));
    }

    /** Takes a device off the network (connect answers -24, search leaves it out) or puts it back. */
    public static void setOnline(String mac, boolean online) {
        call(() -> byMac(mac).online = online);
    }

    /** Returns once everything the app asked for so far has been answered. */
    public static void awaitIdle() {
        try {
            if (lastSearch != null) lastSearch.get(30, TimeUnit.SECONDS);
            // answers may ask for more: wait until the last one sent has been answered, or for a
            // while where the app streams (talk-back sends without pause)
            long end = System.currentTimeMillis() + 2000;
            for (ScheduledFuture<?> f = lastAnswer; f != null && !f.isDone() && System.currentTimeMillis() < end; f = lastAnswer) {
                f.get(30, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        call(() -> null);
    }

    // ---- requests -------------------------------------------------------------------------

    /** One call's request object and whom to answer: fields by plain name, else by position. */
    private static final class Request {
        final JsonObject json;
        final LifeManager me;
        final int job;
        final String devid;
        final int customId;
        final List<String> strings = new ArrayList<>();
        final List<Integer> numbers = new ArrayList<>();

        Request(String text, LifeManager me, int job) {
            JsonObject o = SimDevice.parse(text);
            this.json = o == null ? new JsonObject() : o;
            this.me = me;
            this.job = job;
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                if (!e.getValue().isJsonPrimitive()) continue;
                if (e.getValue().getAsJsonPrimitive().isNumber()) numbers.add(e.getValue().getAsInt());
                else if (!e.getKey().equals("devid")) strings.add(e.getValue().getAsString());
            }
            devid = json.has("devid") && !json.get("devid").isJsonNull() ? json.get("devid").getAsString() : text(null, 0);
            customId = job == 11 || job == 112 ? number("id", 0) : 0;
        }

        /** The named field, else the position-th string counting devid as position 0. */
        String text(String name, int position) {
            if (name != null && json.has(name) && json.get(name).isJsonPrimitive()) return json.get(name).getAsString();
            int i = json.has("devid") ? position - 1 : position;
            return i >= 0 && i < strings.size() ? strings.get(i) : "";
        }

        int number(String name, int fallback) {
            JsonElement v = json.get(name);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) return v.getAsInt();
            return numbers.isEmpty() ? fallback : numbers.get(0);
        }

        void answer(byte[] data, int ret) {
            me.LifeMainCallback(devid, job, customId, data, data.length, ret);
        }

        /** Runs a command envelope on the device and answers its reply. */
        void execute(SimDevice d, String commandJson) {
            JsonObject reply = d.execute(commandJson);
            answer(reply == null ? NONE : bytes(reply), reply == null ? -5 : 0);
        }
    }
}
