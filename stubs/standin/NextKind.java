// Stand-in for the video servers and the cloud service, which can't be had here: the axxonnext kind's endpoints (api/axxonnext).
package standin;

import static standin.Req.m;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Paths relative to the server's base; ids may come with or without "hosts/", slashes raw or escaped. */
final class NextKind {
    private NextKind() {
    }

    static void handle(Req r, Data d) throws Exception {
        String p = r.path;
        if (p.equals("events") && r.upgrade()) states(r, d);
        else if (p.equals("camera/list")) cameraList(r, d);
        else if (p.equals("video-sources") || p.equals("video-origins")) sources(r, d);
        else if (p.equals("hosts")) r.json(List.of(d.host));
        else if (p.startsWith("hosts/")) r.json(m("hostName", d.host, "cameras", d.cameras.size(), "os", System.getProperty("os.name")));
        else if (p.equals("layouts")) layouts(r, d);
        else if (p.equals("group")) r.json(groupTree(d));
        else if (p.startsWith("group/contains/")) groupsOf(r, d, p.substring(15));
        else if (p.startsWith("group/")) members(r, d, p.substring(6));
        else if (p.equals("macro/list")) macros(r, d);
        else if (p.startsWith("macro/execute/")) runMacro(r, d, p.substring(14));
        else if (p.startsWith("live/media/snapshot/")) snapshot(r, d, p.substring(20));
        else if (p.startsWith("live/media/")) live(r, d, p.substring(11));
        else if (p.startsWith("archive/media/")) archiveMedia(r, d, p.substring(14));
        else if (p.startsWith("archive/contents/intervals/")) intervals(r, d, p.substring(27));
        else if (p.startsWith("archive/contents/frames/")) frames(r, d, p.substring(24));
        else if (p.startsWith("archive/events/detectors/")) detectors(r, d, p.substring(25));
        else if (p.startsWith("archive/events/alerts/")) alerts(r, d, p.substring(22));
        else if (p.startsWith("control/telemetry/")) Telemetry.next(r, d, p.substring(18));
        else if (p.startsWith("export/")) export(r, d, p.substring(7));
        else if (p.startsWith("search/")) search(r, d, p.substring(7));
        else if (p.startsWith("statistics/")) statistics(r, d, p.substring(11));
        else if (p.startsWith("audit/")) audit(r, d, p.substring(6));
        else if (p.startsWith("notifications/subscription")) subscription(r, d, "next");
        else r.status(404);
    }

    // ---- configuration ----
    private static Map<String, Object> feature(boolean on) {
        return m("isAuto", false, "isContinous", on, "isRelative", on, "isAbsolute", on);
    }

    private static Map<String, Object> camera(Data d, Data.Cam c) {
        List<Object> streams = new ArrayList<>(), archives = new ArrayList<>(), detectors = new ArrayList<>(), ptzs = new ArrayList<>();
        for (int i = 0; i < c.streams.size(); i++) streams.add(m("accessPoint", "hosts/" + c.stream(i)));
        for (Data.Arch a : c.archives)
            archives.add(m("storage", a.id, "storageDisplayName", a.name, "accessPoint", a.id + "/Sources/src." + c.n, "default", a == c.archives.get(0), "isEmbedded", false));
        for (int k = 0; k < c.detectors.size(); k++)
            detectors.add(m("accessPoint", "hosts/" + d.host + "/DeviceIpint." + c.n + "/AVDetector." + (k + 1) + "/EventSupplier", "displayName", c.detectors.get(k).type));
        if (c.ptz)
            ptzs.add(m("accessPoint", "hosts/" + c.ptzId(), "is_active", true, "areaZoom", true, "pointMove", true,
                    "move", feature(true), "zoom", feature(true), "iris", feature(false), "focus", feature(false)));
        // Every camera is reported with the loopback address, a fixed model and vendor, and as
        // activated, whatever its setup; a real server reports each device's own address, model,
        // vendor and activation state.
        return m("displayName", c.name, "displayId", String.valueOf(c.n), "model", "Stand-in camera", "vendor", "standin", "comment", "",
                "ipAddress", "127.0.0.1", "latitude", c.lat == null ? "" : String.valueOf(c.lat), "longitude", c.lon == null ? "" : String.valueOf(c.lon),
                "isActivated", true, "archives", archives, "videoStreams", streams, "detectors", detectors, "offlineDetectors", List.of(), "ptzs", ptzs,
                "audioStreams", c.mic ? List.of(m("accessPoint", "hosts/" + d.host + "/DeviceIpint." + c.n + "/SourceEndpoint.audio:0")) : List.of(),
                "groups", d.groupsOf(c));
    }

