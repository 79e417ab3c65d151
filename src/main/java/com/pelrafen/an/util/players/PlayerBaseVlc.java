/*
 * Base for players that render through libVLC onto a VlcVideoView added inside the camera
 * container. init adds that view and a layout listener, creates a MediaPlayer and attaches this
 * class as both surface callback and video layout listener. MediaPlayer events drive the state:
 * Opening starts the progress UI, Buffering reports progress, Playing calls onVideoStart, which
 * starts polling playback stats into fpsView and hides the snapshot thumbnail, and EndReached or
 * an error call onError. Whenever libVLC reports a new video geometry, or the container is laid
 * out again, updateVideoSurfaces resizes the view and its frame according to CURRENT_SIZE. init
 * must run before play, stop and destroy, which use the holder, player and views it sets up.
 */
package com.pelrafen.an.util.players;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.util.ViewUtil;
import com.pelrafen.an.view.VlcVideoView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import timber.log.Timber;

public abstract class PlayerBaseVlc extends PlayerBase
        implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {

    //
    //  variables
    //
    protected static final int VLC_ERROR_STOP = 123;
    /**
     * Sizing modes that updateVideoSurfaces chooses between through CURRENT_SIZE.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;

    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    /**
     * Static, so the sizing mode is shared by every player instance.
     */
    private static int CURRENT_SIZE = SURFACE_BEST_FIT;

    protected ViewGroup mVideoSurfaceFrame = null;
    protected VlcVideoView mVideoView = null;
    /**
     * Holds the stats polling started by startAskingInfo; it starts out disposed so stopAskingInfo
     * can be called at any time.
     */
    protected Disposable askingVideoInfo = Disposables.disposed();
    protected Disposable screnshotmode = Disposables.disposed();
    private SurfaceHolder holder = null;
    /**
     * displayedPictures value from the previous stats tick; the difference to the next value gives
     * the frames shown in one interval.
     */
    private int lastImagesShown = 0;
    /**
     * Latest buffering percentage above 1, set back to 0 once buffering reaches 100; it lets the
     * stats label show buffering while no frames arrive.
     */
    private float buffering;
    private ImageView imageView;
    protected MediaPlayer mMediaPlayer;
    protected boolean useRTSP;
    /**
     * Video geometry reported by onNewVideoLayout; all values stay 0 until the first report, and
     * updateVideoSurfaces then simply fills the container.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;
    private final Handler mHandler = new Handler();
    /**
     * Number of stats ticks per second: with 2 the interval is 500 ms and frame counts per tick
     * are doubled to get fps.
     */
    private float divider = 2;

    //
    //  Override methods
    //
    @Override
    public void init(ViewGroup frame) {
        super.init(frame);
        mVideoSurfaceFrame = frame.findViewById(R.id.camera_image_container);
        imageView = frame.findViewById(R.id.cameraImage);

        // The view is created and added only once per player, so calling init again does not stack
        // extra views or layout listeners.
        if(mVideoView == null) {
            mVideoView = new VlcVideoView(frame.getContext());
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            frameLayoutParams.gravity = Gravity.CENTER;
            @ColorInt int bgColor = ViewUtil.getThemeColorByAttr(frame.getContext(),
                    android.R.attr.colorBackground);
            mVideoView.setBackgroundColor(bgColor);

            holder = mVideoView.getHolder();

            mVideoSurfaceFrame.addView(mVideoView, 0, frameLayoutParams);

            mVideoSurfaceFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // One Runnable instance lets removeCallbacks drop a pending update, so a burst of
                // layout changes leads to a single resize.
                private final Runnable mRunnable = () -> updateVideoSurfaces();

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only a real change of bounds triggers a resize, because updateVideoSurfaces
                    // itself sets layout params and would otherwise keep re-triggering.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            });
        }

        // A new MediaPlayer is created on each init and hooked up to the event listener and the
        // video output below.
        mMediaPlayer = new MediaPlayer(App.libVLC);
        mMediaPlayer.setEventListener(new MediaPlayerEventListener());
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.addCallback(this);
        vlcVout.setVideoView(mVideoView);
        // Passing this registers the class as OnNewVideoLayoutListener, which is what feeds
        // onNewVideoLayout.
        vlcVout.attachViews(this);
    }

    @Override
    public void setVideoStream(@NonNull VideoStreamInfo videoStreamInfo, String resolution) {
        super.setVideoStream(videoStreamInfo, resolution);

        useRTSP = App.getInstance().getUseRTSP();
        setVideoSize(videoStreamInfo.info.width);
        showSnapshot();
    }

    @Override
    public void play() {
        super.play();
        if (getPlayerState() == PlayerState.PLAYING || getPlayerState() == PlayerState.PREPARING) stop();
        // Set after the possible stop, so the player always enters PREPARING until the Playing
        // event moves it to PLAYING.
        playerState = PlayerState.PREPARING;
        // Uses the holder obtained in init, so init must have run first.
        holder.setKeepScreenOn(true);
    }

    //
    //  VLC activity
    //
    private void startAskingInfo(){
        Timber.d("startAskingInfo");
        // Without an fps label the stats are not polled at all.
        if(fpsView == null) return;
        fpsView.setVisibility(prefFpsVisible ? View.VISIBLE : View.GONE);
        lastImagesShown = 0;
        // Ticks every round(1000 / divider) ms and skips ticks while no MediaPlayer exists; the
        // subscription is also added to compositeDisposable for bulk disposal.
        askingVideoInfo = Observable.interval(Math.round(1000/divider), TimeUnit.MILLISECONDS)
                .filter(aLong -> mMediaPlayer != null)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                .map(aLong -> (long)(aLong / divider)).subscribe(aLong -> {
                    StringBuilder sb = new StringBuilder();
                    Media media = mMediaPlayer.getMedia();
                    Media.Stats stats = media.getStats();
                    // Releases the Media reference obtained from getMedia once its stats have been
                    // read.
                    media.release();
                    if(stats == null) return;

                    // Example with divider 2: displayedPictures going from 30 to 42 between ticks
                    // gives delta 12 and a label of "24 fps".
                    int delta = stats.displayedPictures - lastImagesShown;
                    lastImagesShown = stats.displayedPictures;
                    // A stalled picture count while buffering is known shows the buffering
                    // percentage instead of "0 fps".
                    if(delta == 0 && buffering > 0) sb.append(String.format("buffering %.1f%%\n", buffering));
                    else {
                        sb.append(Math.round(delta * divider));
                        sb.append(" fps\n"); }

                    if(stats.inputBitrate > 0) {
                        // The inputBitrate stat is multiplied by 8,000,000 before being formatted
                        // as a readable size per second.
                        sb.append(StringUtils.readableFileSize(Math.round(stats.inputBitrate * 1000000 * 8)));
                        sb.append("/sec\n"); }

                    if(stats.readBytes > 0) {
                        sb.append(StringUtils.readableFileSize(stats.readBytes));
                        sb.append("\n"); }

                    fpsView.setText(sb.toString());
                }, throwable -> Timber.e(throwable));
    }

    protected void stopAskingInfo(){
        Timber.d("stopAskingInfo");
        askingVideoInfo.dispose();
        if(fpsView != null) fpsView.setVisibility(View.GONE);
    }

    @Override
    protected void onVideoStart(){
        super.onVideoStart();
        playerState = PlayerState.PLAYING;
        mVideoView.setBackgroundColor(0);
        startAskingInfo();
        hideMiniature();
    }

    @Override
    protected void onStop(){
        super.onStop();
        stopAskingInfo();
    }

    @Override
    protected void onError(int code, String message){
        super.onError(code, message);
        stopAskingInfo();
    }

    @Override
    public void stop() {
        stopAskingInfo();
        try {
            // libVLC is only stopped while playing or preparing, and an IllegalStateException from
            // it is ignored so that the keep-screen-on flag and the base stop still run.
            if (mMediaPlayer != null && (PlayerState.PLAYING.equals(playerState) || PlayerState.PREPARING.equals(playerState))) {
                mMediaPlayer.stop();
            }
        } catch (IllegalStateException ignored) { }
        holder.setKeepScreenOn(false);
        super.stop();
    }

    @Override
    public void destroy() {
        // Removes the callbacks and detaches the views before releasing the player, undoing what
        // init attached.
        if (mMediaPlayer != null) {
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mMediaPlayer.release();
        }

        mVideoSurfaceFrame.removeView(mVideoView);
        super.destroy();
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        super.setScaleType(scaleType);
    }

    @Override
    public boolean isWithSound() {
        // Sound exists only once libVLC has found at least one audio track; before init or before
        // the stream is parsed this is false.
        return mMediaPlayer != null && mMediaPlayer.getAudioTracksCount() > 0;
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
        // Mute maps to volume 0 and unmute to full volume 100; without a player only the flag is
        // stored.
        if(mMediaPlayer != null) mMediaPlayer.setVolume(mute ? 0 : 100);
    }

    @Override
    public PointF getContentSize() {
        // Reports the measured size of the video view as sized by updateVideoSurfaces, not the
        // stream's pixel size.
        return new PointF(mVideoView.getMeasuredWidth(), mVideoView.getMeasuredHeight());
    }

    //
    //  Internal classes
    //
    class MediaPlayerEventListener implements MediaPlayer.EventListener {

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    float newBuffering = event.getBuffering();
                    Timber.d("onEvent: Buffering = %f", newBuffering);
                    // Values of 1 or less leave the stored progress alone; 45.0 shows 45 percent
                    // progress.
                    if (newBuffering > 1) {
                        buffering = newBuffering;
                        setProgress(newBuffering);
                    }
                    // At 100 the progress is shown, the stored value goes back to 0 so the stats
                    // label stops showing buffering, and the progress UI is completed.
                    if (newBuffering >= 100f) {
                        buffering = 0f;
                        completeUpdate();
                    }
                    break;
                case MediaPlayer.Event.Playing:
                    Timber.d("onEvent: Playing");
                    hideMiniature();
                    onVideoStart();
                    break;
                case MediaPlayer.Event.Paused:
                    Timber.d("onEvent: Paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    Timber.d("onEvent: Stopped");
                    break;
                case MediaPlayer.Event.EndReached:
                    Timber.d("onEvent: EndReached");
                    onError(VLC_ERROR_STOP, "VLC EndReached (error)");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Timber.d("onEvent: EncounteredError");
                    onError(0, "VLC EncounteredError");
                    break;
                case MediaPlayer.Event.MediaChanged:
                    Timber.d("onEvent: MediaChanged");
                    break;
                case MediaPlayer.Event.Opening:
                    Timber.d("onEvent: Opening");
                    startUpdate();
                    break;
                default:
                    break;
            }
        }
    }

    //
    //  Surfaces methods
    //
    protected void setMiniature(Bitmap bitmap) {
        // A null bitmap keeps whatever the thumbnail currently shows.
        if (bitmap == null)
            return;

        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bitmap);
    }

    protected void hideMiniature() {
        // Cancels any snapshot still loading so it cannot make the thumbnail visible again after
        // playback has started.
        stopLoadingSnapshot();
        imageView.setVisibility(View.GONE);
    }
    /**
     * Handle resize of the surface and the overlay
     */
    private void updateVideoSurfaces() {
        final int sw = mVideoSurfaceFrame.getMeasuredWidth();
        final int sh = mVideoSurfaceFrame.getMeasuredHeight();

        // A zero width or height means the container has not been measured yet; the next layout
        // change retries.
        if (sw * sh == 0) {
            Timber.e("Invalid surface size");
            return;
        }

        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        // Without a known video size the view and its frame fill the parent until onNewVideoLayout
        // reports the geometry.
        if (mVideoWidth * mVideoHeight == 0) {
            /* No video size known yet: fill the container */
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoView.setLayoutParams(lp);
            ViewGroup.LayoutParams parLp = mVideoSurfaceFrame.getLayoutParams();
            parLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            parLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(parLp);
            return;
        }

        // When the view fills its parent, libVLC's own aspect ratio and scaling are reset, leaving
        // placement to the layout params set below.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double dw = sw, dh = sh;
        final boolean isPortrait = mVideoSurfaceFrame.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Width and height are swapped when the measured shape disagrees with the device
        // orientation, so the fit is computed for the final orientation.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        double ar, vw;
        // Equal numerator and denominator, including 0/0, means square pixels; otherwise the
        // visible width is stretched by the sample aspect ratio, so 720x576 with 16/15 gives width
        // 768 and ratio 4:3.
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        final double density = dw / dh;
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                // Best fit keeps the whole picture: in a 1920x1080 frame (ratio 1.78) a 4:3 video
                // is limited by height and gets 1440x1080.
                if (density < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (density < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (density < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Uses the visible pixel size as is, with the width corrected by the sample aspect
            // ratio.
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
            case SURFACE_FIT_SCREEN:
                // The comparison is the reverse of best fit, so the picture fills the frame in
                // both directions and overflows in one.
                if (density >= ar)
                    dh = dw / ar; /* horizontal */
                else
                    dw = dh * ar; /* vertical */
                break;
            case SURFACE_FILL:
                // Fill keeps the container size, so the picture is stretched to it.
                break;
        }

        // Set display size
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        mVideoView.setLayoutParams(lp);

        // Set frame size (crop if necessary)
        lp = mVideoSurfaceFrame.getLayoutParams();
        // The frame takes the visible size rounded down, which crops the view's extra area.
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mVideoSurfaceFrame.setLayoutParams(lp);

        mVideoView.invalidate();
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Timber.d("onNewVideoLayout wh:%dx%d, vwh:%dx%d, sn %d, sd %d", width, height, visibleWidth, visibleHeight, sarNum, sarDen);
        // Stores the new geometry first because updateVideoSurfaces reads these fields.
        mVideoWidth = width; mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth; mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum; mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
        Timber.d("onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
        Timber.d("onSurfacesDestroyed");
    }
}
