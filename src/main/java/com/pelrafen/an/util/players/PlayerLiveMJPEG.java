/*
 * Plays a camera's live video as MJPEG frames drawn into an image view, plus live audio.
 * setVideoStream picks a continuous stream or repeated snapshots, and links a freeze detector
 * whose reports call play(). play() starts the video and audio subscriptions, each tracked in its
 * own disposable and in compositeDisposable. The first video frame switches the state from
 * PREPARING to PLAYING and starts the detector, and each shown frame resets the detector's timer.
 */
package com.pelrafen.an.util.players;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.pelrafen.an.App;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.util.Preconditions;
import com.pelrafen.an.util.Startable;
import com.pelrafen.an.util.video.BitmapVideoFrame;
import com.pelrafen.an.util.video.VideoFreezeDetector;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class PlayerLiveMJPEG extends PlayerBaseMjpeg {


    private VideoFreezeDetector freezeDetector = new VideoFreezeDetector();

    private boolean useLiveStream;

    @Override
    @SuppressLint("CheckResult")
    public void setVideoStream(@NonNull VideoStreamInfo videoStreamInfo, String cameraName) {
        super.setVideoStream(videoStreamInfo, cameraName);

        Timber.i("⚫ INIT %s [%s]", getClass().getSimpleName(), this.cameraName);

        // Live MJPEG is used whenever RTSP is enabled; otherwise the prefLiveStream preference
        // decides, defaulting to true when unset.
        useLiveStream = isRtspEnabled
                || App.getInstance().getPreferences().load("prefLiveStream", true);

        // The timeout must be set before the detector's start(), which reads it. With 60 s the
        // detector polls every 30 s, so a stall is reported 60 to 90 s after the last frame.
        // Freeze reports are handled on the main thread. The subscription joins
        // compositeDisposable, so it is torn down with the player.
        freezeDetector.setFreezeTimeoutSeconds(60);
        freezeDetector.observeFreezes()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                .subscribe(aBoolean -> play(), throwable -> Timber.e(throwable, "error in freeze detection"));

        showSnapshot();
    }

    @Override
    public void init(ViewGroup videoContainer) {
        super.init(videoContainer);

        Preconditions.checkIsTrue(imageView != null, "error initialisation LivePlayerMJPEG");

        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(null);
    }

    @Override
    public void play() {
        // Ignores calls while a stream is connecting or already running.
        if (getPlayerState() == PlayerState.PLAYING || getPlayerState() == PlayerState.PREPARING)
            return;
        super.play();


        // PREPARING lasts until the first video frame arrives, and it blocks reentry through the
        // guard above.
        playerState = PlayerState.PREPARING;

        playVideo();
        playAudio();
    }

    @Override
    @SuppressLint("CheckResult")
    protected void playVideo() {
        final String threadName = cameraName + "-play";

        Observable<BitmapVideoFrame> stream = useLiveStream
                ? mjpegUtils.liveStream(videoSize, targetFps)
                : mjpegUtils.snapshotStream(videoSize, targetFps);

        // Drops any earlier video subscription, so only one frame stream feeds the view.
        sbnVideoPlaying.dispose();

        // The thread naming runs on the io thread because it sits upstream of subscribeOn. If no
        // frame arrives for 15 s, or the source fails, onError(-1, ...) is reported and retryWhen
        // resubscribes after 5 s, for every failure. Frames are then delayed 30 ms and delivered
        // on the main thread.
        stream
                .doOnSubscribe(disposable -> Thread.currentThread().setName(threadName))
                .subscribeOn(Schedulers.io())
                .timeout(15, TimeUnit.SECONDS)
                .doOnError(e -> onError(-1, e.getMessage()))
                .retryWhen(throwableObservable -> throwableObservable.delay(5, TimeUnit.SECONDS))
                .delay(30, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    sbnVideoPlaying = disposable;
                    compositeDisposable.add(sbnVideoPlaying);
                })
                .subscribe(bitmapVideoFrame -> {
                    // On the first frame of a session, the frame is cached as the snapshot if none
                    // exists, the state becomes PLAYING, and onVideoStart starts the freeze
                    // detector.
                    if (getPlayerState() != PlayerState.PLAYING) {
                        if (getCachedSnapshot() == null)
                            cachedSnapshot = bitmapVideoFrame.getBitmap();
                        playerState = PlayerState.PLAYING;
                        onVideoStart();
                    }

                    showVideoFrame(bitmapVideoFrame);

                }, e -> {
                    onError(-1, e.getMessage());
                    Preconditions.checkMainThread();
                });
    }

    @Override
    protected void playAudio() {
        if (mute)
            return;
        final Startable startable = new Startable();

        // Microphone id mapped to this camera's stream id; Map.get gives null for an unmapped
        // camera.
        String audioId = App.getClient().camerasVsMic().get(videoStreamId);

        sbnAudioPlaying.dispose();

        // The listener gets onAudioStart on the first audio frame, as flagged by the Startable.
        // Disposing the subscription stops the audio player, and errors are only logged.
        App.getClient().media(videoStreamId).audioInLive(audioId)
                .subscribeOn(Schedulers.io())
                .doOnNext(aFrame -> {
                    if (startable.isFirstRun())
                        listener.onAudioStart(this);
                })
                .doOnDispose(() -> stopPlayAudio())
                .doOnSubscribe(disposable -> {
                    sbnAudioPlaying = disposable;
                    compositeDisposable.add(disposable);
                })
                .subscribe(aFrame -> audioPlayer.playSamples(aFrame.getAudioBytes()),
                        e -> Timber.d(e, "audioframe error"));
    }

    @Override
    public void stop() {
        super.stop();
        // Stops freeze polling, so a stopped player gets no freeze-triggered play().
        freezeDetector.stop();
        onStop();
    }

    @Override
    public void destroy() {
        imageView.setVisibility(View.GONE);

        super.destroy();
    }

    @Override
    public void showSnapshot() {
        super.showSnapshot();

        // Only one snapshot request runs at a time. The cached bitmap is shown at subscription and
        // is then replaced by each fetched frame; errors are only logged.
        if (getSnapshotSbn.isDisposed()) {
            getSnapshotSbn = getSnapshot()
                    .doOnSubscribe(disposable -> imageView.setImageBitmap(getCachedSnapshot()))
                    .doOnNext(bitmapVideoFrame -> imageView.setImageBitmap(bitmapVideoFrame.getBitmap()))
                    .subscribe(frame -> {
                    }, e -> Timber.e("error get snapshot"));
        }
    }

    @Override
    public void showCachedSnapshot() {
        if (getCachedSnapshot() != null) {
            imageView.setImageBitmap(getCachedSnapshot());
        }
    }

    @Override
    protected void showVideoFrame(BitmapVideoFrame bitmapVideoFrame) {
        super.showVideoFrame(bitmapVideoFrame);
        freezeDetector.alive();
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();
        // Freeze watching starts only after the first frame, so the initial connection time is not
        // counted as a stall.
        freezeDetector.start();
    }

}