    private static void cameraList(Req r, Data d) throws IOException {
        String filter = r.q("filter", "").toLowerCase();
        List<String> groups = r.q("group_ids", "").isEmpty() ? List.of() : Arrays.asList(r.q("group_ids").split(","));
        List<Object> found = new ArrayList<>();
        for (Data.Cam c : d.cameras)
            if ((c.name.toLowerCase().contains(filter) || String.valueOf(c.n).equals(filter))
                    && (groups.isEmpty() || !Collections.disjoint(groups, d.groupsOf(c)))) found.add(camera(d, c));
        int offset = r.qi("next_page", 0), limit = r.qi("limit", 1000);
        d.audit(1, r.user, null, "camera/list");
        r.json(m("cameras", Data.page(found, offset, limit), "nextPageToken", offset + limit < found.size() ? String.valueOf(offset + limit) : ""));
    }

    private static void sources(Req r, Data d) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Data.Cam c : d.cameras)
            for (int i = 0; i < c.streams.size(); i++)
                out.put(c.stream(i), m("friendlyNameLong", c.name, "friendlyNameShort", c.name, "origin", c.id(), "state", c.state));
        if (r.path.equals("video-sources")) d.audit(1, r.user, null, "video-sources");
        r.json(out);
    }

    private static void layouts(Req r, Data d) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Data.Layout l : d.layouts) {
            List<Object> cells = new ArrayList<>();
            for (int i = 0; i < l.cameras.size(); i++) {
                Data.Cam c = d.cam(l.cameras.get(i));
                if (c != null) cells.add(m("Key", i, "Value", m("position", i, "camera_adapter", "hosts/" + c.id(), "dimenstions", "1x1", "version", 1, "linked_cells", List.of())));
            }
            out.add(m("display_name", l.name, "layout_id", l.id, "name", l.name, "version", 1, "cells", cells));
        }
        r.json(out);
    }

    private static Map<String, Object> groupTree(Data d) {
        List<Object> children = new ArrayList<>();
        for (Data.Group g : d.groups) children.add(m("Id", g.id, "Brief", g.name, "Description", g.name, "ObjectCount", g.cameras.size(), "groups", List.of()));
        return m("Id", "root", "Brief", "All cameras", "Description", d.host, "ObjectCount", d.cameras.size(), "groups", children);
    }

    private static void groupsOf(Req r, Data d, String cameraId) throws IOException {
        Data.Cam c = d.camByStream(cameraId);
        if (c == null) r.status(404);
        else r.json(m("groups", d.groupsOf(c)));
    }

    private static void members(Req r, Data d, String groupId) throws IOException {
        for (Data.Group g : d.groups)
            if (g.id.equals(groupId)) {
                List<String> ids = new ArrayList<>();
                for (int n : g.cameras) if (d.cam(n) != null) ids.add(d.cam(n).id());
                r.json(m("members", ids));
                return;
            }
        r.status(404);
    }

    private static void macros(Req r, Data d) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Data.Macro x : d.macros) out.add(m("id", x.id, "name", x.name));
        r.json(m("macroCommands", out));
    }

    /** A macro with a camera raises a user alert on it; every run is audited. */
    private static void runMacro(Req r, Data d, String id) throws IOException {
        for (Data.Macro x : d.macros)
            if (x.id.equals(id)) {
                Data.Cam c = x.camera == null ? null : d.cam(x.camera);
                long now = Data.now(); // the time the alert shows is the one it is found by
                if (c != null)
                    d.alerts.add(m("id", d.id(), "type", "alert", "zone", "hosts/" + c.id(), "initiator", r.user, "raisedAt", Data.an(now),
                            "duration", "0", "reaction", m("severity", "unclassified", "user", r.user, "reactedAt", Data.an(now)),
                            "reasons", List.of("userAlert"), "t", now));
                d.audit(3, r.user, c == null ? null : c.name, x.name);
                r.json(m("result", "ok"));
                return;
            }
        r.status(404);
    }

    // ---- video ----
    private static String cut(String s) { return s.startsWith("hosts/") ? s.substring(6) : s; }

    private static void snapshot(Req r, Data d, String id) throws IOException {
        Data.Cam c = d.camByStream(id);
        if (c == null) r.status(404);
        else r.send(200, "image/jpeg", Frames.jpeg(c, Data.streamIndex(id), Data.now(), r.qi("w", 0), "live", d.ptz.get(c.n)));
    }

    private static void live(Req r, Data d, String id) throws IOException {
        Data.Cam c = d.camByStream(id);
        if (c == null) {
            r.status(404);
        } else if ("rtsp".equals(r.q("format"))) {
            int port = StandInServer.ports.axxonnext();
            r.json(m("http", m("description", "http", "port", String.valueOf(port), "path", "live/media/" + cut(id)),
                    "rtsp", m("description", "rtsp", "port", "8554", "path", "hosts/" + cut(id)),
                    "httpproxy", m("description", "httpproxy", "port", String.valueOf(port), "path", "live/media/" + cut(id))));
        } else {
            int stream = Data.streamIndex(id), fps = Math.min(8, c.streams.get(Math.min(stream, c.streams.size() - 1)).fps);
            r.stream(Req.MULTIPART);
            d.streams.incrementAndGet();
            try {
                while (true) {
                    long t = Data.now();
                    r.part("image/jpeg", Frames.jpeg(c, stream, t, r.qi("w", 0), "live", d.ptz.get(c.n)), "X-Video-Original-Time: " + Data.an(t));
                    sleep(1000 / fps);
                }
            } finally {
                d.streams.decrementAndGet();
            }
        }
    }

    static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    private static void archiveMedia(Req r, Data d, String rest) throws Exception {
        if (rest.startsWith("stop/") || rest.startsWith("rendered-info/")) {
            Data.Play pl = d.plays.get(rest.substring(rest.indexOf('/') + 1));
            if (pl == null) {
                r.status(404);
                return;
            }
            if (rest.startsWith("stop/")) pl.stopped = true;
            r.json(m("timestamp", Data.an(pl.pos)));
            return;
        }
        if (rest.startsWith("time-on/") || rest.contains("/time-on/")) {
            timeOn(r, d, rest.substring(rest.lastIndexOf("time-on/") + 8));
            return;
        }
        int k = rest.lastIndexOf('/');
        Data.Cam c = k < 0 ? null : d.camByStream(rest.substring(0, k));
        if (c == null) {
            r.status(404);
            return;
        }
        int stream = Data.streamIndex(rest.substring(0, k));
        long t = Data.parseAn(rest.substring(k + 1));
        Data.Arch a = Data.arch(c, r.q("arhive"));
        if (r.q("speed") == null) {
            if (Data.recordedAt(a, t)) r.send(200, "image/jpeg", Frames.jpeg(c, stream, t, r.qi("w", 0), "archive", null));
            else r.status(404);
            return;
        }
        int speed = r.qi("speed", 1) == 0 ? 1 : r.qi("speed", 1);
        long pos = Data.seek(a, t, speed);
        if (pos < 0) {
            r.status(404);
            return;
        }
        Data.Play pl = new Data.Play(r.q("id", d.id()), c, pos);
        d.plays.put(pl.id, pl);
        d.audit(5, r.user, c.name, Data.an(pos));
        r.stream(Req.MULTIPART);
        d.streams.incrementAndGet();
        try {
            while (!pl.stopped && pos >= 0) {
                pl.pos = pos;
                r.part("image/jpeg", Frames.jpeg(c, stream, pos, r.qi("w", 0), "archive x" + speed, null), "X-Video-Original-Time: " + Data.an(pos));
                sleep(200);
                pos = Data.seek(a, pos + 200L * speed, speed);
            }
        } finally {
            pl.stopped = true;
            d.streams.decrementAndGet();
        }
    }

    /** Server-sent events with the playback's position every second until it stops; waits 5 s for a playback that is just starting. */
    private static void timeOn(Req r, Data d, String playId) throws IOException {
        Data.Play pl = null;
        for (int i = 0; i < 25 && (pl = d.plays.get(playId)) == null; i++) sleep(200);
        if (pl == null) {
            r.status(404);
            return;
        }
        r.stream("text/event-stream");
        do {
            r.out.write(("data: " + Req.GSON.toJson(m("time", Data.an(pl.pos), "id", playId)) + "\n\n").getBytes(StandardCharsets.UTF_8));
            r.out.flush();
            sleep(1000);
        } while (!pl.stopped);
    }

    /** Path tail "{id}/{time}/{time}" (times in either order): the camera, or null, the ordered range, and whether the first time is the later. */
    private static Object[] range(Data d, String rest) {
        String[] s = rest.split("/");
        if (s.length < 2) return null;
        long a = Data.parseAn(s[s.length - 1]), b = Data.parseAn(s[s.length - 2]);
        String id = String.join("/", Arrays.copyOf(s, s.length - 2));
        return new Object[]{id.isEmpty() ? null : d.camByStream(id), Math.min(a, b), Math.max(a, b), id, b > a};
    }

    /** Events are listed from the first time of the path towards the second; servers before 4.1.0.5678 list them the other way. */
    private static <T> List<T> inPathOrder(List<T> newestFirst, Object[] q) {
        if ((boolean) q[4] != StandInServer.atLeast(StandInServer.opts.axxonnextVersion, "4.1.0.5678")) Collections.reverse(newestFirst);
        return newestFirst;
    }

    private static void intervals(Req r, Data d, String rest) throws IOException {
        Object[] q = range(d, rest);
        if (q == null || q[0] == null) {
            r.status(404);
            return;
        }
        Data.Arch a = Data.arch((Data.Cam) q[0], r.q("arhive"));
        List<long[]> all = a == null ? List.of() : Data.merge(Data.recorded(a, (long) q[1], (long) q[2]), r.qi("scale", 0) * 1000L);
        int offset = r.qi("offset", 0), limit = r.qi("limit", 1000);
        List<Object> out = new ArrayList<>();
        for (long[] i : Data.page(all, offset, limit)) out.add(m("begin", Data.an(i[0]), "end", Data.an(i[1])));
        r.json(m("intervals", out, "more", offset + limit < all.size()));
    }

    private static void frames(Req r, Data d, String rest) throws IOException {
        Object[] q = range(d, rest);
        if (q == null || q[0] == null) {
            r.status(404);
            return;
        }
        Data.Cam c = (Data.Cam) q[0];
        int limit = r.qi("limit", 5);
        List<Long> times = Data.frames(c, Data.arch(c, r.q("arhive")), (long) q[1], (long) q[2], limit);
        List<String> out = new ArrayList<>();
        for (long t : times.subList(0, Math.min(limit, times.size()))) out.add(Data.an(t));
        r.json(m("more", String.valueOf(times.size() > limit), "frames", out));
    }

    private static Map<String, Object> detectorEvent(Data d, Data.Ev e) {
        double[] b = Frames.box(e.cam, e.t);
        int k = e.cam.detectors.indexOf(e.det) + 1;
        return m("id", e.det.type + "-" + e.cam.n + "-" + e.t, "type", e.det.type, "alertState", "began",
                "origin", "hosts/" + e.cam.id(), "source", "hosts/" + d.host + "/DeviceIpint." + e.cam.n + "/AVDetector." + k + "/EventSupplier",
                "timestamp", Data.an(e.t), "duration", "2.5", "detectorId", "AVDetector." + k,
                "rectangles", List.of(m("left", fmt(b[0]), "top", fmt(b[1]), "right", fmt(b[2]), "bottom", fmt(b[3]), "index", "0")));
    }

    private static String fmt(double v) { return String.format(java.util.Locale.ROOT, "%.4f", v); }

    private static void detectors(Req r, Data d, String rest) throws IOException {
        Object[] q = range(d, rest);
        if (q == null || q[0] == null && !((String) q[3]).isEmpty()) {
            r.status(404);
            return;
        }
        List<Object> out = new ArrayList<>();
        for (Data.Ev e : Data.page(inPathOrder(d.detectorEvents((Data.Cam) q[0], (long) q[1], (long) q[2]), q), r.qi("offset", 0), r.qi("limit", 100)))
            out.add(detectorEvent(d, e));
        r.json(m("events", out));
    }

    private static void alerts(Req r, Data d, String rest) throws IOException {
        Object[] q = range(d, rest);
        if (q == null || q[0] == null && !((String) q[3]).isEmpty()) {
            r.status(404);
            return;
        }
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (d.alerts) {
            for (Map<String, Object> a : d.alerts) {
                long t = (long) a.get("t");
                if (t >= (long) q[1] && t <= (long) q[2] && (q[0] == null || a.get("zone").equals("hosts/" + ((Data.Cam) q[0]).id()))) found.add(a);
            }
        }
        Collections.reverse(found);
        r.json(m("events", Data.page(inPathOrder(found, q), r.qi("offset", 0), r.qi("limit", 100))));
    }

    // ---- export ----
    private static void export(Req r, Data d, String rest) throws Exception {
        String[] s = rest.split("/");
        if (r.method.equals("POST") && s[0].equals("archive") && s.length >= 4) {
            Data.Cam c = d.camByStream(String.join("/", Arrays.copyOfRange(s, 1, s.length - 2)));
            if (c == null) {
                r.status(404);
                return;
            }
            JsonElement body = r.json();
            Data.Export e = new Data.Export();
            e.id = d.id();
            e.cam = c;
            e.from = Math.min(Data.parseAn(s[s.length - 2]), Data.parseAn(s[s.length - 1]));
            e.to = Math.max(Data.parseAn(s[s.length - 2]), Data.parseAn(s[s.length - 1]));
            boolean jpg = body != null && body.isJsonObject() && body.getAsJsonObject().has("format") && body.getAsJsonObject().get("format").getAsString().equals("jpg");
            e.format = jpg ? "jpg" : "avi";
            d.exports.put(e.id, e);
            d.audit(4, r.user, c.name, e.format);
            Thread job = new Thread(() -> runExport(d, e), "standin-export");
            job.setDaemon(true);
            job.start();
            r.send(201, "application/json", "{}".getBytes(StandardCharsets.UTF_8), "Location: /export/" + e.id);
            return;
        }
        Data.Export e = d.exports.get(s[0]);
        if (e == null) r.status(404);
        else if (r.method.equals("DELETE")) {
            d.exports.remove(e.id);
            if (e.file != null) Files.deleteIfExists(e.file);
            r.json(m("result", "ok"));
        } else if (s.length > 1 && s[1].equals("status")) {
            r.json(m("id", e.id, "files", e.state == 2 ? List.of(e.name) : List.of(), "progress", e.progress, "state", e.state, "error", e.error));
        } else if (s.length > 1 && s[1].equals("file") && e.state == 2) {
            r.send(200, e.format.equals("jpg") ? "image/jpeg" : "video/x-msvideo", Files.readAllBytes(e.file),
                    "Content-Disposition: attachment; filename=\"" + e.name + "\"");
        } else r.status(404);
    }

    /** Renders the recorded frames of the range (a still for jpg) into a file in the temp folder. */
    private static void runExport(Data d, Data.Export e) {
        try {
            Data.Arch a = Data.arch(e.cam, null);
            List<long[]> rec = a == null ? List.of() : Data.recorded(a, e.from, Math.max(e.to, e.from + 1));
            if (rec.isEmpty()) {
                e.error = "no records in the range";
                e.state = 3;
                return;
            }
            int[] wh = Frames.size(e.cam.streams.get(0), 640);
            byte[] bytes;
            if (e.format.equals("jpg")) {
                bytes = Frames.jpeg(e.cam, 0, rec.get(0)[0], 640, "export", null);
            } else {
                long total = 0;
                for (long[] i : rec) total += i[1] - i[0];
                long step = Math.max(200, total / 300);
                List<byte[]> frames = new ArrayList<>();
                long done = 0;
                for (long[] i : rec)
                    for (long t = i[0]; t < i[1]; t += step, done += step) {
                        frames.add(Frames.jpeg(e.cam, 0, t, 640, "export", null));
                        e.progress = Math.min(0.99f, (float) done / total);
                    }
                bytes = Frames.avi(frames, wh[0], wh[1], (int) Math.max(1, 1000 / step));
            }
            e.name = e.cam.name.replaceAll("[^A-Za-z0-9]+", "_") + "_" + Data.an(e.from).substring(0, 15) + "." + e.format;
            e.file = Files.createTempFile("standin-export", "." + e.format);
            Files.write(e.file, bytes);
            e.progress = 1;
            e.state = 2;
        } catch (Exception ex) {
            e.error = String.valueOf(ex);
            e.state = 3;
        }
    }

    // ---- face search ----
    private static void search(Req r, Data d, String rest) throws Exception {
        String[] s = rest.split("/");
        if (r.method.equals("POST") && s.length == 3) {
            JsonObject body = r.json() != null && r.json().isJsonObject() ? r.json().getAsJsonObject() : new JsonObject();
            if (!body.has("image") || body.get("image").getAsString().isEmpty()) {
                r.status(400);
                return;
            }
            long from = Math.min(Data.parseAn(s[1]), Data.parseAn(s[2])), to = Math.max(Data.parseAn(s[1]), Data.parseAn(s[2]));
            List<String> sources = new ArrayList<>();
            if (body.has("sources")) body.getAsJsonArray("sources").forEach(x -> sources.add(Data.strip(x.getAsString())));
            byte[] image = MessageDigest.getInstance("SHA-256").digest(body.get("image").getAsString().getBytes(StandardCharsets.UTF_8));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Data.Ev e : d.detectorEvents(null, from, to)) {
                if (!e.det.type.equals("faceAppeared") || !sources.isEmpty() && !sources.contains(e.cam.id())) continue;
                // A real face search scores faces by what the pictures show. Here the score comes
                // only from the SHA-256 of the image text, mixed with the camera number and the
                // event time, so the same string always finds the same faces whatever picture it
                // holds.
                double accuracy = similarity(image, e.cam.n * 31 + e.t);
                double[] b = Frames.box(e.cam, e.t);
                if (accuracy >= 0.5)
                    found.add(m("accuracy", accuracy, "timestamp", Data.an(e.t), "origin", "hosts/" + e.cam.id(),
                            "position", m("left", b[0], "top", b[1], "right", b[2], "bottom", b[3])));
            }
            String id = d.id();
            found.sort((x, y) -> Double.compare((double) y.get("accuracy"), (double) x.get("accuracy")));
            long takes = StandInServer.opts.faceSearchMillis;
            d.searches.put(id, takes > 0 ? List.of() : found);
            if (takes > 0) java.util.concurrent.CompletableFuture.delayedExecutor(takes, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> d.searches.replace(id, found));
            r.send(201, "application/json", "{}".getBytes(StandardCharsets.UTF_8), "Location: /search/" + s[0] + "/" + id);
            return;
        }
        List<Map<String, Object>> result = s.length > 1 ? d.searches.get(s[1]) : null;
        if (result == null) r.status(404);
        else if (r.method.equals("DELETE")) {
            d.searches.remove(s[1]);
            r.json(m("result", "ok"));
        } else r.json(m("events", Data.page(result, r.qi("offset", 0), r.qi("limit", 100))));
    }

    /** How much a face in the archive looks like the searched picture: a stable score from both. */
    private static double similarity(byte[] image, long face) {
        long h = face;
        for (byte b : image) h = h * 31 + b;
        return ((h >>> 11) % 1000) / 1000.0;
    }

    // ---- statistics, audit, push ----
    private static void statistics(Req r, Data d, String what) throws IOException {
        long uptime = Math.max(1, (Data.now() - d.t0) / 1000);
        if (what.equals("webserver")) {
            r.json(m("now", Data.an(Data.now()), "requests", d.requests.get(), "requestsPerSecond", d.requests.get() / uptime,
                    "bytesOut", d.bytesOut.get(), "bytesOutPerSecond", d.bytesOut.get() / uptime, "streams", (long) d.streams.get(), "uptime", uptime));
        } else if (what.equals("hardware") || what.equals("hardware/domain")) {
            double cpu = Math.max(0, java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage())
                    / Runtime.getRuntime().availableProcessors() * 100;
            double net = d.bytesOut.get() / (double) uptime / 12_500_000 * 100;
            List<Object> drives = new ArrayList<>();
            for (java.io.File f : java.io.File.listRoots()) drives.add(m("name", f.getPath(), "capacity", f.getTotalSpace(), "freeSpace", f.getUsableSpace()));
            r.json(List.of(m("name", d.host, "netMaxUsage", String.format(java.util.Locale.ROOT, "%.3f", Math.min(100, net)),
                    "totalCPU", String.format(java.util.Locale.ROOT, "%.3f", Math.min(100, cpu)), "drives", drives)));
        } else {
            Data.Cam c = d.camByStream(what);
            Data.Stream s = c == null ? null : c.streams.get(Math.min(Data.streamIndex(what), c.streams.size() - 1));
            if (s == null) {
                r.status(404);
                return;
            }
            byte[] cc = (s.codec + "    ").getBytes(StandardCharsets.US_ASCII);
            int fourcc = (cc[0] & 255) | (cc[1] & 255) << 8 | (cc[2] & 255) << 16 | (cc[3] & 255) << 24;
            r.json(m("width", s.w, "height", s.h, "fps", s.fps, "mediaType", 0x56494445, "streamType", fourcc, "bitrate", s.w * s.h * s.fps / 10));
        }
    }

    private static void audit(Req r, Data d, String rest) throws IOException {
        String[] s = rest.split("/");
        if (s.length < 3) {
            r.status(404);
            return;
        }
        long a = Data.parseAn(s[s.length - 2]), b = Data.parseAn(s[s.length - 1]);
        List<String> types = r.q("filter", "").isEmpty() ? List.of() : Arrays.asList(r.q("filter").split(","));
        String host = String.join("/", Arrays.copyOf(s, s.length - 2));
        List<Object> out = new ArrayList<>();
        synchronized (d.audit) {
            for (Map<String, Object> e : d.audit) {
                long t = (long) e.get("t");
                if (t >= Math.min(a, b) && t <= Math.max(a, b) && (host.equals(d.host) || host.equals("all"))
                        && (types.isEmpty() || types.contains(String.valueOf(e.get("eventType"))))) out.add(e);
            }
        }
        r.json(m("events", out));
    }

    /** Push subscriptions, kept by kind and device id. */
    static void subscription(Req r, Data d, String kind) throws IOException {
        String rest = r.path.substring("notifications/subscription".length());
        if (r.method.equals("POST")) {
            String text = r.text(), device = null;
            JsonElement json = r.json();
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has("deviceId")) device = json.getAsJsonObject().get("deviceId").getAsString();
            java.util.regex.Matcher x = java.util.regex.Pattern.compile("deviceId[^>=]*[>=]\"?([^<\"]+)").matcher(text);
            if (device == null && x.find()) device = x.group(1);
            if (device == null || device.isEmpty()) {
                r.status(400);
                return;
            }
            d.subscriptions.put(kind + "/" + device, json != null ? json : text);
            d.audit(6, r.user, device, "subscribed");
            r.json(m("result", "ok"));
        } else if (r.method.equals("DELETE") && rest.length() > 1) {
            boolean had = d.subscriptions.remove(kind + rest) != null;
            if (had) d.audit(6, r.user, rest.substring(1), "unsubscribed");
            if (had) r.json(m("result", "ok"));
            else r.status(404);
        } else r.status(404);
    }

    // ---- camera states over a WebSocket ----
    /** After the client's {"include": [...]} message, the states of those cameras, again every 10 s. */
    private static void states(Req r, Data d) throws Exception {
        r.acceptWebSocket();
        String first = r.wsRead();
        if (first == null) return;
        List<String> include = new ArrayList<>();
        JsonElement req = Req.GSON.fromJson(first, JsonElement.class);
        if (req != null && req.isJsonObject() && req.getAsJsonObject().has("include")) req.getAsJsonObject().getAsJsonArray("include").forEach(x -> include.add(Data.strip(x.getAsString())));
        r.socket.setSoTimeout(10_000);
        while (true) {
            List<Object> objects = new ArrayList<>();
            for (Data.Cam c : d.cameras)
                if (include.isEmpty() || include.contains(c.id())) objects.add(m("type", "devicestatechanged", "name", "hosts/" + c.id(), "state", c.state));
            r.wsSend(1, Req.GSON.toJson(m("objects", objects)).getBytes(StandardCharsets.UTF_8));
            long until = Data.now() + 10_000;
            try {
                while (Data.now() < until) if (r.wsRead() == null) return;
            } catch (SocketTimeoutException quiet) {
                // no message for a while: send the states again
            }
        }
    }
}
