// Stand-in for the Wearable API (no watch here): keeps sent messages and delivers those handed to it.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each message sent to a connected node (getSentMessages, for a test or a run to read), and
 * delivers a message handed to deliver() to each live WearableListenerService.
 */
public final class MessageApi {
    /** The status of a message sent to a node that is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private final List<MessageEvent> sent = new CopyOnWriteArrayList<>();

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!Wearable.NodeApi.isConnected(nodeId))
            return new PendingResult<>(new SendMessageResult(new Status(TARGET_NODE_NOT_CONNECTED), -1));
        sent.add(new MessageEvent(nodeId, path, data.clone()));
        return new PendingResult<>(new SendMessageResult(new Status(Status.SUCCESS), sent.size()));
    }

    public List<MessageEvent> getSentMessages() {
        return new ArrayList<>(sent);
    }

    public void clearSentMessages() {
        sent.clear();
    }

    /** Hands the message to each listener service that is created and not destroyed; returns their count. */
    public int deliver(MessageEvent event) {
        int count = 0;
        for (WearableListenerService service : WearableListenerService.LIVE) {
            service.onMessageReceived(event);
            count++;
        }
        return count;
    }

    public static final class SendMessageResult implements Result {
        private final Status status;
        private final int requestId;

        SendMessageResult(Status status, int requestId) {
            this.status = status;
            this.requestId = requestId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public int getRequestId() {
            return requestId;
        }
    }
}
