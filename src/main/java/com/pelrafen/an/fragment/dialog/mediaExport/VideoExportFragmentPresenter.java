/*
 * Drives the video export dialog by tracking the camera, the chosen time range and the export
 * format, loading preview snapshots for both ends of the range, and starting the export service.
 * setTimeRange restarts the snapshot download only for an end whose time changed, after cancelling
 * that end's previous download. It also shows and hides the matching progress indicator through
 * the view. destroy cancels both downloads, and startExport reads format, so setFormat must be
 * called before it.
 */
package com.pelrafen.an.fragment.dialog.mediaExport;

import android.content.Context;
import android.content.Intent;

import com.pelrafen.an.App;
import com.pelrafen.an.MediaExportService;
import com.pelrafen.an.TinyImageDownloader;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.util.video.mediaExporter.IMediaExporter;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class VideoExportFragmentPresenter {


    private IMediaExportFragment view;
    private TinyImageDownloader tinyImageDownloader = new TinyImageDownloader(App.getClient());
    /**
     * Both start already disposed, so the first dispose in setTimeRange or destroy does nothing.
     */
    private Disposable shapshotBeginDownloading = Disposables.disposed();
    private Disposable shapshotEndDownloading = Disposables.disposed();

    /**
     * Both default to 0, so a first call with a begin or end of 0 counts as unchanged and loads no
     * snapshot for that end.
     */
    private long timeBegin;
    private long timeEnd;
    private String cameraId;
    private IMediaExporter.Format format;


    VideoExportFragmentPresenter(IMediaExportFragment view, String cameraId) {
        this.view = view;
        this.cameraId = cameraId;
    }

    void setTimeRange (long timeBegin, long timeEnd){

        Timber.d("setTimeRange: %s - %s", AxxonNextDateTime.from(timeBegin).toLocalTimeWithSecString(), AxxonNextDateTime.from(timeEnd).toLocalTimeWithSecString());

        if(timeBegin != this.timeBegin){
            this.timeBegin = timeBegin;
            shapshotBeginDownloading.dispose();
            // doOnSubscribe sits after the 100 ms delay, so the waiter shows at once; disposing
            // within those 100 ms, as happens while the range is being dragged, cancels before the
            // downloader is subscribed. doOnEvent hides the waiter on success or error.
            shapshotBeginDownloading = tinyImageDownloader.start(cameraId, this.timeBegin, view.getImageSize())
                    .delaySubscription(100, TimeUnit.MILLISECONDS)
                    .doOnEvent((s,t) -> {view.setImageWaiter1(false);})
                    .doOnSubscribe((d) -> {view.setImageWaiter1(true);})
                    .subscribe(view::setBeginSnapshot, t -> {Timber.e("cant load snapshot 1");});
        }

        if(timeEnd != this.timeEnd){
            this.timeEnd = timeEnd;
            shapshotEndDownloading.dispose();
            // Same chain as the begin snapshot, but it drives the second waiter and the end
            // snapshot.
            shapshotEndDownloading = tinyImageDownloader.start(cameraId, this.timeEnd, view.getImageSize())
                    .delaySubscription(100, TimeUnit.MILLISECONDS)
                    .doOnEvent((s,t) -> {view.setImageWaiter2(false);})
                    .doOnSubscribe((d) -> {view.setImageWaiter2(true);})
                    .subscribe(view::setEndSnapshot, t -> {Timber.e("cant load snapshot 2");});
        }



    }

    void setFormat(IMediaExporter.Format format) {
        this.format = format;
    }

    void start() {


        // force image format on Intellect servers
        if(App.getClient().serverKind() == ServerKind.Intellect) {
            // On these servers only IMAGE export is allowed, whatever setFormat was given.
            view.lockFormat(IMediaExporter.Format.IMAGE);
        }
    }

    void destroy() {
        shapshotBeginDownloading.dispose();
        shapshotEndDownloading.dispose();
    }

    /**
     * Sends the last range passed to setTimeRange; the extra keys are the contract with
     * MediaExportService, and a null format throws NullPointerException at format.name().
     */
    void startExport(Context context) {
        Intent intent = new Intent(context, MediaExportService.class);
        intent.putExtra("cameraId", cameraId);
        intent.putExtra("begin", timeBegin);
        intent.putExtra("end", timeEnd);
        intent.putExtra("format", this.format.name());
        context.startService(intent);
    }
}
