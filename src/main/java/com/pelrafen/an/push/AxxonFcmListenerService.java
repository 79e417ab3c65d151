/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications, each with an
 * optional camera snapshot. Each incoming message goes into a subject. A time window taken from
 * preferences lets through at most one message per camera id in each window. Each message that
 * passes is built by NotificationContentMaker and posted once its snapshot has loaded or failed.
 * The service registers with the app's Rx event bus on create, so a PushNotificationConsumed event
 * can cancel the matching notification, and it unregisters on destroy. A refreshed token is
 * registered again with the current server's push API when a client exists.
 */
package com.pelrafen.an.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;

import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.events.PushNotificationConsumed;
import com.pelrafen.an.model.PushRegistrationData;
import com.pelrafen.an.rx.events.IRxEventReceiver;
import com.pelrafen.an.rx.events.RxEvent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.PublishSubject;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class AxxonFcmListenerService extends FirebaseMessagingService implements IRxEventReceiver {
    private static final String GROUP_STR_ID = "com.pelrafen.an.NOTIFICATION_GROUP";
    private static final String CHANNEL_STR_ID = "com.pelrafen.an.NOTIFICATION_CHANNEL";
    private static final int GROUP_ID = 1;
    private NotificationManager mNotificationManager;
    private NotificationChannel notificationChannel;
    /**
     * Bridges onMessageReceived into the stream set up in observePushMessages; completing it in
     * onDestroy ends that stream.
     */
    private PublishSubject<RemoteMessage> subject = PublishSubject.create();

    /**
     * Starts as an already disposed handle, so getRxEventBusDisposable has something to return
     * before the bus hands over its subscription.
     */
    Disposable rxBusDisposable = Disposables.disposed();

    @Override
    public void onCreate() {
        Timber.d("feix onCreate");
        // The manager is fetched first because createNotificationChannel and every later notify or
        // cancel call use it.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        App.getRxEventBus().register(this);
        observePushMessages();
    }

    @SuppressLint("CheckResult")
    private void observePushMessages(){
        // The default window length in seconds is the second entry of the push_period array, and a
        // saved prefPushPeriod overrides it. Both are read once here, so a changed preference only
        // applies to the next service instance.
        int pushPeriod = getResources().getIntArray(R.array.push_period)[1];
        // The distinct key is String.valueOf of the cameraId entry, so all pushes without a
        // cameraId share the key "null". With a 60 second window, three such pushes inside one
        // window give one notification.
        int window = App.getInstance().getPreferences().load("prefPushPeriod", pushPeriod);
        // within each window, only one push per camera is shown
        subject
                .window(window, TimeUnit.SECONDS)
                .flatMap(observable -> observable.distinct(remoteMessage -> String.valueOf(remoteMessage.getData().get("cameraId"))))
                .doOnNext(remoteMessage -> {
                    Timber.i("received push from=%s", remoteMessage.getFrom());
                    Stream.of(remoteMessage.getData().entrySet()).forEach(entry -> Timber.d("\t\t%s = %s", entry.getKey(), entry.getValue()));
                })
                .subscribe(remote -> {
                            // A fresh maker per message parses the payload into the title, text,
                            // subtitle and the extras of the open-in-app intent.
                            NotificationContentMaker nc = new NotificationContentMaker(getApplicationContext(), remote);
                            // The message id hash doubles as the notification id, so a later push
                            // with the same message id replaces the earlier one; a null message id
                            // falls back to 0, as in NotificationContentMaker.
                            int nid = remote.getMessageId() == null ? 0 : remote.getMessageId().hashCode();
                            // The builder is completed before the snapshot request so that both
                            // the success branch and the error branch can post it.
                            Notification.Builder notBuilder = buildNotification(nc, nid);
                            // Only one handler runs for this Single. The push is posted with the
                            // picture if it loads within 10 seconds, and posted plain after an
                            // error, a timeout or with images turned off.
                            nc.loadSnapshot()
                                    .timeout(10, TimeUnit.SECONDS)
                                    .subscribe(pictBitmap -> {
                                Timber.d("loaded push snapshot");
                                // Images wider than 200 pixels use the expanded big-picture style,
                                // and narrower ones become the large icon; the requested width is
                                // 1000 on Wi-Fi and 100 otherwise.
                                if(pictBitmap.getWidth() > 200)
                                    notBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(pictBitmap));
                                else notBuilder.setLargeIcon(pictBitmap);
                                showNotification(nid, notBuilder);
                            }, err -> {
                                Timber.e(err, "error loading push snapshot");
                                showNotification(nid, notBuilder);
                            });
                        },
                        err -> Timber.e(err, "error observePushMessages"));
    }

    @Override
    public void onDestroy() {
        Timber.d("feix onDestroy");
        super.onDestroy();
        // After completion the window stream ends and later onNext calls are dropped.
        subject.onComplete();
        App.getRxEventBus().unregister(this);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Only hands the message on; filtering, building and posting all happen in the chain from
        // observePushMessages.
        subject.onNext(remoteMessage);
    }

    private void showNotification(int nid, Notification.Builder builder){
        // From Android O, a group summary under the fixed GROUP_ID is posted again with each push
        // so grouped pushes sit under one entry. The channel id is attached here because the
        // builder was made without one. Earlier versions post the push alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder group = new Notification.Builder(this, CHANNEL_STR_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setGroup(GROUP_STR_ID)
                    .setGroupSummary(true);
            builder = builder.setChannelId(CHANNEL_STR_ID);
            mNotificationManager.notify(GROUP_ID, group.build());
        }
        mNotificationManager.notify(nid, builder.build());
    }

    @NotNull
    private Notification.Builder buildNotification(NotificationContentMaker nc, int nid){
        // The notification id is the request code, so each push's PendingIntent keeps its own
        // extras; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, nid, nc.makeStarterIntent(), PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder notBuilder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(nc.getTitle())
                .setAutoCancel(true)
                .setContentText(nc.getContent())
                .setSubText(nc.getSubtitle())
                .addAction(R.drawable.splash, getString(R.string.open_in_app), contentIntent);
        notBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Grouping is applied only from Lollipop up; on O and later, the summary that completes
        // the group comes from showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notBuilder = notBuilder.setGroup(GROUP_STR_ID);
        }
        return notBuilder;
    }

    @Override
    public void onDeletedMessages() {
        Timber.d("onDeletedMessages");
    }

    @Override
    public void onMessageSent(String s) {
    }

    private void createNotificationChannel() {
        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel with all the parameters.
            String name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            // Creating a channel whose id already exists adds no second one, so each onCreate
            // reuses it. IMPORTANCE_HIGH lets pushes show as heads-up notifications.
            notificationChannel = new NotificationChannel(CHANNEL_STR_ID, name, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription(description);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onNewToken(String s) {
        Timber.i("FCM token updated: %s", s);
        // Without a logged-in client there is no server to register with, so the new token is only
        // logged.
        if(!App.hasClient()) return;// not logged in, nothing to upd
        PushRegistrationData data = new PushRegistrationData();
        data.deviceId = s;
        data.os = "Android";
        data.servername = App.getClient().serverInfo().getName();
        data.serverId = App.getClient().serverInfo().getId().toString();
        data.locale = Locale.getDefault().getLanguage();
        data.userparam = data.locale;
        data.bundleId = "com.pelrafen.an";
        // The fields match PushServiceManager.makePushRegistrationData, except that the device id
        // is the token passed in rather than the stored push_token.
        App.getClient().pushes().register(data)
                .subscribe(o -> Timber.d("registered the new token"), err -> Timber.e(err, "error registering the new token"));
    }

    @Override
    public void onSubscribeToRxEventBus(Disposable subscription) {
        this.rxBusDisposable = subscription;
    }

    @Override
    public void onRxEventReceived(RxEvent rxEvent) {
        // Cancels the group summary and the notification whose id equals the event's message id.
        // That id matches only if it is the message-id hash used as nid when posting, which
        // NotificationContentMaker also puts in the starter intent as messageId.
        if(rxEvent instanceof PushNotificationConsumed){
            int mid = ((PushNotificationConsumed) rxEvent).getMessageId();
            mNotificationManager.cancel(GROUP_ID);
            mNotificationManager.cancel(mid);
        }
    }

    @Override
    public Disposable getRxEventBusDisposable() {
        return rxBusDisposable;
    }
}
