/*
 * Dialog showing one face-search hit: camera name, match percentage, local date and time, and a
 * frame fetched at the event's time with the face bounds applied. Buttons dismiss the dialog and
 * post navigation events for live, archive, map and floor plan on the app event bus. The event
 * arrives as a JSON string in the arguments and is parsed in onViewCreated. The frame download
 * waits until the ImageView has a measured width and requests an image of that width. onStop
 * disposes a running download, and onStart restarts it through setupWidgets.
 */
package com.pelrafen.an.fragment.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.TinyImageDownloader;
import com.pelrafen.an.events.ShowCameraEvent;
import com.pelrafen.an.events.ShowGeoMapEvent;
import com.pelrafen.an.fragment.FloorPlanFragment;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.axxonnext.FaceSearchEvent;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.util.BitmapUtils;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class FaceSearchDetailFragment extends BaseDialogFragment {
    /**
     * Created along with the fragment using whatever client App returns at that moment.
     */
    TinyImageDownloader imageDownloader = new TinyImageDownloader(App.getClient());
    private FaceSearchEvent faceSearchEvent;
    @BindView(R.id.pbWaiter)
    public ProgressBar pbWaiter;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.tvSubtitle)
    TextView tvSubtitle;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.ivFace)
    ImageView ivFace;

    @BindView(R.id.btn_event_goto_live)
    ImageButton btnGotoLive;
    @BindView(R.id.btn_event_goto_archive)
    ImageButton btnGotoArchive;
    @BindView(R.id.btn_event_goto_plan)
    ImageButton btnGotoPlan;
    @BindView(R.id.btn_event_goto_map)
    ImageButton btnGotoMap;

    public static FaceSearchDetailFragment create(FaceSearchEvent event){
        FaceSearchDetailFragment fragment = new FaceSearchDetailFragment();
        Bundle args = new Bundle();
        // The event is serialized with the app's Gson, and onViewCreated parses it back with the
        // same instance.
        args.putString("event", App.getGson().toJson(event));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.face_search_detail_view, container, false);
        unbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a client no widgets are filled and no buttons are wired.
        if(!App.hasClient()) return;

        if(getArguments() != null){
            String str = getArguments().getString("event");
            if(str != null && !str.isEmpty()){
                faceSearchEvent = App.getGson().fromJson(str, new TypeToken<FaceSearchEvent>(){}.getType());
            }
        }

        // Missing or empty event JSON leaves the dialog with its layout defaults.
        if(faceSearchEvent == null) return;

        setupWidgets();
        setupGotoButtons();
    }

    private void setupGotoButtons() {
        // origin is the camera id used for lookups and for every navigation event below.
        String origin = faceSearchEvent.origin;

        btnGotoLive.setVisibility(View.VISIBLE);
        btnGotoLive.setOnClickListener(view -> {
            // Each button closes the dialog before posting, so the requested screen is not opened
            // underneath it.
            dismiss();
            App.getEventBus().post(new ShowCameraEvent(origin, CameraViewState.Live, faceSearchEvent.getTime().getDateUtc()));
        });

        btnGotoArchive.setVisibility(View.VISIBLE);
        btnGotoArchive.setOnClickListener(view -> {
            dismiss();
            App.getEventBus().post(new ShowCameraEvent(origin, CameraViewState.Archive, faceSearchEvent.getTime().getDateUtc()));
        });

        // The map button is decided only when the camera is known; for an unknown camera its
        // visibility stays as the layout set it.
        Camera camera = App.getClient().cameraById(origin);
        if (camera != null) {
            boolean isEnabled = camera.location.validate();
            btnGotoMap.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            if(isEnabled) {
                btnGotoMap.setOnClickListener(view -> {
                    dismiss();
                    App.getEventBus().post(new ShowGeoMapEvent(faceSearchEvent.origin, true));
                });
            }
        }

        // The plan button appears only if a plan event is emitted for this camera; an error hides
        // it, and the subscription is added to compositeDisposable.
        FloorPlanFragment.getGoToPlanEvent(origin)
                .doOnSubscribe(compositeDisposable::add)
                .subscribe(showPlanEvent -> {
                    btnGotoPlan.setVisibility(View.VISIBLE);
                    btnGotoPlan.setOnClickListener(view -> {
                        dismiss();
                        App.getEventBus().post(showPlanEvent);
                    });
                }, error -> {
                    Timber.e(error.getMessage());
                    btnGotoPlan.setVisibility(View.GONE);
                });
    }

    private void setupWidgets() {
        Camera camera = App.getClient().cameraById(faceSearchEvent.origin);
        // An unknown camera leaves every text empty and skips the frame download.
        if (camera == null) return;

        tvTitle.setText(camera.name);
        // accuracy is a fraction scaled to a whole percent; 0.873 becomes 87.
        tvSubtitle.setText(String.format(getString(R.string.face_congruence), Math.round(faceSearchEvent.accuracy * 100)));
        AxxonNextDateTime dateTime = faceSearchEvent.getTime();
        tvTime.setText(String.format("%s %s", dateTime.toLocalDateString(), dateTime.toLocalTimeWithSecString()));

        // The downloaded bitmap goes through BitmapUtils.curveObjectBounds with the event's
        // position before display; the disposable is kept so onStop can cancel it.
        imageDownloading = loadImage(dateTime.getDateUtc())
                .map((bmp) -> BitmapUtils.curveObjectBounds(bmp, faceSearchEvent.position))
                .doOnSubscribe(compositeDisposable::add)
                .subscribe(
                        bmp -> ivFace.setImageBitmap(bmp),
                        error -> Timber.e(error.getMessage())
                );
    }

    public Disposable imageDownloading;

    /**
     * Set only when onStop disposed a download that was still running, so onStart knows to request
     * it again.
     */
    private boolean downloadCancelled;

    /**
     * Ticks every 100 ms on the main thread until the measured width exceeds 1, then requests a
     * frame of that width. The progress bar shows and the old image clears on subscribe, and
     * doOnEvent hides the bar on both success and error.
     */
    private Single<Bitmap> loadImage(long time) {
        return Observable
                .interval(100, 100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(x -> {
                    int w = ivFace.getMeasuredWidth();
                    Timber.d("w = %d", w);
                    return w;
                })
                .filter(w -> w > 1)
                .take(1)
                .single(0)
                .flatMap(w -> imageDownloader.start(faceSearchEvent.origin, time, w))
                .doOnSubscribe(x -> {
                    pbWaiter.setVisibility(View.VISIBLE);
                    ivFace.setImageBitmap(null);
                })
                .doOnEvent((x, y) -> pbWaiter.setVisibility(View.GONE));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A download disposed while the dialog was stopped is requested again.
        if (downloadCancelled && imageDownloading != null && imageDownloading.isDisposed()) {
            // Reset first, because setupWidgets replaces imageDownloading with a new subscription.
            downloadCancelled = false;
            setupWidgets();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelDownloading();
    }

    private void cancelDownloading() {
        // A download that already finished is not disposed and not flagged, so it is not fetched
        // again on the next start.
        if(imageDownloading != null && !imageDownloading.isDisposed()){
            imageDownloading.dispose();
            downloadCancelled = true;
        }
    }

}
