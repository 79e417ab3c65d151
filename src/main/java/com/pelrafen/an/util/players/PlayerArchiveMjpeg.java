/*
 * Plays archived MJPEG video with archived audio, driven by a Timeline view. setVideoStream
 * creates the archive intervals loader, and init attaches a callback to a timeline that
 * setTimeline must already have supplied. The callback's navigation actions get a target time from
 * the loader and pass it to seekTo, which shows one frame and restarts playback if the player was
 * playing. Playback streams frames starting at the shared time field at the current speed, and
 * each frame moves time, the timeline and the loader position forward through setCurrentTime.
 */
package com.pelrafen.an.util.players;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.api.common.ArchiveIntervalsLoader;
import com.pelrafen.an.events.UpdateArchiveDateTimeEvent;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.intellect.IntellectDateTime;
import com.pelrafen.an.rx.RetryWithDelay;
import com.pelrafen.an.util.Preconditions;
import com.pelrafen.an.util.Startable;
import com.pelrafen.an.util.video.Decoder;
import com.pelrafen.an.view.Timeline;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * implementation of observable player with support of MJPEG archive
 */
public class PlayerArchiveMjpeg extends PlayerBaseMjpeg {

    /**
     * Supplied by setTimeline and required to be non-null by init; most methods dereference it
     * without a check, while stop tolerates null.
     */
    @Nullable
    private Timeline            timeline                = null;
    /**
     * Created in setVideoStream and again on each init; restoreState uses it to jump to the
     * archive end.
     */
    private Timeline.Callback   timelineCallback;
    @Nullable
    private ArchiveIntervalsLoader
                                archiveIntervalsLoader;

    /**
     * Archive range emitted by depth() when playVideo starts; its end is compared with frame times
     * to detect the end of the archive.
     */
    private TimeInterval        archiveDeph             = null;

    /**
     * player's time in UTC milliseconds
     */
    private long                time                    = 0;

    /**
     * archive playback speed
     */
    private int                 speed                   = 1;

    //region PlayerBaseMjpeg
    @Override
    public void setVideoStream(@NonNull VideoStreamInfo videoStreamInfo, String streamType) {
        super.setVideoStream(videoStreamInfo, streamType);

        Timber.i("⚫ INIT %s [%s]", this.getClass().getSimpleName(), cameraName);

        // One loader per stream id and stream type; while it is null, playVideo, setCurrentTime
        // and every navigation callback do nothing.
        archiveIntervalsLoader = App.getClient().archiveIntervals(videoStreamInfo.id, streamType);
        timelineCallback = new TimelineCallback();
    }

    @Override
    public void init(ViewGroup parentView) {
        super.init(parentView);

        // init must follow setTimeline, since the callback is attached to the timeline here.
        Preconditions.checkIsTrue(timeline != null, "add timeline to layout!");

        // Clears any frame left from an earlier session before the view is shown.
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.VISIBLE);

