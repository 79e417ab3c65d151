// Stand-in for the video servers and the cloud service, which can't be had here: PTZ control of both kinds.
package standin;

import static standin.Req.m;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Moves the PTZ camera's position that its frames show; the axxonnext kind with control sessions from 4.0.2 on. */
final class Telemetry {
    private static final String[] OPS = {"session/acquire/", "session/release/", "session/keepalive/", "preset/info/", "preset/go/",
            "preset/set/", "preset/remove/", "move/point/", "zoom/area/", "info/", "move/", "zoom/", "focus/", "iris/"};

    private Telemetry() {
    }

    static void next(Req r, Data d, String rest) throws IOException {
        if (rest.startsWith("list/")) {
            String parent = Data.strip(rest.substring(5));
            List<String> ids = new ArrayList<>();
            for (Data.Cam c : d.cameras) if (c.ptz && c.ptzId().startsWith(parent + "/")) ids.add(c.ptzId());
            r.json(ids);
            return;
        }
        String op = null;
        for (String o : OPS) if (op == null && rest.startsWith(o)) op = o;
        Data.Cam c = op == null ? null : d.byPtz.get(Data.strip(rest.substring(op.length())));
        if (c == null) {
            r.status(404);
            return;
        }
        Data.Ptz p = d.ptz.get(c.n);
        long now = Data.now();
        boolean sessions = StandInServer.atLeast(StandInServer.opts.axxonnextVersion, "4.0.2");
        synchronized (p) {
            p.update();
            if (p.session != 0 && now - p.seen > 15_000) p.session = 0;
            boolean mine = p.session != 0 && String.valueOf(p.session).equals(r.q("session_id"));
            switch (op) {
                case "info/":
                    r.json(m("degrees", m("pan", modes(-180, 180), "tilt", modes(-90, 90), "zoom", modes(0, 100)), "feature", List.of("areaZoom", "pointMove")));
                    return;
                case "preset/info/":
                    r.json(p.labels);
                    return;
                case "session/acquire/":
                    int prio = r.qi("session_priority", 1);
                    if (p.session != 0 && !r.user.equals(p.sessionUser) && prio <= p.prio) {
                        r.json(409, m("error", "PTZ is controlled by " + p.sessionUser));
                        return;
                    }
                    p.session = d.counter.getAndIncrement();
                    p.sessionUser = r.user;
                    p.prio = prio;
                    p.seen = now;
                    d.audit(2, r.user, c.name, "session " + p.session);
                    r.json(m("session_id", p.session));
                    return;
                case "session/release/":
                case "session/keepalive/":
                    if (!mine) {
                        r.status(404);
                        return;
                    }
                    if (op.equals("session/release/")) p.session = 0;
                    p.seen = now;
                    r.json(m("result", "ok"));
                    return;
                default:
            }
            if (sessions && !mine) {
                r.status(403);
                return;
            }
            p.seen = now;
            int pos = r.qi("pos", -1);
            switch (op) {
                case "move/":
                    move(p, r.q("mode", "continuous"), value(r, "pan"), value(r, "tilt"), Double.NaN);
                    break;
                case "zoom/":
                    move(p, r.q("mode", "continuous"), Double.NaN, Double.NaN, value(r, "value"));
                    break;
                case "move/point/":
                    point(p, r.qd("x", 0.5), r.qd("y", 0.5));
                    break;
                case "zoom/area/":
                    area(p, r.qd("x", 0), r.qd("y", 0), r.qd("w", 1), r.qd("h", 1));
                    break;
                case "preset/go/":
                    if (!go(p, pos)) {
                        r.status(404);
                        return;
                    }
                    break;
                case "preset/set/":
                    p.labels.put(pos, r.q("label", "Preset " + pos));
                    p.positions.put(pos, new double[]{p.pan, p.tilt, p.zoom});
                    break;
                case "preset/remove/":
                    if (p.labels.remove(pos) == null) {
                        r.status(404);
                        return;
                    }
                    p.positions.remove(pos);
                    break;
                default: // focus and iris: nothing to show
            }
        }
        r.json(m("result", "ok"));
    }

