/*
 * Drives one grid cell of a multi-camera view: the camera name, an offline overlay, a muted live
 * player, and a PTZ badge sized from the cell. The caller sets the camera with bind, starts or
 * stops video through setOnlineState or setIsVideoEnabled, supplies the telemetry check through
 * checkHasTelemetry, and tears down through recycled or onDetachedFromWindow. The stream lookup
 * and the telemetry check both go into longOperations, so one stopLongOperations call cancels
 * both. The player is built once in the constructor and reused for every camera bound later.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.OnlineState;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.util.players.PlayerBase;
import com.pelrafen.an.util.players.PlayerBuilder;
import com.mikepenz.iconics.view.IconicsTextView;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class CameraViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.progress_wheel)
    public ProgressWheel progress_wheel;
    @BindView(R.id.cameraName)
    public TextView title;
    @BindView(R.id.cameraDescription)
    public IconicsTextView description;
    @BindView(R.id.cameraImage)
    ImageView cameraImage;
    @BindView(R.id.ptzIndicator)
    public View ptzIndicator;
    @BindView(R.id.root)
    public ViewGroup rootView;
    @BindView(R.id.camera_image_container)
    FrameLayout cameraImageContainer;
    @BindView(R.id.layOffline)
    ViewGroup layOffline;
    private Unbinder unbinder;

    /**
     * Lower and upper bounds, in pixels, for the badge's side; setHasTelemetry clamps a quarter of
     * the cell's shorter side between them.
     */
    private final int minPtzBadgeSize;
    private final int maxPtzBadgeSize;

    private PlayerBase livePlayer;

    private String videoSourceId;
    private Camera camera;
    private boolean hasTelemetry = false;
    private CompositeDisposable longOperations = new CompositeDisposable();
    /**
     * Starts as an already-disposed instance, so the first dispose call needs no null check.
     */
    private Disposable gettingHasTelemetrySbn = Disposables.disposed();
    private Disposable gettingVideoStreams = Disposables.disposed();
    private boolean isVideoEnabled = false;

    /**
     * Only errors are logged; stop and start events are ignored.
     */
    private PlayerBase.PlayerListener playerListener = new PlayerBase.SimplePlayerListener() {
        @Override
        public void onPlayerError(PlayerBase player, int errormessageID, String reason) {
            Timber.d("onPlayerError: [%s] [%d]", player.getCameraName(), errormessageID);
        }

        @Override
        public void onPlayerStop(PlayerBase player) {
        }

        @Override
        public void onVideoStart(PlayerBase player) {
        }
    };

    public CameraViewHolder(View itemView) {
        super(itemView);

        unbinder = ButterKnife.bind(this, itemView);
        minPtzBadgeSize = (int) itemView.getContext().getResources()
                .getDimension(R.dimen.margin_m);
        maxPtzBadgeSize = (int) itemView.getContext().getResources()
                .getDimension(R.dimen.size_ms);
        // The badge size depends on the cell size, so a height change reapplies the last telemetry
        // result and resizes the badge.
        itemView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (top != oldTop || bottom != oldBottom) {
                setHasTelemetry(hasTelemetry);
            }
        });
        int columns = App.getInstance().getPreferences().load("prefMulticamColumns", Prefs.defaultMulticamColumns);
        int rows = App.getInstance().getPreferences().load("prefMulticamRows", Prefs.defaultMulticamRows);
        // Sparse grids get padding and dense ones do not: 3 columns by 4 rows gets margin_sx,
        // while 4 columns by 3 rows gets 0.
        int padding = (columns <= 3 || rows <= 2) ? (int) title.getContext()
                .getResources().getDimension(R.dimen.margin_sx) : 0;
        rootView.setPadding(padding, padding, padding, padding);
        // Lets code holding only the item view recover this holder.
        itemView.setTag(this);
        createPlayer();
    }

    public void bind(@NotNull Camera camera) {
        // Without a client the call returns early, so the previous camera and its running work
        // stay in place.
        if (!App.hasClient()) {
            return;
        }
        // Cancels the previous camera's stream lookup and telemetry check before the fields switch
        // to the new camera.
        stopLongOperations();

        this.camera = camera;
        videoSourceId = camera.id;
        // Resetting the flag means the next enable call passes the guard in
        // setIsVideoEnabledInternal and starts this camera's video.
        isVideoEnabled = false;
        hasTelemetry = false;

        title.setText(StringUtils.translateCameraName(camera.name, App.getInstance().getResources()));
        description.setText("");

        if (isVideoEnabled) {
            Timber.d("delayed start %s", camera.name);
            startVideo();
        }
    }

    private void createPlayer() {
        if (livePlayer != null) {
            // Any earlier player is stopped and destroyed before a new one replaces it in the
            // container.
            livePlayer.stop();
            livePlayer.destroy();
        }

        livePlayer = PlayerBuilder.createLivePlayerForMulticam();
        livePlayer.setRtspEnabled(false);
        livePlayer.setMute(true);
        livePlayer.setVideoSize(App.getInstance().getImageWidthMulticam());
        livePlayer.setTargetFps(App.getInstance().getFpsMulticam());
        livePlayer.setListener(playerListener);
        livePlayer.init(cameraImageContainer);

        // The stored value must be the exact name of an ImageView.ScaleType constant, because
        // valueOf throws IllegalArgumentException for any other string.
        String scaleType = App.getInstance().getPreferences().load("prefVideoScaleType", "FIT_CENTER");

        livePlayer.setScaleType(ImageView.ScaleType.valueOf(scaleType));
        // Measured width is 0 before the first layout, so the configured width is kept until it is
        // known.
        final int curWidth = cameraImageContainer.getMeasuredWidth();
        final int targetWidth = App.getInstance().getImageWidthMulticam();
        livePlayer.setVideoSize(curWidth > 0 ? Math.min(curWidth, targetWidth) : targetWidth);
    }

    private void startVideo() {
        // The earlier lookup is cancelled and removed from the composite without disposing
        // anything else, so only one lookup runs at a time.
        gettingVideoStreams.dispose();
        longOperations.delete(gettingVideoStreams);
        if (camera == null) {
            return;
        }
        // The name is captured now so the error log names the camera that was asked for, even if
        // another camera is bound before the lookup fails.
        String name = camera.name;
        // Takes the first stream whose info validates; if none does, firstOrError fails and the
        // failure is only logged, so the player keeps its snapshot.
        gettingVideoStreams = App.getClient().getVideoStreams(camera.id)
                .filter((vci) -> vci.info.validate())
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((vci) -> {
                    // From here on videoSourceId holds the stream's id instead of the camera id
                    // that bind set.
                    videoSourceId = vci.id;
                    livePlayer.setVideoStream(vci, "");
                    livePlayer.play();
                }, (e) -> {
                    Timber.e(e, "error get videostreams of camera [%s]", name);
                });

        longOperations.add(gettingVideoStreams);
    }

    public void detached() {
        clearView();
    }

    public void recycled() {
        stopLongOperations();
        setIsVideoEnabled(false, "VH recycled");
        clearView();
    }

    public void checkHasTelemetry(Single<Boolean> getHasTelemetry) {
        // Only the newest check counts: disposing the old one runs its doOnDispose and hides the
        // badge until the new result arrives.
        gettingHasTelemetrySbn.dispose();
        gettingHasTelemetrySbn = getHasTelemetry
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn((exception) -> false)
                .doOnDispose(() -> ptzIndicator.setVisibility(View.GONE))
                .subscribe((hasTelemetry) -> setHasTelemetry(hasTelemetry), (err) -> setHasTelemetry(false));
        longOperations.add(gettingHasTelemetrySbn);
    }

    private void setHasTelemetry(boolean hasTelemetry) {
        // The value is stored before the null check so a later layout change can apply it again.
        this.hasTelemetry = hasTelemetry;

        if (ptzIndicator == null) {
            return;
        }

        // INVISIBLE keeps the badge's space in the layout, while clearView uses GONE to remove it.
        ptzIndicator.setVisibility(hasTelemetry ? View.VISIBLE : View.INVISIBLE);

        if (hasTelemetry) {
            ViewGroup.LayoutParams params = ptzIndicator.getLayoutParams();
            int minSize = Math.min(itemView.getWidth(), itemView.getHeight());
            // The side is clamped between the two bounds: with bounds of 20 and 60 px, a 400x300
            // cell gives min(max(20, 75), 60) = 60.
            params.width = params.height = Math.min(Math.max(minPtzBadgeSize, minSize / 4), maxPtzBadgeSize);
            ptzIndicator.setLayoutParams(params);
        }
    }

    public void setIsVideoEnabled(boolean isVisible, String reason) {
        // Reads camera.name, so this needs a camera bound by bind first; before that it throws.
        Timber.i("\tvideo %s: %s (from %s)", isVisible ? "enabled" : "disabled", camera.name, reason);
        setIsVideoEnabledInternal(isVisible);
    }

    public void setOnlineState(OnlineState state) {
        // Every state other than Online shows the overlay and stops the video.
        boolean isOnline = state == OnlineState.Online;
        layOffline.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        setIsVideoEnabledInternal(isOnline);
    }

    /**
     * Enabling does something only on the first call, when it shows the cached snapshot and starts
     * the lookup; disabling always cancels pending work and stops the player.
     */
    private void setIsVideoEnabledInternal(boolean enable) {
        if (enable) {
            if (!isVideoEnabled) {
                this.isVideoEnabled = true;
                livePlayer.showCachedSnapshot();
                startVideo();
            }
        } else {
            // This also cancels the telemetry check, whose doOnDispose hides the badge.
            stopLongOperations();
            isVideoEnabled = false;
            livePlayer.stop();
        }
    }

    public String getCameraId() {
        return camera.id;
    }

    private void stopLongOperations() {
        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one
        // replaces it to let new work run.
        longOperations.dispose();
        longOperations = new CompositeDisposable();
    }

    @Override
    public String toString() {
        // Like getCameraId, this needs a bound camera.
        return String.format("CameraViewHolder{%s, %s}", camera.name, camera.id);
    }

    public boolean isVideoEnabled() {
        return isVideoEnabled;
    }

    public void onDetachedFromWindow() {
        stopLongOperations();
        setIsVideoEnabled(false, "VH detached from window");
    }

    /**
     * Clears only the visible content; the player keeps running until video is disabled.
     */
    private void clearView() {
        title.setText("");
        description.setText("");
        this.ptzIndicator.setVisibility(View.GONE);
        cameraImage.setImageBitmap(null);
    }

    public void onAttachedToWindow() {

    }
}
