// Stand-in for the video servers and the cloud service, which can't be had here: its state (data file plus what clients did).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cameras, groups, layouts, plans and users come from the data file; recordings are a window
 * that ends now; events, PTZ, presets, exports, searches, subscriptions and cloud sessions are
 * kept in memory as clients make them.
 */
final class Data {
    // ---- read from the data file ----
    String host = "Server1";
    List<User> users = new ArrayList<>();
    List<Cam> cameras = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    List<Layout> layouts = new ArrayList<>();
    List<Macro> macros = new ArrayList<>();
    List<Obj> objects = new ArrayList<>();
    List<Plan> plans = new ArrayList<>();
    CloudData cloud = new CloudData();

    static final class User { String login, password; }
    static final class Stream { int w, h, fps; String codec; }
    static final class Det { String type; int every; }
    static final class PresetDef { int pos; String label; double pan, tilt, zoom; }
    static final class Group { String id, name; List<Integer> cameras = new ArrayList<>(); }
    static final class Layout { String id, name; List<Integer> cameras = new ArrayList<>(); }
    static final class Macro { String id, name; Integer camera; }
    static final class Obj { String id, type, name, region; Integer port; }
    static final class Plan { String id, name; List<Layer> layers = new ArrayList<>(); }
    static final class Layer { String id, name; int width, height; List<Point> points = new ArrayList<>(); }
    static final class Point { String id; int x, y; }
    static final class CloudUser { String login, password; List<Integer> domains = new ArrayList<>(); }
    static final class Key { int id; String name, product; int validFromDaysAgo, validDays; }
    static final class Domain { int id; String name, status = "online"; List<Key> keys = new ArrayList<>(); }
    static final class CloudData { List<CloudUser> users = new ArrayList<>(); List<Domain> domains = new ArrayList<>(); }

    /** A recording: the last {@code hours} up to now, less gaps given in hours ago (an end of 0 stays open), optionally only {@code on} seconds of every {@code period}. */
    static final class Arch {
        String name; double hours; double[][] gaps = new double[0][]; int on, period;
        transient String id; transient long begin; transient long[][] gapMs;
    }

    static final class Cam {
        int n; String name, state = "signal_restored", region; Double lat, lon; boolean ptz, mic, fisheye;
        List<Stream> streams = new ArrayList<>();
        List<Arch> archives = new ArrayList<>();
        List<Det> detectors = new ArrayList<>();
        List<PresetDef> presets = new ArrayList<>();
        transient String host;

        String stream(int i) { return host + "/DeviceIpint." + n + "/SourceEndpoint.video:0:" + i; }
        String id() { return stream(0); }
        String ptzId() { return host + "/DeviceIpint." + n + "/TelemetryControl.0"; }
        String intlId() { return "CAM:" + n; }
        boolean online() { return "signal_restored".equals(state); }
    }

    /** PTZ position of a camera: pan and tilt in degrees, zoom 0..1; continuous moves run until a zero speed. */
    static final class Ptz {
        double pan, tilt, zoom, vx, vy, vz;
        long at = System.currentTimeMillis();
        int session, prio; String sessionUser; long seen;
        final TreeMap<Integer, String> labels = new TreeMap<>();
        final Map<Integer, double[]> positions = new HashMap<>();

        synchronized void update() {
            long now = System.currentTimeMillis();
            double dt = (now - at) / 1000.0;
            at = now;
            pan = Math.max(-180, Math.min(180, pan + vx * 30 * dt));
            tilt = Math.max(-90, Math.min(90, tilt + vy * 30 * dt));
            zoom = Math.max(0, Math.min(1, zoom + vz * 0.2 * dt));
        }

        synchronized String label() {
            update();
            return String.format(java.util.Locale.ROOT, "PTZ pan %.1f tilt %.1f zoom %.2f", pan, tilt, zoom);
        }
    }

    /** An archive playback started by a client; stop, rendered-info and time-on read it by id. */
    static final class Play {
        final String id; final Cam cam; volatile long pos; volatile boolean stopped;
        Play(String id, Cam cam, long pos) { this.id = id; this.cam = cam; this.pos = pos; }
    }

    static final class Export {
        String id, name, format, error; Cam cam; long from, to; Path file;
        volatile float progress; volatile int state = 1;
    }