    private static Object modes(int min, int max) {
        return m("absolute", m("min", min, "max", max), "continuous", m("min", -100, "max", 100), "relative", m("min", -100, "max", 100));
    }

    /** Speeds and steps come as fractions (from 4.1.1.7323) or as whole percents (before). */
    private static double value(Req r, String k) {
        double v = r.qd(k, 0);
        return Math.abs(v) > 1 ? v / 100 : v;
    }

    private static void move(Data.Ptz p, String mode, double pan, double tilt, double zoom) {
        switch (mode) {
            case "absolute":
                if (!Double.isNaN(pan)) p.pan = pan * 180;
                if (!Double.isNaN(tilt)) p.tilt = tilt * 90;
                if (!Double.isNaN(zoom)) p.zoom = Math.max(0, Math.min(1, zoom));
                break;
            case "relative":
                if (!Double.isNaN(pan)) p.pan = Math.max(-180, Math.min(180, p.pan + pan * 10));
                if (!Double.isNaN(tilt)) p.tilt = Math.max(-90, Math.min(90, p.tilt + tilt * 10));
                if (!Double.isNaN(zoom)) p.zoom = Math.max(0, Math.min(1, p.zoom + zoom * 0.1));
                break;
            default:
                if (!Double.isNaN(pan)) p.vx = pan;
                if (!Double.isNaN(tilt)) p.vy = tilt;
                if (!Double.isNaN(zoom)) p.vz = zoom;
        }
    }

    /** x and y are fractions of the frame; the camera turns to centre that point. */
    private static void point(Data.Ptz p, double x, double y) {
        double fov = 60 / (1 + p.zoom * 4);
        p.vx = p.vy = p.vz = 0;
        p.pan = Math.max(-180, Math.min(180, p.pan + (x - 0.5) * fov));
        p.tilt = Math.max(-90, Math.min(90, p.tilt + (y - 0.5) * fov * 9 / 16));
    }

    private static void area(Data.Ptz p, double x, double y, double w, double h) {
        point(p, x + w / 2, y + h / 2);
        p.zoom = Math.max(0, Math.min(1, p.zoom + (1 - Math.max(Math.abs(w), Math.abs(h))) / 2));
    }

    private static boolean go(Data.Ptz p, int pos) {
        double[] v = p.positions.get(pos);
        if (v == null) return false;
        p.vx = p.vy = p.vz = 0;
        p.pan = v[0];
        p.tilt = v[1];
        p.zoom = v[2];
        return true;
    }

    /** The intellect kind: target=PTZ with command UP, DOWN, LEFT, RIGHT, ZOOM_IN, ZOOM_OUT, GO_PRESET, AREAZOOM or POINTMOVE. */
    static void intl(Req r, Data d) throws IOException {
        Data.Cam c = d.camByIntl(r.q("cam.id", ""));
        Data.Ptz p = c == null ? null : d.ptz.get(c.n);
        if (p == null) {
            r.status(404);
            return;
        }
        double step = Math.max(1, r.qi("speed", 5));
        synchronized (p) {
            p.update();
            switch (r.q("command", "")) {
                case "UP": p.tilt = Math.min(90, p.tilt + step); break;
                case "DOWN": p.tilt = Math.max(-90, p.tilt - step); break;
                case "LEFT": p.pan = Math.max(-180, p.pan - step); break;
                case "RIGHT": p.pan = Math.min(180, p.pan + step); break;
                case "ZOOM_IN": p.zoom = Math.min(1, p.zoom + 0.1); break;
                case "ZOOM_OUT": p.zoom = Math.max(0, p.zoom - 0.1); break;
                case "POINTMOVE": point(p, r.qd("x", 0.5), r.qd("y", 0.5)); break;
                case "AREAZOOM": area(p, r.qd("x", 0), r.qd("y", 0), r.qd("w", 1), r.qd("h", 1)); break;
                case "GO_PRESET":
                    if (go(p, r.qi("preset", -1))) break;
                    r.status(404);
                    return;
                default:
                    r.status(400);
                    return;
            }
        }
        d.audit(2, r.user, c.name, r.q("command"));
        r.text(200, "OK");
    }
}
