/*
 * Face search screen. The face to look for comes either from an event (the frame of the event's
 * camera at the event time, cut to the event's face rectangle, and the search starts at once) or
 * from a photo the user picks: faces are found in it with the platform face detector, one is
 * chosen in FaceChooserFragment when there are several, and the whole photo is sent when none is
 * found (the server detects faces itself). The period is picked with TimePicker in the bottom
 * sheet. The search runs in the FaceSearcher singleton, so it goes on while the screen is away;
 * the screen follows its stages on resume, lists the matches newest first and opens
 * FaceSearchDetailFragment for a tapped one.
 */
package com.pelrafen.an.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.TinyImageDownloader;
import com.pelrafen.an.adapter.FaceSearchAdapter;
import com.pelrafen.an.events.axxonnext.ShowFaceSearchFragmentEvent;
import com.pelrafen.an.fragment.dialog.FaceChooserFragment;
import com.pelrafen.an.fragment.dialog.FaceSearchDetailFragment;
import com.pelrafen.an.model.axxonnext.FaceSearchEvent;
import com.pelrafen.an.util.FaceSearcher;
import com.pelrafen.an.util.SimpleOnItemListener;
import com.pelrafen.an.util.TimePicker;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class FaceSearchFragment extends BaseFragment {
    private static final String ARG_CAMERA_ID = "ARG_CAMERA_ID";
    private static final String ARG_FACE_RECT = "ARG_FACE_RECT";
    private static final int REQUEST_PICK_PHOTO = 7301;
    /**
     * Length of the default period, and how far around an event's time its search reaches.
     */
    private static final long DEFAULT_PERIOD_MS = TimeUnit.DAYS.toMillis(1);
    /**
     * Picked photos are decoded down to about this size, which is plenty for a face.
     */
    private static final int MAX_PHOTO_SIDE = 1024;
    private static final int MAX_FACES = 10;

    @BindView(R.id.events_list)
    RecyclerViewEmptySupport recyclerView;
    @BindView(R.id.ivFace)
    CircleImageView ivFace;
    @BindView(R.id.empty_view)
    View empty_view;
    @BindView(R.id.tv_time_from)
    TextView tvTimeBegin;
    @BindView(R.id.tv_time_to)
    TextView tvTimeEnd;
    @BindView(R.id.btn_apply)
    FloatingActionButton btnApply;
    @BindView(R.id.btn_filter)
    FloatingActionButton btnFilter;
    @BindView(R.id.lay_bottom_sheet)
    ViewGroup layBottomSheet;
    @BindView(R.id.tvHint)
    TextView tvHint;
    @BindView(R.id.btnAction)
    Button btnAction;

    private FaceSearchAdapter adapter;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * The face to look for; null until one is chosen.
     */
    private Bitmap face;
    private long beginTime;
    private long endTime;
    /**
     * For a screen opened from an event: whether the search starts once the event's face is
     * loaded. Not again when the screen is only recreated, as the search goes on by itself.
     */
    private boolean searchEventFace = false;

    public static FaceSearchFragment newInstance() {
        FaceSearchFragment fragment = new FaceSearchFragment();
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }

    /**
     * Searches for the face of the event: the frame of its camera at its time, cut to its face
     * rectangle (fractions of the frame).
     */
    public static FaceSearchFragment newInstance(ShowFaceSearchFragmentEvent event) {
        FaceSearchFragment fragment = newInstance();
        Bundle args = new Bundle();
        args.putString(ARG_CAMERA_ID, event.getCameraId());
        args.putParcelable(ARG_FACE_RECT, event.getFaceRect());
        args.putLong(ARG_TIMESTAMP, event.getTimestamp());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long now = System.currentTimeMillis();
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_CAMERA_ID)) {
            long eventTime = args.getLong(ARG_TIMESTAMP, now);
            beginTime = eventTime - DEFAULT_PERIOD_MS;
            endTime = Math.min(now, eventTime + DEFAULT_PERIOD_MS);
            searchEventFace = savedInstanceState == null;
        } else {
            endTime = now;
            beginTime = now - DEFAULT_PERIOD_MS;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_face_search, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        btnFilter.setImageDrawable(new IconicsDrawable(getContext())
                .icon(FontAwesome.Icon.faw_filter)
                .colorRes(android.R.color.white).actionBar());
        btnApply.setImageDrawable(new IconicsDrawable(getContext())
                .icon(FontAwesome.Icon.faw_search)
                .colorRes(android.R.color.white).actionBar());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bottomSheetBehavior = BottomSheetBehavior.from(layBottomSheet);
        showTimes();
        if (face != null) ivFace.setImageBitmap(face);

        if (!checkHasClient()) return;

        adapter = new FaceSearchAdapter();
        adapter.setItemLsr(new SimpleOnItemListener() {
            @Override
            public void onClk(int pos) {
                adapter.setHilighted(pos);
                FaceSearchEvent event = adapter.getItems().get(pos);
                FaceSearchDetailFragment.create(event).show(getFragmentManager(), "FaceSearchDetailFragment");
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(empty_view);

        if (face == null && getArguments() != null && getArguments().containsKey(ARG_CAMERA_ID)) {
            loadFaceFromEvent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!App.hasClient()) return;
        setupArrowButton();

        // The searcher reports its stages from background threads too.
        FaceSearcher searcher = FaceSearcher.getInstance();
        unsubscribeOnPause(
                searcher.prepareSubj.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(x -> showSearching(R.string.face_search_preparing)),
                searcher.searchSubj.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(x -> showSearching(R.string.face_search_searching)),
                searcher.resultsSubj.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(x -> showSearching(R.string.face_search_loading_results)),
                searcher.errorSubj.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showSearchError),
                searcher.completedSubj.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showResults));
        searcher.indicateCurrentStage();
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.drawer_item_face_search);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri photo = data.getData();
        Single.fromCallable(() -> decodePhoto(photo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::unsubscribeOnDestroyView)
                .subscribe(this::onPhotoPicked, e -> {
                    Timber.e(e, "cannot read the photo %s", photo);
                    toast(R.string.face_search_photo_error);
                });
    }

    @OnClick(R.id.ivFace)
    public void onIvFaceClick() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(Intent.createChooser(pick, getString(R.string.face_search_choose_photo)),
                REQUEST_PICK_PHOTO);
    }

    @OnClick(R.id.tv_time_from)
    public void onTvTimeFromClick() {
        TimePicker.create(getContext(), getString(R.string.date_from))
                .withListener(time -> {
                    beginTime = time;
                    showTimes();
                })
                .show(getFragmentManager());
    }

    @OnClick(R.id.tv_time_to)
    public void onTvTimeToClick() {
        TimePicker.create(getContext(), getString(R.string.date_to))
                .withListener(time -> {
                    endTime = time;
                    showTimes();
                })
                .show(getFragmentManager());
    }

    @OnClick(R.id.btn_apply)
    public void onBtnSearchClick() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (face == null) {
            showIdle();
            return;
        }
        if (!App.hasClient()) return;

        adapter.clear();
        FaceSearcher searcher = FaceSearcher.getInstance();
        // A running search is not stopped by a new one, so it is cancelled first.
        searcher.cancel();
        // A period picked backwards is searched the right way round.
        searcher.search(face, Math.min(beginTime, endTime), Math.max(beginTime, endTime));
    }

    @OnClick(R.id.btn_filter)
    public void onBtnFilterClick() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void showTimes() {
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        tvTimeBegin.setText(df.format(new Date(beginTime)));
        tvTimeEnd.setText(df.format(new Date(endTime)));
    }

    /**
     * No search running and nothing found yet: tells what to do next.
     */
    private void showIdle() {
        if (face == null) {
            tvHint.setText(R.string.face_search_choose_face);
            showAction(R.string.choose, v -> onIvFaceClick());
        } else {
            tvHint.setText(R.string.face_search_start);
            showAction(0, null);
        }
    }

    private void showSearching(@StringRes int stage) {
        tvHint.setText(stage);
        showAction(android.R.string.cancel, v -> {
            FaceSearcher.getInstance().cancel();
            showIdle();
        });
    }

    private void showSearchError(int errCode) {
        adapter.clear();
        if (errCode == FaceSearcher.ERR_CODE_EMPTY_RESULT) {
            tvHint.setText(R.string.face_search_nothing_found);
            showAction(0, null);
        } else {
            tvHint.setText(R.string.face_search_failed);
            showAction(R.string.button_retry, v -> onBtnSearchClick());
        }
    }

    private void showResults(List<FaceSearchEvent> results) {
        // An empty list is what the searcher holds before any search.
        if (results.isEmpty()) {
            showIdle();
            return;
        }
        // The adapter sorts and keeps the list it gets, and the searcher clears its own on reset.
        adapter.setItems(new ArrayList<>(results));
        tvHint.setText(String.format(getString(R.string.face_search_found), results.size()));
        showAction(0, null);
    }

    /**
     * Shows the action button with the text and click handler, or hides it when text is 0.
     */
    private void showAction(@StringRes int text, View.OnClickListener onClick) {
        btnAction.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
        if (text != 0) btnAction.setText(text);
        btnAction.setOnClickListener(onClick);
    }

    private void setFace(Bitmap face) {
        this.face = face;
        ivFace.setImageBitmap(face);
        showIdle();
    }

    /**
     * Gets the event camera's frame at the event time and cuts the face out.
     */
    private void loadFaceFromEvent() {
        Bundle args = getArguments();
        String cameraId = args.getString(ARG_CAMERA_ID);
        RectF faceRect = args.getParcelable(ARG_FACE_RECT);
        long time = args.getLong(ARG_TIMESTAMP);
        int width = getResources().getDisplayMetrics().widthPixels;

        new TinyImageDownloader(App.getClient())
                .start(cameraId, time, width)
                .map(frame -> cut(frame, faceRect))
                .doOnSubscribe(d -> {
                    unsubscribeOnDestroyView(d);
                    tvHint.setText(R.string.loading);
                })
                .subscribe(cutFace -> {
                    setFace(cutFace);
                    if (searchEventFace) {
                        searchEventFace = false;
                        onBtnSearchClick();
                    }
                }, e -> {
                    Timber.e(e, "cannot load the face of camera %s at %d", cameraId, time);
                    tvHint.setText(R.string.face_search_frame_error);
                });
    }

    /**
     * The part of the frame inside the rectangle, whose edges are fractions of the frame's size;
     * the whole frame when the rectangle is missing or empty.
     */
    private static Bitmap cut(Bitmap frame, @Nullable RectF fractions) {
        if (fractions == null) return frame;
        Rect r = new Rect(
                Math.round(fractions.left * frame.getWidth()),
                Math.round(fractions.top * frame.getHeight()),
                Math.round(fractions.right * frame.getWidth()),
                Math.round(fractions.bottom * frame.getHeight()));
        return cut(frame, r);
    }

    private static Bitmap cut(Bitmap picture, Rect r) {
        if (!r.intersect(0, 0, picture.getWidth(), picture.getHeight()) || r.isEmpty()) {
            return picture;
        }
        return Bitmap.createBitmap(picture, r.left, r.top, r.width(), r.height());
    }

    private void onPhotoPicked(Bitmap photo) {
        Single.fromCallable(() -> findFaces(photo))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::unsubscribeOnDestroyView)
                .subscribe(faces -> {
                    if (faces.isEmpty()) {
                        // The server finds the face in the whole photo.
                        setFace(photo);
                    } else if (faces.size() == 1) {
                        setFace(cut(photo, toRect(faces.get(0))));
                    } else {
                        FaceChooserFragment.create(photo, faces, this::setFace)
                                .show(getFragmentManager(), "FaceChooserFragment");
                    }
                }, e -> {
                    Timber.e(e, "face detection failed");
                    setFace(photo);
                });
    }

    private static Rect toRect(RectF r) {
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * Decodes the photo at most MAX_PHOTO_SIDE pixels on its longer side (in powers of two).
     */
    private Bitmap decodePhoto(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_PHOTO_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap photo;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            photo = BitmapFactory.decodeStream(in, null, options);
        }
        if (photo == null) throw new IllegalArgumentException("not a picture: " + uri);
        return photo;
    }

    /**
     * Face rectangles in photo pixels, from the eye positions the platform detector reports; a
     * face is taken as three eye distances wide and three and a half high.
     */
    private static ArrayList<RectF> findFaces(Bitmap photo) {
        // The detector works on RGB 565 pictures of even width.
        int width = photo.getWidth() & ~1;
        Bitmap rgb565 = Bitmap.createBitmap(width, photo.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(photo, 0, 0, null);

        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, photo.getHeight(), MAX_FACES).findFaces(rgb565, found);

        ArrayList<RectF> faces = new ArrayList<>();
        PointF eyesMiddle = new PointF();
        for (int i = 0; i < count; i++) {
            found[i].getMidPoint(eyesMiddle);
            float eyes = found[i].eyesDistance();
            RectF r = new RectF(eyesMiddle.x - 1.5f * eyes, eyesMiddle.y - 1.5f * eyes,
                    eyesMiddle.x + 1.5f * eyes, eyesMiddle.y + 2f * eyes);
            // FaceChooserFragment cuts these out of the photo, so they must stay inside it.
            if (r.intersect(0, 0, photo.getWidth(), photo.getHeight())) {
                faces.add(r);
            }
        }
        return faces;
    }
}
