// Stand-in for the OkSse library (not served): only what this app calls, written from its callers.
package com.here.oksse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Makes server-sent event streams over an OkHttp client. */
public class OkSse {

    private final OkHttpClient client;

    public OkSse(OkHttpClient client) {
        this.client = client;
    }

    /** Connects at once, on a thread of the stream's own, and tells the listener what comes. */
    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        ServerSentEvent sse = new ServerSentEvent(client, request, listener);
        sse.start();
        return sse;
    }
}
