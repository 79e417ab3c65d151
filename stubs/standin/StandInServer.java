// Stand-in for the video servers (axxonnext and intellect kinds) and the cloud service, which can't be had here.
package standin;

import com.pelrafen.an.BuildConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1: the axxonnext kind (8180), the intellect kind (8181), the cloud service
 * (8182) and the axxonnext kind again over TLS (8183, the target of the https redirect and of the
 * cloud's domains). Start it with {@code java -cp <classpath> standin.StandInServer [options]} or,
 * in-process, with {@link #start(Options)} and {@link #stop()}.
 */
public final class StandInServer {
    /** What to start; a port of 0 takes a free one, an https port below 0 leaves TLS off. */
    public static final class Options {
        public int axxonnextPort = 8180, intellectPort = 8181, cloudPort = 8182, httpsPort = 8183;
        /** Version numbers the probes answer with, after the kind's name. */
        public String axxonnextVersion = "4.4.0.9000", intellectVersion = "4.10.0";
        /** The axxonnext kind's plain port answers every request with a 301 to the https port. */
        public boolean redirectHttps;
        /** Face searches hold back what they found this long, answering with no results meanwhile (0: found at once). */
        public long faceSearchMillis;
        /** The data file; null reads stubs/standin/standin.json, then standin/standin.json on the classpath. */
        public String dataFile;

        public static Options ephemeral() {
            Options o = new Options();
            o.axxonnextPort = o.intellectPort = o.cloudPort = o.httpsPort = 0;
            return o;
        }
    }

    /** The bound ports; https is -1 when TLS is off. */
    public record Ports(int axxonnext, int intellect, int cloud, int https) {
    }

    static Data data;
    static Options opts;
    static Ports ports;
    private static final List<ServerSocket> listeners = new ArrayList<>();
    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private static ExecutorService pool;
    private static SSLContext sslContext;

    private StandInServer() {
    }

    public static synchronized Ports start(Options o) throws IOException {
        stop();
        System.setProperty("java.awt.headless", "true");
        opts = o;
        data = Data.load(o.dataFile);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        int next = listen(o.axxonnextPort, 'N', false), intl = listen(o.intellectPort, 'I', false), cloud = listen(o.cloudPort, 'C', false);
        ports = new Ports(next, intl, cloud, o.httpsPort < 0 ? -1 : listen(o.httpsPort, 'N', true));
        return ports;
    }

    /** The options of the running server; a test may change its versions between connections. */
    public static Options options() {
        return opts;
    }

    public static synchronized void stop() {
        for (ServerSocket s : listeners) close(s);
        listeners.clear();
        for (Socket s : open) close(s);
        open.clear();
        if (pool != null) pool.shutdownNow();
        pool = null;
        if (data != null)
            for (Data.Export e : data.exports.values()) if (e.file != null) e.file.toFile().delete();
        data = null;
    }

    /** Opens the TLS port on a running server started without one (on a free port); returns it. */
    public static synchronized int startHttps() throws IOException {
        if (ports.https() < 0) ports = new Ports(ports.axxonnext(), ports.intellect(), ports.cloud(), listen(0, 'N', true));
        return ports.https();
    }

    public static void main(String[] args) throws Exception {
        Options o = new Options();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--axxonnext-port" -> o.axxonnextPort = Integer.parseInt(args[++i]);
                case "--intellect-port" -> o.intellectPort = Integer.parseInt(args[++i]);
                case "--cloud-port" -> o.cloudPort = Integer.parseInt(args[++i]);
                case "--https-port" -> o.httpsPort = Integer.parseInt(args[++i]);
                case "--axxonnext-version" -> o.axxonnextVersion = args[++i];
                case "--intellect-version" -> o.intellectVersion = args[++i];
                case "--redirect-https" -> o.redirectHttps = true;
                case "--data" -> o.dataFile = args[++i];
                default -> {
                    System.err.println("usage: standin.StandInServer [--axxonnext-port N] [--intellect-port N] [--cloud-port N]"
                            + " [--https-port N|-1] [--axxonnext-version V] [--intellect-version V] [--redirect-https] [--data FILE]");
                    System.exit(2);
                }
            }
        }
        Ports p = start(o);
        System.out.println("standin: axxonnext http://127.0.0.1:" + p.axxonnext() + "/ (https " + p.https() + "), intellect http://127.0.0.1:"
                + p.intellect() + "/, cloud http://127.0.0.1:" + p.cloud() + "/");
        Thread.currentThread().join();
    }

    private static int listen(int port, char kind, boolean tls) throws IOException {
        ServerSocket ss = tls ? ssl().getServerSocketFactory().createServerSocket() : new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        listeners.add(ss);
        ExecutorService p = pool;
        p.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    open.add(s);
                    p.execute(() -> serve(s, kind, tls));
                } catch (IOException | RuntimeException e) {
                    if (ss.isClosed()) return;
                }
            }
        });
        return ss.getLocalPort();
    }

    private static void serve(Socket s, char kind, boolean tls) {
        Data d = data;
        try (s) {
            s.setSoTimeout(30_000);
            Req r = Req.read(s, kind, tls, d);
            if (r == null || d == null) return;
            d.requests.incrementAndGet();
            try {
                route(r, d);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                System.err.println("standin: " + r.method + " " + r.target + ": " + e);
                if (!r.answered) r.text(500, String.valueOf(e));
            }
            r.out.flush();
        } catch (IOException ignored) {
            // the client went away
        } finally {
            open.remove(s);
        }
    }

    private static void route(Req r, Data d) throws Exception {
        if (r.kind == 'C') {
            CloudKind.handle(r, d);
            return;
        }
        if (r.kind == 'N' && !r.tls && opts.redirectHttps && ports.https() > 0) {
            r.send(301, "text/plain", new byte[0], "Location: https://127.0.0.1:" + ports.https() + r.target);
            return;
        }
        r.user = user(r, d);
        if (r.user == null) {
            r.send(401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8), "WWW-Authenticate: Basic realm=\"standin\"");
            return;
        }
        if (version(r)) return;
        if (r.kind == 'I') IntlKind.handle(r, d);
        else NextKind.handle(r, d);
    }

    /** Basic auth against the data file's users, a cloud access token, or (intellect) login and password in the query. */
    private static String user(Req r, Data d) {
        String h = r.header("authorization");
        if (h.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String[] lp = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                if (lp.length == 2 && d.checkUser(lp[0], lp[1])) return lp[0];
            } catch (IllegalArgumentException ignored) {
                // not base64: try the other ways
            }
        }
        String token = r.q("authToken");
        if (token != null && d.accessTokens.containsKey(token)) return d.accessTokens.get(token);
        if (r.kind == 'I' && r.q("login") != null && d.checkUser(r.q("login"), r.q("password", ""))) return r.q("login");
        return null;
    }

    static String versionString(char kind) {
        return kind == 'I' ? BuildConfig.SERVER_NAME_INTELLECT[0] + " " + opts.intellectVersion
                : BuildConfig.SERVER_NAME_AXXONNEXT[0] + " " + opts.axxonnextVersion;
    }

    /** Version number at least v (dotted numbers compared part by part). */
    static boolean atLeast(String version, String v) {
        String[] a = version.split("\\."), b = v.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return true;
    }

    /**
     * The probes: {@code asip-api/product/version} as text for both kinds; {@code product/version}
     * on the axxonnext kind as JSON or text by the Accept header (no JSON before 4.0).
     */
    private static boolean version(Req r) throws IOException {
        if (r.path.equals("asip-api/product/version")) r.text(200, versionString(r.kind));
        else if (!r.path.equals("product/version")) return false;
        else if (r.kind == 'I') r.status(404);
        else if (!r.header("accept").contains("json")) r.text(200, versionString(r.kind));
        else if (atLeast(opts.axxonnextVersion, "4.0")) r.json(Req.m("version", versionString(r.kind)));
        else r.status(404);
        return true;
    }

    /** A self-signed key for 127.0.0.1, made once per run with the JDK's keytool. */
    private static synchronized SSLContext ssl() throws IOException {
        if (sslContext != null) return sslContext;
        Path ks = Files.createTempFile("standin", ".p12");
        try {
            Files.delete(ks);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) {
                store.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "standin".toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return sslContext = c;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(ks);
        }
    }

    private static void close(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
            // already closed
        }
    }
}
