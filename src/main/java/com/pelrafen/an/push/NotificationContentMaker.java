/*
 * Turns one FCM RemoteMessage into the text, click intent and snapshot of a notification. The
 * constructor reads the notification payload first. If a data payload exists, the camera, event,
 * time and server fields then override the title, content and subtitle. makeStarterIntent packs
 * the parsed fields for MainActivity. loadSnapshot fetches the event frame for the parsed camera
 * and time from the stored server, on the io scheduler.
 */
package com.pelrafen.an.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.pelrafen.an.App;
import com.pelrafen.an.Connectivity;
import com.pelrafen.an.MainActivity;
import com.pelrafen.an.R;
import com.pelrafen.an.api.axxonnext.AxxonNextClient;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.util.StringUtils;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class NotificationContentMaker {
    private OkHttpClient okHttpClient;
    private Context context;
    private String cameraName;
    private String eventSource;
    private String eventType;
    private String serverName;
    private String cameraId;
    private String serverId;
    private String serverCloudId;
    private String serverLocalId;
    private int messageId;
    private static TimeZone utc = TimeZone.getTimeZone("UTC");
    /**
     * Event time in epoch milliseconds; it stays -1 when the time field is missing or unparseable,
     * and is then sent as -1 in the starter intent and the snapshot URL.
     */
    private Long time = -1L;
    /**
     * These defaults remain where neither payload supplies a replacement.
     */
    private String title = "Push received";
    private String content = "empty content";
    private String subtitle = "old unmanaged format";
    private String readableDateTime;

    @SuppressWarnings("unused")
    private NotificationContentMaker() {
    }

    public NotificationContentMaker(Context context, RemoteMessage remote) {
        this.context = context;
        // Each maker gets its own client from the App, used only to construct the AxxonNextClient
        // in makeImageUrl.
        okHttpClient = App.getInstance().makeOkHttpClient();

        if(remote.getMessageId() != null)
            messageId = remote.getMessageId().hashCode();
        if(remote.getNotification() != null){
            title = remote.getNotification().getTitle();
            content = remote.getNotification().getBody();
            subtitle = "old unmanaged format";
        }
        if(!remote.getData().isEmpty()){
            cameraName = remote.getData().get("cameraName");
            eventSource = remote.getData().get("eventSource");
            String timeStr = remote.getData().get("time");
            eventType = remote.getData().get("eventType");
            serverName = remote.getData().get("serverName");
            cameraId = remote.getData().get("cameraId");
            serverCloudId = remote.getData().get("serverId");
            serverLocalId = remote.getData().get("usp");
            // the local server id takes precedence over the cloud one
            serverId = !StringUtils.isEmpty(serverLocalId) ? serverLocalId : serverCloudId;

            if(StringUtils.isEmpty(eventType))
                eventType = context.getString(R.string.happened);

            // Only the first "hosts/" is removed, so "hosts/abc" becomes "abc"; an id without it
            // is left unchanged.
            if (cameraId != null)
                cameraId = cameraId.replaceFirst("hosts/", "");

            try {
                // Expects six fractional digits, e.g. "2020-01-02T03:04:05.123456Z"; they are cut to
                // the first three, as SimpleDateFormat reads the whole fraction as a millisecond count.
                SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.getDefault());
                dfmt.setTimeZone(utc);
                // A missing time makes timeStr null, and the NullPointerException is caught below,
                // leaving time at -1 and readableDateTime null. A fraction of exactly three digits
                // is left as it is, since the pattern needs at least one more digit.
                Date dt = dfmt.parse(timeStr.replaceFirst("(\\.\\d{3})\\d+", "$1"));
                time = dt.getTime();
                DateFormat dtf = SimpleDateFormat.getDateTimeInstance();
                DateFormat.getDateTimeInstance().setTimeZone(TimeZone.getDefault());
                readableDateTime = dtf.format(dt);
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
            // content becomes readableDateTime even when parsing failed, in which case content is
            // null.
            if(eventType != null) content = readableDateTime;
            if(cameraName != null)
                title = String.format("%s - %s", cameraName, StringUtils.translateAlarmEventTitle(ServerKind.AxxonNext, eventType, context.getResources()));
            if(serverName != null) subtitle = serverName;
        }
    }

    public Intent makeStarterIntent(){
        Intent contentIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking another one; all
        // fields travel in one Bundle under a single extra key.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bun = new Bundle();
        bun.putString("cameraName", cameraName);
        bun.putString("eventSource", eventSource);
        bun.putLong("time", time);
        bun.putString("eventType", eventType);
        bun.putString("serverName", serverName);
        bun.putString("cameraId", cameraId);
        bun.putString("serverId", serverId);
        bun.putInt("messageId", messageId);
        contentIntent.putExtra("com.pelrafen.an.utils.actionPushGotoCommand", bun);
        return contentIntent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Single<Bitmap> loadSnapshot() {
        boolean loadImg = App.getInstance().getPreferences().load("prefShowImageInNotification", true);
        // When the user has turned images off, the Single fails at once and the caller posts the
        // notification without a picture.
        if(loadImg){
            // subscribeOn moves the blocking HTTP request off the caller's thread.
            return loadSnapshot(getDesiredImageSize()).subscribeOn(Schedulers.io());
        }
        return Single.error(new Exception("not load image"));
    }

    private int getDesiredImageSize() {
        // Width in pixels requested from the server.
        if(Connectivity.isConnectedWifi(context)) return 1000;
        return 100;
    }

    private Single<Bitmap> loadSnapshot(final int imageSize) {
        return Single.create(emitter -> {
            try {
                // A null or non-numeric serverId throws NumberFormatException; this and any other
                // exception from here on becomes an error of the Single through the catch below.
                Server server = App.getDB().getServerById(Long.valueOf(serverId));
                URL url = makeImageUrl(server, cameraId, time, imageSize);
                Timber.d("loading bitmap from %s", url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The credentials go with this request only, not to any other host that asks.
                if (!server.getUserInfoPassword().isEmpty())
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(server.getUserInfo().getBytes(), Base64.NO_WRAP));
                connection.connect();
                // decodeStream returns null for data it cannot decode, and that is reported as an
                // error too.
                Bitmap bitMap = BitmapFactory.decodeStream(connection.getInputStream());
                if (bitMap != null) emitter.onSuccess(bitMap);
                else emitter.tryOnError(new Exception("download error"));
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        });
    }

    private URL makeImageUrl(Server server, String cameraId, long time, int width) throws MalformedURLException, NumberFormatException {
        // A new client is built on each call just to form the snapshot URL for this server.
        AxxonNextClient client = new AxxonNextClient(server, okHttpClient, Executors.newCachedThreadPool(), "", "");
        String url = client.commonMediaUrl().snapshot(cameraId, width, time, "");
        return new URL((url));
    }
}
