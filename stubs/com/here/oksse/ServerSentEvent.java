// Stand-in for the OkSse library (not served): only what this app calls, written from its callers.
package com.here.oksse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * One text/event-stream connection, read line by line as the event-stream format says: "data"
 * lines build a message that an empty line dispatches with the last "id" and the "event" name,
 * "retry" sets the reconnection delay, lines starting with ":" are comments. A failure is told to
 * onRetryError; if that returns true, the stream connects again after the retry delay (sending
 * Last-Event-ID), with the request onPreRetry gives (or the first one). The end of the stream
 * closes it.
 */
public class ServerSentEvent {

    public interface Listener {
        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        /** Returns true to take the delay the server asked for. */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /** Returns true to connect again. */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        void onClosed(ServerSentEvent sse);

        /** Returns the request for the next connection, or null to use the original one. */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }

    private final OkHttpClient client;
    private final Request originalRequest;
    private final Listener listener;
    private final Thread thread = new Thread(this::run, "OkSse");
    private volatile long readTimeoutMillis = -1;
    private volatile boolean closed;
    private volatile Call call;
    private long retryMillis = 3000;
    private String lastEventId;

    ServerSentEvent(OkHttpClient client, Request request, Listener listener) {
        this.client = client;
        this.originalRequest = request;
        this.listener = listener;
        thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    public Request request() {
        return originalRequest;
    }

    /** Sets how long a read may wait for the server; it applies to the reads from now on. */
    public void setTimeout(long timeout, TimeUnit unit) {
        readTimeoutMillis = unit.toMillis(timeout);
    }

    /** Ends the stream; the listener hears nothing more. */
    public void close() {
        closed = true;
        Call current = call;
        if (current != null) current.cancel();
        thread.interrupt();
    }

    private void run() {
        Request request = originalRequest;
        while (!closed) {
            Response response = null;
            try {
                Request.Builder builder = request.newBuilder();
                if (lastEventId != null) builder.header("Last-Event-ID", lastEventId);
                call = client.newCall(builder.build());
                response = call.execute();
                MediaType type = response.body().contentType();
                if (!response.isSuccessful()) {
                    throw new IOException("Event stream answered " + response.code() + " " + response.message());
                }
                if (type == null || !"text".equals(type.type()) || !"event-stream".equals(type.subtype())) {
                    throw new IOException("Event stream has content type " + type);
                }
                if (closed) return;
                listener.onOpen(this, response);
                read(response.body().source());
                response.close();
                if (!closed) listener.onClosed(this);
                return;
            } catch (IOException | RuntimeException e) {
                if (response != null) response.close();
                if (closed || !listener.onRetryError(this, e, response)) return;
            }
            try {
                Thread.sleep(retryMillis);
            } catch (InterruptedException e) {
                return;
            }
            Request retry = listener.onPreRetry(this, originalRequest);
            request = retry != null ? retry : originalRequest;
        }
    }

    private void read(BufferedSource source) throws IOException {
        StringBuilder data = new StringBuilder();
        String event = null;
        while (!closed) {
            if (readTimeoutMillis >= 0) source.timeout().timeout(readTimeoutMillis, TimeUnit.MILLISECONDS);
            String line = source.readUtf8Line();
            if (line == null) return;
            if (line.isEmpty()) {
                if (data.length() > 0) {
                    data.setLength(data.length() - 1);
                    listener.onMessage(this, lastEventId, event != null ? event : "message", data.toString());
                }
                data.setLength(0);
                event = null;
                continue;
            }
            int colon = line.indexOf(':');
            if (colon == 0) {
                listener.onComment(this, value(line, 1));
                continue;
            }
            String field = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : value(line, colon + 1);
            switch (field) {
                case "data":
                    data.append(value).append('\n');
                    break;
                case "event":
                    event = value;
                    break;
                case "id":
                    if (value.indexOf('\0') < 0) lastEventId = value;
                    break;
                case "retry":
                    if (value.matches("[0-9]+") && listener.onRetryTime(this, Long.parseLong(value))) {
                        retryMillis = Long.parseLong(value);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** The text after a field's colon, without one leading space. */
    private static String value(String line, int start) {
        return line.startsWith(" ", start) ? line.substring(start + 1) : line.substring(start);
    }
}
