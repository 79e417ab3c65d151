// Stand-in for the Wearable API (no watch here): keeps sent messages and delivers those handed to it.
package com.google.android.gms.wearable;

/**
 * A connected device (a watch) that a test or a run connects with Wearable.NodeApi.connect.
 */
public final class Node {
    private final String id;
    private final String displayName;

    public Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
