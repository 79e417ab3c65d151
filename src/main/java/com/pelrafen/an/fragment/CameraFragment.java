/*
 * Shows one camera's live or archive video on a pager page, with PTZ control, fisheye dewarping,
 * stream or resolution choice, archive storage choice, a tag list, media export and two-way audio
 * around it. Setup is split across onCreate (arguments, telemetry, audio transceiver, subjects),
 * onCreateView (bindings, joystick, bottom sheet) and onViewCreated (view state, stream discovery,
 * telemetry check, listeners). prepareVideoStreams feeds liveStreamsSubject and checkHasArchive
 * feeds archiveStreamSubject; onReadyToPlay subscribes to both and builds a player through
 * createPlayer whenever the current viewState matches. Visibility changes, menu state changes and
 * the RTSP-to-MJPEG fallback all go back through onReadyToPlay. The flags isLongTap,
 * isJoystickInteraction, isFullscreen, isDewarpEnabled and isImageZoomed are combined in
 * handlePager to decide whether the surrounding pager may swipe.
 */
package com.pelrafen.an.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTouch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.CameraGroupsAdapter;
import com.pelrafen.an.adapter.CameraTagsAdapter;
import com.pelrafen.an.adapter.PtzPresetsAdapter;
import com.pelrafen.an.adapter.SimpleTextItemsAdapter;
import com.pelrafen.an.api.common.Grouping;
import com.pelrafen.an.events.ChooseDateTimeEvent;
import com.pelrafen.an.events.ConnectionStateChangedEvent;
import com.pelrafen.an.events.PagerEnabledEvent;
import com.pelrafen.an.events.ShowGeoMapEvent;
import com.pelrafen.an.events.SubtitleEvent;
import com.pelrafen.an.events.axxonnext.TelemetryHasSessionEvent;
import com.pelrafen.an.fragment.dialog.mediaExport.MediaExportFragment;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.DewarpState;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.VideoStreamInfo;
import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.rx.events.RxEvent;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.telemetry.TelemetryControlBase;
import com.pelrafen.an.util.CameraMenu;
import com.pelrafen.an.util.OnItemListener;
import com.pelrafen.an.util.Pnt;
import com.pelrafen.an.util.PreferredVideoStream;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.SimpleOnItemListener;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.util.TimePicker;
import com.pelrafen.an.util.audio.AudioTranciever;
import com.pelrafen.an.util.players.PlayerBase;
import com.pelrafen.an.util.players.PlayerBaseMjpeg;
import com.pelrafen.an.util.players.PlayerBaseVlc;
import com.pelrafen.an.util.players.PlayerBuilder;
import com.pelrafen.an.util.video.dewarper.DewarpView;
import com.pelrafen.an.util.video.dewarper.utils.DetectionUtils;
import com.pelrafen.an.view.Joystick;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.pelrafen.an.view.Timeline;
import com.pelrafen.an.view.WABottomSheetBehavior;
import com.pelrafen.an.view.ZoomView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mikepenz.iconics.view.IconicsButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;
import com.squareup.otto.Subscribe;
import com.squareup.phrase.Phrase;
import com.tbruyelle.rxpermissions2.RxPermissions;

import hirondelle.date4j.DateTime;

import hugo.weaving.DebugLog;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.apache.commons.lang3.ArrayUtils;

import retrofit2.HttpException;

import timber.log.Timber;

/**
 * One instance serves one camera: cameraId comes from the CAMERA argument and keys the telemetry,
 * the audio transceiver, the dewarp record and every stream and archive query made here.
 */
public class CameraFragment extends BaseFragment {
    /**
     * Bundle keys for the chosen live and archive source ids; onCreate reads them back with
     * cameraId as the fallback when a key is absent.
     */
    private static final String ARG_LIVE_SRC_ID = "ARG_LIVE_SRC_ID";
    private static final String ARG_ARCHIVE_SRC_ID = "ARG_ARCHIVE_SRC_ID";
    /**
     * ButterKnife binds these in onCreateView; they hold views only while the view exists, which
     * is why some asynchronous callbacks check btnPtz or ptz_progress_wheel for null before
     * touching them.
     */
    @BindView(R.id.progress_wheel) ProgressWheel progress_wheel;
    @BindView(R.id.ptz_progress_wheel) ProgressWheel ptz_progress_wheel;
    @BindView(R.id.btnCameraSpeaker) ToggleButton btnCameraSpeaker;
    @BindView(R.id.btnCameraActions) ToggleButton btnCameraActions;
    @BindView(R.id.tv_fps) TextView fpsView;
    @BindView(R.id.zoom_view) ZoomView zoomView;
    @BindView(R.id.timeline) Timeline timeline;
    @BindView(R.id.lay_camera) View lay_content;
    @BindView(R.id.lay_top_views) View lay_top_views;
    @BindView(R.id.tbl_live_archive) ToggleButtonLayout tblLiveArchive;
    @BindView(R.id.lay_bottom_toolbar_pages) ViewGroup layBottomToolbarPages;
    @BindView(R.id.bottom_toolbar) ViewGroup layBottomToolbar;
    @BindView(R.id.layPtzZoomArea) View layPtzZoomArea;
    @BindView(R.id.ptz_add_preset) ImageButton btnAddPreset;
    @BindView(R.id.joystick) Joystick joystick;

    /**
     * Views of the PTZ page, which holds a moving subpage and a presets subpage switched by
     * btnPtzMoving and btnPtzPresets.
     */
    @BindView(R.id.lay_ptz_page) View layPtzPage;
    @BindView(R.id.tvPtzSubpageTitle) TextView tvPtzSubpageTitle;
    @BindView(R.id.btnPtzMoving) ToggleButton btnPtzMoving;
    @BindView(R.id.layPtzMovingSubpage) View layPtzMovingSubpage;
    @BindView(R.id.layPtzPresetsSubpage) View layPtzPresetsSubpage;
    @BindView(R.id.btnPtzPresets) ToggleButton btnPtzPresets;
    @BindView(R.id.ptz_presets_container) RecyclerView rvPresets;
    @BindView(R.id.btnZoomIn) ImageButton btnCameraZoom;
    @BindView(R.id.btnZoomOut) ImageButton btnZoomOut;
    @BindView(R.id.btnPtz) ToggleButton btnPtz;

    /**
     * Views of the dewarp page; the radio group and seek bar push camera position and radius
     * correction into dewarpView.
     */
    @BindView(R.id.lay_dewarp_page) View layDewarpPage;
    @BindView(R.id.btnDewarp) ToggleButton btnDewarp;
    @BindView(R.id.rgCameraPosition) RadioGroup rgCameraPosition;
    @BindView(R.id.rbCameraPositionCeiling) RadioButton rbCameraPositionCeiling;
    @BindView(R.id.rbCameraPositionFloor) RadioButton rbCameraPositionFloor;
    @BindView(R.id.dewarpView) DewarpView dewarpView;
    @BindView(R.id.tvRadiusCorrection) TextView tvRadiusCorrection;
    @BindView(R.id.sbRadiusCorrector) SeekBar sbRadiusCorrector;

    @BindView(R.id.hideble_buttons_container) View hideble_buttons_container;
    @BindView(R.id.btnFullscreenContainer) View btnFullscreenContainer;
    @BindView(R.id.btnFullscreenOn) Button btnFullscreenOn;
    @BindView(R.id.btnFullscreenOff) Button btnFullscreenOff;

    @BindView(R.id.tags) RecyclerView tagsView;
    @BindView(R.id.btnTagsChooser2) ToggleButton btnTagChooser2;

    @BindView(R.id.tagsLayout) View layTags;
    @BindView(R.id.tagsChooser) IconicsButton tagsChooser;
    @BindView(R.id.camera_image_container) FrameLayout cameraImageContainer;

    /**
     * Views of the quality page; the same rvResolutions list shows either fixed image widths or
     * the server's video streams, chosen in updateQualityPage.
     */
    @BindView(R.id.lay_video_size_page) View layVideoSizePage;
    @BindView(R.id.btnResolution) ToggleButton btnResolution;
    @BindView(R.id.tv_quality_resolution_title) TextView tvImageResolutionChooserTitle;
    @BindView(R.id.tv_video_resolutions_empty_view) TextView tvResolutionsEmpty;
    @BindView(R.id.lay_video_resolutions) ViewGroup layResolutions;
    @BindView(R.id.rcv_video_resolutions) RecyclerViewEmptySupport rvResolutions;
    @BindView(R.id.lay_archive_storages) ViewGroup layStorages;
    @BindView(R.id.tv_archive_storages_empty_view) TextView tvStoragesEmpty;
    @BindView(R.id.rcv_archive_storages) RecyclerViewEmptySupport rvStorages;

    @BindView(R.id.swDewarp) Switch swDewarp;
    @BindView(R.id.btnMic) ToggleButton btnMic;


    private String cameraId;
    private String cameraName;
    /**
     * Null means prepareVideoStreams accepts any valid stream; once restored from saved state it
     * limits the live choice to that one stream id.
     */
    private String liveSourceId = null;
    private String archiveSourceId = null;
    /**
     * Starts empty and is replaced by the storage picked in the storages list; it is passed with
     * every setVideoStream call and to the export depth query.
     */
    private String storageId = "";
    /**
     * liveStream is chosen in prepareVideoStreams and replaced from the streams list;
     * archiveStream is set by checkHasArchive, so it stays null until a stream with archive is
     * found.
     */
    private VideoStreamInfo liveStream = null;
    private VideoStreamInfo archiveStream = null;

