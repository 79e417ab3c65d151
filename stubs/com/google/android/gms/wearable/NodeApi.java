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
 * The connected nodes: none until a test or a run connects one; listener services are told of it.
 */
public final class NodeApi {
    private final List<Node> nodes = new CopyOnWriteArrayList<>();

    NodeApi() {
    }

    public void connect(Node node) {
        nodes.add(node);
        for (WearableListenerService service : WearableListenerService.LIVE) service.onPeerConnected(node);
    }

    public void disconnect(Node node) {
        nodes.remove(node);
    }

    boolean isConnected(String nodeId) {
        for (Node node : nodes) if (node.getId().equals(nodeId)) return true;
        return false;
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(new ArrayList<>(nodes)));
    }

    public static final class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS);
        }
    }
}
