// Stand-in for the Wearable API (no watch here): keeps sent messages and delivers those handed to it.
package com.google.android.gms.wearable;

/**
 * A message: the node it comes from (for a message kept by MessageApi: the node it was sent to),
 * its path and its bytes.
 */
public final class MessageEvent {
    private final String sourceNodeId;
    private final String path;
    private final byte[] data;

    public MessageEvent(String sourceNodeId, String path, byte[] data) {
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.data = data;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
