// Stand-in for the video servers and the cloud service, which can't be had here: the intellect kind's endpoints (api/intellect).
package standin;

import static standin.Req.m;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Objects are "TYPE:n" (CAM, GRAY, GRELE, MACRO, STREAMING_SERVER); video, archive and sound go through secure/video/action.do. */
final class IntlKind {
    private static final String AUDIO = "audio/L16;rate=8000;channels=1";

    private IntlKind() {
    }

    static void handle(Req r, Data d) throws Exception {
        String p = r.path;
        String[] s = p.split("/");
        if (p.equals("secure/configuration")) r.json(objects(d));
        else if (s.length == 5 && p.startsWith("secure/configuration/") && p.endsWith("/state/actions")) actions(r, d, s[2]);
        else if (s.length == 7 && p.startsWith("secure/configuration/") && s[6].equals("execute")) execute(r, d, s[2], s[5]);
        else if (s.length == 5 && p.startsWith("secure/configuration/") && p.endsWith("/state/image.png")) stateImage(r, d, s[2]);
        else if (p.equals("secure/events")) events(r, d);
        else if (p.equals("secure/actions")) r.json(macros(d));
        else if (s.length == 4 && p.startsWith("secure/actions/") && s[3].equals("execute")) execute(r, d, s[2].startsWith("MACRO:") ? s[2] : "MACRO:" + s[2], "RUN");
        else if (p.equals("secure/kartas")) r.json(plans(d));
        else if (s.length == 6 && p.startsWith("secure/kartas/") && s[5].equals("image.png")) layerImage(r, d, s[2], s[4]);
        else if (p.equals("secure/video/action.do")) action(r, d);
        else if (p.equals("secure/video/image.jpg")) snapshot(r, d);
        else if (p.startsWith("notifications/subscription")) NextKind.subscription(r, d, "intl");
        else r.status(404);
    }

    private static List<Object> objects(Data d) {
        List<Object> out = new ArrayList<>();
        for (Data.Cam c : d.cameras) {
            Map<String, Object> e = m("id", c.intlId(), "type", "CAM", "name", c.lat != null ? c.name + " [" + c.lat + ", " + c.lon + "]" : c.name,
                    "extId", c.intlId(), "regionId", c.region);
            if (c.mic) {
                e.put("micId", "MIC:" + c.n);
                e.put("speakerId", "SPEAKER:" + c.n);
            }
            Data.Ptz p = d.ptz.get(c.n);
            if (p != null) {
                e.put("telemetryId", "TELEMETRY:" + c.n);
                List<Object> presets = new ArrayList<>();
                synchronized (p) {
                    p.labels.forEach((k, v) -> presets.add(m("id", String.valueOf(k), "name", v)));
                }
                e.put("presets", presets);
            }
            out.add(e);
        }
        for (Data.Obj o : d.objects) out.add(m("id", o.id, "type", o.type, "name", o.name, "regionId", o.region, "port", o.port));
        for (Data.Macro x : d.macros) out.add(m("id", "MACRO:" + x.id, "type", "MACRO", "name", x.name));
        return out;
    }

    private static String type(String id) { return id.contains(":") ? id.substring(0, id.indexOf(':')) : ""; }

    private static boolean exists(Data d, String id) {
        return d.objectState.containsKey(id) || type(id).equals("MACRO") && macro(d, id) != null;
    }

    private static Data.Macro macro(Data d, String id) {
        for (Data.Macro x : d.macros) if (("MACRO:" + x.id).equals(id)) return x;
        return null;
    }

    /** What each type of object can be told, by id, with its description. */
    private static String[][] actionsOf(String type) {
        switch (type) {
            case "CAM":
            case "GRAY": return new String[][]{{"ARM", "Arm"}, {"DISARM", "Disarm"}};
            case "GRELE": return new String[][]{{"ON", "Turn on"}, {"OFF", "Turn off"}};
            case "MACRO": return new String[][]{{"RUN", "Run"}};
            default: return new String[0][];
        }
    }

    private static void actions(Req r, Data d, String id) throws IOException {
        if (!exists(d, id)) {
            r.status(404);
            return;
        }
        List<Object> out = new ArrayList<>();
        for (String[] a : actionsOf(type(id))) out.add(m("id", a[0], "description", a[1]));
        r.json(out);
    }

