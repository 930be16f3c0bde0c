/*
 * Stand-in for the push notification server the app registers devices at. EPNSCls posts its XML
 * to https://push.service.example:55443/push/notify.php over TLSv1.2 and trusts only the
 * certificate in R.raw.gsalphasha2g2r1; this server listens on 127.0.0.1:55443 with that
 * certificate's key, and the JVM finds it through -Djdk.net.hosts.file=stubs/hosts.
 *
 * Request: one <param> of <name value="..." /> fields (code, uid, devid, os, appid, md5, token,
 * sound, evnettype). Reply: one line, <result><status value="200" />...</result>, where EPNSCls
 * reads status, pushnum and every devid. 200 is success, 400 a bad request.
 *   9010 subscribe (stores token, sound, events)   9020 unregister (removes one)
 *   9040 clears one device's count (sent after a subscribe and when its events are read)
 *   9030 unbind all (removes all of the uid)         9060 query (lists the held devids)
 *   9070 badge (pushnum = the uid's count; an optional badge field sets it)
 *
 * TLS material, keystore password "changeit" (store and key), remade from the project root with:
 *   keytool -genkeypair -alias push -keyalg RSA -keysize 2048 -sigalg SHA256withRSA
 *     -startdate 2020/01/01 -validity 10000 -dname "CN=push.service.example"
 *     -ext SAN=dns:push.service.example -ext EKU=serverAuth -storetype PKCS12
 *     -keystore stubs/push/push-keystore.p12 -storepass changeit -keypass changeit
 *   keytool -exportcert -rfc -alias push -keystore stubs/push/push-keystore.p12
 *     -storepass changeit -file src/main/res/raw/gsalphasha2g2r1.crt
 */
package stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer {
    public static final int PORT = 55443;
    public static final String PATH = "/push/notify.php";
    /** Password of stubs/push/push-keystore.p12, for the store and the key. */
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Each field is matched by its name and value. */
    private static final Pattern FIELD = Pattern.compile("<(\\w+)\\s+value=\"([^\"]*)\"");
    private static final Pattern MD5 = Pattern.compile("[0-9A-F]{32}");
    private static PushServer running;

    /** Keyed by uid + "\n" + devid. */
    private final Map<String, Registration> held = new LinkedHashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private HttpsServer server;
    private ExecutorService executor;

    /** What the server holds for one (uid, devid); badge changes under the server's lock. */
    public static class Registration {
        public final String uid, devid, token, sound, events, md5;
        public volatile int badge;

        Registration(String uid, String devid, String token, String sound, String events, String md5, int badge) {
            this.uid = uid;
            this.devid = devid;
            this.token = token;
            this.sound = sound;
            this.events = events;
            this.md5 = md5;
            this.badge = badge;
        }
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized PushServer start() {
        if (running == null) {
            PushServer push = new PushServer();
            try {
                push.open();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("push stand-in did not start on 127.0.0.1:" + PORT, e);
            }
            running = push;
        }
        return running;
    }

    public void stop() {
        synchronized (PushServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    private void open() throws IOException, GeneralSecurityException {
        File file = new File(System.getProperty("stubs.dir", "stubs"), "push/push-keystore.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "push-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(executor);
        server.createContext(PATH, this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, String> fields = new HashMap<>();
            Matcher matcher = FIELD.matcher(body);
            while (matcher.find()) {
                fields.put(matcher.group(1), matcher.group(2));
            }

            // EPNSCls parses only the first line of the reply.
            byte[] reply = (answer(fields) + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    /** Does the work of one request and returns the reply line. */
    synchronized String answer(Map<String, String> f) {
        requests.add(new HashMap<>(f));
        System.out.println("push stand-in: " + f);
        String code = f.get("code");
        String uid = f.get("uid");
        String devid = f.get("devid");
        if (code == null || empty(uid)) {
            return reply("400", "");
        }
        String key = uid + "\n" + devid;
        boolean device = !empty(devid) && f.get("md5") != null && MD5.matcher(f.get("md5")).matches();

        switch (code) {
            case "9010":
                if (!device || empty(f.get("token"))) {
                    return reply("400", "");
                }
                Registration old = held.get(key);
                // "evnettype" is the name the app sends.
                held.put(key, new Registration(uid, devid, f.get("token"), f.get("sound"), f.get("evnettype"),
                        f.get("md5"), old == null ? 0 : old.badge));
                return reply("200", devid(devid, ""));

            case "9020":
            case "9040":
                if (!device) {
                    return reply("400", "");
                }
                // the app resends a failed 9020/9040 at once, so a device not held is no failure
                if (code.equals("9020")) {
                    held.remove(key);
                } else if (held.containsKey(key)) {
                    held.get(key).badge = 0;
                }
                return reply("200", devid(devid, ""));

            case "9030":
                held.values().removeIf(r -> r.uid.equals(uid));
                return reply("200", "");

            case "9060":
                // devid is "" for all of the uid's devices, or "a;b;c".
                StringBuilder list = new StringBuilder();
                for (Registration r : held.values()) {
                    if (r.uid.equals(uid) && (empty(devid) || (";" + devid + ";").contains(";" + r.devid + ";"))) {
                        list.append(devid(r.devid, " sound=\"" + xml(r.sound) + "\" events=\"" + xml(r.events)
                                + "\" badge=\"" + r.badge + "\""));
                    }
                }
                return reply("200", list.toString());

            case "9070":
                String badge = f.get("badge");
                if (badge != null && !badge.matches("\\d{1,9}")) {
                    return reply("400", "");
                }
                int total = 0;
                for (Registration r : held.values()) {
                    if (r.uid.equals(uid)) {
                        if (badge != null && (empty(devid) || r.devid.equals(devid))) {
                            r.badge = Integer.parseInt(badge);
                        }
                        total += r.badge;
                    }
                }
                return reply("200", "<pushnum value=\"" + total + "\" />");

            default:
                return reply("400", "");
        }
    }

    /** What is held for devid (under any uid), or null. */
    public synchronized Registration registration(String devid) {
        for (Registration r : held.values()) {
            if (r.devid.equals(devid)) {
                return r;
            }
        }
        return null;
    }

    public synchronized List<Registration> registrations() {
        return new ArrayList<>(held.values());
    }

    /** The fields of every request received, oldest first. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Counts one pushed event for devid (badge + 1 under every uid holding it) and returns the
     * registrations the push goes to, with their tokens and sounds.
     */
    public synchronized List<Registration> pushEvent(String devid) {
        List<Registration> sent = new ArrayList<>();
        for (Registration r : held.values()) {
            if (r.devid.equals(devid)) {
                r.badge++;
                sent.add(r);
            }
        }
        return sent;
    }

    public synchronized void clear() {
        held.clear();
        requests.clear();
    }

    private static String reply(String status, String rest) {
        return "<result><status value=\"" + status + "\" />" + rest + "</result>";
    }

    private static String devid(String devid, String more) {
        return "<devid value=\"" + xml(devid) + "\"" + more + " />";
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
