/*
 * Runs video exports as a started service: each start intent carries a camera id, a time range and
 * a format, which become an exporter that is filed under a derived id and started. Each exporter
 * reports through its own ExporterListener. The listener writes one status line into statusMap,
 * and every change rebuilds a single foreground notification from all of the lines. A finished
 * export gets its own notification under its id. That notification's delete intent, like the group
 * cancel button, comes back through onStartCommand as a cancel action. The service stops itself
 * once cancelExporters leaves the exporter map empty.
 */
package com.pelrafen.an;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.util.video.mediaExporter.IMediaExporter;
import com.pelrafen.an.util.video.mediaExporter.MediaExporter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/*
*  Сервис для выполнения экспорта
*
* */
public class MediaExportService extends Service {

    private static final String ACTION_CANCEL_EXPORT = "VIDEO_EXPORT_CANCEL";
    /**
     * Doubles as the id of the shared foreground notification and as the cancel id that means
     * every export at once.
     */
    private static final int MSG_ID_GROUP = -1;
    private static final String CHANNEL_STR_ID = "com.pelrafen.an.NOTIFICATION_CHANNEL_VIDEO_EXPORT";

    public static final String ARG_STREAM_ID = "cameraId";
    public static final String ARG_TIME_BEGIN = "begin";
    public static final String ARG_TIME_END = "end";
    public static final String ARG_FORMAT = "format";
    public static final String ARG_EXPORT_ID = "id";

    /**
     * Holds one status line per running export, keyed by export id. The foreground notification
     * shows exactly these lines, so the map must have at least one entry whenever onStatusUpdated
     * runs.
     */
    private Map<Integer, String> statusMap = new HashMap<>();
    /**
     * Entries are added on start and removed only by cancelExporters: at once when an export
     * cannot start, otherwise when its result notification is dismissed or a group cancel arrives.
     */
    private Map<Integer, IMediaExporter> exporters = new HashMap<>();
    private NotificationManager mNotificationManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("onCreate");
        // The manager must be fetched before the channel is created, because
        // createNotificationChannel uses it.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the default sticky result delivers a null intent, and there is no export
        // to resume then, so the service does not ask to be restarted again.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        Timber.i("onStartCommand, action=%s", intent.getAction());
        if (ACTION_CANCEL_EXPORT.equals(intent.getAction())) {
            // A missing id reads as 0, which removes nothing and stops the service only if no
            // exporters remain.
            int exportId = intent.getIntExtra(ARG_EXPORT_ID, 0);
            cancelExporters(exportId);
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent.getExtras() == null) {
            return START_NOT_STICKY;
        }
        String cameraId = intent.getStringExtra(ARG_STREAM_ID);
        long begin = intent.getLongExtra(ARG_TIME_BEGIN, 0);
        long end = intent.getLongExtra(ARG_TIME_END, 0);
        // Enum.valueOf throws if the format extra is missing or names no constant, and
        // cameraId.hashCode below throws if the camera extra is missing, so callers must supply
        // both.
        IMediaExporter.Format format = IMediaExporter.Format.valueOf(intent.getStringExtra(ARG_FORMAT));

        // Mixing in the current time keeps repeated exports of the same range apart. For example,
        // camera id "a" (hash 97) with begin 1000 and end 2000 at time 5000 gives
        // Long(8000).hashCode() = 8000, so the id is 8097.
        int exportId = cameraId.hashCode() //хеш кода идентификатора камеры
                + Long.valueOf(begin + end + System.currentTimeMillis()) //время, чтобы гарантированно был уник.хеш
                .hashCode();

        // The listener carries the same id, so its status lines and notifications match the map
        // key used for cancelling.
        ExporterListener listener = new ExporterListener(exportId);
        IMediaExporter exporter = new MediaExporter(listener, cameraId);

        // The exporter is put in the map before it starts, so a cancel arriving at any time
        // afterwards finds it.
        exporters.put(exportId, exporter);
        exporter.start(format, begin, end);