    /** Changes the object's state (a macro with a camera raises an alarm on it) and records an event. */
    private static void execute(Req r, Data d, String id, String action) throws IOException {
        String[] found = null;
        for (String[] a : actionsOf(type(id))) if (a[0].equals(action)) found = a;
        if (found == null || !exists(d, id)) {
            r.status(404);
            return;
        }
        String desc;
        if (action.equals("RUN")) {
            Data.Macro x = macro(d, id);
            d.audit(3, r.user, null, x.name);
            desc = "Action executed";
            if (x.camera != null && d.cam(x.camera) != null) event(d, d.cam(x.camera).intlId(), "Alarm", x.name);
        } else {
            String state = action.equals("ARM") ? "armed" : action.equals("DISARM") ? "disarmed" : action.equals("ON") ? "on" : "off";
            d.objectState.put(id, state);
            desc = action.equals("ARM") ? "Armed" : action.equals("DISARM") ? "Disarmed" : "Action executed";
        }
        event(d, id, desc, r.user + ": " + found[1]);
        r.json(m("result", "ok"));
    }

    private static void event(Data d, String objectId, String description, String param) {
        d.intlEvents.add(m("id", d.id(), "ts", Data.intl(Data.now()), "objectId", objectId, "description", description, "params0", param, "t", Data.now()));
    }

    /** Events made by clients, record starts and stops at the edges of each camera's first archive, and detector alarms; newest first. */
    private static void events(Req r, Data d) throws IOException {
        long a = r.q("from") == null ? 0 : Data.parseIntl(r.q("from")), b = r.q("to") == null ? Data.now() : Data.parseIntl(r.q("to"));
        long from = Math.min(a, b), to = Math.max(a, b);
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (d.intlEvents) {
            for (Map<String, Object> e : d.intlEvents) if ((long) e.get("t") >= from && (long) e.get("t") <= to) out.add(e);
        }
        for (Data.Cam c : d.cameras) {
            if (c.archives.isEmpty()) continue;
            for (long[] i : Data.recorded(c.archives.get(0), Long.MIN_VALUE, Long.MAX_VALUE)) {
                if (i[0] >= from && i[0] <= to && i[0] > c.archives.get(0).begin)
                    out.add(m("id", "rec-" + c.n + "-" + i[0], "ts", Data.intl(i[0]), "objectId", c.intlId(), "description", "Record started", "t", i[0]));
                if (i[1] >= from && i[1] <= to && i[1] < Data.now() - 1000)
                    out.add(m("id", "stop-" + c.n + "-" + i[1], "ts", Data.intl(i[1]), "objectId", c.intlId(), "description", "Record stopped", "t", i[1]));
            }
        }
        for (Data.Ev e : d.detectorEvents(null, from, to))
            out.add(m("id", e.det.type + "-" + e.cam.n + "-" + e.t, "ts", Data.intl(e.t), "objectId", e.cam.intlId(), "description", "Alarm", "params0", e.det.type, "t", e.t));
        out.sort((x, y) -> Long.compare((long) y.get("t"), (long) x.get("t")));
        r.json(Data.page(out, 0, r.qi("count", 100)));
    }

    private static List<Object> macros(Data d) {
        List<Object> out = new ArrayList<>();
        for (Data.Macro x : d.macros) out.add(m("id", "MACRO:" + x.id, "description", x.name));
        return out;
    }

    private static List<Object> plans(Data d) {
        List<Object> out = new ArrayList<>();
        for (Data.Plan p : d.plans) {
            List<Object> layers = new ArrayList<>();
            for (Data.Layer l : p.layers)
                layers.add(m("id", l.id, "mapId", p.id, "name", l.name, "zoomMin", 0.25f, "zoomMax", 4f, "zoomDef", 1f, "zoomStep", 0.25f,
                        "width", l.width, "height", l.height, "points", l.points));
            out.add(m("id", p.id, "name", p.name, "layers", layers));
        }
        return out;
    }

