/*
 * Plays a camera's recorded archive through the VLC player inherited from PlayerBaseVlc, keeping a
 * Timeline view and an archive interval loader in step with the playback position. setTimeline and
 * then setVideoStream must run before play, seekTo or restoreState, because all of them use
 * timeline and archiveIntervalsLoader. seekTo fetches and decodes one frame at the requested
 * moment to show as a miniature, then restarts streaming if the player is in the PLAYING state.
 * play builds an RTSP or HTTP MP4 URL from the stored time and speed. Once video starts, a server
 * time stream moves the position forward, and the inner TimelineCallback turns timeline actions
 * into seeks, play, stop or speed changes.
 */
package com.pelrafen.an.util.players;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.api.common.ArchiveIntervalsLoader;
import com.pelrafen.an.events.UpdateArchiveDateTimeEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.intellect.IntellectDateTime;
import com.pelrafen.an.util.Preconditions;
import com.pelrafen.an.util.video.Decoder;
import com.pelrafen.an.view.Timeline;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.Media;

import timber.log.Timber;

/**
 * Проигрывание потокового видео
 */
public class PlayerArchiveVLC extends PlayerBaseVlc {
    /**
     * Error code used when the time stream fails; onError treats it like VLC_ERROR_STOP and
     * restarts playback.
     */
    protected static final int SSE_ERROR = 124;
    protected Timeline timeline = null;
    /**
     * Created in setVideoStream for one stream and storage; it supplies the archive depth and the
     * previous and next interval positions, and setCurrentTime tells it of every accepted
     * position.
     */
    private ArchiveIntervalsLoader archiveIntervalsLoader;
    private TimelineCallback timelineCallback;
    /**
     * Subscription to the server time stream; startAskCurrentTime disposes the old one before it
     * starts a new one, so only one runs at a time.
     */
    private Disposable askCurrentTimeSbn;
    /**
     * The current play or seek request, kept so that stopCurrentOperation can cancel it before a
     * new one starts.
     */
    protected Disposable playerSbn;
    /**
     * Newest time received from the time stream; a message whose time is not later than this one
     * is ignored. It is reset to zero each time the stream starts.
     */
    private AxxonNextDateTime lastTime;

    /**
     * Archive position in UTC milliseconds from which play starts and which saveState stores; zero
     * means no position has been set yet.
     */
    private long time = 0;
    /**
     * Playback speed written into the media URL, so a change only takes effect when play builds a
     * new URL.
     */
    private int speed = 1;

    public PlayerArchiveVLC() {
    }

    @Override
    public void setVideoStream(@NonNull VideoStreamInfo videoStreamInfo, String _storageId) {
        super.setVideoStream(videoStreamInfo, _storageId);
        Timber.i("⚫ INIT %s [%s]", getClass().getSimpleName(), cameraName);

        // The loader is bound to this stream id and storage, so calling setVideoStream again
        // replaces it.
        archiveIntervalsLoader = App.getClient().archiveIntervals(videoStreamInfo.id, _storageId);
        timelineCallback = new PlayerArchiveVLC.TimelineCallback();
        // timeline is null until setTimeline is called, so that call has to come first.
        timeline.setCallback(timelineCallback);
    }

    @Override
    public void play() {
        super.play();
        // Cancels any pending seek or earlier play, so that only one URL setup is in flight.
        stopCurrentOperation();
        Camera camera = App.getClient().cameraById(videoStreamId);
        if (camera == null) {
            onError(0, "unknown camera");
            return;
        }

        // Connects only once a non-null, non-empty archive depth arrives; otherwise nothing is
        // played. time and speed are read when the depth arrives, not when play is called, so a
        // seek that finishes first still sets the start point.
        playerSbn = archiveIntervalsLoader.depth()
                .filter(archiveDepth -> archiveDepth != null && !archiveDepth.isEmpty())
                .subscribe(archiveDepth -> {
                    String url;
                    if (useRTSP && isRtspEnabled) {
                        url = App.getClient().commonMediaUrl()
                                .playRtsp(videoStreamId, time, speed, App.getClient().getRtspPort(), camera.uuid, storageId);
                    } else {
                        url = App.getClient().commonMediaUrl()
                                .play(videoStreamId, videoSize, time, speed, MP4, camera.uuid, storageId);
                    }
                    Timber.d("connect to %s", url);
                    // The current media is stopped before it is replaced. The local Media
                    // reference is released right after setMedia has handed it to the player.
                    mMediaPlayer.stop();
                    Media m = new Media(App.libVLC, Uri.parse(url));
                    mMediaPlayer.setMedia(m);
                    m.release();
                    mMediaPlayer.play();
                }, throwable -> onError(-1, throwable.toString()));
        compositeDisposable.add(playerSbn);
        // notify timeline playing state
        timeline.setIsPlaying(true);
    }

    @Override
    public void stop() {
        // The seek or play request and the time stream are cancelled before the base stop changes
        // the state, so no late callback moves the timeline after stopping.
        stopCurrentOperation();
        stopAskCurrentTime();
        timeline.setIsPlaying(false);
        super.stop();
        onStop();
    }