    /**
     * Undefined is never kept: setCameraViewState turns it into Live.
     */
    private CameraViewState viewState = CameraViewState.Undefined;
    private WABottomSheetBehavior bottomSheetBehavior;
    private CameraMenu cameraMenu;
    private SimpleTextItemsAdapter resolutionsAdapter;
    private SimpleTextItemsAdapter storagesAdapter;
    /**
     * Mirrors the last setUserVisibleHint value; onChooseDateTimeEvent uses it so only the visible
     * page opens a date dialog.
     */
    private boolean isVisibleToUser = false;
    private boolean isFullscreen = false;
    /**
     * Set when the finger has moved more than 5 px from lastTapXY; a moved touch no longer counts
     * for the area-zoom long click.
     */
    private boolean isTouchMoved = false;
    private boolean isLongTap;
    private boolean isCloudServer = false;
    private boolean isArchiveDownloading = false;
    /**
     * Cleared once by the playback-error fallback; after that createPlayer asks PlayerBuilder for
     * a live player with RTSP off for the rest of this instance's life.
     */
    private boolean isRtspEnabled = true;
    private boolean isJoystickInteraction = false;
    /**
     * True when the ZoomView scale exceeds 1.05, so small accidental pinches still leave the pager
     * swipeable.
     */
    private boolean isImageZoomed = false;
    private boolean isDewarpEnabled = false;
    private Pnt lastTapXY;
    private CameraTagsAdapter cameraTagsAdapter;
    private PtzPresetsAdapter ptzPresetsAdapter;
    /**
     * Preset id to preset name; updatePresetsList replaces the whole array, and adapter positions
     * are turned into ids with keyAt, so the adapter and this array must hold the same list in the
     * same order.
     */
    private SparseArray<String> ptzPresets = new SparseArray<>();
    private TelemetryControlBase telemetry = null;
    private PlayerBase player = null;
    private AudioTranciever audioTx = null;
    private RxPermissions rxPermissions;

