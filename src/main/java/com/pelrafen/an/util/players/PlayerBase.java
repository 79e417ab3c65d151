/*
 * Holds the state, view wiring and lifecycle shared by camera players that subclasses build on.
 * init must run first to bind the parent view, progress wheel and FPS label; setVideoStream then
 * records the stream, storage and display name. playerState moves between the PlayerState values
 * in stop, onStop, onError and destroy, and a single PlayerListener hears of snapshot, start, stop
 * and error events. Subscriptions collect in compositeDisposable and are cleared by destroy, while
 * getSnapshot loads, decodes and caches one frame.
 */
package com.pelrafen.an.util.players;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrafen.an.App;
import com.pelrafen.an.Constants;
import com.pelrafen.an.R;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.storage.SingleCameraFps;
import com.pelrafen.an.util.Preconditions;
import com.pelrafen.an.util.video.BitmapVideoFrame;
import com.pelrafen.an.util.video.Decoder;
import com.pelrafen.an.util.video.FrameRateCalculator;
import com.kenumir.materialsettings.storage.StorageInterface;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public abstract class PlayerBase {
    /**
     * Format names that subclasses pass to the media URL builders.
     */
    protected static final String MJPEG = "mjpeg";
    protected static final String MP4 = "mp4";

    protected PlayerState playerState = PlayerState.UNINITIALISED;

    protected String videoStreamId;
    protected String cameraName;
    protected String storageId;
    protected TextView fpsView;
    protected PlayerListener listener;
    protected Bitmap cachedSnapshot;
    /**
     * Starts as an already disposed handle, so stopLoadingSnapshot can call dispose before any
     * snapshot is requested.
     */
    protected Disposable getSnapshotSbn = Disposables.disposed();
    protected final FrameRateCalculator frameRateCalculator = new FrameRateCalculator();
    /**
     * Player-specific state that subclasses fill in saveState and apply in restoreState.
     */
    protected Bundle savedState = null;

    protected ViewGroup parentView = null;
    protected ProgressWheel progress_wheel = null;

    protected int retries = Constants.networkRetryCount;
    /**
     * Requested frame size, kept a multiple of 16 by setVideoSize; getSnapshot turns zero into
     * 240.
     */
    protected int videoSize = 240;
    protected boolean mute = true;
    protected float targetFps = SingleCameraFps.NORMAL.Value;
    protected boolean isRtspEnabled = true;
    protected boolean prefFpsVisible = false;
    protected ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    /**
     * Keys under which the last time and the playing flag are stored in savedState.
     */
    String ARG_LAST_TIME = "ARG_LAST_TIME";
    String ARG_IS_PLAYING = "ARG_IS_PLAYING";

    /**
     * Subscriptions that must end with the player; destroy clears them, and clear leaves the
     * container usable again.
     */
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();
    protected boolean isDewarp = false;


    public void init(ViewGroup view) {
        this.parentView = view;
        // Looks up the progress wheel and FPS label inside the container; the label is shown only
        // if the prefCountFps preference is on, which it is not by default.
        progress_wheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        fpsView = (TextView) view.findViewById(R.id.tv_fps);

        StorageInterface preferences = App.getInstance().getPreferences();
        prefFpsVisible = preferences.load("prefCountFps", Boolean.valueOf(false));
        if (fpsView != null) {
            fpsView.setVisibility(prefFpsVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setVideoStream(@NotNull VideoStreamInfo videoStreamInfo, String storageId) {
        Timber.i("feix setVideoStream: %s, storageId: %s", videoStreamInfo.info.toString(), storageId);
        // Requires init first, since parentView is set there.
        Preconditions.checkNotNull(parentView);
        Preconditions.checkNotNull(videoStreamInfo);
        videoStreamId = videoStreamInfo.id;
        this.storageId = storageId;
        // The display name falls back to the stream id when there is no client or the camera is
        // unknown.
        cameraName = videoStreamId;
        if (App.hasClient()) {
            Camera camera = App.getClient().cameraById(videoStreamId);
            if (camera != null) cameraName = camera.name;
        }
    }

    protected void startUpdate() {
        progress_wheel.spin();
    }

    protected void completeUpdate() {
        progress_wheel.stopSpinning();
    }

    protected void setProgress(float progress) {
        // Progress comes in percent, while the wheel takes a fraction, so 50 becomes 0.5.
        progress_wheel.setProgress(progress / 100f);
    }

    public void play() {
        startUpdate();
    }

    public void stop() {
        playerState = PlayerState.STOPPED;
        stopLoadingSnapshot();
        if (fpsView != null) fpsView.setText("");
    }

    public void destroy() {
        stopLoadingSnapshot();
        playerState = PlayerState.UNINITIALISED;
        // All player subscriptions are disposed first; the cached bitmap is then recycled to free
        // its pixels, and the reference is dropped.
        compositeDisposable.clear();
        if (getCachedSnapshot() != null) {
            getCachedSnapshot().recycle();
            cachedSnapshot = null;
        }
        onDestroy();
    }

    public abstract void setMute(boolean mute);

    public void seekTo(long timestamp) {
    }

    public Bitmap getCachedSnapshot() {
        return cachedSnapshot;
    }

    public void showCachedSnapshot() {
    }

    public void showSnapshot() {
    }

    public PointF getContentSize() {
        return new PointF();
    }

    public String getCameraName() {
        return cameraName;
    }

    public String getCameraId() {
        return videoStreamId;
    }

    public abstract boolean isWithSound();

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        // PREPARING counts as playing, so a player that is still connecting is treated as active
        // by restart logic such as a speed change.
        return getPlayerState() == PlayerState.PLAYING || getPlayerState() == PlayerState.PREPARING;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setRtspEnabled(boolean rtspEnabled) {
        isRtspEnabled = rtspEnabled;
    }

    public void setVideoSize(int videoSize) {
        // Rounds down to a multiple of 16, so 250 becomes 240; the cached snapshot is dropped
        // because it has the old size.
        this.videoSize = videoSize - videoSize % 16;
        cachedSnapshot = null;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setTargetFps(float targetFps) {
        this.targetFps = targetFps;
    }

    public void setDewarpEnabled(boolean enabled) {
        this.isDewarp = enabled;
    }

    public void saveState() {
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Timber.i("<- save state %s [%s]", getClass().getSimpleName(), getCameraName());
        }
    }

    public void restoreState() {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Timber.i("-> restore state %s [%s]", getClass().getSimpleName(), getCameraName());
        }
    }

    protected void onVideoStart() {
        Timber.d("▶ PLAY %s", getCameraName());
        completeUpdate();
        if (listener != null) {
            listener.onVideoStart(this);
        }
    }

    protected void onSnapshotShown() {
        if (listener != null) {
            listener.onSnapshotShown(this);
        }
    }

    protected void onStop() {
        Timber.d("◼ STOP %s", getCameraName());
        // The listener hears onPlayerStop only on the change into STOPPED, never twice in a row.
        if (playerState == PlayerState.STOPPED) return;
        playerState = PlayerState.STOPPED;
        cachedSnapshot = null;
        if (listener != null) {
            listener.onPlayerStop(PlayerBase.this);
        }
    }

    abstract protected String getPlayingMethodHint();

    protected void onError(int code, String description) {
        Timber.e("⚠ ERROR [%s] %s", getCameraName(), description);
        // Every error is logged, but the listener hears of it only on the change into ERROR;
        // further errors stay silent until the state changes.
        if (playerState == PlayerState.ERROR) return;
        playerState = PlayerState.ERROR;
        if (listener != null) {
            listener.onPlayerError(this, code, description);
        }
    }

    protected void onDestroy() {
        Timber.d("X DESTROY %s", getCameraName());
    }

    public interface PlayerListener {
        void onSnapshotShown(PlayerBase player);

        void onVideoStart(PlayerBase player);

        void onAudioStart(PlayerBase player);

        void onPlayerStop(PlayerBase player);

        void onPlayerError(PlayerBase player, int code, String error);

    }

    /**
     * Empty handlers, so a caller overrides only the events it needs.
     */
    public static class SimplePlayerListener implements PlayerListener {
        @Override
        public void onSnapshotShown(PlayerBase player) {
        }

        @Override
        public void onVideoStart(PlayerBase player) {
        }

        @Override
        public void onAudioStart(PlayerBase player) {
        }

        @Override
        public void onPlayerStop(PlayerBase player) {
        }

        @Override
        public void onPlayerError(PlayerBase player, int code, String error) {
        }

    }

    public enum PlayerState {
        UNINITIALISED,
        PREPARING,
        PLAYING,
        STOPPED,
        ERROR
    }

    protected void stopLoadingSnapshot() {
        getSnapshotSbn.dispose();
    }

    /**
     * Returns a cold Observable, so nothing is fetched until it is subscribed. The download runs
     * on the download executor and decoding on the decode executor, with two retries. The first
     * decoded frame is cached and announced on the main thread, and errors are logged and passed
     * on.
     */
    protected Observable<BitmapVideoFrame> getSnapshot() {
        if (!App.hasClient()) return Observable.error(new Exception("has no client"));
        // A size of zero is replaced with the default of 240 before the request.
        if (videoSize == 0) videoSize = 240;
        return App.getClient()
                .media(videoStreamId)
                .snapshotStream(videoSize, 1.0f)
                .subscribeOn(Schedulers.from(App.getDownloadExecutor()))
                .observeOn(Schedulers.from(App.getDecodeExecutor()))
                .retry(2)
                .flatMap(videoFrameMjpeg -> Decoder.decodeMjpeg(videoFrameMjpeg))
                .take(1)
                .doOnSubscribe(disposable -> Timber.d("\tload snapshot [%s]", getCameraName()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(bitmapVideoFrame -> {
                    Timber.d("⌛ snapshot [%s]", getCameraName());
                    cachedSnapshot = bitmapVideoFrame.getBitmap();
                    onSnapshotShown();
                })
                .doOnError(throwable -> {
                    Timber.e("⚠ error get snapshot [%s], %s", getCameraName(), throwable.getMessage());
                });
    }
}
