// Stand-in for one device behind the native device SDK (libLifeAPI): a simulated camera, smart-bridge
// camera or smart plug read from stubs/devices.json, answering the app's get/set/do commands.
package stubs.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class SimDevice {

    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** The device's entry as loaded: address, credentials, survey, history patterns, settings. */
    JsonObject entry;
    JsonObject settings;
    private final JsonObject original;
    private final char[] alphabet;

    // simulated state that is not part of the settings tree
    boolean online = true;
    long downUntil;
    long upgradeDoneAt;
    long audioBytes;
    int pan, tilt;
    private int wifiPolls;
    private boolean polling;

    SimDevice(JsonObject entry, char[] alphabet) {
        this.original = entry.deepCopy();
        this.alphabet = alphabet;
        load(entry.deepCopy());
    }

    private void load(JsonObject e) {
        entry = e;
        settings = e.getAsJsonObject("settings");
    }

    /** The JSON object in s, or null when s is none. */
    static JsonObject parse(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    String text(String section, String key) {
        JsonElement v = section(section) == null ? null : section(section).get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    String field(String name) {
        JsonElement v = entry.get(name);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    String mac() { return text("basic", "mac"); }
    String name() { return text("basic", "name"); }
    String model() { return text("basic", "model"); }
    String duid() { return field("duid"); }
    boolean isCamera() { return model().startsWith("IC"); }

    boolean isDown() {
        tick();
        return !online || System.currentTimeMillis() < downUntil;
    }

    /** A device id the app passes: the DUID, or the MAC in any case with or without separators. */
    boolean matches(String id) {
        if (id == null || id.isEmpty()) return false;
        String bare = id.replace(":", "").replace("-", "");
        return id.equalsIgnoreCase(duid()) || bare.equalsIgnoreCase(mac());
    }

    boolean checkLogin(String user, String password) {
        return field("username").equals(user) && field("password").equals(password);
    }

    JsonObject section(String name) {
        return part(settings, name);
    }

    /** The search entry (job 90) for this device. */
    JsonObject searchEntry() {
        return json("search.name", name(), "search.mac", mac(), "search.vendor", field("vendor"), "search.model", model(),
                "search.fwversion", text("basic", "fwversion"), "search.ip", field("ip"), "search.webport", entry.get("port"),
                "search.subnet", field("subnet"), "search.gateway", field("gateway"), "search.pnv", entry.get("pnv"),
                "search.protocolversion", text("basic", "protocolversion"), "search.uid", duid(), "search.selvato", entry.get("selvato"));
    }

    /** The connect reply: the tunnel type (read by cameras) and the DeviceInfo2 fields (read by the plug). */
    JsonObject tunnelInfo(String tunnelType) {
        return json("ip", field("ip"), "port", entry.get("port"), "tunneltype", tunnelType,
                "protocolver", Long.parseLong(text("basic", "protocolversion")), "type", field("type"), "model", model(),
                "alias", name(), "fwver", text("basic", "fwversion"), "prodid", model());
    }

    /** An object of key, value pairs; values are JSON elements, numbers or (else) strings. */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    /** The object under key, or null. */
    static JsonObject part(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    // ---- commands -------------------------------------------------------------------------

    /**
     * Runs {"customer.name":..,"uid":..,"mac":..,"cmd":[{"id":"get|set|do"},{section:{keys}}]} and
     * answers {"cmd":[{"id":..,"cmd_result":r},{"cmd_result":r, sections...}]}. Returns null when
     * the text is no such envelope.
     */
    JsonObject execute(String commandJson) {
        JsonObject envelope = parse(commandJson);
        if (envelope == null || !envelope.has("cmd") || !envelope.get("cmd").isJsonArray()) return null;
        tick();
        String id = "get";
        JsonObject request = new JsonObject();
        for (JsonElement e : envelope.getAsJsonArray("cmd")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            if (o.has("id")) id = o.get("id").getAsString();
            else for (Map.Entry<String, JsonElement> s : o.entrySet()) request.add(s.getKey(), s.getValue());
        }
        int[] result = {1};
        JsonObject body;
        if ("set".equals(id)) {
            set(request);
            body = get(request);
        } else if ("do".equals(id)) {
            body = act(request, result);
        } else {
            polling = true;
            body = get(request);
            polling = false;
        }
        JsonObject payload = json("cmd_result", result[0]);
        for (Map.Entry<String, JsonElement> s : body.entrySet()) payload.add(s.getKey(), s.getValue());
        JsonArray cmd = new JsonArray();
        cmd.add(json("id", id, "cmd_result", result[0]));
        cmd.add(payload);
        return json("cmd", cmd);
    }

    /** Current values of the keys asked; an empty or null section asks for the whole section. */
    JsonObject get(JsonObject request) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> s : request.entrySet()) {
            JsonObject have = section(s.getKey());
            if (have == null) continue;
            JsonObject ask = s.getValue().isJsonObject() ? s.getValue().getAsJsonObject() : new JsonObject();
            JsonObject sec = new JsonObject();
            for (String key : ask.size() == 0 ? have.keySet() : ask.keySet()) {
                JsonElement v = value(s.getKey(), key, ask);
                if (v != null) sec.add(key, v.deepCopy());
            }
            out.add(s.getKey(), sec);
        }
        return out;
    }

    private JsonElement value(String section, String key, JsonObject ask) {
        LocalDateTime now = now();
        switch (section + "." + key) {
            case "status.systemtime":
            case "datetime.systemtime":
                return new JsonPrimitive(now.format(CLOCK));
            case "datetime.year": return new JsonPrimitive(now.getYear());
            case "datetime.month": return new JsonPrimitive(now.getMonthValue());
            case "datetime.day": return new JsonPrimitive(now.getDayOfMonth());
            case "datetime.hour": return new JsonPrimitive(now.getHour());
            case "datetime.minute": return new JsonPrimitive(now.getMinute());
            case "datetime.second": return new JsonPrimitive(now.getSecond());
            case "basic.password":
                return new JsonPrimitive(Base64.getEncoder().encodeToString(field("password").getBytes(StandardCharsets.UTF_8)));
            case "status.power.current.watt":
            case "status.power.current.ampere":
                boolean on = "1".equals(text("status", "power.switch")) && entry.has("load");
                return new JsonPrimitive(on ? entry.getAsJsonObject("load").get(key.substring(14)).getAsDouble() : 0.0);
            case "storage.power.energy.day":
                return new JsonPrimitive(energySince(now.truncatedTo(ChronoUnit.DAYS), now) / 1000.0);
            case "storage.power.energy.week":
                return new JsonPrimitive(energySince(now.truncatedTo(ChronoUnit.DAYS).minusDays(now.getDayOfWeek().getValue() - 1), now) / 1000.0);
            case "storage.power.energy.month":
                return new JsonPrimitive(energySince(now.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1), now) / 1000.0);
            case "cloud.status":
                // signed in (1) while the provider its type names holds a token, else not signed in (0)
                String provider = "0".equals(text("cloud", "type")) ? "dropbox" : "1".equals(text("cloud", "type")) ? "google" : "";
                return new JsonPrimitive(provider.isEmpty() || text("cloud", provider + ".token").isEmpty() ? 0 : 1);
            case "network.wifi.settings.result":
                if (polling && wifiPolls > 0) {
                    wifiPolls--;
                    return new JsonPrimitive(100);
                }
                break;
            default:
                if (key.endsWith(".history") && ask.has(key + ".date")) {
                    String kind = key.substring(0, key.length() - ".history".length());
                    String h = history(kind, str(ask, key + ".date"), str(ask, key + ".unit"));
                    if (h != null) return new JsonPrimitive(h);
                }
                if ((key.endsWith(".history.date") || key.endsWith(".history.unit")) && ask.has(key) && !ask.get(key).isJsonNull()) {
                    return ask.get(key);
                }
        }
        return section(section).get(key);
    }

    /** Stores the values given (null ones skipped); lists of items with a "uid" are merged by uid. */
    void set(JsonObject request) {
        for (Map.Entry<String, JsonElement> s : request.entrySet()) {
            if (!s.getValue().isJsonObject()) continue;
            if (section(s.getKey()) == null) settings.add(s.getKey(), new JsonObject());
            JsonObject have = section(s.getKey());
            for (Map.Entry<String, JsonElement> kv : s.getValue().getAsJsonObject().entrySet()) {
                String key = kv.getKey();
                JsonElement v = kv.getValue();
                if (actions(s.getKey(), key)) act(json(s.getKey(), json(key, v)), new int[1]);
                if (v.isJsonNull() || actions(s.getKey(), key) || readOnly(s.getKey(), key)) continue;
                if (v.isJsonArray() && have.has(key) && have.get(key).isJsonArray()) mergeByUid(have.getAsJsonArray(key), v.getAsJsonArray());
                else have.add(key, v.deepCopy());
                afterSet(s.getKey(), key, v, s.getValue().getAsJsonObject());
            }
        }
    }

    private void mergeByUid(JsonArray have, JsonArray given) {
        if (given.size() == 0) replace(have, given);
        for (JsonElement g : given) {
            if (!g.isJsonObject() || !g.getAsJsonObject().has("uid")) {
                replace(have, given);
                return;
            }
        }
        for (JsonElement g : given) {
            JsonObject item = g.getAsJsonObject();
            JsonObject target = null;
            for (JsonElement h : have) {
                if (h.isJsonObject() && item.get("uid").equals(h.getAsJsonObject().get("uid"))) target = h.getAsJsonObject();
            }
            if (target == null) have.add(item.deepCopy());
            else for (Map.Entry<String, JsonElement> kv : item.entrySet()) if (!kv.getValue().isJsonNull()) target.add(kv.getKey(), kv.getValue().deepCopy());
        }
    }

    private static void replace(JsonArray have, JsonArray given) {
        while (have.size() > 0) have.remove(0);
        for (JsonElement g : given) have.add(g.deepCopy());
    }

    private void afterSet(String section, String key, JsonElement v, JsonObject given) {
        String where = section + "." + key;
        if (where.equals("basic.password")) entry.addProperty("password", decodeCredential(v.getAsString()));
        if (where.equals("basic.username")) entry.addProperty("username", decodeCredential(v.getAsString()));
        if ((where.equals("feature.power.switch") || where.equals("status.power.switch")) && section("status") != null) {
            section("status").add("power.switch", v.deepCopy());
            if (section("feature") != null) section("feature").add("power.switch", v.deepCopy());
            section("status").addProperty("power.last.toggle.time", now().format(CLOCK));
        }
        if (where.equals("network.wifi.ssid")) joinWifi(given);
    }

    /**
     * The app sends credentials Base64-encoded (the camera password always; the plug's through its
     * cipher): text that decodes to printable ASCII and encodes back the same is taken as Base64.
     */
    static String decodeCredential(String s) {
        try {
            byte[] raw = Base64.getDecoder().decode(s);
            for (byte b : raw) if (b < 0x20 || b > 0x7e) return s;
            return raw.length > 0 && Base64.getEncoder().encodeToString(raw).equals(s) ? new String(raw, StandardCharsets.US_ASCII) : s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Outcome of a Wi-Fi setting, as the AP-mode flow polls it: 0 ok, 2 no internet, 4 wrong key, 6 static address unusable. */
    private void joinWifi(JsonObject net) {
        String ssid = net.get("wifi.ssid").getAsString();
        JsonObject found = null;
        for (JsonElement n : entry.getAsJsonArray("survey")) {
            if (n.getAsJsonObject().get("ssid").getAsString().equals(ssid)) found = n.getAsJsonObject();
        }
        String enc = str(net, "wifi.encryption");
        String key = str(net, enc.equalsIgnoreCase("WEP") ? "wifi.wepkey1" : "wifi.wpakey");
        boolean staticIp = net.has("ip.type") && net.get("ip.type").getAsInt() != 0;
        int wifiResult;
        if (found == null) wifiResult = 4;
        else if (!enc.equalsIgnoreCase("NONE") && !found.get("key").getAsString().equals(key)) wifiResult = 4;
        else if (staticIp && str(net, "ip.static.ip").isEmpty()) wifiResult = 6;
        else wifiResult = found.get("internet").getAsInt() == 1 ? 0 : 2;
        section("network").addProperty("wifi.settings.result", wifiResult);
        wifiPolls = 1;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Values the device works out itself; a set leaves them alone. */
    private static boolean readOnly(String section, String key) {
        return key.equals("systemtime") || key.equals("wifi.settings.result") || key.startsWith("power.current.")
                || (section.equals("storage") && key.startsWith("power.energy.")) || key.endsWith(".history")
                || (section.equals("cloud") && key.equals("status"));
    }

    private static boolean actions(String section, String key) {
        return section.equals("feature") && (key.equals("reboot") || key.equals("reset") || key.equals("upgrade"));
    }

    /**
     * A "do": Wi-Fi survey, test mail, alarm acknowledgement, cloud logout (of the provider type
     * given), reboot/reset/upgrade; anything else answers its current values.
     */
    JsonObject act(JsonObject request, int[] result) {
        JsonObject out = new JsonObject();
        JsonObject network = part(request, "network");
        if (network != null && network.has("wifi.survey")) {
            JsonArray list = new JsonArray();
            for (JsonElement n : entry.getAsJsonArray("survey")) {
                JsonObject item = n.getAsJsonObject().deepCopy();
                item.remove("key");
                item.remove("internet");
                list.add(item);
            }
            return json("network", json("wifi.survey", list));
        }
        JsonObject storage = part(request, "storage");
        if (storage != null && (storage.has("smtp.server") || section("storage") != null && section("storage").has("smtp.server"))) {
            String server = storage.has("smtp.server") ? str(storage, "smtp.server") : text("storage", "smtp.server");
            result[0] = server.isEmpty() ? -1 : 1;
            return out;
        }
        JsonObject events = part(request, "events");
        if (events != null && events.has("power.off.alarm")) {
            section("events").addProperty("power.off.alarm", 0);
            section("status").addProperty("power.nexttoggle", -1);
            return get(request);
        }
        JsonObject cloud = part(request, "cloud");
        if (cloud != null && cloud.has("type") && section("cloud") != null) {
            String provider = cloud.get("type").getAsInt() == 0 ? "dropbox" : "google";
            if (cloud.get("type").equals(section("cloud").get("type"))) section("cloud").addProperty("type", -1);
            section("cloud").addProperty(provider + ".id", "");
            section("cloud").addProperty(provider + ".token", "");
            return out;
        }
        JsonObject feature = part(request, "feature");
        if (feature != null && (feature.has("reboot") || feature.has("reset") || feature.has("upgrade"))) {
            long t = System.currentTimeMillis();
            if (feature.has("reset")) {
                load(original.deepCopy());
                entry.addProperty("username", "admin");
                entry.addProperty("password", "1234");
                downUntil = t + 3000;
            } else if (feature.has("upgrade")) {
                if (text("status", "upgrade.fwversion").equals(text("basic", "fwversion"))) result[0] = 0;
                else {
                    section("status").addProperty("upgrade.status", 3);
                    upgradeDoneAt = t + 4000;
                }
            } else {
                downUntil = t + 3000;
            }
            return out;
        }
        return get(request);
    }

    /** Finishes a firmware upgrade whose time has come: new version, status idle, then a restart. */
    private void tick() {
        if (upgradeDoneAt != 0 && System.currentTimeMillis() >= upgradeDoneAt) {
            upgradeDoneAt = 0;
            section("basic").add("fwversion", section("status").get("upgrade.fwversion").deepCopy());
            section("status").addProperty("upgrade.status", 0);
            downUntil = System.currentTimeMillis() + 3000;
        }
        if (entry.has("load")) overLimit();
    }

    /**
     * A plug that is on switches itself off when its load passes an over-limit or its energy a
     * usage limit with turn-off, and reports why in status.power.nexttoggle (-2 ampere, -4 watt,
     * -8 month, -16 week, -32 day) and events.power.off.alarm, until the alarm is acknowledged or
     * (usage) the limit is no longer passed.
     */
    private void overLimit() {
        JsonObject load = entry.getAsJsonObject("load");
        JsonObject ev = section("events");
        String time = now().format(CLOCK);
        boolean on = "1".equals(text("status", "power.switch"));
        int alarm = 0;
        for (String unit : new String[] {"a", "w"}) {
            double v = load.get(unit.equals("a") ? "ampere" : "watt").getAsDouble();
            double limit = ev.get("power.over." + unit + ".upperlimit").getAsDouble();
            if (on && alarm == 0 && limit > 0 && v > limit) {
                alarm = unit.equals("a") ? -2 : -4;
                ev.addProperty("power.occur.over." + unit + ".time", time);
                ev.addProperty("power.occur.over." + unit + ".value", v);
            }
        }
        String[] periods = {"month", "week", "day"};
        for (int i = 0; i < 3 && alarm == 0; i++) {
            String budget = "power.budget." + periods[i];
            double used = value("storage", "power.energy." + periods[i], new JsonObject()).getAsDouble();
            if ("1".equals(text("events", budget + ".enable")) && used > ev.get(budget + ".upperlimit").getAsDouble()) alarm = -8 << i;
        }
        if (alarm == 0 && section("status").get("power.nexttoggle").getAsInt() <= -8) section("status").addProperty("power.nexttoggle", -1);
        if (alarm == 0 || !on) return;
        section("status").addProperty("power.nexttoggle", alarm);
        ev.addProperty("power.off.alarm", 1);
        afterSet("status", "power.switch", new JsonPrimitive(0), new JsonObject());
    }

    // ---- clock and history ----------------------------------------------------------------

    /** The device's wall clock: UTC shifted by datetime.tzminute (one hour more with daylight saving on). */
    LocalDateTime now() {
        int tz = text("datetime", "tzminute").isEmpty() ? 0 : Integer.parseInt(text("datetime", "tzminute"));
        if ("1".equals(text("datetime", "daylight.enable"))) tz += 60;
        return LocalDateTime.now(ZoneOffset.UTC).plusMinutes(tz);
    }

    private double[] pattern(String kind) {
        JsonObject h = entry.getAsJsonObject("history");
        if (h == null || !h.has(kind)) return null;
        JsonArray a = h.getAsJsonArray(kind);
        double[] p = new double[a.size()];
        for (int i = 0; i < p.length; i++) p[i] = a.get(i).getAsDouble();
        return p;
    }

    /** Day-to-day variation, fixed per date: 0..4. */
    private static int wobble(LocalDateTime day) {
        return (day.getDayOfYear() * 37 + day.getYear()) % 5;
    }

    /** Energy (Wh) used from the start of t's day up to the end of t's hour. */
    private double energyOfDay(LocalDateTime t, int lastHour) {
        double[] p = pattern("power.energy");
        if (p == null) return 0;
        double sum = 0;
        for (int h = 0; h <= lastHour; h++) sum += p[h];
        return sum * (0.8 + 0.1 * wobble(t));
    }

    private double energySince(LocalDateTime from, LocalDateTime now) {
        double sum = 0;
        for (LocalDateTime d = from; d.isBefore(now.truncatedTo(ChronoUnit.DAYS)); d = d.plusDays(1)) sum += energyOfDay(d, 23);
        return sum + energyOfDay(now, now.getHour());
    }

    private double reading(double[] p, LocalDateTime t, String kind) {
        int shift = wobble(t) - 2;
        return p[t.getHour()] + (kind.equals("moisture") ? 2 * shift : shift);
    }

    /**
     * History for a range "A-B" (or "A") of yyyyMMddHH, yyyyMMdd or yyyyMM stamps, one value per
     * HOUR, DAY or MONTH: "-"-joined numbers in the history alphabet, "=" for slots not yet come.
     * Energy is in Wh (hourly values add up through the day); temperature and moisture are whole
     * units (daily and monthly values are averages).
     */
    String history(String kind, String range, String unit) {
        double[] p = pattern(kind);
        String[] ends = range.split("-");
        if (p == null || !ends[0].matches("\\d{6}|\\d{8}|\\d{10}") || !ends[ends.length - 1].matches("\\d{6,10}")) return null;
        LocalDateTime from = stamp(ends[0]);
        LocalDateTime to = stamp(ends[ends.length - 1]);
        if (unit.isEmpty()) unit = ends[0].length() >= 10 ? "HOUR" : ends[0].length() == 8 ? "DAY" : "MONTH";
        ChronoUnit step = unit.equalsIgnoreCase("HOUR") ? ChronoUnit.HOURS : unit.equalsIgnoreCase("DAY") ? ChronoUnit.DAYS : ChronoUnit.MONTHS;
        boolean energy = kind.equals("power.energy");
        LocalDateTime now = now();
        List<String> out = new ArrayList<>();
        for (LocalDateTime t = from; !t.isAfter(to) && out.size() < 5000; t = t.plus(1, step)) {
            if (t.isAfter(now)) {
                out.add("=");
                continue;
            }
            double v = 0;
            if (step == ChronoUnit.HOURS) {
                v = energy ? energyOfDay(t, t.getHour()) : reading(p, t, kind);
            } else {
                LocalDateTime end = step == ChronoUnit.DAYS ? t : t.plusMonths(1).minusDays(1);
                int days = 0;
                for (LocalDateTime d = t; !d.isAfter(end) && !d.isAfter(now); d = d.plusDays(1), days++) {
                    if (energy) v += energyOfDay(d, d.toLocalDate().equals(now.toLocalDate()) ? now.getHour() : 23);
                    else for (int h = 0; h < 24; h++) v += reading(p, d.withHour(h), kind) / 24.0;
                }
                if (!energy && days > 0) v /= days;
            }
            out.add(encode(Math.round(v)));
        }
        return String.join("-", out);
    }

    private static LocalDateTime stamp(String s) {
        int y = Integer.parseInt(s.substring(0, 4)), m = Integer.parseInt(s.substring(4, 6));
        int d = s.length() >= 8 ? Integer.parseInt(s.substring(6, 8)) : 1;
        int h = s.length() >= 10 ? Integer.parseInt(s.substring(8, 10)) : 0;
        return LocalDateTime.of(y, m, d, h, 0);
    }

    /** A number in base alphabet.length, most significant digit first. */
    String encode(long v) {
        int base = alphabet.length;
        if (v <= 0) return String.valueOf(alphabet[0]);
        StringBuilder sb = new StringBuilder();
        for (; v > 0; v /= base) sb.insert(0, alphabet[(int) (v % base)]);
        return sb.toString();
    }
}