    /**
     * Each toggle button paired with the bottom-sheet page it opens; onButtonCheckedRecursive and
     * the sheet callback iterate over it, and get on an unmapped view returns null.
     */
    private Map<ToggleButton, View> buttonsToPages = new HashMap<>();
    /**
     * Click moves the camera to the preset at that position; long click opens an update or delete
     * menu for that preset.
     */
    private PtzPresetsAdapter.OnPresetItemLsr onPresetItemLsr = new PtzPresetsAdapter.OnPresetItemLsr() {
        @Override
        public void onClk(int position) {
            telemetry.presetGo(ptzPresets.keyAt(position));
        }

        @Override
        public boolean onLongClick(int position) {
            // Returning false leaves the long click unconsumed on other server kinds, so no menu
            // appears there.
            if (App.getClient().serverKind() != ServerKind.AxxonNext) {
                return false;
            }

            final int id = ptzPresets.keyAt(position);
            final String name = ptzPresets.valueAt(position);
            // The menu index picks the request: 0 updates the preset under its current name, 1
            // deletes it, any other index throws and ends in showError; the success value becomes
            // the string id of the toast to show.
            MaterialDialog.ListCallback callback = (dialog, view, which, text) -> Single.just(which)
                    .flatMap(n -> {
                        switch (n) {
                            case 0:
                                return telemetry.presetUpdate(id, name).flatMap(s -> Single.just(R.string.toast_preset_updating));
                            case 1:
                                return telemetry.presetRemove(id).flatMap(s -> Single.just(R.string.toast_preset_deletion));
                            default:
                                throw new IllegalArgumentException();
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(r -> Toast.makeText(getContext(), String.format(getString(r), name), Toast.LENGTH_SHORT).show())
                    .flatMap(s -> updatePresetsList())
                    .doOnSubscribe(d -> compositeDisposable.add(d)).subscribe(
                    r -> {
                    },
                    e -> CameraFragment.this.showError(e));

            new MaterialDialog.Builder(getContext())
                    .items(R.array.ptz_preset_context_menu)
                    .itemsCallback(callback)
                    .show();


            // Returning true consumes the long click once the menu has been shown.
            return true;
        }
    };

    /**
     * Keeps the toggle buttons in step with the bottom sheet: when the sheet is hidden, for
     * example by a swipe down, the checked button is unchecked.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomPagesBehaviorListener = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            Timber.d("bottomPagesBehaviorListener newState=%d", newState);
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                for (ToggleButton button : buttonsToPages.keySet()) {

                    // At most one button is checked, so the loop stops at the first; unchecking it
                    // fires its own OnCheckedChanged handler, which for btnPtz also releases the
                    // telemetry session.
                    if (button.isChecked()) {
                        button.setChecked(false);
                        break;
                    }
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };
    /**
     * Holds only the subscriptions made by onReadyToPlay, so they can be dropped on their own;
     * onPause and every onReadyToPlay call clear it without touching compositeDisposable.
     */
    CompositeDisposable streamRequests = new CompositeDisposable();
    /**
     * Archive start time in milliseconds from the TIME argument; the archive subscription seeks to
     * it once when it is above 0 and then sets it back to -1, so later rebuilds use the player's
     * saved position instead.
     */
    private long targetArchiveTime = -1;//init archive with this time
    /**
     * Last screen width seen by onConfigurationChanged; starting at 0 makes the first real width
     * count as a change.
     */
    private int screenWidthDp = 0;

    /**
     * BehaviorSubjects replay their latest value, so a subscription made later in onReadyToPlay
     * still receives streams found before it existed.
     */
    private BehaviorSubject<List<VideoStreamInfo>> liveStreamsSubject;
    private BehaviorSubject<String> archiveStreamSubject;
    /**
     * Captured in onViewStateRestored and handed to the first player built by createPlayer, which
     * then sets it to null.
     */
    private Bundle savedInstanceState;
    /**
     * Logs telemetry failures: for an HTTP error with a response it reads the JSON error body and
     * maps error_code 3 to the cant_get_session text for the log line; other errors are logged as
     * they are.
     */
    private TelemetryControlBase.ErrorListener telemetryErrorListener = new TelemetryControlBase.ErrorListener() {
        @Override
        public void onTelemetryError(Throwable t) {
            if (t instanceof HttpException) {
                HttpException httpEx = (HttpException) t;
                if (httpEx.response() == null) {
                    return;
                }
                try {
                    String body = "";
                    {
                        // Scanner with the \A delimiter returns the whole stream as one token, so
                        // body holds the full error body, or stays empty when the body is empty.
                        InputStream in = httpEx.response().errorBody().byteStream();
                        Scanner s = new Scanner(in).useDelimiter("\\A");
                        body = s.hasNext() ? s.next() : "";
                    }

                    int errorCode = -1;
                    String errorMessage = "";

                    // A body that is not a JSON object, or has no error_code field, throws here
                    // and ends in the catch below, so nothing beyond the stack trace is printed.
                    JsonElement el = new JsonParser().parse(body);
                    JsonObject jobj = el.getAsJsonObject();
                    errorCode = jobj.get("error_code").getAsInt();

                    if (errorCode == 3) {
                        errorMessage = CameraFragment.this.getString(R.string.cant_get_session);
                    }

                    Timber.d("ptz: error: %s, %s, body: \n%s", errorMessage, httpEx.message(), body);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Timber.e(t);
            }
        }
    };
    /**
     * Starts disposed; onVideoStart disposes it again when video begins.
     */
    private Disposable reconnection = Disposables.disposed();
    /**
     * Receives player events: video start runs fisheye detection on the first snapshot and enables
     * the speaker toggle when the stream carries sound; errors either switch to another player
     * type once or show a message.
     */
    private PlayerBase.PlayerListener playerListener = new PlayerBase.SimplePlayerListener() {
        @Override
        public void onVideoStart(PlayerBase player) {
            reconnection.dispose();
            detectDewarp(player.getCachedSnapshot());
            btnCameraSpeaker.setEnabled(player.isWithSound());
        }

        @Override
        public void onAudioStart(PlayerBase player) {
            // Audio start is handled on the UI thread because the callback changes a view.
            getActivity().runOnUiThread(() -> {
                btnCameraSpeaker.setEnabled(player.isWithSound());
            });
        }

        @Override
        public void onPlayerError(PlayerBase player, int code, String message) {
            Timber.e("ошибка при воспроизведении с камеры %s", cameraName);
            getActivity().runOnUiThread(() -> {
                // The fallback applies only while RTSP is still on, on an Intellect server, with a
                // VLC player; isRtspEnabled is cleared below, so it runs at most once per fragment
                // instance.
                boolean willChangePlayer =
                        isRtspEnabled &&
                                App.getClient().serverKind().equals(ServerKind.Intellect) &&
                                CameraFragment.this.player instanceof PlayerBaseVlc;

                if (willChangePlayer) {
                    // The failed player is stopped, destroyed and set to null before rebuilding,
                    // so createPlayer skips saving its state and starts the new one from
                    // savedInstanceState or an empty bundle.
                    CameraFragment.this.player.stop();
                    CameraFragment.this.player.destroy();
                    CameraFragment.this.player = null;
                    isRtspEnabled = false;
                    String androidToastMsg =
                            Phrase.from(getContext(), R.string.switch_to_mjpeg)
                                    .put("camera", cameraName)
                                    .format()
                                    .toString();
                    Toast.makeText(getContext(), androidToastMsg, Toast.LENGTH_SHORT).show();
                    Timber.d("переключение на mjpeg");

                    // onReadyToPlay re-subscribes to the replaying subjects, so the live branch
                    // builds a new player right away with isRtspEnabled false.
                    CameraFragment.this.onReadyToPlay();
                } else {
                    // Any exception while building or showing the message is swallowed.
                    try {
                        CameraFragment.this.showError(String.format(getString(R.string.errorPlayVideoFromCamera), CameraFragment.this.player.getCameraName()));
                    } catch (Exception e) {
                        //ignore
                    }
                }
            });
        }

    };
    /**
     * Keeps btnMic's checked state in step with the audio recorder; an error shows a toast and
     * unchecks it.
     */
    private AudioTranciever.AudioRecorderListener audioRecorderListener = new AudioTranciever.AudioRecorderListener() {
        @Override
        public void onAudioRecorderStart() {
            btnMic.setChecked(true);
        }

        @Override
        public void onAudioRecorderStop() {
            btnMic.setChecked(false);
        }

        @Override
        public void onAudioRecorderError(String error) {
            Toast.makeText(getContext(), CameraFragment.this.getString(R.string.error_in_audio_tx), Toast.LENGTH_SHORT).show();
            btnMic.setChecked(false);
        }
    };


    /**
     * Opens the camera in live view with no archive time; -1 is below the > 0 check, so no seek
     * happens.
     */
    public static CameraFragment newInstance(String cameraId) {
        return CameraFragment.newInstance(cameraId, CameraViewState.Live, -1);
    }

    /**
     * Arguments are set only for a non-null cameraId; the view state is stored as its int value
     * and read back with CameraViewState.fromInt.
     */
    public static CameraFragment newInstance(String cameraId, CameraViewState state, long time) {
        CameraFragment f = new CameraFragment();
        if (cameraId != null) {
            Bundle args = new Bundle();
            args.putString("CAMERA", cameraId);
            args.putInt("VIEW_STATE", state.value);
            args.putLong("TIME", time);
            f.setArguments(args);
        }
        return f;
    }

    @Override
    @DebugLog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When checkHasClient reports false the rest of setup is skipped; onViewCreated and
        // onResume make the same check.
        if (!checkHasClient()) return;
        rxPermissions = new RxPermissions(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            cameraId = args.getString("CAMERA");
            viewState = CameraViewState.fromInt(args.getInt("VIEW_STATE"));
            // getLong returns 0 when TIME is absent, which the archive subscription treats like
            // -1. The key is removed afterwards because fragment arguments survive re-creation,
            // and a recreated fragment would otherwise seek to the same time again.
            targetArchiveTime = args.getLong("TIME");
            args.remove("TIME");
            Camera c = App.getClient().cameraById(cameraId);
            // "?" stands in for the name when the client does not know the camera id.
            cameraName = c != null ? c.name : "?";

            // The telemetry controller is created once per instance, bound to the camera, and gets
            // the shared error listener.
            if (telemetry == null) {
                telemetry = TelemetryControlBase.make();
                telemetry.init(cameraId);
            }
            telemetry.setErrorListener(telemetryErrorListener);
        }

        // Saved state wins over the arguments for the view state; the source ids fall back to
        // cameraId, so after a restore prepareVideoStreams only accepts the stream whose id
        // matches.
        if (savedInstanceState != null) {
            viewState = CameraViewState.valueOf(savedInstanceState.getString("VIEW_STATE", CameraViewState.Live.name()));
            isFullscreen = savedInstanceState.getBoolean("ARG_FULLSCREEN");
            liveSourceId = savedInstanceState.getString(ARG_LIVE_SRC_ID, cameraId);
            archiveSourceId = savedInstanceState.getString(ARG_ARCHIVE_SRC_ID, cameraId);
        }

        setHasOptionsMenu(false);
        setHasOptionsMenu(true);
        // A cloud server later turns RTSP off in every player built by createPlayer.
        isCloudServer = App.hasClient() && App.getDB().isCloudServer(App.getClient().serverInfo());
        audioTx = new AudioTranciever(cameraId);
        // New subjects per onCreate, so values from an earlier instance never replay into this
        // one.
        liveStreamsSubject = BehaviorSubject.create();
        archiveStreamSubject = BehaviorSubject.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera, container, false);
        unbinder = ButterKnife.bind(this, v);

        layTags.setVisibility(View.VISIBLE);
        timeline.setVisibility(View.GONE);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        tagsView.setLayoutManager(llm);
        tagsView.setItemAnimator(new DefaultItemAnimator());

        // Joystick moves are sent to telemetry as relative motion; while a finger is down the
        // bottom sheet cannot be dragged and the pager is locked.
        joystick.setJoystickListener(new Joystick.JoystickListener() {
            private long minInterval = 300;
            private long timeOfDown = 0;

            @Override
            public void onDown() {
                Timber.d("JoystickListener: onDown");
                bottomSheetBehavior.setAllowUserDragging(false);
                isJoystickInteraction = true;
                handlePager();
                timeOfDown = System.currentTimeMillis();
            }

            @Override
            public void onDrag(float degrees, float offset) {
                Timber.d("JoystickListener: onDrag. degrees=%.2f, offset=%.2f", degrees, offset);
                // Polar input is turned into x and y parts: degrees 90 with offset 0.5 gives x
                // about 0 and y 0.5; degrees 0 gives pure x.
                telemetry.moveBy(
                        (float) (offset * Math.cos(Math.toRadians(degrees))),
                        (float) (offset * Math.sin(Math.toRadians(degrees)))
                );
            }

            @Override
            public void onUp() {
                Timber.d("JoystickListener: onUp");
                // Stop is held back until at least 300 ms after the press: a release after 120 ms
                // schedules stopMoving 180 ms later on RxJava's computation scheduler, while a
                // longer press stops at once.
                long curtime = System.currentTimeMillis();
                long elapsed = curtime - timeOfDown;
                if (elapsed < minInterval) {
                    Observable.timer(minInterval - elapsed, TimeUnit.MILLISECONDS)
                            .subscribe((t) -> telemetry.stopMoving());

                } else {
                    telemetry.stopMoving();
                }
                isJoystickInteraction = false;
                handlePager();
                bottomSheetBehavior.setAllowUserDragging(true);

            }
        });
        // The preference holds an ordinal into Joystick.ControlsType.
        int ctrlType = App.getInstance().getPreferences().load("prefPtzControllsType", Prefs.defaultPtzControllsTypeInd);
        joystick.setControllsType(Joystick.ControlsType.values()[ctrlType]);

        // Presets are laid out as a two-column grid bound to the shared ptzPresets array.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        ptzPresetsAdapter = new PtzPresetsAdapter(ptzPresets);
        ptzPresetsAdapter.setOnPresetLsr(onPresetItemLsr);
        rvPresets.setHasFixedSize(true);
        rvPresets.setLayoutManager(gridLayoutManager);
        rvPresets.setAdapter(ptzPresetsAdapter);

        this.layBottomToolbar.setOnClickListener((v1) -> {
            // swallow clicks so they don't reach the views below
        });
        this.layBottomToolbarPages.setOnClickListener((v1) -> {
            // swallow clicks so they don't reach the views below
        });

        // Adding presets and unconstrained joystick motion are offered only for the AxxonNext
        // server kind; other kinds get MotionConstraint.BOTH.
        btnAddPreset.setVisibility((App.hasClient() && App.getClient().serverKind() == ServerKind.AxxonNext) ? View.VISIBLE : View.GONE);
        joystick.setMotionConstraint((App.hasClient() && App.getClient().serverKind() == ServerKind.AxxonNext) ? Joystick.MotionConstraint.NONE : Joystick.MotionConstraint.BOTH);

        // A restored fullscreen is applied again; otherwise only the page the user sees resets the
        // layout, so pages built off screen leave the shared screen alone.
        if (isFullscreen) {
            setFullscreen(isFullscreen);
        } else {
            // сбросим на всякий
            if (this.getUserVisibleHint()) {
                isFullscreen = false;
                setFullscreen(isFullscreen);
            }
        }

        // Must be filled before the sheet callback is set, since both the callback and
        // onButtonCheckedRecursive iterate over this map.
        buttonsToPages.put(btnPtz, layPtzPage);
        buttonsToPages.put(btnDewarp, layDewarpPage);
        buttonsToPages.put(btnResolution, layVideoSizePage);

        // The cast requires the pages layout to declare a WABottomSheetBehavior; the sheet starts
        // hidden because no page button is checked yet.
        bottomSheetBehavior = (WABottomSheetBehavior) BottomSheetBehavior.from(layBottomToolbarPages);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setBottomSheetCallback(bottomPagesBehaviorListener);


        return v;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (!checkHasClient()) return;
        // The view state is applied before stream discovery because updateQualityPage, run when
        // the streams arrive, reads viewState.
        this.setCameraViewState(viewState);
        prepareVideoStreams();

        // A CameraGroupsAdapter is used as the tags adapter; fillGroups fills it with the groups
        // that contain this camera.
        cameraTagsAdapter = new CameraGroupsAdapter(R.layout.tag_list_item, cameraId);
        tagsView.setAdapter(cameraTagsAdapter);
        fillGroups();
        btnTagChooser2.setEnabled(false);

        // начать запрос телеметрии
        telemetry.onRestoreInstanceState(savedInstanceState);
        // btnPtz is enabled only when telemetry reports support; an error leaves the button as the
        // layout set it, and the null check covers a view destroyed before the answer arrives.
        Disposable d = telemetry.checkHasTelemetry()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((hasT) -> {
                            if (btnPtz != null) {
                                btnPtz.setEnabled(hasT);
                            }
                        },
                        (e) -> {
                        });
        compositeDisposable.add(d);

        // The root view takes focus so its key listener gets BACK; BACK in fullscreen only leaves
        // fullscreen and is consumed, otherwise it passes on.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && isFullscreen) {
                    isFullscreen = false;
                    setFullscreen(isFullscreen);
                    return true;
                }
                return false;
            }
        });

        //интерфейс телеметрии
        zoomView.setListner(new ZoomView.SimpleZoomViewListener() {
            // Pinch zoom shows its scale on the mini map, for example zoom 2.5 as "x2.50"; a
            // double tap with telemetry moves the camera to the tapped point given in video
            // coordinates by adaptTouch.
            @Override
            public void onZoomStarted(float zoom, float x, float y) {
                Timber.d("onZoomStarted %f", zoom);
            }

            @Override
            public void onZooming(float zoom, float x, float y) {
                zoomView.setMiniMapCaption(String.format("x%.2f", zoom));
            }

            @Override
            public boolean onDoubleTap(float x, float y) {
                if (telemetry.isHasTelemetry()) {
                    final PointF p = adaptTouch(x, y);
                    telemetry.moveToPoint(p);
                    return true;
                }
                return false;
            }
        });

        // The mic button is shown only for Intellect servers with the VLC preference off, and
        // enabled only when the camera has an entry in camerasVsSpeaker.
        boolean isVlcPlayer = App.getInstance().getPreferences().load("prefUseVlcPlayer", true);
        btnMic.setVisibility(App.hasClient() &&
                App.getClient().serverKind() == ServerKind.Intellect && !isVlcPlayer ? View.VISIBLE : View.GONE);
        btnMic.setEnabled(App.hasClient() &&
                App.getClient().camerasVsSpeaker().containsKey(cameraId));
        audioTx.setListener(audioRecorderListener);
        audioTx.onRestoreInstanceState(savedInstanceState);


        // prepareVideoStreams delivers through observeOn(AndroidSchedulers.mainThread()), which
        // posts to the main looper, so updateQualityPage runs after this adapter exists.
        resolutionsAdapter = new SimpleTextItemsAdapter();
        rvResolutions.setLayoutManager(new LinearLayoutManager(getContext()));
        rvResolutions.setAdapter(resolutionsAdapter);

        // Maps the radio choice onto DewarpView's camera position; the check call below fires this
        // listener, so ceiling is applied at start.
        rgCameraPosition.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rbCameraPositionCeiling:
                    dewarpView.setCameraPosition(DewarpView.CameraPosition.CEILING);
                    break;
                case R.id.rbCameraPositionFloor:
                    dewarpView.setCameraPosition(DewarpView.CameraPosition.FLOOR);
                    break;
                default:
                    break;
            }
        });
        rgCameraPosition.check(R.id.rbCameraPositionCeiling);
        sbRadiusCorrector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // convert maps progress onto 0..2: progress 50 of max 100 gives x1.00, progress 75
                // gives x1.50; detectDewarp uses the inverse of this to set the bar.
                tvRadiusCorrection.setText(String.format("x%.2f", convert(progress, seekBar.getMax())));
                float radiusCorrection = convert(seekBar.getProgress(), seekBar.getMax());
                dewarpView.setRadiusCorrector(radiusCorrection);
                Timber.d("RadiusCorrection %.2f", radiusCorrection);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            private float convert(float progress, float max) {
                return progress / max * 2;
            }
        });

        rvStorages.setEmptyView(tvStoragesEmpty);
        rvResolutions.setEmptyView(tvResolutionsEmpty);

        // Live starts toggled; the toggle swaps the quality page between the resolutions list and
        // the storages list. The listener is a Kotlin function type, hence Unit.INSTANCE.
        tblLiveArchive.setToggled(R.id.menu_live, true);
        tblLiveArchive.setOnToggledListener((toggle, checked) -> {
            switch (toggle.getId()) {
                case R.id.menu_live:
                    layStorages.setVisibility(View.GONE);
                    layResolutions.setVisibility(View.VISIBLE);
                    break;

                case R.id.menu_archive:
                    layStorages.setVisibility(View.VISIBLE);
                    layResolutions.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            return Unit.INSTANCE;
        });

        initStoragesList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!checkHasClient()) return;
        // Replays the visibility hint, which rebuilds the player through onReadyToPlay when the
        // page is visible; audio state saved in onPause is restored, asking for permissions
        // through rxPermissions.
        onVisiblityChanged(getUserVisibleHint());
        thinSetupViews();
        audioTx.restoreStateNow(rxPermissions);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout is redone only when the width really changed.
        if (newConfig.screenWidthDp != screenWidthDp) {
            thinSetupViews();
        }
        screenWidthDp = newConfig.screenWidthDp;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player keeps its position with saveState so a later rebuild or restoreState can
        // continue from it.
        if (player != null) {
            player.saveState();
            player.stop();
        }
        if (telemetry != null) {
            // The PTZ session is released on every pause; btnPtz's checked state is not changed
            // here.
            telemetry.release().doOnSubscribe(d -> compositeDisposable.add(d))
                    .subscribe((b) -> Timber.d("Telemetry session freed") ,(e) -> {});

        }
        if (audioTx != null) {
            audioTx.saveStateNow();
            audioTx.stop();
        }

        // Fullscreen UI is undone, but isFullscreen stays true, so onSaveInstanceState stores it
        // and onCreateView brings fullscreen back. handlePager also reads the unchanged true flag,
        // so the pager stays locked.
        if (getUserVisibleHint() && isFullscreen) {
            setFullscreen(false);
        }

        if (isDewarpEnabled) {
            saveSewarpPosition();
        }
        // Stops the subjects from building players while paused; onReadyToPlay subscribes again on
        // the next visible resume.
        streamRequests.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Telemetry, player and audio transceiver write into the same bundle, so their keys must
        // differ from these and from each other.
        outState.putString("VIEW_STATE", viewState.name());
        outState.putBoolean("ARG_FULLSCREEN", isFullscreen);
        outState.putString(ARG_LIVE_SRC_ID, liveSourceId);
        outState.putString(ARG_ARCHIVE_SRC_ID, archiveSourceId);

        if (telemetry != null) {
            telemetry.onSaveInstanceState(outState);
        }
        if (player != null) {
            player.onSaveInstanceState(outState);
        }

        if (audioTx != null) {
            audioTx.onSaveInstanceState(outState);
        }
    }

    @DebugLog
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The player is destroyed together with the views it was attached to in createPlayer.
        if (player != null) {
            player.destroy();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // The pager can call this before the view exists; in that case only the flag is stored and
        // onResume applies the hint later.
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (this.getView() != null) {
            this.onVisiblityChanged(this.isVisibleToUser);
        }

    }

    @SuppressLint("CheckResult")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu gets the current view state and the archive flags, which checkHasArchive may
        // have set before the menu existed.
        this.cameraMenu = new CameraMenu(getContext(), viewState);
        this.cameraMenu.onCreateOptionsMenu(menu, inflater);
        this.cameraMenu.setArchiveDownloading(isArchiveDownloading);
        this.cameraMenu.setHasArchive(archiveSourceId != null);
        // Only real changes of view state get through; each one reshapes the UI and rebuilds the
        // player.
        this.cameraMenu.currentStateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter((s) -> s != this.viewState)
                .doOnSubscribe(d -> compositeDisposable.add(d))
                .subscribe((s) -> {
                    setCameraViewState(s);
                    this.onReadyToPlay();
                });

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_camera, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem mi = menu.findItem(R.id.menu_goto_map);
        if (!App.hasClient()) return;
        Camera cam = App.getClient().cameraById(cameraId);

        // The map item is shown only when the camera's location validates.
        if (mi != null && cam != null) {
            mi.setVisible(cam.location.validate());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // CameraMenu handles its own items first; only unhandled items reach the switch below.
        if (this.cameraMenu != null) {
            boolean processed = this.cameraMenu.onOptionsItemSelected(item);
            if (processed) {
                return processed;
            }
        }
        switch (item.getItemId()) {
            case R.id.menu_export_media:
                exportMedia();
                return true;

            case R.id.menu_goto_map:
                this.postEvent(new ShowGeoMapEvent(cameraId, true));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Kept for createPlayer, since the player is built later, when the stream subjects emit.
        this.savedInstanceState = savedInstanceState;
    }

    @SuppressLint("CheckResult")
    private void exportMedia() {

        // A denied permission is filtered out, so nothing happens and no error is shown. When
        // granted, the archive depth for the chosen source and storage is fetched on the io
        // scheduler with one retry.
        this.rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .filter((granted) -> granted)
                .flatMap((granted) ->
                        App.getClient().archiveIntervals(archiveSourceId, storageId)
                                .depth()
                                .retry(1)
                                .subscribeOn(Schedulers.io())
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> compositeDisposable.add(d))
                .subscribe(
                        (interval) -> {
                            long time;
                            String streamId;
                            // In archive view with an archive, export starts at the timeline
                            // position of archiveStream; otherwise it starts now on liveStream.
                            if (this.viewState == CameraViewState.Archive && this.cameraMenu.isHasArchive()) {
                                time = timeline.getDatetime();
                                streamId = archiveStream.id;
                            } else {
                                time = System.currentTimeMillis();
                                streamId = liveStream.id;
                            }
                            MediaExportFragment.create(streamId, time, interval)
                                    .show(getFragmentManager(), null);
                        },
                        (e) -> {
                            // Both the permission request and the depth query end here on failure.
                            toast(R.string.unable_to_start_export);
                            Timber.e(e);
                        });
    }


    @SuppressLint("CheckResult")
    private void prepareVideoStreams() {
        App.getClient().getVideoStreams(cameraId)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> compositeDisposable.add(d))
                .doOnSuccess((streams) -> {

                    // The preference holds an ordinal of PreferredVideoStream. SPEED takes the
                    // first valid stream and QUALITY the last: for streams A (invalid), B, C it
                    // picks B or C. Any other variant keeps the previous liveStream.
                    int value = App.getInstance().getPreferences().load("prefVideoStreamVariant2", Prefs.defaultVideoStreamVariant);
                    PreferredVideoStream videoVariant = PreferredVideoStream.values()[value];
                    Stream<VideoStreamInfo> streamStream = Stream
                            .of(streams)
                            .filter((i) -> i.info.validate())
                            .filter((i) -> liveSourceId == null || i.id.equals(liveSourceId));

                    if (videoVariant == PreferredVideoStream.SPEED) {
                        // With no stream left after the filters, get throws
                        // NoSuchElementException, which RxJava routes to the error handler below,
                        // so nothing is published.
                        liveStream = streamStream.findFirst().get();
                    } else if (videoVariant == PreferredVideoStream.QUALITY) {
                        liveStream = streamStream.findLast().get();
                    }

                    // Publishing first lets an existing live subscription build the player at
                    // once; the archive check and the quality page follow.
                    liveStreamsSubject.onNext(streams);
                    checkHasArchive(streams);
                    updateQualityPage(streams);

                })
                .subscribe((streams) -> {

                        },
                        (e) -> Timber.e(e, "error when get resolutions list"));
    }

    /**
     * The streams list is used in live view when the VLC preference is on, or when there are two
     * or more streams and serverIsIntellect is true, which here means the AxxonNext kind;
     * otherwise fixed widths are offered. Example: VLC off with one stream gives the resolutions
     * list.
     */
    private void updateQualityPage(List<VideoStreamInfo> streams) {
        boolean isVlcPlayer = App.getInstance().getPreferences().load("prefUseVlcPlayer", true);
        ServerKind serverKind = App.getClient().serverKind();
        boolean serverIsIntellect = serverKind.equals(ServerKind.AxxonNext);
        boolean isLiveView = this.viewState == CameraViewState.Live;
        boolean hasVideoStreamsVariant = (isVlcPlayer || streams.size() > 1 && serverIsIntellect) && isLiveView;

        if (hasVideoStreamsVariant) {
            makeStreamsList(streams);
        } else {
            makeResolutionsList();
        }
    }

    private void makeResolutionsList() {
        // The first label and value are replaced with the app default, so entry 0 always stands
        // for Prefs.defaultLargePicSize.
        String[] labels = getResources().getStringArray(R.array.resolution_labels_image_large);
        labels[0] = StringUtils.makeLabelForDefaultImageResolution(getContext(), Prefs.defaultLargePicSize);
        int[] values = getResources().getIntArray(R.array.resolution_values_image_large);
        values[0] = Prefs.defaultLargePicSize;

        resolutionsAdapter.set(Arrays.asList(labels));
        int preferred = App.getInstance().getPreferences().load("resolution_width", Prefs.defaultLargePicSize);
        // A saved width that is not in the list gives index -1, which is passed to setHilighted as
        // it is.
        int index = Arrays.asList(ArrayUtils.toObject(values)).indexOf(preferred);
        resolutionsAdapter.setHilighted(index);
        resolutionsAdapter.setItemLsr(new SimpleOnItemListener() {
            @Override
            public void onClk(int position) {
                resolutionsAdapter.setHilighted(position);
                btnResolution.setChecked(false);
                // A pick stores the width, reports it to analytics by label, and restarts the
                // current player with the new size without building a new player.
                int width = values[position];
                App.getInstance().getPreferences().save("resolution_width", width);
                App.getAnalytics().preferenceChanged("resolution_width", labels[position]);
                player.setVideoSize(width);
                player.stop();
                player.play();
            }
        });
        tvImageResolutionChooserTitle.setText(R.string.quality_resolution);
        btnResolution.setEnabled(true);
    }

    private void makeStreamsList(List<VideoStreamInfo> streams) {
        ServerKind serverKind = App.getClient().serverKind();

        // Only the AxxonNext kind gets a streams list; any other kind disables the quality button.
        boolean hasVideoStreamsVariant = (serverKind == ServerKind.AxxonNext);
        if (hasVideoStreamsVariant) {
            List<String> streamNames = Stream.of(streams)
                    .map((i) -> i.info.toString())
                    .toList();
            this.resolutionsAdapter.set(streamNames);
            // indexOf uses equals, so a liveStream not found in this list gives -1.
            int index = streams.indexOf(this.liveStream);
            this.resolutionsAdapter.setHilighted(index);
            this.resolutionsAdapter.setItemLsr(new SimpleOnItemListener() {
                @Override
                public void onClk(int position) {

                    // The current player is restarted on the chosen stream; no new player is
                    // built.
                    CameraFragment.this.liveStream = streams.get(position);

                    player.stop();
                    player.setVideoStream(CameraFragment.this.liveStream, storageId);
                    player.play();

                    btnResolution.setChecked(false);
                    resolutionsAdapter.setHilighted(position);
                }
            });

            tvImageResolutionChooserTitle.setText(R.string.choose_video_stream);
            btnResolution.setEnabled(true);
        } else {
            btnResolution.setEnabled(false);
        }
    }

    @SuppressLint("CheckResult")
    private void onReadyToPlay() {
        // Old subscriptions are dropped first, so only one subscription per subject exists and a
        // replayed value never drives two players.
        streamRequests.clear();
        streamRequests = new CompositeDisposable();

        // The view state is checked at each emission, so a live list replayed while in archive
        // view is ignored. Each accepted emission, including the replay on subscribe, builds a
        // fresh live player and starts it.
        this.liveStreamsSubject
                .filter((s) -> this.viewState == CameraViewState.Live)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> streamRequests.add(d))
                .subscribe((streams) -> {

                    updateQualityPage(streams);

                    createPlayer(liveStream.info.getStreamType());
                    player.setVideoStream(liveStream, storageId);
                    player.play();

                }, (e) -> {
                    Timber.e(e, "error when init live player");
                });

        // Each accepted emission builds an archive player from the archiveStream field, not from
        // the emitted id. The player seeks to targetArchiveTime once, then uses restoreState on
        // later rebuilds.
        this.archiveStreamSubject
                .observeOn(AndroidSchedulers.mainThread())
                .filter((aStreamId) -> this.viewState == CameraViewState.Archive)
                .doOnSubscribe(d -> streamRequests.add(d))
                .subscribe(
                        (archiveSream) -> {

                            createPlayer(archiveStream.info.getStreamType());
                            player.setVideoStream(this.archiveStream, this.storageId);

                            if (targetArchiveTime > 0) {
                                player.seekTo(targetArchiveTime);
                                targetArchiveTime = -1;
                            } else {
                                player.restoreState();
                            }

                        },
                        (e) -> {
                            Timber.e(e, "error when init archive player");
                        }
                );
    }

    private void createPlayer(String otherStreamContentType) {
        // The old player's state is captured in lastState before it is destroyed, so a player of
        // another type can continue from it.
        Bundle lastState = new Bundle();
        if (player != null) {
            player.onSaveInstanceState(lastState);
            player.stop();
            player.destroy();
        }

        // Live AxxonNext players are chosen by the stream's content type, other live players by
        // isRtspEnabled; archive players are bound to the timeline.
        if (CameraViewState.Live == viewState) {
            if (App.getClient().serverKind() == ServerKind.AxxonNext) {
                player = PlayerBuilder.createLivePlayer(otherStreamContentType);
            } else {
                player = PlayerBuilder.createLivePlayer(isRtspEnabled);
            }
        } else {
            player = PlayerBuilder.createArchivePlayer(timeline, otherStreamContentType);
        }

        player.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // RTSP is turned off for cloud servers regardless of isRtspEnabled.
        player.setRtspEnabled(!isCloudServer);
        player.setVideoSize(App.getInstance().getLargeImageWidth());
        player.setListener(playerListener);
        player.setMute(false);
        player.setTargetFps(App.getInstance().getFps());
        // The player attaches itself to the fragment's root view, which must be a ViewGroup.
        player.init((ViewGroup) getView());
        player.setDewarpEnabled(isDewarpEnabled);
        // The saved state is applied to the first player only and then cleared; later players
        // take the state the previous player saved.
        player.onRestoreInstanceState(savedInstanceState != null ? savedInstanceState : lastState);
        savedInstanceState = null;
    }

    private void onVisiblityChanged(boolean isVisible) {
        // A visible page reports itself to analytics, sets the subtitle to the camera name and
        // rebuilds the player from the replaying subjects.
        if (isVisible) {
            App.getAnalytics().screenShown(this);
            this.postEvent(new SubtitleEvent(getSubtitle()));

            onReadyToPlay();

            if (btnMic.isChecked()) {
                //перезапустить аудио
                btnMic.setChecked(false);
                btnMic.setChecked(true);
            }
        } else {
            // A hidden page saves the player position and stops playback and mic capture, so only
            // the visible page plays or records.
            if (player != null) {
                player.saveState();
                player.stop();
            }
            if (audioTx != null && audioTx.started()) {
                audioTx.stop();
            }
            btnMic.setChecked(false);
        }
    }

    private void setCameraViewState(CameraViewState state) {
        if (state == CameraViewState.Undefined) {
            state = CameraViewState.Live;
        }
        viewState = state;
        // Tags show only in live view and the timeline only in archive view.
        layTags.setVisibility(viewState == CameraViewState.Live ? View.VISIBLE : View.GONE);
        timeline.setVisibility(viewState == CameraViewState.Archive ? View.VISIBLE : View.GONE);
        // The speaker toggle stays disabled until the new player reports sound in onVideoStart or
        // onAudioStart.
        btnCameraSpeaker.setEnabled(false);
        // Reapplies the switch state, which also updates the pager lock and restores the saved
        // dewarp position when on.
        setDewarpEnabled(swDewarp.isChecked());
    }

    @SuppressLint("CheckResult")
    private void checkHasArchive(List<VideoStreamInfo> streams) {
        Timber.d("check has archive");
        // Each stream is asked whether it has archive, with an empty storage id; an error counts
        // as no archive. firstOrError takes the first true result that flatMap delivers; none at
        // all gives NoSuchElementException and the error branch marks the camera as having no
        // archive.
        Observable.fromIterable(streams)
                .flatMap(stream -> App.getClient().archiveIntervals(stream.id, "").hasArchive()
                        .doOnError(throwable -> Timber.d("\tstream has no archive: %s", stream.id))
                        .onErrorReturnItem(false)
                        .filter(hasArchive -> hasArchive)
                        .map(hasArchive -> stream))
                .firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> {
                    // The downloading flag is raised on subscribe and lowered in both branches, so
                    // the menu never keeps showing progress after the check ends.
                    setArchiveDownloading(true);
                    compositeDisposable.add(d);
                })
                .subscribe((VideoStreamInfo stream) -> {
                    Timber.d("\thas archive at stream: %s", stream.id);
                    setArchiveDownloading(false);
                    this.archiveSourceId = stream.id;
                    this.archiveStream = stream;
                    // Emitting here builds the archive player if archive view is already active
                    // and subscribed.
                    this.archiveStreamSubject.onNext(stream.id);
                    if (this.cameraMenu != null) {
                        this.cameraMenu.setHasArchive(true);
                    }
                }, (t) -> {
                    setArchiveDownloading(false);
                    if (this.cameraMenu != null) {
                        this.cameraMenu.setHasArchive(false);
                    }
                    Timber.e("\tget has archive error. %s", t.getMessage());
                });
    }

    private void setArchiveDownloading(boolean isArchiveDownloading) {
        // The flag is kept so a menu created later by onCreateOptionsMenu still gets the current
        // value.
        this.isArchiveDownloading = isArchiveDownloading;
        if (this.cameraMenu != null) {
            this.cameraMenu.setArchiveDownloading(this.isArchiveDownloading);
        }
    }

    private void thinSetupViews() {
        // When the screen fits more than one min_interface_width column, the toolbar becomes
        // transparent, the pages sheet is limited to that width and the top views are pushed below
        // the action bar.
        boolean showTransparentBackground = getScreenColumns(R.dimen.min_interface_width) > 1;
        final float minInterfaceWidthPx = getResources().getDimension(R.dimen.min_interface_width);
        final int offsetFromToolbar = (int) getSystemDimension(android.R.attr.actionBarSize);
        final int semitransparent_bg_color = (showTransparentBackground) ? getResources().getColor(R.color.primary_dark_semitransparent) : getResources().getColor(R.color.primary);

        // The mini map sits below the tags row: size_ms plus the tags height, plus the action bar
        // height when the toolbar overlaps the video. With a 56 px action bar it moves down by 56
        // px.
        int marginTopMiniMap = getResources().getDimensionPixelOffset(R.dimen.size_ms) + layTags.getHeight();

        setTransparentToolbar(showTransparentBackground);

        // In fullscreen the bottom toolbar is transparent whatever the column count.
        layBottomToolbar.setBackgroundColor(isFullscreen ? Color.TRANSPARENT : semitransparent_bg_color);
        layBottomToolbarPages.getLayoutParams().width = showTransparentBackground ? (int) minInterfaceWidthPx : ViewGroup.LayoutParams.MATCH_PARENT;
        lay_top_views.setPadding(0, showTransparentBackground ? offsetFromToolbar : 0, 0, 0);

        zoomView.setMiniMapPosY(showTransparentBackground ? marginTopMiniMap + offsetFromToolbar : marginTopMiniMap);

    }

    @Override
    protected String getSubtitle() {
        return StringUtils.translateCameraName(cameraName, App.getInstance().getResources());
    }

    public void showChooseDateDialog(TimeInterval interval) {
        // The picker is bounded by the archive interval and starts at the timeline's current time.
        TimePicker.create(getContext(), getString(R.string.choose_time))
                .withRange(interval.getBeginDateUtc(), interval.getEndDateUtc(), this.timeline.getDatetime())
                .withListener((date) -> {
                    if (!App.hasClient()) return;
                    // The picked value is read as a wall-clock time in the device zone, that wall
                    // clock is shifted to UTC, and its milliseconds are taken in UTC before
                    // seeking.
                    long target = DateTime
                            .forInstant(date, TimeZone.getDefault())
                            .changeTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone("UTC"))
                            .getMilliseconds(TimeZone.getTimeZone("UTC"));
                    player.seekTo(target);
                }).show(getFragmentManager());
    }

    private void fillGroups() {
        final Grouping g = App.getClient().grouping();
        // Only the first root group is used; the groups that contain the camera are listed without
        // the root group itself, and errors leave the tags list empty.
        g.rootGroup()
                .take(1)
                .filter((itm) -> itm != null)
                .flatMap((root) -> g.containsCamera(cameraId))
                .filter((i) -> !g.rootGroup().blockingFirst().id().equals(i))
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> compositeDisposable.add(d))
                .subscribe((list) -> {
                    cameraTagsAdapter.setData(list);
                }, (e) -> {/* ignore error */});
    }

    /**
     * Only a false value gives feedback.
     */
    private void showMessageTelemetryAvailable(final boolean has) {
        if (!has) {
            Toast.makeText(getContext(), R.string.cant_get_session, Toast.LENGTH_SHORT).show();
        }
    }

    @OnTouch(R.id.btnZoomIn)
    public boolean onBtnZoomInTouch(View v, MotionEvent event) {
        // Zoom runs while the button is held; returning false lets the button keep its normal
        // pressed handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                telemetry.startZoomIn();
                break;

            case MotionEvent.ACTION_UP:
                telemetry.stopZoom();
                break;

            default:
                break;
        }

        return false;
    }

    @OnTouch(R.id.zoom_view)
    public boolean onZoomViewTouch(View v, MotionEvent event) {
        // Touch handling for PTZ applies only in live view with telemetry available; otherwise
        // ZoomView gets the events untouched.
        if (!btnPtz.isEnabled()) {
            return false;
        }
        if (this.viewState != CameraViewState.Live) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is kept as the area's centre for a long click; returning false
                // lets ZoomView and the long-click detection see the event.
                this.lastTapXY = new Pnt(event);
                this.isImageZoomed = (zoomView.getZoom() > 1.05f);
                handlePager();

                return false;

            case MotionEvent.ACTION_MOVE:
                // Moves count once they leave a 5 px radius; returning true keeps moves from
                // reaching ZoomView's own touch handling. The area view is resized on each move
                // but shows only after a long click made it visible.
                isTouchMoved = Pnt.distance(new Pnt(event), this.lastTapXY) > 5;
                resizeZoomAreaView(lastTapXY, new Pnt(event));
                return true;

            case MotionEvent.ACTION_UP:
                // After a long click the area's corners are turned into video coordinates and sent
                // as a zoom rectangle, for example corners mapping to (0.25, 0.25) and (0.75,
                // 0.75) ask for the middle half of the picture.
                if (isLongTap) {
                    float left = this.layPtzZoomArea.getX();
                    float top = this.layPtzZoomArea.getY();
                    float right = left + this.layPtzZoomArea.getWidth();
                    float bottom = top + this.layPtzZoomArea.getHeight();
                    PointF start = adaptTouch(left, top);
                    PointF end = adaptTouch(right, bottom);
                    if (start != null && end != null) {
                        telemetry.zoomArea(new RectF(start.x, start.y, end.x, end.y));
                    }
                }
                // State is reset on every release, whether or not an area was sent.
                isTouchMoved = false;
                isLongTap = false;
                lastTapXY = null;
                layPtzZoomArea.setVisibility(View.INVISIBLE);
                this.isImageZoomed = (zoomView.getZoom() > 1.05f);
                handlePager();

                return false;
        }
        return false;
    }

    @OnLongClick(R.id.zoom_view)
    public boolean onZoomViewLongClick(View v) {
        // Area zoom starts only for a still finger, with telemetry and the areaZoom feature, and
        // after a down event has stored lastTapXY.
        if (!isTouchMoved && btnPtz.isEnabled() && telemetry.hasFeature(TelemetryControlBase.Feature.areaZoom) && lastTapXY != null) {
            isLongTap = true;
            handlePager();
            layPtzZoomArea.setVisibility(View.VISIBLE);
            // An end point 1 px away makes resizeZoomAreaView draw its minimum size.
            resizeZoomAreaView(lastTapXY, new Pnt(lastTapXY.x + 1, lastTapXY.y + 1));
            return true;
        }
        return false;
    }


    @OnTouch(R.id.btnZoomOut)
    public boolean onBtnZoomOutClick(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                telemetry.startZoomOut();
                break;

            case MotionEvent.ACTION_UP:
                telemetry.stopZoom();
                break;

            default:
                break;
        }

        return false;
    }

    @OnClick(R.id.btnPtzMoving)
    public void onBtnPtzMovingClick(View v) {
        // The two subpage buttons act as radio buttons: a click that would uncheck the active one
        // checks it back.
        ToggleButton btn = (ToggleButton) v;
        if (btn.isChecked()) {
            onPtzSubpageChanged(PtzSubpage.MOVING);
        } else {
            btn.setChecked(true);
        }
    }

    @OnClick(R.id.btnPtzPresets)
    public void onBtnPtzPresetsClick(View v) {
        ToggleButton btn = (ToggleButton) v;
        if (btn.isChecked()) {
            onPtzSubpageChanged(PtzSubpage.PRESETS);

            // The spinner runs until the preset list loads; a failure shows cant_get_presets.
            updatePresetsList()
                    .doOnSubscribe((d) -> ptz_progress_wheel.spin())
                    .doOnSubscribe((d) -> compositeDisposable.add(d))
                    .subscribe(
                            (ret) -> {
                                if (ptz_progress_wheel != null) { //может инициализировать двойной клик
                                    ptz_progress_wheel.stopSpinning();
                                }
                            },
                            (e) -> {
                                if (ptz_progress_wheel != null) {
                                    ptz_progress_wheel.stopSpinning();
                                }
                                Toast.makeText(getContext(), R.string.cant_get_presets, Toast.LENGTH_SHORT).show();
                            }
                    );

        } else {
            btn.setChecked(true);
        }
    }

    @OnClick(R.id.ptz_add_preset)
    public void onAddPresetClick() {
        // The default name numbers the new preset after the current count: with 3 presets the name
        // uses 4.
        int defPtzIdx = (ptzPresets != null) ? ptzPresets.size() + 1 : new Random().nextInt();
        String defPtzName = String.format(getContext().getString(R.string.preset_name_template), defPtzIdx);

        // SparseArray keeps keys in ascending order, so the new id is one above the largest: keys
        // 1, 2, 5 give 6; an empty list gives 1.
        final int index = ptzPresets.size() > 0 ? ptzPresets.keyAt(ptzPresets.size() - 1) + 1 : 1;

        MaterialDialog.InputCallback inputCallback = (d, input) -> {
            String msg = String.format(CameraFragment.this.getString(R.string.toast_preset_creation), input);
            Toast.makeText(CameraFragment.this.getContext(), msg, Toast.LENGTH_SHORT).show();
            // The creation toast is shown before the request runs; the list is refreshed after it.
            // The add button and spinner are restored on both outcomes, and errors go to
            // telemetryErrorListener.
            telemetry.presetUpdate(index, input.toString())
                    .flatMap((resp) -> updatePresetsList())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((disp) -> {
                        btnAddPreset.setEnabled(false);
                        ptz_progress_wheel.spin();
                    })
                    .doOnSubscribe(d1 -> compositeDisposable.add(d1))
                    .subscribe((r, e) -> {
                        btnAddPreset.setEnabled(true);
                        ptz_progress_wheel.stopSpinning();
                        if (e != null) {
                            telemetryErrorListener.onTelemetryError(e);
                        }
                    });
        };

        new MaterialDialog.Builder(CameraFragment.this.getContext())
                .title(R.string.ptz_set_preset_name)
                .negativeText("" + getString(android.R.string.cancel))
                .input(CameraFragment.this.getContext().getString(R.string.preset_name_hint), defPtzName, false, inputCallback)
                .show();
    }

    @OnCheckedChanged(R.id.btnCameraActions)
    public void onBtnCameraActionsCheckedChanged(boolean b) {
        // The toggle is unchecked again at once, so it never stays on.
        if (b) {
            Toast.makeText(getContext(), "this feature is in development", Toast.LENGTH_SHORT).show();
            btnCameraActions.setChecked(false);
        }
    }

    @OnCheckedChanged(R.id.btnCameraSpeaker)
    public void onBtnCameraMuteCheckedChanged(boolean b) {
        // A checked speaker toggle mutes the player.
        Timber.d("onBtnCameraMuteCheckedChanged %b", b);

        if (player != null) {
            this.player.setMute(b);
        }
    }

    @OnClick(R.id.btnMic)
    public void onBtnMicClick() {
        if (audioTx == null) {
            return;
        }
        // Capture starts toward the speaker mapped to this camera in camerasVsSpeaker; the
        // recorder listener updates btnMic afterwards.
        if (!audioTx.started()) {
            String speakerId = App.getClient().camerasVsSpeaker().get(cameraId);
            audioTx.start(rxPermissions, speakerId);
        } else {
            audioTx.stop();
        }
    }

    @SuppressLint("CheckResult")
    @OnCheckedChanged(R.id.btnPtz)
    public void onBtnPtzCheckedChanged(boolean b) {
        // The PTZ page opens only after a session is acquired. Without one the button is
        // unchecked, which calls this handler again with false, hides the page and releases the
        // session.
        if (telemetry == null) return;//телеметрия используется не для всех

        if (b) {
            onPtzSubpageChanged(PtzSubpage.MOVING);
            telemetry.acquireSession()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d -> compositeDisposable.add(d))
                    .subscribe((hasS) -> {
                                if (hasS) {
                                    onButtonCheckedRecursive(btnPtz, true);
                                } else {
                                    btnPtz.setChecked(false);
                                }
                            },
                            (t) -> {
                                btnPtz.setChecked(false);
                            });
        } else {
            // Closing the page releases the session; failures are logged through
            // telemetryErrorListener.
            onButtonCheckedRecursive(btnPtz, false);
            telemetry.release().doOnSubscribe(d -> compositeDisposable.add(d))
                    .subscribe(
                            (b1) -> {},
                            (t) -> telemetryErrorListener.onTelemetryError(t)
                    );
        }
    }

    @OnCheckedChanged(R.id.btnResolution)
    public void onBtnResolutionCheckedChanged(boolean b) {
        onButtonCheckedRecursive(btnResolution, b);
    }

    @OnCheckedChanged(R.id.btnDewarp)
    public void onBtnDewarpCheckedChanged(boolean b) {
        onButtonCheckedRecursive(btnDewarp, b);
    }

    private void onButtonCheckedRecursive(View v, boolean isChecked) {
        // Checking one button unchecks the others, and each uncheck runs that button's handler and
        // hides its page.
        if (isChecked) {
            for (ToggleButton b : buttonsToPages.keySet()) {
                if (b.getId() != v.getId()) {
                    if (b.isChecked()) {
                        b.setChecked(false);
                    }
                }
            }
        }
        buttonsToPages.get(v).setVisibility(isChecked ? View.VISIBLE : View.GONE);


        // The sheet is expanded while any button is checked and hidden otherwise; a hidden sheet
        // calls bottomPagesBehaviorListener, which finds nothing checked.
        boolean anyButtonChecked = false;
        for (ToggleButton b : buttonsToPages.keySet()) {
            if (b.isChecked()) {
                anyButtonChecked = true;
                break;
            }
        }
        bottomSheetBehavior.setState(anyButtonChecked ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_HIDDEN);
    }

    @OnClick(R.id.btnFullscreenOn)
    public void onBtnFullscreenOn() {
        // isFullscreen is set before setFullscreen because handlePager inside it reads the field.
        isFullscreen = true;
        setFullscreen(isFullscreen);
    }

    @OnClick(R.id.btnFullscreenOff)
    public void onBtnFullscreenOff() {
        isFullscreen = false;
        setFullscreen(isFullscreen);
    }

    private long makeCameraHash() {
        String serverUri = App.getClient().serverInfo().getShareUri().toString();
        // Both hash codes are multiplied as int and wrap before widening, so the key always lies
        // within int range; the same server share URI and camera id always give the same key.
        return serverUri.hashCode() * cameraId.hashCode();
    }

    public void saveSewarpPosition() {
        // Saves the dewarp view's state under the server-and-camera key.
        DewarpState state = dewarpView.getState();
        state._id = makeCameraHash();
        Timber.d("saveSewarpPosition %s", state.toString());
        App.getDB().putDewarpState(state);
    }

    public void restoreSewarpPosition() {
        long _id = makeCameraHash();
        // When nothing was saved for the key, the dewarp view keeps its current state.
        DewarpState state = App.getDB().getDewarpState(_id);
        if (state != null) {
            Timber.d("restoreSewarpPosition %s", state.toString());
            dewarpView.setState(state);
        } else {
            Timber.d("restoreSewarpPosition: not found");
        }
    }

    private void onPtzSubpageChanged(PtzSubpage subpage) {
        switch (subpage) {
            case MOVING:
                // Switching subpage unchecks the other subpage button and swaps which subpage is
                // visible.
                tvPtzSubpageTitle.setText(R.string.camera_movement);
                btnPtzPresets.setChecked(false);
                layPtzMovingSubpage.setVisibility(View.VISIBLE);
                layPtzPresetsSubpage.setVisibility(View.GONE);
                break;

            case PRESETS:
                tvPtzSubpageTitle.setText(R.string.presets);
                btnPtzMoving.setChecked(false);
                layPtzMovingSubpage.setVisibility(View.GONE);
                layPtzPresetsSubpage.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    private Single<SparseArray<String>> updatePresetsList() {
        // Replaces ptzPresets and the adapter data together on the main thread; nothing runs until
        // a caller subscribes.
        return telemetry.getPresets()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(pp -> {
                    CameraFragment.this.ptzPresets = pp;
                    CameraFragment.this.ptzPresetsAdapter.set(ptzPresets);
                });
    }

    @Subscribe
    public void onChooseDateTimeEvent(ChooseDateTimeEvent e) {

        // Every camera page may receive this event, so only the visible one opens a dialog; the
        // archive depth is fetched with an empty storage id and one retry.
        if (!this.isVisibleToUser) {
            return;
        }
        App.getClient().archiveIntervals(archiveSourceId, "")
                .depth()
                .retry(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> compositeDisposable.add(d))
                .subscribe(
                        (interval) -> showChooseDateDialog(interval),
                        (t) -> showError(t));
    }

    @Subscribe
    public void onTelemetryHasSessionEvent(TelemetryHasSessionEvent e) {
        // A lost session unchecks btnPtz, which releases it and closes the page, and shows
        // cant_get_session.
        if (!e.getValue()) {
            btnPtz.setChecked(false);
            showMessageTelemetryAvailable(false);
        }
    }

    private PointF adaptTouch(float eventX, float eventY) {

        // Maps a ZoomView point to video coordinates from 0 to 1, allowing for zoom focus and for
        // bars where the video's aspect differs from the view's. Without a player the raw point is
        // returned, unnormalized.
        float zoom = zoomView.getZoom();

        if (player == null) {
            return new PointF(eventX, eventY);
        }

        float vw = player.getContentSize().x;
        float vh = player.getContentSize().y;
        float scrw = zoomView.getContentSize().x;
        float scrh = zoomView.getContentSize().y;

        // Example at zoom 1 with a centred focus: view 1000x500 and video 640x480 give scale
        // 500/480, scaleX2 1.5 and scaleY2 1, so the video covers 1/1.5 = 0.667 of the width and
        // all of the height.
        float dstImage2ScreenScale = Math.min(scrw, scrh) / Math.min(vw, vh);
        float scaleX2 = scrw / (vw * dstImage2ScreenScale);
        float scaleY2 = scrh / (vh * dstImage2ScreenScale);

        float scaleVideo2ScreenX = scaleY2 / Math.max(scaleX2, scaleY2);
        float scaleVideo2ScreenY = scaleX2 / Math.max(scaleX2, scaleY2);

        // оффсет фокуса от центра нативного размера изображения
        float zoomingCenterOffsetX = (zoomView.getZoomFocusX() - scrw / 2f) / (scrw * zoom);
        // With the focus at the view centre both offsets are 0, so at zoom 1 the scene position is
        // the tap divided by the view size.
        float zoomingCenterOffsetY = (zoomView.getZoomFocusY() - scrh / 2f) / (scrh * zoom);

        float pointerXOffset = eventX / scrw / zoom;
        float pointerYOffset = eventY / scrh / zoom;

        float sceneX = zoomingCenterOffsetX + pointerXOffset;
        float sceneY = zoomingCenterOffsetY + pointerYOffset;

        // the video is letterboxed, so the black bars have to be cut off before normalization
        float xVideo = sceneX;
        // Continuing the example, bars take 0.333 of the width, 0.167 per side: a tap at x 500
        // gives (0.5 - 0.167) / 0.667 = 0.5, and at x 167 it gives 0, the video's left edge.
        if (scaleVideo2ScreenX < 1) {
            //по центру
            float endS = 1 - scaleVideo2ScreenX;

            // half of the total bar width lies on each side
            float magic = endS / 2f;

            xVideo = (sceneX - magic) / scaleVideo2ScreenX;
        }

        float yVideo = sceneY;
        // The same bar removal on y only applies when the video is narrower than the view
        // vertically.
        if (scaleVideo2ScreenY < 1) {

            float endS = 1 - scaleVideo2ScreenY;
            float magic = endS / 2f;

            yVideo = (sceneY - magic) / scaleVideo2ScreenY;
        }

        final PointF p = new PointF(xVideo, yVideo);

        return p;
    }

    /**
     * только для зумирования видео сейчас пока
     */
    private void resizeZoomAreaView(Pnt start, Pnt end) {

        // The area is centred on start and grows with the drag: width is twice the start-to-end
        // distance, at least a tenth of the screen width, and height follows the content aspect.
        // With a 1080 px screen, 1080x720 content and a 100 px drag, width is 200, height 133.3,
        // and the view is shifted by 100 and 66.7.
        if (start == null || end == null) {
            return;
        }

        float fromX = start.x;
        float fromY = start.y;
        float toX = end.x;
        float toY = end.y;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;

        float scrAspect = lay_content.getWidth() / (float) lay_content.getHeight();
        float minSize = screenWidth / 10.0f;

        ViewGroup.LayoutParams lParams = layPtzZoomArea.getLayoutParams();

        float zmw = (float) Math.sqrt(Math.pow((toX - fromX), 2) + Math.pow((toY - fromY), 2)) * 2;

        zmw = Math.max(minSize, zmw);//не меньше константы
        float zmh = Math.max(minSize / scrAspect, zmw / scrAspect); // height follows the content aspect ratio

        layPtzZoomArea.setTranslationX(fromX - zmw / 2f);
        layPtzZoomArea.setTranslationY(fromY - zmh / 2f);

        lParams.width = Math.round(zmw);
        lParams.height = Math.round(zmh);

        layPtzZoomArea.setLayoutParams(lParams);
    }

    /**
     * The two PTZ subpages switched by onPtzSubpageChanged.
     */
    private enum PtzSubpage {
        MOVING, PRESETS
    }

    @Override
    protected boolean isMacroActionsMenuAvailable() {
        return false;
    }

    @Override
    protected void setFullscreen(boolean fullscreen) {
        // Callers set isFullscreen beforehand; handlePager below reads the field, not this
        // parameter.
        super.setFullscreen(fullscreen);

        // Leaving fullscreen redoes the normal layout, which restores the bottom toolbar
        // background.
        if (!fullscreen) {
            thinSetupViews();
        }
        handlePager();
        lay_top_views.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        layBottomToolbarPages.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        // The timeline only exists in archive view, so only then does it get fullscreen mode.
        if (viewState == CameraViewState.Archive) {
            timeline.setFullscreen(fullscreen);
        }

        //не влияет на плеер, но лэйаут для zoomView
        hideble_buttons_container.setVisibility(fullscreen ? View.INVISIBLE : View.VISIBLE);

        // Fullscreen shows only the exit control, on a rounded light background.
        btnFullscreenContainer.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        if (fullscreen) {
            this.layBottomToolbar.setBackgroundColor(Color.TRANSPARENT);
        }
        btnFullscreenContainer.setBackground(fullscreen ? getResources().getDrawable(R.drawable.rounded_corners_bg_light) : null);
    }

    @Override
    public void onRxEventReceived(RxEvent event) {
        super.onRxEventReceived(event);

        if (event instanceof ConnectionStateChangedEvent) {

            ConnectionStateChangedEvent stateChage = (ConnectionStateChangedEvent) event;

            // After reconnecting, playback resumes only on a visible page whose player already has
            // a camera id.
            if (stateChage.hasConnection() && isVisible() && player != null && !StringUtils.isEmpty(player.getCameraId())) {
                player.play();
            }

        }

    }

    @OnCheckedChanged(R.id.swDewarp)
    public void onSwDewarpChanged(CompoundButton v, boolean b) {

        // Dewarping is applied only with an MJPEG player: enabling it otherwise rewrites the
        // play-method preferences, tells the user, and reapplies the view state and visibility so
        // that a visible page builds a new player.
        if (b && !(player instanceof PlayerBaseMjpeg)) {

            App.getInstance().getPreferences().save("prefPlayMethodIndex", 0);
            App.getInstance().getPreferences().save("prefUseVlcPlayer", false);
            App.getInstance().getPreferences().save("prefUseRTSP", false);

            new MaterialDialog.Builder(getActivity())
                    .content(R.string.dewarp_switched_to_old_method)
                    .positiveText(android.R.string.ok)
                    .build().show();

            this.setCameraViewState(this.viewState);
            this.onVisiblityChanged(this.getUserVisibleHint());
        }

        setDewarpEnabled(b);
    }

    private void setDewarpEnabled(boolean enabled) {
        // The flag is kept so players built later by createPlayer also get it; dewarping locks the
        // pager and restores this camera's saved dewarp state.
        isDewarpEnabled = enabled;
        if (player != null) {
            player.setDewarpEnabled(enabled);
        }
        handlePager();
        if (enabled) {
            restoreSewarpPosition();
        }
    }

    private void detectDewarp(Bitmap snapshot) {
        // Runs on each video start. When autodetection is on and the snapshot looks like fisheye,
        // the dewarp switch is checked, which runs onSwDewarpChanged.
        boolean isAutodetectEnabled = App.getInstance().getPreferences().load("prefAutoDewarp", false);
        if (!isAutodetectEnabled) {
            return;
        }
        boolean isFisheye = DetectionUtils.detectDewarp(snapshot);
        if (isFisheye) {
            swDewarp.setChecked(true);
        } else {
            return;
        }

        boolean isAutocalibrateEnabled = App.getInstance().getPreferences().load("prefDewarpAutoAdjust", false);
        if (!isAutocalibrateEnabled) {
            return;
        }

        // The bar is set so convert gives the detected scale back: correction 1.2 with max 100
        // gives progress 60, shown as x1.20.
        float correction = DetectionUtils.detectDewarpScale(snapshot);
        sbRadiusCorrector.setProgress(Math.round(correction * sbRadiusCorrector.getMax() / 2f));
    }

    private void handlePager() {
        // The pager may swipe only while none of these gestures or modes is active.
        boolean handlePager = (!isLongTap && !isJoystickInteraction && !isFullscreen && !isDewarpEnabled && !isImageZoomed);
        Timber.d("handlePager. Enabled = %b", handlePager);
        App.getEventBus().post(new PagerEnabledEvent(handlePager));
    }

    private void initStoragesList() {
        final Camera camera = App.getClient().cameraById(cameraId);
        // The live/archive toggle is hidden for cameras without archives, and the storages list
        // then stays unset.
        boolean hasStorages = (camera != null && !camera.archives.isEmpty());
        tblLiveArchive.setVisibility(hasStorages ? View.VISIBLE : View.GONE);
        if (!hasStorages) {
            return;
        }
        storagesAdapter = new SimpleTextItemsAdapter();
        rvStorages.setAdapter(storagesAdapter);

        // Each storage shows its display name, or no_name when that name is empty, with the
        // default marker appended to the default storage.
        List<String> storages = Stream.of(camera.archives)
                .map(a -> {
                    StringBuilder b = new StringBuilder();
                    if (a.storageDisplayName.isEmpty()) {
                        b.append(getString(R.string.no_name));
                    } else {
                        b.append(a.storageDisplayName);
                    }
                    if (a.isDefault) {
                        b.append(", ");
                        b.append(getString(R.string.default_item));
                    }
                    return b.toString();
                }).toList();

        storagesAdapter.set(storages);
        storagesAdapter.setItemLsr(new OnItemListener() {
            @Override
            public void onClk(int position) {
                storagesAdapter.setHilighted(position);

                // The position indexes camera.archives directly, so the list order must match the
                // labels built above. In archive view the player restarts on the new storage at
                // the timeline's time.
                storageId = Stream.of(camera.archives).map(a -> a.storage).toList().get(position);

                if (viewState == CameraViewState.Archive) {
                    player.stop();
                    player.setVideoStream(archiveStream, storageId);
                    player.seekTo(timeline.getDatetime());
                }

            }

            @Override
            public boolean onLongClick(int position) {
                return false;
            }
        });

        // indexed comes before filter, so this is the default archive's index in the list.
        Optional<Integer> defaultStorage = Stream.of(camera.archives)
                .indexed()
                .filter(iv -> iv.getSecond().isDefault)
                .map(iv -> iv.getFirst())
                .findFirst();
        // With no default archive, no storage is highlighted.
        if (defaultStorage.isPresent()) {
            storagesAdapter.setHilighted(defaultStorage.get());
        }
    }

}