        return super.onStartCommand(intent, flags, startId);
    }

    private void cancelExporters(int exportId) {
        // A group cancel stops every exporter, drops all state and stops the service; onDestroy
        // then finds the map empty.
        if (exportId == MSG_ID_GROUP) {
            for (int id : exporters.keySet()) {
                exporters.get(id).cancel();
            }
            exporters.clear();
            statusMap.clear();
            stopSelf();
            return;
        }

        // A single cancel removes both the exporter and its status line. The exporter may already
        // have finished, in which case only the bookkeeping changes.
        IMediaExporter exporter = exporters.remove(exportId);
        statusMap.remove(exportId);
        if (exporter != null) {
            exporter.cancel();
        }
        // The service runs only while at least one export is registered.
        if (exporters.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("onDestroy");
        // Covers a stop from outside: each remaining export loses its result notification and is
        // cancelled.
        for (Map.Entry<Integer, IMediaExporter> exportTask : exporters.entrySet()) {
            mNotificationManager.cancel(exportTask.getKey());
            exportTask.getValue().cancel();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created again by the next onCreate.
            mNotificationManager.deleteNotificationChannel(CHANNEL_STR_ID);
        }
    }

    private PendingIntent makeShareIntent(File file) {
        Intent shareAction;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareAction = new Intent(Intent.ACTION_SEND);
            Uri fileContentUri = FileProvider.getUriForFile(this, "com.pelrafen.an.provider_movie", file);
            shareAction.putExtra(Intent.EXTRA_STREAM, fileContentUri);
            shareAction.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareAction.setType(getContentResolver().getType(fileContentUri));
            shareAction.putExtra("mimeType", "video/*");
            // The intent is wrapped in a chooser, so the user picks the receiving app each time.
            shareAction = Intent.createChooser(shareAction, getString(R.string.share_content));
        } else {
            // Older versions accept a plain file URI with a fixed video type.
            shareAction = new Intent();
            shareAction.setAction(Intent.ACTION_SEND);
            shareAction.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareAction.setType("video/avi");
            shareAction = Intent.createChooser(shareAction, getString(R.string.share_content));
        }
        // FLAG_ONE_SHOT makes the pending intent usable for a single tap.
        return PendingIntent.getActivity(this, file.hashCode(), shareAction,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent makePlayIntent(File file) {
        Intent openAction;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            openAction = new Intent(Intent.ACTION_VIEW);
            Uri fileContentUri = FileProvider.getUriForFile(this, "com.pelrafen.an.provider_movie", file);
            openAction.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openAction.setDataAndType(fileContentUri, getContentResolver().getType(fileContentUri));
            openAction.putExtra("mimeType", "video/*");
        } else {
            openAction = new Intent();
            openAction.setAction(Intent.ACTION_VIEW);
            openAction.setDataAndType(Uri.fromFile(file), "video/avi");
        }
        return PendingIntent.getActivity(this, 0, openAction, PendingIntent.FLAG_ONE_SHOT);
    }


    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.export);
            // High importance makes the notification prominent, while the null sound and disabled
            // vibration keep the frequent progress refreshes silent.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_STR_ID, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    private PendingIntent makeOnNotificationCancelledIntent(int id) {
        // The intent targets this service itself, so it lands in onStartCommand's
        // ACTION_CANCEL_EXPORT branch and then reaches cancelExporters with this id.
        Intent onCancelExportIntent = new Intent(this, MediaExportService.class);
        onCancelExportIntent.setAction(ACTION_CANCEL_EXPORT);
        onCancelExportIntent.putExtra(ARG_EXPORT_ID, id);
        // отдельный requestCode на каждый id, чтобы интенты разных уведомлений не перезаписывали друг друга
        return PendingIntent.getService(
                this, id, onCancelExportIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Извещение пользователя

    private void removeStatus(int messageId) {
        // When the last line goes, the shared notification is removed and the service leaves the
        // foreground, but it keeps running until cancelExporters empties the exporter map.
        // Otherwise, the remaining lines are redrawn.
        statusMap.remove(messageId);
        if (statusMap.isEmpty()) {
            mNotificationManager.cancel(MSG_ID_GROUP);
            stopForeground(true);
        } else {
            onStatusUpdated();
        }
    }

    private void updateStatus(int messageId, String status) {
        // put replaces this export's previous line, keeping one line per export.
        statusMap.put(messageId, status);
        onStatusUpdated();
    }

    private void onStatusUpdated() {
        StringBuilder info = new StringBuilder();
        // HashMap order is unspecified, so the lines can appear in any order. For example, lines
        // "Export 40%" and "Export 75%" become "Export 40%\nExport 75%" once the trailing newline
        // is dropped.
        for (String line:  statusMap.values()) {
            info.append(line);
            info.append("\n");
        }
        // Relies on statusMap being non-empty: with no lines, deleteCharAt(-1) would throw. Both
        // callers guarantee at least one entry.
        info.deleteCharAt(info.length() - 1);

        // The cancel button uses MSG_ID_GROUP, so pressing it stops every export, not just one.
        Notification.Builder builder = new Notification.Builder(MediaExportService.this)
                .setSmallIcon(R.drawable.ic_export)
                .setContentTitle(getString(R.string.export))
                .setStyle(new Notification.BigTextStyle().bigText(info))
                .setAutoCancel(true)
                .addAction(R.drawable.ic_cancel_white_48dp, getString(android.R.string.cancel),
                        makeOnNotificationCancelledIntent(MSG_ID_GROUP));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_STR_ID);
        }
        // Repeated startForeground calls with the same id replace the notification in place, which
        // is how progress changes become visible.
        startForeground(MSG_ID_GROUP, builder.build());
    }

    /**
     * Turns one exporter's callbacks into that export's status line or final notification;
     * messageId is the export id from onStartCommand.
     */
    class ExporterListener implements IMediaExporter.Listener {
        private int messageId;

        ExporterListener(int messageId) {
            this.messageId = messageId;
        }

        @Override
        public void onStarted() {
            String infoPrepare = getString(R.string.export_prepare);
            updateStatus(messageId, infoPrepare);
        }

        @Override
        public void onProgress(int progress) {
            String progressStr = getString(R.string.export);
            // %% prints a literal percent sign, so progress 42 is shown as the export label
            // followed by " 42%".
            String info = String.format("%s %d%%", progressStr, progress);

            // Clears any standalone notification already posted under this export's id before the
            // status goes back into the shared notification.
            mNotificationManager.cancel(messageId);
            updateStatus(messageId, info);
        }

        @Override
        public void onDownloading(long fileSize) {
            String infoExportPrepare = getString(R.string.export_downloading);
            String readableFileSize = StringUtils.readableFileSize(fileSize);
            String info = String.format("%s %s", infoExportPrepare, readableFileSize);
            updateStatus(messageId, info);
        }

        @Override
        public void onSuccess(File exportedMediaFile) {
            Timber.d("success");
            //@formatter:off
            Notification.Builder builder = makeNotification()
                    .setContentTitle(getString(R.string.export_success))
                    .addAction(R.drawable.lb_ic_play,
                            getString(R.string.open_content),
                            makePlayIntent(exportedMediaFile))
                    .addAction(R.drawable.baseline_share_white_24,
                            getString(R.string.share_content),
                            makeShareIntent(exportedMediaFile));
            //@formatter:on

            removeStatus(messageId);
            // The result is posted under the export id rather than MSG_ID_GROUP. It therefore
            // survives the stopForeground(true) that removeStatus triggers for the last export,
            // and its delete intent later deregisters the exporter.
            mNotificationManager.notify(messageId, builder.build());
        }

        @Override
        public void onFailed(IMediaExporter.ErrorReason reason) {
            Timber.d("[%d] failed", messageId);
            // The status line is removed first in every case, so a failed export never lingers in
            // the shared notification.
            removeStatus(messageId);
            switch (reason) {
                case ERROR_CANT_START:
                    // A start failure shows only a short toast and deregisters the exporter at
                    // once, while the other reasons post a dismissible notification under the
                    // export id.
                    Toast.makeText(MediaExportService.this, R.string.export_error_cant_start, Toast.LENGTH_SHORT).show();
                    cancelExporters(messageId);
                    break;
                case ERROR_MIDDLE_WAY: {
                    String info = getString(R.string.export_error_middle_way);
                    mNotificationManager.notify(messageId, makeNotification()
                            .setContentText(info).build());
                }
                break;
                case ERROR_NO_RESULT: {
                    String info = getString(R.string.export_error_no_result);
                    mNotificationManager.notify(messageId, makeNotification()
                            .setContentText(info).build());
                }
                break;
                case ERROR_DOWNLOAD: {
                    String info = getString(R.string.export_error_download);
                    mNotificationManager.notify(messageId, makeNotification().setContentText(info).build());
                }
                break;
            }
        }

        /**
         * Base for the per-export result notifications. Dismissing one sends the cancel intent for
         * this export id, which removes the exporter and may stop the service.
         */
        private Notification.Builder makeNotification() {
            //@formatter:off
            Notification.Builder builder = new Notification.Builder(MediaExportService.this)
                    .setSmallIcon(R.drawable.ic_export)
                    .setContentTitle(getString(R.string.export))
                    .setDeleteIntent(makeOnNotificationCancelledIntent(messageId))
                    .setAutoCancel(true);
            //@formatter:on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a notification needs a valid channel to be shown.
                builder = builder.setChannelId(CHANNEL_STR_ID);
            }
            return builder;
        }
    }
}
