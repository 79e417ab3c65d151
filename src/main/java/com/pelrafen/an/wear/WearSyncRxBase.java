/*
 * Base Wearable listener service that logs its lifecycle and peer connections. It decodes each
 * incoming message's bytes into a string, drops empty payloads, and passes the path and text to
 * the subclass's abstract handler.
 */
package com.pelrafen.an.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import hugo.weaving.DebugLog;

import timber.log.Timber;

public abstract class WearSyncRxBase extends WearableListenerService {

    @DebugLog
    @Override
    public void onCreate() {
        super.onCreate();

        Timber.i("onCreate");
    }

    @DebugLog
    @Override
    public void onDestroy() {
        super.onDestroy();

        Timber.i("onDestroy");
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);

        Timber.i("onPeerConnected");
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        final String path = event.getPath();
        // Decoding uses the platform default charset, the same one the sender's getBytes() uses.
        final String content = new String(event.getData());

        // Messages with an empty payload never reach the subclass, even when the path is known.
        if (content.isEmpty()) {
            Timber.e("cant handle message: content is empty");
            return;
        }

        Timber.i("received message. Path=%s, Data=%s", path, content);
        onMessageReceived(path, content);
    }

    protected abstract void onMessageReceived(String path, String content);}
