// Stand-in for Firebase Cloud Messaging (needs the Play services app and Google's servers): only what this app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service that, until destroyed, gets the push messages handed to deliver() (by a test or a run).
 */
public abstract class FirebaseMessagingService extends Service {
    private static final List<FirebaseMessagingService> LIVE = new CopyOnWriteArrayList<>();

    /** Hands the message to each messaging service not destroyed; returns their count. */
    public static int deliver(RemoteMessage message) {
        int count = 0;
        for (FirebaseMessagingService service : LIVE) {
            service.onMessageReceived(message);
            count++;
        }
        return count;
    }

    /** Joins on construction: a subclass's onCreate need not call super. */
    protected FirebaseMessagingService() {
        LIVE.add(this);
    }

    @Override
    public void onDestroy() {
        LIVE.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String messageId) {
    }

    public void onNewToken(String token) {
    }
}
