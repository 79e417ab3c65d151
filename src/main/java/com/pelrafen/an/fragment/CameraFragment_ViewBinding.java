/*
 * Binds views from an inflated camera-screen layout into fields of a CameraFragment and attaches
 * listeners that forward clicks, touches and checked-state changes to that fragment's handler
 * methods. The constructor looks up every required view under the given root, assigns it to the
 * matching fragment field and, for views that receive a listener, also keeps the view in one of
 * this class's own fields. unbind() then clears all the fragment's view fields, detaches each
 * stored listener and drops the stored views. The constructor must run before unbind, and unbind
 * may succeed only once per binding, because it uses the nulled target as its guard.
 */
package com.pelrafen.an.fragment;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.util.video.dewarper.DewarpView;
import com.pelrafen.an.view.Joystick;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.pelrafen.an.view.Timeline;
import com.pelrafen.an.view.ZoomView;
import com.mikepenz.iconics.view.IconicsButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

public class CameraFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared at the start of unbind; a null value marks a binding that
     * has already been released, and unbind uses that to reject a second call.
     */
    private CameraFragment target;

    /**
     * Each of these fields keeps one view that received a listener, so unbind can detach exactly
     * those listeners. Views bound only to a fragment field are not stored here, because they have
     * nothing to detach.
     */
    private View btnPtzView;
    private View btnPtzMovingView;
    private View btnPtzPresetsView;
    private View btnCameraActionsView;
    private View btnCameraSpeakerView;
    private View btnZoomInView;
    private View btnZoomOutView;
    private View btnFullscreenOffView;
    private View btnFullscreenOnView;
    private View btnMicView;
    private View btnResolutionView;
    private View btnDewarpView;
    private View ptzAddPresetView;
    private View zoomViewView;
    private View swDewarpView;

    @SuppressLint("ClickableViewAccessibility")
    @UiThread
    public CameraFragment_ViewBinding(final CameraFragment target, View source) {
        this.target = target;

        // Each lookup searches under source and throws if the id is absent. The quoted text names
        // the field, and the method where there is one, for that error message, so a layout
        // missing any of these ids fails at bind time rather than later with a null field.
        target.lay_content = Utils.findRequiredView(source, R.id.lay_camera, "field 'lay_content'");
        // The AsType variant also checks the view's class. A layout element of the wrong type is
        // therefore reported here, naming the field, instead of failing as a bare
        // ClassCastException at first use.
        target.progress_wheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progress_wheel'", ProgressWheel.class);
        target.ptz_progress_wheel = Utils.findRequiredViewAsType(source, R.id.ptz_progress_wheel, "field 'ptz_progress_wheel'", ProgressWheel.class);
        target.fpsView = Utils.findRequiredViewAsType(source, R.id.tv_fps, "field 'fpsView'", TextView.class);
        target.tagsView = Utils.findRequiredViewAsType(source, R.id.tags, "field 'tagsView'", RecyclerView.class);
        target.layTags = Utils.findRequiredView(source, R.id.tagsLayout, "field 'layTags'");
        target.layBottomToolbarPages = Utils.findRequiredViewAsType(source, R.id.lay_bottom_toolbar_pages, "field 'layBottomToolbarPages'", ViewGroup.class);
        target.tagsChooser = Utils.findRequiredViewAsType(source, R.id.tagsChooser, "field 'tagsChooser'", IconicsButton.class);
        target.layBottomToolbar = Utils.findRequiredViewAsType(source, R.id.bottom_toolbar, "field 'layBottomToolbar'", ViewGroup.class);
        target.layPtzPage = Utils.findRequiredView(source, R.id.lay_ptz_page, "field 'layPtzPage'");
        target.layVideoSizePage = Utils.findRequiredView(source, R.id.lay_video_size_page, "field 'layVideoSizePage'");
        target.layDewarpPage = Utils.findRequiredView(source, R.id.lay_dewarp_page, "field 'layDewarpPage'");
        target.joystick = Utils.findRequiredViewAsType(source, R.id.joystick, "field 'joystick'", Joystick.class);
        // The view is looked up once and used three ways: cast into the fragment field, stored for
        // unbind, and given the listener. A checked-change listener runs on programmatic
        // setChecked calls as well as on user taps. It forwards only the new state, so
        // onBtnPtzCheckedChanged cannot tell which button or source caused the change.
        View ptzToggle = Utils.findRequiredView(source, R.id.btnPtz, "field 'btnPtz' and method 'onBtnPtzCheckedChanged'");
        target.btnPtz = Utils.castView(ptzToggle, R.id.btnPtz, "field 'btnPtz'", ToggleButton.class);
        btnPtzView = ptzToggle;
        ((CompoundButton) ptzToggle).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1
            ) {
                target.onBtnPtzCheckedChanged(p1);
            }
        });
        // The local variable is reused for each later view. Every assignment to a fragment field
        // or stored field copies the current reference before the next lookup replaces it, so
        // reassigning the local does not affect earlier bindings.
        View view = Utils.findRequiredView(source, R.id.btnPtzMoving, "field 'btnPtzMoving' and method 'onBtnPtzMovingClick'");
        target.btnPtzMoving = Utils.castView(view, R.id.btnPtzMoving, "field 'btnPtzMoving'", ToggleButton.class);
        btnPtzMovingView = view;
        // The debouncing listener ignores a second click that arrives before the previous one has
        // been processed, then calls doClick. A rapid double tap on this toggle therefore reaches
        // onBtnPtzMovingClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnPtzMovingClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnPtzPresets, "field 'btnPtzPresets' and method 'onBtnPtzPresetsClick'");
        target.btnPtzPresets = Utils.castView(view, R.id.btnPtzPresets, "field 'btnPtzPresets'", ToggleButton.class);
        btnPtzPresetsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnPtzPresetsClick(p0);
            }
        });
        // Like the PTZ toggle, this forwards only the boolean state, so the handler also runs when
        // fragment code sets the checked state directly.
        view = Utils.findRequiredView(source, R.id.btnCameraActions, "field 'btnCameraActions' and method 'onBtnCameraActionsCheckedChanged'");
        target.btnCameraActions = Utils.castView(view, R.id.btnCameraActions, "field 'btnCameraActions'", ToggleButton.class);
        btnCameraActionsView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1
            ) {
                target.onBtnCameraActionsCheckedChanged(p1);
            }
        });
        // The field and its handler have different names, speaker and mute. Only the checked state
        // is passed, so onBtnCameraMuteCheckedChanged decides how that state maps to sound on or
        // off.
        view = Utils.findRequiredView(source, R.id.btnCameraSpeaker, "field 'btnCameraSpeaker' and method 'onBtnCameraMuteCheckedChanged'");
        target.btnCameraSpeaker = Utils.castView(view, R.id.btnCameraSpeaker, "field 'btnCameraSpeaker'", ToggleButton.class);
        btnCameraSpeakerView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1
            ) {
                target.onBtnCameraMuteCheckedChanged(p1);
            }
        });
        // Bound without a listener, so it has no stored field and unbind only nulls the fragment
        // field.
        target.btnTagChooser2 = Utils.findRequiredViewAsType(source, R.id.btnTagsChooser2, "field 'btnTagChooser2'", ToggleButton.class);
        // The layout id btnZoomIn fills the field btnCameraZoom. The touch listener returns the
        // fragment's result, so onBtnZoomInTouch decides whether the event is consumed. Returning
        // true for ACTION_DOWN is what makes the later move and up events of the same gesture
        // arrive here.
        view = Utils.findRequiredView(source, R.id.btnZoomIn, "field 'btnCameraZoom' and method 'onBtnZoomInTouch'");
        target.btnCameraZoom = Utils.castView(view, R.id.btnZoomIn, "field 'btnCameraZoom'", ImageButton.class);
        btnZoomInView = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1
            ) {
                return target.onBtnZoomInTouch(p0, p1);
            }
        });
        // Although the handler is named as a click, it receives raw touch events and its boolean
        // result, as for zoom-in, controls whether the rest of the gesture is delivered.
        view = Utils.findRequiredView(source, R.id.btnZoomOut, "field 'btnZoomOut' and method 'onBtnZoomOutClick'");
        target.btnZoomOut = Utils.castView(view, R.id.btnZoomOut, "field 'btnZoomOut'", ImageButton.class);
        btnZoomOutView = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1
            ) {
                return target.onBtnZoomOutClick(p0, p1);
            }
        });
        // The two fullscreen buttons each call a handler that takes no arguments. The debouncing
        // listener keeps repeated fast taps from calling the handler more than once per click.
        view = Utils.findRequiredView(source, R.id.btnFullscreenOff, "field 'btnFullscreenOff' and method 'onBtnFullscreenOff'");
        target.btnFullscreenOff = Utils.castView(view, R.id.btnFullscreenOff, "field 'btnFullscreenOff'", Button.class);
        btnFullscreenOffView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnFullscreenOff();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnFullscreenOn, "field 'btnFullscreenOn' and method 'onBtnFullscreenOn'");
        target.btnFullscreenOn = Utils.castView(view, R.id.btnFullscreenOn, "field 'btnFullscreenOn'", Button.class);
        btnFullscreenOnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnFullscreenOn();
            }
        });
        // This button is a ToggleButton but gets a click listener, not a checked-change listener.
        // onBtnMicClick therefore runs only for user clicks, never when the checked state is
        // changed from code.
        view = Utils.findRequiredView(source, R.id.btnMic, "field 'btnMic' and method 'onBtnMicClick'");
        target.btnMic = Utils.castView(view, R.id.btnMic, "field 'btnMic'", ToggleButton.class);
        btnMicView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnMicClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnResolution, "field 'btnResolution' and method 'onBtnResolutionCheckedChanged'");
        target.btnResolution = Utils.castView(view, R.id.btnResolution, "field 'btnResolution'", ToggleButton.class);
        btnResolutionView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1
            ) {
                target.onBtnResolutionCheckedChanged(p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnDewarp, "field 'btnDewarp' and method 'onBtnDewarpCheckedChanged'");
        target.btnDewarp = Utils.castView(view, R.id.btnDewarp, "field 'btnDewarp'", ToggleButton.class);
        btnDewarpView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1
            ) {
                target.onBtnDewarpCheckedChanged(p1);
            }
        });
        target.rvPresets = Utils.findRequiredViewAsType(source, R.id.ptz_presets_container, "field 'rvPresets'", RecyclerView.class);
        // The add-preset button's handler takes no arguments, so the clicked view is not passed
        // on.
        view = Utils.findRequiredView(source, R.id.ptz_add_preset, "field 'btnAddPreset' and method 'onAddPresetClick'");
        target.btnAddPreset = Utils.castView(view, R.id.ptz_add_preset, "field 'btnAddPreset'", ImageButton.class);
        ptzAddPresetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddPresetClick();
            }
        });
        target.layPtzZoomArea = Utils.findRequiredView(source, R.id.layPtzZoomArea, "field 'layPtzZoomArea'");
        // The zoom view gets both a long-click and a touch listener. Android calls the touch
        // listener first, and when onZoomViewTouch returns true the view's own touch handling is
        // skipped. In that case the long click that would call onZoomViewLongClick is not
        // detected, so the two handlers must agree on which events to consume.
        view = Utils.findRequiredView(source, R.id.zoom_view, "field 'zoomView', method 'onZoomViewLongClick', and method 'onZoomViewTouch'");
        target.zoomView = Utils.castView(view, R.id.zoom_view, "field 'zoomView'", ZoomView.class);
        zoomViewView = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                return target.onZoomViewLongClick(p0);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1
            ) {
                return target.onZoomViewTouch(p0, p1);
            }
        });
        // From here to the dewarp switch, the lookups only fill fragment fields and add no
        // listeners.
        target.lay_top_views = Utils.findRequiredView(source, R.id.lay_top_views, "field 'lay_top_views'");
        target.timeline = Utils.findRequiredViewAsType(source, R.id.timeline, "field 'timeline'", Timeline.class);
        target.hideble_buttons_container = Utils.findRequiredView(source, R.id.hideble_buttons_container, "field 'hideble_buttons_container'");
        target.btnFullscreenContainer = Utils.findRequiredView(source, R.id.btnFullscreenContainer, "field 'btnFullscreenContainer'");
        target.tvImageResolutionChooserTitle = Utils.findRequiredViewAsType(source, R.id.tv_quality_resolution_title, "field 'tvImageResolutionChooserTitle'", TextView.class);
        target.tvPtzSubpageTitle = Utils.findRequiredViewAsType(source, R.id.tvPtzSubpageTitle, "field 'tvPtzSubpageTitle'", TextView.class);
        target.layPtzPresetsSubpage = Utils.findRequiredView(source, R.id.layPtzPresetsSubpage, "field 'layPtzPresetsSubpage'");
        target.layPtzMovingSubpage = Utils.findRequiredView(source, R.id.layPtzMovingSubpage, "field 'layPtzMovingSubpage'");
        target.cameraImageContainer = Utils.findRequiredViewAsType(source, R.id.camera_image_container, "field 'cameraImageContainer'", FrameLayout.class);
        target.dewarpView = Utils.findRequiredViewAsType(source, R.id.dewarpView, "field 'dewarpView'", DewarpView.class);
        // Unlike the other checked-change bindings, this one passes the switch itself along with
        // the new state to onSwDewarpChanged.
        view = Utils.findRequiredView(source, R.id.swDewarp, "field 'swDewarp' and method 'onSwDewarpChanged'");
        target.swDewarp = Utils.castView(view, R.id.swDewarp, "field 'swDewarp'", Switch.class);
        swDewarpView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1
            ) {
                target.onSwDewarpChanged(p0,
                        p1);
            }
        });
        // The radio group and its two buttons are bound as separate fields. No listener is
        // attached here, so the fragment reads or watches their state itself.
        target.rgCameraPosition = Utils.findRequiredViewAsType(source, R.id.rgCameraPosition, "field 'rgCameraPosition'", RadioGroup.class);
        target.rbCameraPositionFloor = Utils.findRequiredViewAsType(source, R.id.rbCameraPositionFloor, "field 'rbCameraPositionFloor'", RadioButton.class);
        target.rbCameraPositionCeiling = Utils.findRequiredViewAsType(source, R.id.rbCameraPositionCeiling, "field 'rbCameraPositionCeiling'", RadioButton.class);
        target.sbRadiusCorrector = Utils.findRequiredViewAsType(source, R.id.sbRadiusCorrector, "field 'sbRadiusCorrector'", SeekBar.class);
        target.tvRadiusCorrection = Utils.findRequiredViewAsType(source, R.id.tvRadiusCorrection, "field 'tvRadiusCorrection'", TextView.class);
        target.tblLiveArchive = Utils.findRequiredViewAsType(source, R.id.tbl_live_archive, "field 'tblLiveArchive'", ToggleButtonLayout.class);
        // The resolution and storage lists are each paired below with a container and a text view;
        // all six are plain field bindings.
        target.rvResolutions = Utils.findRequiredViewAsType(source, R.id.rcv_video_resolutions, "field 'rvResolutions'", RecyclerViewEmptySupport.class);
        target.rvStorages = Utils.findRequiredViewAsType(source, R.id.rcv_archive_storages, "field 'rvStorages'", RecyclerViewEmptySupport.class);
        target.layResolutions = Utils.findRequiredViewAsType(source, R.id.lay_video_resolutions, "field 'layResolutions'", ViewGroup.class);
        target.layStorages = Utils.findRequiredViewAsType(source, R.id.lay_archive_storages, "field 'layStorages'", ViewGroup.class);
        target.tvResolutionsEmpty = Utils.findRequiredViewAsType(source, R.id.tv_video_resolutions_empty_view, "field 'tvResolutionsEmpty'", TextView.class);
        target.tvStoragesEmpty = Utils.findRequiredViewAsType(source, R.id.tv_archive_storages_empty_view, "field 'tvStoragesEmpty'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CameraFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every fragment field set in the constructor is reset to null. After this, any fragment
        // code that touches these views sees null instead of keeping views from a layout that is
        // no longer in use.
        target.lay_content = null;
        target.progress_wheel = null;
        target.ptz_progress_wheel = null;
        target.fpsView = null;
        target.tagsView = null;
        target.layTags = null;
        target.layBottomToolbarPages = null;
        target.tagsChooser = null;
        target.layBottomToolbar = null;
        target.layPtzPage = null;
        target.layVideoSizePage = null;
        target.layDewarpPage = null;
        target.joystick = null;
        target.btnPtz = null;
        target.btnPtzMoving = null;
        target.btnPtzPresets = null;
        target.btnCameraActions = null;
        target.btnCameraSpeaker = null;
        target.btnTagChooser2 = null;
        target.btnCameraZoom = null;
        target.btnZoomOut = null;
        target.btnFullscreenOff = null;
        target.btnFullscreenOn = null;
        target.btnMic = null;
        target.btnResolution = null;
        target.btnDewarp = null;
        target.rvPresets = null;
        target.btnAddPreset = null;
        target.layPtzZoomArea = null;
        target.zoomView = null;
        target.lay_top_views = null;
        target.timeline = null;
        target.hideble_buttons_container = null;
        target.btnFullscreenContainer = null;
        target.tvImageResolutionChooserTitle = null;
        target.tvPtzSubpageTitle = null;
        target.layPtzPresetsSubpage = null;
        target.layPtzMovingSubpage = null;
        target.cameraImageContainer = null;
        target.dewarpView = null;
        target.swDewarp = null;
        target.rgCameraPosition = null;
        target.rbCameraPositionFloor = null;
        target.rbCameraPositionCeiling = null;
        target.sbRadiusCorrector = null;
        target.tvRadiusCorrection = null;
        target.tblLiveArchive = null;
        target.rvResolutions = null;
        target.rvStorages = null;
        target.layResolutions = null;
        target.layStorages = null;
        target.tvResolutionsEmpty = null;
        target.tvStoragesEmpty = null;

        ((CompoundButton) btnPtzView).setOnCheckedChangeListener(null);
        // Each stored view is detached and then its field cleared, in the order used when binding.
        // The casts to CompoundButton are needed because the fields are typed as View, and only
        // CompoundButton has setOnCheckedChangeListener. The casts rely on these views having been
        // checked-change targets in the constructor.
        btnPtzView = null;
        btnPtzMovingView.setOnClickListener(null);
        btnPtzMovingView = null;
        btnPtzPresetsView.setOnClickListener(null);
        btnPtzPresetsView = null;
        ((CompoundButton) btnCameraActionsView).setOnCheckedChangeListener(null);
        btnCameraActionsView = null;
        ((CompoundButton) btnCameraSpeakerView).setOnCheckedChangeListener(null);
        btnCameraSpeakerView = null;
        // Touch listeners are removed with setOnTouchListener(null), matching how the zoom buttons
        // were bound. Removing them with a click-listener reset would leave the touch handlers in
        // place.
        btnZoomInView.setOnTouchListener(null);
        btnZoomInView = null;
        btnZoomOutView.setOnTouchListener(null);
        btnZoomOutView = null;
        btnFullscreenOffView.setOnClickListener(null);
        btnFullscreenOffView = null;
        btnFullscreenOnView.setOnClickListener(null);
        btnFullscreenOnView = null;
        btnMicView.setOnClickListener(null);
        btnMicView = null;
        ((CompoundButton) btnResolutionView).setOnCheckedChangeListener(null);
        btnResolutionView = null;
        ((CompoundButton) btnDewarpView).setOnCheckedChangeListener(null);
        btnDewarpView = null;
        ptzAddPresetView.setOnClickListener(null);
        ptzAddPresetView = null;
        // The zoom view carries two listeners, so both are removed before its stored field is
        // dropped; removing only one would leave the other still calling into the fragment.
        zoomViewView.setOnLongClickListener(null);
        zoomViewView.setOnTouchListener(null);
        zoomViewView = null;
        ((CompoundButton) swDewarpView).setOnCheckedChangeListener(null);
        // After this last reset, every stored view field and the target are null, which leaves
        // this binding object empty and unable to be unbound again.
        swDewarpView = null;
    }
}
