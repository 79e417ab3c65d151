package com.pelrafen.an.wear;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class WearSyncTxBase {

    private final GoogleApiClient mGoogleApiClient;

    // One thread runs every send chain in turn, so one chain's disconnect cannot overlap another.
    private static final Scheduler SEND_SCHEDULER =
            Schedulers.from(Executors.newSingleThreadExecutor());

    public WearSyncTxBase(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Timber.d("onConnected! ");
                        if (bundle != null)
                            Timber.d(bundle.toString());
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Timber.d("onConnectionSuspended: %d", i);
                    }
                })
                .addOnConnectionFailedListener(connectionResult -> {
                    Timber.e("onConnectionFailed: %s", connectionResult.toString());
                })
                .build();
    }

    /**
     * Sends the same content to every connected node; with no nodes nothing is sent, only a
     * disconnect.
     */
    protected void sendData(@NotNull String path, @NotNull String content) {
        // Connection state is sampled when the chain runs, not when it is built.
        Observable.fromCallable(mGoogleApiClient::isConnected)
                .subscribeOn(SEND_SCHEDULER)
                .doOnNext(isConnected -> {
                    // Connect to the client if we're not already
                    if (!isConnected) {
                        // Blocks the send thread until connected; must stay off the main thread.
                        mGoogleApiClient.blockingConnect();
                    }
                })
                .map(aBoolean -> {
                    // Perform blocking operation to get connected nodes
                    NodeApi.GetConnectedNodesResult nodes =
                            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                    // Await blocks the send thread until the node list arrives.
                    return nodes;
                })
                .flatMap(getConnectedNodesResult ->
                        Observable.fromIterable(getConnectedNodesResult.getNodes()))
                .subscribe(node -> {
                                    MessageApi.SendMessageResult sendMessageResult =
                                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                                    path, content.getBytes()).await();
                                    // Await blocks until this send's result arrives, before the
                                    // completion handler below runs.
                                    if (sendMessageResult.getStatus().isSuccess()) {
                                        Timber.e("SUCCESS: message sended, status code: %d",
                                                sendMessageResult.getStatus().getStatusCode());
                                    } else {
                                        Timber.e("ERROR: failed to send message, status code: %d",
                                                sendMessageResult.getStatus().getStatusCode());
                                    }
                                },
                        throwable -> Timber.e(throwable),
                        () -> mGoogleApiClient.disconnect()
                );
    }
}
