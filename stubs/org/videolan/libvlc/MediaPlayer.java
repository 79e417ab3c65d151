// Stand-in for libVLC (its native player can't run here): only what this app calls.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.SurfaceView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A player that reads its media's stream (HTTP(S), or RTSP up to the server's answer to OPTIONS)
 * on a thread of its own, counts what it reads into the media's statistics and reports its states
 * to the listener on the main thread: Opening, Buffering 100, Playing, TimeChanged (and
 * PositionChanged when the length is known) every 500 ms, EndReached when the stream ends,
 * EncounteredError when it can't be read, Stopped on stop(). It decodes and shows no video.
 */
public class MediaPlayer {
    private static final int TICK_MS = 500;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private volatile Session session;
    private int volume = 100;
    private String aspectRatio;
    private float scale;

    /**
     * The LibVLC argument is ignored here, so the options it was made with have no effect on
     * playback.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        dispatch(null, new Event(Event.MediaChanged));
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || session != null) return;
        Session s = new Session(media);
        session = s;
        dispatch(s, new Event(Event.Opening));
        s.start();
    }

    public void stop() {
        Session s = session;
        if (s == null) return;
        session = null;
        s.close();
        dispatch(null, new Event(Event.Stopped));
    }

    public void release() {
        stop();
        listener = null;
    }

    /** No track is demuxed, so none is known. */
    public int getAudioTracksCount() {
        return 0;
    }

    /**
     * The volume is only kept, since no audio is played, and 0 is always returned.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /**
     * The aspect ratio and the scale below are only kept and shape no picture, as none is drawn.
     */
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Posts the event to the main thread; events of a session that was stopped are dropped. */
    private void dispatch(Session from, Event event) {
        main.post(() -> {
            if (from != null && from.closed) return;
            EventListener l = listener;
            if (l != null) l.onEvent(event);
        });
    }

    private class Session extends Thread {
        private final Media media;
        private volatile boolean closed;
        private volatile Closeable connection;
        private long length = -1;
        private long started;

        Session(Media media) {
            super("vlc-standin");
            setDaemon(true);
            this.media = media;
        }

        @Override
        public void run() {
            try (InputStream in = open(media.getUri())) {
                if (closed) return;
                started = SystemClock.elapsedRealtime();
                dispatch(this, new Event(Event.Buffering, 100f));
                dispatch(this, new Event(Event.Playing));
                main.postDelayed(this::tick, TICK_MS);
                byte[] buffer = new byte[16384];
                long tickStart = started, tickBytes = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    media.stats.readBytes += n;
                    tickBytes += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - tickStart >= TICK_MS) {
                        media.stats.inputBitrate = tickBytes / ((now - tickStart) * 1000f);
                        tickStart = now;
                        tickBytes = 0;
                    }
                }
                if (!closed) dispatch(this, new Event(Event.EndReached));
            } catch (IOException e) {
                if (!closed) dispatch(this, new Event(Event.EncounteredError));
            } finally {
                if (session == this) session = null;
            }
        }

        private void tick() {
            if (closed || session != this) return; // stopped or ended
            // TimeChanged carries wall-clock time since reading began, not the media's playing
            // time that libVLC reports.
            dispatch(this, new Event(Event.TimeChanged, SystemClock.elapsedRealtime() - started));
            // Position is bytes read over the HTTP Content-Length, so it follows the download
            // rather than playback as in libVLC, and RTSP or streams of unknown length get no
            // PositionChanged.
            if (length > 0) dispatch(this, new Event(Event.PositionChanged, media.stats.readBytes / (float) length));
            main.postDelayed(this::tick, TICK_MS);
        }

        private InputStream open(Uri uri) throws IOException {
            if ("rtsp".equals(uri.getScheme())) {
                Socket socket = new Socket();
                connection = socket;
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 10000);
                OutputStream out = socket.getOutputStream();
                out.write(("OPTIONS " + uri + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                StringBuilder status = new StringBuilder();
                for (int c; (c = in.read()) != -1 && c != '\n'; ) status.append((char) c);
                if (!status.toString().startsWith("RTSP/1.0 200")) throw new IOException("RTSP: " + status);
                return in;
            }
            HttpURLConnection http = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection = http::disconnect;
            http.setConnectTimeout(10000);
            http.setReadTimeout(20000);
            if (uri.getUserInfo() != null) {
                String credentials = Base64.encodeToString(Uri.decode(uri.getEncodedUserInfo()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                http.setRequestProperty("Authorization", "Basic " + credentials);
            }
            if (http.getResponseCode() / 100 != 2) throw new IOException("HTTP " + http.getResponseCode());
            length = http.getContentLengthLong();
            return http.getInputStream();
        }

        void close() {
            closed = true;
            try {
                Closeable c = connection;
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView videoView;
        private int width, height;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setVideoView(SurfaceView videoView) {
            this.videoView = videoView;
        }

        /** No video size is ever known here, so the layout listener is not called. */
        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            for (Callback callback : new ArrayList<>(callbacks)) callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            for (Callback callback : new ArrayList<>(callbacks)) callback.onSurfacesDestroyed(this);
            videoView = null;
        }

        @Override
        public void setWindowSize(int width, int height) {
            // The window size is only kept, whereas libVLC uses it to fit the video to the view.
            this.width = width;
            this.height = height;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int MediaChanged = 1;
        public static final int Opening = 2;
        public static final int Buffering = 3;
        public static final int Playing = 4;
        /**
         * Never dispatched here, as this player has no pause().
         */
        public static final int Paused = 5;
        public static final int Stopped = 6;
        public static final int EndReached = 7;
        public static final int EncounteredError = 8;
        public static final int TimeChanged = 9;
        public static final int PositionChanged = 10;

        public final int type;
        private final float value;
        private final long time;

        Event(int type) {
            this(type, 0f, 0L);
        }

        Event(int type, float value) {
            this(type, value, 0L);
        }

        Event(int type, long time) {
            this(type, 0f, time);
        }

        private Event(int type, float value, long time) {
            this.type = type;
            this.value = value;
            this.time = time;
        }

        public float getBuffering() {
            return value;
        }

        public float getPositionChanged() {
            return value;
        }

        public long getTimeChanged() {
            return time;
        }
    }
}