    // ---- kept in memory ----
    transient long t0;
    transient Map<String, Cam> byStream, byPtz;
    final transient Map<Integer, Ptz> ptz = new ConcurrentHashMap<>();
    final transient Map<String, Play> plays = new ConcurrentHashMap<>();
    final transient Map<String, Export> exports = new ConcurrentHashMap<>();
    final transient Map<String, List<Map<String, Object>>> searches = new ConcurrentHashMap<>();
    final transient Map<String, Object> subscriptions = new ConcurrentHashMap<>();
    final transient Map<String, String> objectState = new ConcurrentHashMap<>();
    final transient List<Map<String, Object>> alerts = Collections.synchronizedList(new ArrayList<>());
    final transient List<Map<String, Object>> intlEvents = Collections.synchronizedList(new ArrayList<>());
    final transient List<Map<String, Object>> audit = Collections.synchronizedList(new ArrayList<>());
    final transient Map<String, byte[]> audioReceived = new ConcurrentHashMap<>();
    final transient Map<String, String> accessTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
    final transient Map<String, Map<String, String>> userData = new ConcurrentHashMap<>();
    final transient AtomicLong requests = new AtomicLong(), bytesOut = new AtomicLong();
    final transient AtomicInteger streams = new AtomicInteger(), counter = new AtomicInteger(1);