    @Override
    public void seekTo(long timestamp) {
        // Non-positive timestamps are ignored, so an unset position of zero never triggers a frame
        // request.
        if (timestamp <= 0) return;
        logTimestamp("feix navigate archive to", timestamp);
        // Moves the timeline and the loader to the target at once; the UTC time of the decoded
        // frame replaces it when the frame arrives.
        setCurrentTime(timestamp);
        stopCurrentOperation();
        timeline.completeUpdate();
        startUpdate();

        // Requests one frame at the timestamp and retries the request up to three times on error.
        // It decodes the MJPEG frame on the computation scheduler, pairs the bitmap with the
        // frame's UTC time, and delivers the pair on the main thread. The subscription is added to
        // compositeDisposable so that destroy cancels it.
        playerSbn = App.getClient().media(videoStreamId).frame(videoSize, timestamp, storageId)
                .retry(3).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(videoFrame -> Observable.zip(
                        Decoder.decodeMjpeg(videoFrame).subscribeOn(Schedulers.computation()),
                        Observable.just(videoFrame.getDateUtc()), Pair::new))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                .subscribe(pair -> {
                    logTimestamp("show videoFrame at", timestamp);
                    timeline.completeUpdate();
                    completeUpdate();
                    setCurrentTime(pair.second);
                    setMiniature(pair.first.getBitmap());
                    // When seeking during playback, streaming resumes from the frame's time,
                    // because play reads the time that was just set; when stopped, only the
                    // miniature is shown.
                    if (playerState == PlayerState.PLAYING) play();
                }, throwable -> {
                    // Both spinners are stopped on failure too, so the views do not stay in the
                    // loading state.
                    timeline.completeUpdate();
                    completeUpdate();
                    onError(-1, throwable.toString());
                });
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();
        // Position updates from the server start only once video is actually playing.
        startAskCurrentTime();
    }

    @Override
    protected void onError(int code, String description) {
        super.onError(code, description);
        // After a VLC stop or a time stream failure, playback is rebuilt from the stored time:
        // stop cancels everything, then play reconnects.
        if (code == VLC_ERROR_STOP || code == SSE_ERROR) {
            stop();
            this.play();
        }
    }

    @Override
    public void saveState() {
        super.saveState();
        // A new Bundle replaces any state restored earlier; it holds only the archive time and the
        // playing flag.
        savedState = new Bundle();
        savedState.putLong(ARG_LAST_TIME, time);
        savedState.putBoolean(ARG_IS_PLAYING, isPlaying());
        logTimestamp("saved archive time", time);
    }

