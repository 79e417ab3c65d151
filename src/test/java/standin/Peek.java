package standin;

import java.util.Map;
import java.util.TreeMap;

/** Test-side view of the stand-in server's PTZ state, speakers and cloud user data, and its version switch. */
public final class Peek {
    private Peek() {
    }

    /** Pan, tilt, zoom, their speeds, and the session id of camera n. */
    public static double[] ptz(int n) {
        Data.Ptz p = StandInServer.data.ptz.get(n);
        synchronized (p) {
            p.update();
            return new double[]{p.pan, p.tilt, p.zoom, p.vx, p.vy, p.vz, p.session};
        }
    }

    public static Map<Integer, String> presets(int n) {
        return new TreeMap<>(StandInServer.data.ptz.get(n).labels);
    }

    /** Bytes of sound the server's speaker got. */
    public static int audioReceived(String speaker) {
        byte[] b = StandInServer.data.audioReceived.get(speaker);
        return b == null ? 0 : b.length;
    }

    /** The values a cloud account keeps (userData/{key}), as the user's other devices left them. */
    public static Map<String, String> userData(String login) {
        return StandInServer.data.userData.computeIfAbsent(login, k -> new java.util.concurrent.ConcurrentHashMap<>());
    }

    /** Sets the version the axxonnext kind answers with; returns the one before. */
    public static String axxonnextVersion(String version) {
        String old = StandInServer.opts.axxonnextVersion;
        StandInServer.opts.axxonnextVersion = version;
        return old;
    }
}