    static Data load(String file) throws IOException {
        Path p = Path.of(file != null ? file : "stubs/standin/standin.json");
        InputStream in = Files.exists(p) ? Files.newInputStream(p) : Data.class.getResourceAsStream("/standin/standin.json");
        if (in == null) throw new IOException("data file not found: " + p.toAbsolutePath());
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Data d = Req.GSON.fromJson(r, Data.class);
            d.init();
            return d;
        }
    }

    private void init() {
        t0 = System.currentTimeMillis() / 1000 * 1000;
        byStream = new HashMap<>();
        byPtz = new HashMap<>();
        for (Cam c : cameras) {
            c.host = host;
            for (int i = 0; i < c.streams.size(); i++) byStream.put(c.stream(i), c);
            for (Arch a : c.archives) {
                a.id = "hosts/" + host + "/MultimediaStorage." + a.name + "/MultimediaStorage.0";
                a.begin = t0 - (long) (a.hours * 3600_000);
                a.gapMs = new long[a.gaps.length][];
                for (int i = 0; i < a.gaps.length; i++) {
                    long b = t0 - (long) (a.gaps[i][0] * 3600_000), e = t0 - (long) (a.gaps[i][1] * 3600_000);
                    a.gapMs[i] = new long[]{Math.min(b, e), a.gaps[i][1] <= 0 ? Long.MAX_VALUE : Math.max(b, e)};
                }
                java.util.Arrays.sort(a.gapMs, Comparator.comparingLong(g -> g[0]));
            }
            if (c.ptz) {
                byPtz.put(c.ptzId(), c);
                Ptz p = new Ptz();
                for (PresetDef pd : c.presets) {
                    p.labels.put(pd.pos, pd.label);
                    p.positions.put(pd.pos, new double[]{pd.pan, pd.tilt, pd.zoom});
                }
                ptz.put(c.n, p);
            }
        }
        for (Obj o : objects) objectState.put(o.id, "GRELE".equals(o.type) ? "off" : "disarmed");
        for (Cam c : cameras) objectState.put(c.intlId(), "disarmed");
    }

    static long now() { return System.currentTimeMillis(); }

    String id() { return Integer.toHexString(counter.getAndIncrement()) + "-" + Long.toHexString(System.nanoTime()); }

    // ---- lookups ----
    boolean checkUser(String login, String password) {
        for (User u : users) if (u.login.equals(login) && u.password.equals(password)) return true;
        return false;
    }

    static String strip(String id) { return id == null ? null : id.startsWith("hosts/") ? id.substring(6) : id; }

    Cam camByStream(String id) { return byStream.get(strip(id)); }

    static int streamIndex(String id) {
        try { return Integer.parseInt(id.substring(id.lastIndexOf(':') + 1)); } catch (RuntimeException e) { return 0; }
    }

    Cam cam(int n) {
        for (Cam c : cameras) if (c.n == n) return c;
        return null;
    }

    Cam camByIntl(String id) {
        for (Cam c : cameras) if (c.intlId().equals(id) || String.valueOf(c.n).equals(id)) return c;
        return null;
    }

    /** The archive named by a storage id, a bare storage name, or the camera's first one when blank or unknown. */
    static Arch arch(Cam c, String storage) {
        if (c.archives.isEmpty()) return null;
        if (storage != null && !storage.isBlank())
            for (Arch a : c.archives)
                if (a.id.equals(storage) || strip(a.id).equals(strip(storage)) || a.name.equals(storage)) return a;
        return c.archives.get(0);
    }

    List<String> groupsOf(Cam c) {
        List<String> out = new ArrayList<>();
        for (Group g : groups) if (g.cameras.contains(c.n)) out.add(g.id);
        return out;
    }

    // ---- time formats ----
    private static final DateTimeFormatter AN = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSS'000'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter AN_IN = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    private static final DateTimeFormatter INTL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'").withZone(ZoneOffset.UTC);

    /** Time as the axxonnext kind writes it, e.g. 20240101T120000.000000. */
    static String an(long t) { return AN.format(Instant.ofEpochMilli(t)); }

    static long parseAn(String s) {
        String[] p = s.trim().split("\\.");
        long t = LocalDateTime.parse(p[0], AN_IN).toInstant(ZoneOffset.UTC).toEpochMilli();
        return p.length > 1 ? t + Long.parseLong((p[1] + "000").substring(0, 3)) : t;
    }

    /** Time as the intellect kind writes it, e.g. 2024-01-01T12:00:00.000+00:00. */
    static String intl(long t) { return INTL.format(Instant.ofEpochMilli(t)); }

    /** A '+' of the offset may arrive as a space when the client put it into a query unescaped. */
    static long parseIntl(String s) { return OffsetDateTime.parse(s.trim().replace(' ', '+')).toInstant().toEpochMilli(); }

    // ---- recordings ----
    /** Recorded intervals of an archive within [from, to], ascending. */
    static List<long[]> recorded(Arch a, long from, long to) {
        List<long[]> out = new ArrayList<>();
        long lo = Math.max(from, a.begin), hi = Math.min(to, now());
        if (lo >= hi) return out;
        long s = lo;
        for (long[] g : a.gapMs) {
            if (g[1] <= s) continue;
            if (g[0] >= hi) break;
            if (g[0] > s) chunks(out, a, s, g[0]);
            s = Math.max(s, g[1]);
        }
        if (s < hi) chunks(out, a, s, hi);
        return out;
    }

    private static void chunks(List<long[]> out, Arch a, long s, long e) {
        if (a.period <= 0) {
            out.add(new long[]{s, e});
            return;
        }
        long p = a.period * 1000L, on = a.on * 1000L;
        for (long k = Math.floorDiv(s, p) * p; k < e; k += p) {
            long b = Math.max(s, k), f = Math.min(e, k + on);
            if (b < f) out.add(new long[]{b, f});
        }
    }

    /** Joins intervals whose gap is shorter than the scale. */
    static List<long[]> merge(List<long[]> in, long scaleMs) {
        List<long[]> out = new ArrayList<>();
        for (long[] i : in) {
            long[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && i[0] - last[1] < scaleMs) last[1] = Math.max(last[1], i[1]);
            else out.add(new long[]{i[0], i[1]});
        }
        return out;
    }

    static boolean recordedAt(Arch a, long t) { return a != null && !recorded(a, t, t + 1).isEmpty(); }

    /**
     * Where playback goes on from t in the given direction: t itself when recorded, else the
     * nearest recorded edge ahead; -1 when the archive ends.
     */
    static long seek(Arch a, long t, int dir) {
        if (recordedAt(a, t)) return t;
        List<long[]> r = dir >= 0 ? recorded(a, t, Long.MAX_VALUE) : recorded(a, Long.MIN_VALUE, t);
        if (r.isEmpty()) return -1;
        return dir >= 0 ? r.get(0)[0] : r.get(r.size() - 1)[1] - 1;
    }

    /** Recorded frame times from t on, on the frame grid of the camera's first stream. */
    static List<Long> frames(Cam c, Arch a, long from, long to, int limit) {
        long step = 1000L / Math.max(1, c.streams.get(0).fps);
        List<Long> out = new ArrayList<>();
        for (long[] i : recorded(a, from, to)) {
            for (long t = (i[0] + step - 1) / step * step; t < i[1] && out.size() <= limit; t += step) out.add(t);
            if (out.size() > limit) break;
        }
        return out;
    }

    // ---- events ----
    static final class Ev { final Cam cam; final Det det; final long t; Ev(Cam c, Det d, long t) { cam = c; det = d; this.t = t; } }

    /** Detector events of the cameras (all when cam is null), at each detector's period over the recorded part of the first archive, newest first. */
    List<Ev> detectorEvents(Cam only, long from, long to) {
        List<Ev> out = new ArrayList<>();
        for (Cam c : cameras) {
            if (only != null && only != c || c.archives.isEmpty()) continue;
            Arch a = c.archives.get(0);
            long lo = Math.max(from, a.begin), hi = Math.min(to, now());
            for (int k = 0; k < c.detectors.size(); k++) {
                Det d = c.detectors.get(k);
                long p = d.every * 1000L, ph = c.n * 37_000L + k * 11_000L;
                for (long t = Math.floorDiv(lo - ph, p) * p + ph; t <= hi; t += p)
                    if (t >= lo && recordedAt(a, t)) out.add(new Ev(c, d, t));
            }
        }
        out.sort((x, y) -> Long.compare(y.t, x.t));
        return out;
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(0, limit))));
    }

    /** Audit codes: 1 configuration loaded, 2 PTZ control, 3 macro run, 4 video export, 5 archive playback, 6 push subscription. */
    void audit(int type, String user, String device, String value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user", user);
        data.put("host", host);
        if (device != null) data.put("device", device);
        if (value != null) data.put("value", value);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("eventType", type);
        e.put("timestamp", an(now()));
        e.put("data", data);
        e.put("t", now());
        audit.add(e);
    }
}