    @Override
    public void restoreState() {
        super.restoreState();
        if (savedState != null) {
            // If the key is missing, the current time is kept as the fallback.
            long lastTime = savedState.getLong(ARG_LAST_TIME, time);
            boolean isPlaying = savedState.getBoolean(ARG_IS_PLAYING, false);
            setCurrentTime(lastTime);
            // A saved time of zero ends up here as time 0, so the player jumps to the end of the
            // archive instead of seeking to the epoch.
            if (time > 0) {
                logTimestamp("restored archive time", time);
                timeline.setIsPlaying(isPlaying);
                // A session that was playing resumes streaming; otherwise seekTo shows the frame
                // at the saved time.
                if (isPlaying) this.play();
                else seekTo(time);
            } else {
                // if we lost saved time, load last archive interval
                timelineCallback.onLastInterval();
            }
        } else {
            // if we lost saved time, load last archive interval
            timelineCallback.onLastInterval();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedState != null) {
            // The archive state is copied into the system bundle only after saveState has filled
            // savedState.
            savedInstanceState.putAll(savedState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only stores the bundle; restoreState applies it later.
        savedState = savedInstanceState;
    }

    private void startAskCurrentTime() {
        Timber.d("feix startAskCurrentTime");
        stopAskCurrentTime();
        Camera camera = App.getClient().cameraById(videoStreamId);
        if (camera == null) {
            onError(0, "unknown camera");
            return;
        }

        // Starting from epoch zero means the first valid server time is always accepted.
        lastTime = AxxonNextDateTime.from(0L);
        // The pattern pulls the timestamp text out of each server message.
        final Pattern regexpTimePattern = Pattern.compile(AxxonNextDateTime.regexpPattern);
        askCurrentTimeSbn = App.getClient()
                .archive(storageId).time(camera.uuid, videoStreamId)
                .retry(3, error -> {
                    Timber.e(error);
                    return true;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(s -> {
                    // data:"time\":\"20171226T123800\",\"u
                    Matcher matcher = regexpTimePattern.matcher(s);
                    // A message without a timestamp ends the stream with an error, which is
                    // reported with SSE_ERROR and so restarts playback.
                    if (!matcher.find()) {
                        throw new Exception(String.format("unknown sse timestamp data: %s", s));
                    }
                    String value = s.substring(matcher.start(), matcher.end());
                    return new AxxonNextDateTime(value);
                })
                .subscribe(time -> {
                    // Only strictly newer times move the position, so repeated or out of order
                    // messages never move the timeline backwards.
                    if (time.getDateUtc() > lastTime.getDateUtc()) {
                        setCurrentTime(time.getDateUtc());
                        lastTime = time;
                    }
                }, error -> {
                    Timber.e(error, "error asking timestamps");
                    onError(SSE_ERROR, error.getMessage());
                });
    }

    private void stopAskCurrentTime() {
        if (askCurrentTimeSbn != null && !askCurrentTimeSbn.isDisposed()) {
            Timber.d("feix stopAskCurrentTime");
            askCurrentTimeSbn.dispose();
        }
    }

    private void stopCurrentOperation() {
        if (playerSbn != null && !playerSbn.isDisposed()) {
            playerSbn.dispose();
        }
    }

    private void logTimestamp(String title, long date) {
        // The timestamp is logged in the date format of the connected server kind; other kinds log
        // nothing.
        if (App.getClient().serverKind() == ServerKind.AxxonNext)
            Timber.d("%s %s", title, new AxxonNextDateTime(date).toString());
        if (App.getClient().serverKind() == ServerKind.Intellect)
            Timber.d("%s %s", title, new IntellectDateTime(date).toString());
    }

    private void setCurrentTime(long time) {
        Timber.d("currentTime is %s", new AxxonNextDateTime(time).toLocalDateTimeString());
        // A time of -1 leaves the timeline and loader at their previous position.
        if (time == -1) return;
        this.time = time;
        // Every accepted time goes to both the timeline and the loader, which keeps their
        // positions equal.
        timeline.update(new UpdateArchiveDateTimeEvent(time));
        archiveIntervalsLoader.updateCurrentPosition(time);
    }

    @Override
    protected String getPlayingMethodHint() {
        return "FFMPEG (MP4)\n";
    }

    /**
     * Has to be called before setVideoStream, which registers the callback on this timeline.
     */
    void setTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    /**
     * Turns Timeline actions into player operations. Each navigation action starts the timeline
     * spinner, asks the loader for a position on the io scheduler, and calls seekTo on the main
     * thread. Subscriptions go into compositeDisposable, and on error the spinner is stopped and
     * the error is reported.
     */
    private class TimelineCallback implements Timeline.Callback {

        @Override
        @SuppressLint("CheckResult")
        public void onFirstInterval() {
            timeline.startUpdate();
            archiveIntervalsLoader.depth()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                    .subscribe(archiveDepth -> {
                                // Jumps to the start of the archive depth.
                                seekTo(archiveDepth.getBeginDateUtc());
                            },
                            error -> {
                                onError(-1, parentView.getContext().getString(R.string.failed_to_navigate_to_archive_begin));
                                timeline.completeUpdate();
                            });
        }

        @Override
        @SuppressLint("CheckResult")
        public void onPrevInterval() {
            timeline.startUpdate();
            // The loader emits the previous interval's timestamp, which goes straight to seekTo.
            archiveIntervalsLoader.prev()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                    .subscribe(
                            PlayerArchiveVLC.this::seekTo,
                            error -> {
                                onError(-1, parentView.getContext().getString(R.string.failed_to_navigate));
                                timeline.completeUpdate();
                            });
        }

        @Override
        public void onPlay() {
            // The start point is taken from the timeline; Preconditions fails if it is zero, since
            // play would have no position.
            time = timeline.getDatetime();
            Preconditions.checkIsTrue(time != 0, "date time was not set");
            PlayerArchiveVLC.this.play();
        }

        @Override
        public void onStopPlay() {
            stop();
            timeline.completeUpdate();
        }

        @Override
        @SuppressLint("CheckResult")
        public void onNextInterval() {
            timeline.startUpdate();
            // The loader emits the next interval's timestamp, which is then passed to seekTo.
            archiveIntervalsLoader.next()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                    .subscribe(timestamp -> seekTo(timestamp),
                            error -> {
                                onError(-1, parentView.getContext().getString(R.string.failed_to_navigate));
                                timeline.completeUpdate();
                            });
        }

        @SuppressLint("CheckResult")
        @Override
        public void onLastInterval() {
            timeline.startUpdate();
            // Retries the depth request twice and then jumps to its end; restoreState also uses
            // this when no saved time exists.
            archiveIntervalsLoader.depth(true)
                    .retry(2)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                    .subscribe(
                            archiveDepth -> {
                                Timber.d("archiveDepth.isEmpty %s", String.valueOf(archiveDepth.isEmpty()));
                                seekTo(archiveDepth.getEndDateUtc());
                            },
                            (error) -> {
                                onError(-1, parentView.getContext().getString(R.string.failed_to_navigate_to_archive_end));
                                timeline.completeUpdate();
                            });
        }

        @Override
        public void onChangeSpeed(int speed) {
            // The speed is always stored, but only a playing player is restarted so the new URL
            // carries it; a stopped player uses it on the next play.
            PlayerArchiveVLC.this.speed = speed;
            if (PlayerArchiveVLC.this.isPlaying()) {
                PlayerArchiveVLC.this.stop();
                PlayerArchiveVLC.this.play();
            }
        }

    }

}