    /** A floor drawn with rooms, the layer's name, and where its points are. */
    private static void layerImage(Req r, Data d, String planId, String layerId) throws IOException {
        for (Data.Plan p : d.plans)
            for (Data.Layer l : p.layers)
                if (p.id.equals(planId) && l.id.equals(layerId)) {
                    r.send(200, "image/png", Frames.png(l.width, l.height, g -> {
                        g.setColor(new Color(245, 242, 232));
                        g.fillRect(0, 0, l.width, l.height);
                        g.setColor(new Color(90, 90, 110));
                        g.setStroke(new BasicStroke(6));
                        g.drawRect(20, 20, l.width - 40, l.height - 40);
                        g.drawLine(l.width / 2, 20, l.width / 2, l.height / 2 - 60);
                        g.drawLine(20, l.height / 2, l.width - 20, l.height / 2);
                        g.setColor(new Color(200, 210, 230));
                        for (Data.Point pt : l.points) g.fillOval(pt.x - 30, pt.y - 30, 60, 60);
                        g.setColor(new Color(60, 60, 80));
                        Frames.label(g, p.name + " - " + l.name, 40, l.height - 40, Math.max(14, l.height / 25));
                    }));
                    return;
                }
        r.status(404);
    }

    /** A round badge: red armed, grey disarmed, yellow on, dark off, blue for the rest. */
    private static void stateImage(Req r, Data d, String id) throws IOException {
        if (!exists(d, id)) {
            r.status(404);
            return;
        }
        String state = d.objectState.getOrDefault(id, "");
        Color color = state.equals("armed") ? new Color(220, 50, 50) : state.equals("disarmed") ? new Color(150, 150, 150)
                : state.equals("on") ? new Color(250, 200, 40) : state.equals("off") ? new Color(70, 70, 70) : new Color(60, 120, 220);
        r.send(200, "image/png", Frames.png(48, 48, g -> {
            g.setColor(color);
            g.fillOval(2, 2, 44, 44);
            g.setColor(Color.WHITE);
            Frames.label(g, type(id).substring(0, 1), 17, 32, 20);
        }));
    }

    // ---- secure/video/action.do ----
    private static void action(Req r, Data d) throws Exception {
        String command = r.q("command", "");
        if ("PTZ".equals(r.q("target"))) Telemetry.intl(r, d);
        else if (command.equals("arc.intervals")) intervals(r, d);
        else if (command.equals("audio.receive")) {
            d.audioReceived.merge(r.q("audio_out", ""), r.body, (x, y) -> {
                byte[] all = java.util.Arrays.copyOf(x, x.length + y.length);
                System.arraycopy(y, 0, all, x.length, y.length);
                return all;
            });
            r.text(200, "OK");
        } else if (command.equals("audio.stop")) r.text(200, "OK");
        else if (command.equals("audio.play") || command.startsWith("arc.play") && r.q("audio_in") != null) audio(r, d, command.startsWith("arc"));
        else {
            Data.Cam c = d.camByIntl(r.q("video_in", ""));
            if (c == null) r.status(404);
            else if (command.equals("frame.video")) r.send(200, "image/jpeg", Frames.jpeg(c, 0, Data.now(), r.qi("width", 0), "live", d.ptz.get(c.n)));
            else if (command.equals("arc.frame")) frame(r, c, Data.parseIntl(r.q("time", Data.intl(Data.now()))));
            else if (command.startsWith("arc.play")) play(r, d, c, command.equals("arc.play.reverse") ? -1 : 1);
            else if (command.isEmpty()) live(r, d, c);
            else r.status(400);
        }
    }

    private static void snapshot(Req r, Data d) throws IOException {
        Data.Cam c = d.camByIntl(r.q("video_in", ""));
        if (c == null) r.status(404);
        else r.send(200, "image/jpeg", Frames.jpeg(c, 0, Data.now(), r.qi("width", 0), "live", d.ptz.get(c.n)));
    }

    private static String subtitle(Data.Cam c, String mode) {
        return "X-Subtitles0: " + Base64.getEncoder().encodeToString((c.name + " " + mode).getBytes(StandardCharsets.UTF_8));
    }

    private static void live(Req r, Data d, Data.Cam c) throws IOException {
        double fps = Math.max(1, Math.min(8, r.qd("fps", 5)));
        r.stream(Req.MULTIPART);
        d.streams.incrementAndGet();
        try {
            while (true) {
                long t = Data.now();
                r.part("image/jpeg", Frames.jpeg(c, 0, t, r.qi("imageWidth", 0), "live", d.ptz.get(c.n)), "X-Time: " + Data.intl(t), subtitle(c, "live"));
                NextKind.sleep((long) (1000 / fps));
            }
        } finally {
            d.streams.decrementAndGet();
        }
    }