        // a fresh callback is attached to the timeline on every init
        timelineCallback = new TimelineCallback();
        timeline.setCallback(timelineCallback);
    }

    @Override
    public void play() {
        super.play();

        Preconditions.checkNotNull(mjpegUtils);

        // PREPARING until the first frame, so a stop while the stream starts still ends it.
        playerState = PlayerState.PREPARING;
        timeline.setIsPlaying(true);

        playVideo();
        playAudio();
    }

    @Override
    protected void playVideo() {
        // Cancels the previous video subscription so only one archive stream draws into imageView.
        sbnVideoPlaying.dispose();

        if (archiveIntervalsLoader == null) {
            return;
        }

        // The depth is requested first so that archiveDeph is set before any frame reaches the
        // end-of-archive check.
        archiveIntervalsLoader.depth()
                .flatMap(range -> {
                    archiveDeph = range;

                    return mjpegUtils.archiveStream(videoSize, time, speed, targetFps, storageId);
                })
                .subscribeOn(Schedulers.io())
                .timeout(15, TimeUnit.SECONDS)
                .doOnError(e -> Timber.d("error on " + Thread.currentThread().getName()))
                .retry()
                .filter(frame -> (frame != null && frame.getBitmap() != null))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> {
                    sbnVideoPlaying = subscription;
                    compositeDisposable.add(sbnVideoPlaying);
                })
                .subscribe(frame -> {
                    // The first frame moves the state from PREPARING to PLAYING, ends the
                    // timeline's update indicator and fires onVideoStart only once.
                    if (getPlayerState() != PlayerState.PLAYING) {
                        playerState = PlayerState.PLAYING;
                        timeline.completeUpdate();
                        onVideoStart();
                    }
                    setCurrentTime(frame.getDateUtc());

                    showVideoFrame(frame);

                    // Playback stops within 100 ms of the archive end: with an end of 1,000,000
                    // and a frame at 999,950, the difference 50 < 100 stops it.
                    if ( Math.abs(time - archiveDeph.getEndDateUtc()) < 100 ) {
                        Timber.d("end Of Archive Reached");
                        stop();
                        Toast.makeText(parentView.getContext(), R.string.endOfArchiveReached, Toast.LENGTH_SHORT).show();
                    }
                }, e -> {
                    Timber.d(e, "error on player");
                    timeline.completeUpdate(); // updating player state ui
                    onError(-1, e.toString());
                });
    }

    @Override
    protected void playAudio() {
        if (mute) return;

        String mic = App.getClient().camerasVsMic().get(videoStreamId);

        // A new Startable for each call, so onAudioStart fires for the first sample of each new
        // audio subscription.
        Startable startable = new Startable();

        sbnAudioPlaying.dispose();

        App.getClient().media(videoStreamId)
                .audioInArc(mic, time, time + TimeUnit.SECONDS.toMillis(31536000L))
                .subscribeOn(Schedulers.io())
                .doOnNext(origin -> {
                    if (startable.isFirstRun()) {
                        listener.onAudioStart(this);
                    }
                })
                .doOnDispose(() -> {
                    stopPlayAudio();
                })
                .doOnSubscribe(subscription -> {
                    sbnAudioPlaying = subscription;
                    compositeDisposable.add(sbnAudioPlaying);
                })
                .subscribe(frame -> {
                    audioPlayer.playSamples(frame.getAudioBytes());
                }, e -> {
                    Timber.d(e, "audioframe error");
                });
    }

    @Override
    public void seekTo(long timeInStreamingTimeZone) {

        // Non-positive times are ignored.
        if (timeInStreamingTimeZone <= 0) {
            return;
        }

        logTimestamp("navigate archive to", timeInStreamingTimeZone);

        // Both streams are cancelled before the frame request, so frames from the old position
        // cannot overwrite the new one.
        sbnAudioPlaying.dispose();// async, thread safety!
        sbnVideoPlaying.dispose();

        timeline.completeUpdate(); // updating player state ui
        // startUpdate is paired with completeUpdate in both subscriber branches below.
        startUpdate();

        // Fetches a single encoded frame at the target time, decodes it on the computation
        // scheduler and retries through RetryWithDelay(10, 1 s).
        App.getClient().media(videoStreamId)
                .frame(videoSize, timeInStreamingTimeZone, storageId)
                .subscribeOn(Schedulers.io())
                .flatMap(Decoder::decodeMjpeg)
                .subscribeOn(Schedulers.computation())
                .retryWhen(new RetryWithDelay(10, 1, TimeUnit.SECONDS))
                .filter(frame -> (frame != null && frame.getBitmap() != null))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> {
                    // Stored as the video subscription so a newer seek or play cancels this
                    // pending frame request.
                    sbnVideoPlaying = subscription;
                    compositeDisposable.add(sbnVideoPlaying);
                })
                .subscribe(frame -> {
                    setCurrentTime(frame.getDateUtc());
                    imageView.setImageBitmap(frame.getBitmap());
                    completeUpdate(); // updating player state ui
                    // A seek during playback keeps the PLAYING state, so play() restarts the
                    // stream from the time that setCurrentTime has just set.
                    if(playerState == PlayerState.PLAYING){
                        play();
                    }
                }, e -> {
                    completeUpdate(); // updating player state ui
                    // seekTo error handling
                    onError(-1, e.toString());
                });
    }

    @Override
    public void stop() {
        // Repeated stops on a stopped or uninitialised player reach neither super.stop nor the
        // listener.
        if (getPlayerState() == PlayerState.STOPPED
                || getPlayerState() == PlayerState.UNINITIALISED) {
            return;
        }

        super.stop();

        if (timeline != null) {
            timeline.completeUpdate();
            timeline.setIsPlaying(false);
        }

        if (listener != null) {
            listener.onPlayerStop(this);
        }
    }
    @Override
    public void destroy() {
        // Hides the frame view before the base class tears down.
        imageView.setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    public void saveState() {
        super.saveState();
        // savedState carries the last time and the playing flag; onSaveInstanceState copies it
        // into the outgoing bundle.
        savedState = new Bundle();
        savedState.putLong(ARG_LAST_TIME, time);
        savedState.putBoolean(ARG_IS_PLAYING, isPlaying());

        logTimestamp("saved archive time", time);
    }
    @Override
    public void restoreState() {
        super.restoreState();
        if (savedState != null) {
            // Falls back to the current time when the key is absent.
            long savedTime = savedState.getLong(ARG_LAST_TIME, time);
            boolean shouldPlay = savedState.getBoolean(ARG_IS_PLAYING, false);
            setCurrentTime(savedTime);
            // time is positive only if a positive time was saved or already held, because
            // setCurrentTime ignores non-positive values; otherwise the player goes to the archive
            // end.
            if(time > 0) {
                logTimestamp("restored archive time", time);
                timeline.setIsPlaying(shouldPlay);
                // A playing player resumes streaming, and a paused one shows a single frame at the
                // saved time.
                if(shouldPlay) {
                    play();
                } else {
                    seekTo(time);
                }
            } else {
                timelineCallback.onLastInterval();
            }
        } else {
            // nothing saved: navigate to the end of the archive
            timelineCallback.onLastInterval();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && savedState != null) {
            outState.putAll(savedState);
        }
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only stored here; restoreState applies it later.
        savedState = savedInstanceState;
    }

    private void logTimestamp(String logMessage, long timestamp) {
        // Formats the timestamp by server kind; other kinds log nothing.
        if (App.getClient().serverKind() == ServerKind.AxxonNext) {
            Timber.d("%s %s", logMessage, new AxxonNextDateTime(timestamp).toString());
        }
        if (App.getClient().serverKind() == ServerKind.Intellect) {
            Timber.d("%s %s", logMessage, new IntellectDateTime(timestamp).toString());
        }
    }

    /**
     * Turns timeline actions into player calls; each navigation action asks the loader for a
     * timestamp and seeks to it.
     */
    private class TimelineCallback implements Timeline.Callback {
        @Override
        public void onPlay() {
            // A timeline time of 0 means no position was chosen, so playback goes to the archive
            // end instead.
            time = timeline.getDatetime();

            if(time == 0) {
                onLastInterval();
            } else {
                play();
            }
        }

        @Override
        public void onStopPlay() {
            stop();
        }

        @SuppressLint("CheckResult")
        @Override
        public void onNextInterval() {
            if (archiveIntervalsLoader == null) {
                return;
            }

            // The timeline shows an update until seekTo completes it.
            timeline.startUpdate();

            // Added to compositeDisposable rather than sbnVideoPlaying, so a seek does not cancel
            // the lookup, but disposing the composite does.
            archiveIntervalsLoader.next()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> compositeDisposable.add(subscription))
                    .subscribe(i -> {
                        PlayerArchiveMjpeg.this.seekTo(i);
                    }, e -> {
                        // seekTo error handling
                        onError(-1,
                                parentView.getContext().getString(R.string.failed_to_navigate));
                    });
        }

        @SuppressLint("CheckResult")
        @Override
        public void onPrevInterval() {
            if (archiveIntervalsLoader == null) {
                return;
            }

            archiveIntervalsLoader.prev()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> compositeDisposable.add(subscription))
                    .subscribe(i -> {
                        PlayerArchiveMjpeg.this.seekTo(i);
                    }, e -> {
                        // seekTo error handling
                        onError(-1,
                                parentView.getContext().getString(R.string.failed_to_navigate));
                    });
        }

        @SuppressLint("CheckResult")
        @Override
        public void onLastInterval() {
            if (archiveIntervalsLoader == null) {
                return;
            }

            timeline.startUpdate();

            // Up to two resubscriptions on error, then the end of the returned range becomes the
            // seek target.
            archiveIntervalsLoader.depth(true)
                    .retry(2)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> compositeDisposable.add(subscription))
                    .subscribe(archiveDepth -> {
                        Timber.d("archiveDepth.isEmpty %s", String.valueOf(archiveDepth.isEmpty()));
                        PlayerArchiveMjpeg.this.seekTo(archiveDepth.getEndDateUtc());
                    }, e -> {
                        // seekTo error handling
                        onError(-1,
                                parentView.getContext().getString(R.string.failed_to_navigate_to_archive_end));
                    });
        }

        @SuppressLint("CheckResult")
        @Override
        public void onFirstInterval() {
            if (archiveIntervalsLoader == null) {
                return;
            }

            timeline.startUpdate();

            // Seeks to the beginning of the archive range.
            archiveIntervalsLoader.depth()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> compositeDisposable.add(subscription))
                    .subscribe(firstInterval -> {
                        PlayerArchiveMjpeg.this.seekTo(firstInterval.getBeginDateUtc());
                    }, e -> {
                        // seekTo error handling
                        onError(-1,
                                parentView.getContext().getString(R.string.failed_to_navigate_to_archive_begin));
                    });
        }

        @Override
        public void onChangeSpeed(int fps) {
            // playVideo reads speed when it requests the stream, so a playing player is restarted
            // to apply it; a stopped one uses it on its next play.
            PlayerArchiveMjpeg.this.speed = fps;
            if(isPlaying()) {
                stop();
                play();
            }
        }
    }

    // updates player time, timeline and the current position of the intervals loader
    private void setCurrentTime(long utcTimeMilliseconds) {
        // Times arriving before the loader exists, or times that are non-positive, leave time, the
        // timeline and the loader unchanged.
        if (archiveIntervalsLoader == null) {
            return;
        }

        if (utcTimeMilliseconds <= 0) {
            return;
        }

        this.time = utcTimeMilliseconds;
        timeline.update(new UpdateArchiveDateTimeEvent(utcTimeMilliseconds));
        // Updates the loader's position so that later next() and prev() requests are made after it
        // has moved.
        archiveIntervalsLoader.updateCurrentPosition(utcTimeMilliseconds);
    }

    /**
     * set timeline to show playback time, switch intervals and rewind archive
     */
    public void setTimeline(Timeline timeline) {
        // Must be called before init, which checks that a timeline is set.
        this.timeline = timeline;
    }
}