    /** The nearest recorded frame at or after the time, with its time in X-Time. */
    private static void frame(Req r, Data.Cam c, long t) throws IOException {
        List<Long> f = Data.frames(c, Data.arch(c, null), t, Long.MAX_VALUE, 1);
        if (f.isEmpty()) r.status(404);
        else r.send(200, "image/jpeg", Frames.jpeg(c, 0, f.get(0), r.qi("width", 0), "archive", null), "X-Time: " + Data.intl(f.get(0)));
    }

    /** Plays from time_from toward time_to, forward or (arc.play.reverse) backward, at speed_factor. */
    private static void play(Req r, Data d, Data.Cam c, int dir) throws IOException {
        Data.Arch a = Data.arch(c, null);
        long from = Data.parseIntl(r.q("time_from", Data.intl(Data.now()))), to = r.q("time_to") == null ? (dir > 0 ? Long.MAX_VALUE : Long.MIN_VALUE) : Data.parseIntl(r.q("time_to"));
        double speed = Math.abs(r.qd("speed_factor", 1)), fps = Math.max(1, Math.min(8, r.qd("fps", 5)));
        long frame = (long) (1000 / fps), pos = Data.seek(a, from, dir);
        if (pos < 0) {
            r.status(404);
            return;
        }
        d.audit(5, r.user, c.name, Data.intl(pos));
        r.stream(Req.MULTIPART);
        d.streams.incrementAndGet();
        try {
            while (pos >= 0 && (dir > 0 ? pos <= to : pos >= to)) {
                r.part("image/jpeg", Frames.jpeg(c, 0, pos, r.qi("imageWidth", 0), "archive x" + speed, null), "X-Time: " + Data.intl(pos), subtitle(c, "archive"));
                NextKind.sleep(frame);
                pos = Data.seek(a, pos + dir * Math.max(1, (long) (frame * speed)), dir);
            }
        } finally {
            d.streams.decrementAndGet();
        }
    }

    /** Sound of a camera's microphone in parts of 0.2 s: live, or from the archive between time_from and time_to. */
    private static void audio(Req r, Data d, boolean archive) throws IOException {
        String mic = r.q("audio_in", "");
        Data.Cam c = mic.startsWith("MIC:") ? d.camByIntl(mic.substring(4)) : null;
        if (c == null || !c.mic) {
            r.status(404);
            return;
        }
        long t = archive ? Data.parseIntl(r.q("time_from", Data.intl(Data.now()))) : Data.now();
        long end = archive && r.q("time_to") != null ? Data.parseIntl(r.q("time_to")) : Long.MAX_VALUE;
        Data.Arch a = Data.arch(c, null);
        r.stream(Req.MULTIPART);
        for (; t < end; t += 200) {
            if (archive && !Data.recordedAt(a, t)) {
                t = Data.seek(a, t, 1);
                if (t < 0) return;
            }
            r.part(AUDIO, Frames.tone(t, 1600, 300 + 60 * c.n), "X-Time: " + Data.intl(t));
            NextKind.sleep(200);
        }
    }

    /** XML records of the recorded intervals, gaps shorter than split_threshold seconds joined. */
    private static void intervals(Req r, Data d) throws IOException {
        Data.Cam c = d.camByIntl(r.q("video_in", ""));
        if (c == null) {
            r.status(404);
            return;
        }
        long a = Data.parseIntl(r.q("time_from", Data.intl(0))), b = Data.parseIntl(r.q("time_to", Data.intl(Data.now())));
        List<long[]> all = Data.merge(Data.recorded(Data.arch(c, null), Math.min(a, b), Math.max(a, b)), r.qi("split_threshold", 1) * 1000L);
        int offset = r.qi("offset", 0), max = r.qi("max_count", 1000);
        List<long[]> page = Data.page(all, offset, max);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records complete=\"")
                .append(offset + max >= all.size() ? "YES" : "NO").append("\" count=\"").append(page.size()).append("\" sort=\"asc\">\n");
        for (long[] i : page) x.append("<record><from>").append(Data.intl(i[0])).append("</from><to>").append(Data.intl(i[1])).append("</to></record>\n");
        r.send(200, "application/xml; charset=utf-8", x.append("</records>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
