/*
 * Pages horizontally through every camera the client reports, in the user's preferred order,
 * opening on a requested camera with a given view state and timestamp. newInstance packs those
 * three values into the arguments, onCreate restores them, and onCreateView builds the adapter and
 * positions the pager. The page-change callbacks keep _cameraId in step with the visible page, and
 * onPageSelected posts a filter event for it. Bus events can turn swiping on or off. Macro actions
 * for the current camera are listed from the server and run against the tracked camera id.
 */
package com.pelrafen.an.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.CameraScrollAdapter;
import com.pelrafen.an.api.intellect.IntellectClient;
import com.pelrafen.an.events.PagerEnabledEvent;
import com.pelrafen.an.events.SetEventFilterEvent;
import com.pelrafen.an.events.ShowArrowOrHamburgerEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.MacroAction;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.Sorting;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.util.TextPageIndicator;
import com.pelrafen.an.view.CustomViewPager;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import io.reactivex.Observable;

import java.util.List;

import timber.log.Timber;

public class CameraScrollFragment
    extends BaseFragment
    implements ViewPager.OnPageChangeListener {

    private String _cameraId;
    private CameraViewState _cameraViewState = CameraViewState.Archive;
    private long _timestamp;

    @BindView(R.id.pager)
    CustomViewPager _pager;
    @BindView(R.id.indicator)
    CirclePageIndicator _indicator;
    @BindView(R.id.indicatorLarge)
    TextPageIndicator _indicatorLarge;

    Sorting.Cameras cameraSort = Sorting.Cameras.ByServer;
    CameraScrollAdapter _adapter;

    public CameraScrollFragment() {
    }

    public static CameraScrollFragment newInstance(String cameraId) {
        // Uses the Archive view and timestamp -1, the same value onCreate falls back to when TIME
        // is missing.
        return newInstance(cameraId, CameraViewState.Archive, -1);
    }

    public static CameraScrollFragment newInstance(String cameraId, CameraViewState viewState, long timestamp) {
        CameraScrollFragment fragment = new CameraScrollFragment();
        // With a null id no arguments are set, so onCreate keeps the field defaults: a null id,
        // Archive, and a timestamp of 0 rather than -1.
        if (cameraId != null) {
            Bundle args = new Bundle();
            args.putString("CAMERA", cameraId);
            args.putInt("VIEW_STATE", viewState.value);
            args.putLong("TIME", timestamp);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a client the arguments are never read; onResume and onCreateView make the same
        // check before using client data.
        if( !checkHasClient() ) return;

        if (getArguments() != null) {
            _cameraId = getArguments().getString("CAMERA");
            // The view state travels through the Bundle as its int value and is rebuilt with
            // fromInt.
            _cameraViewState = CameraViewState.fromInt(getArguments().getInt("VIEW_STATE"));
            _timestamp = getArguments().getLong("TIME", -1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if( !checkHasClient() ) return;
        postEvent(new ShowArrowOrHamburgerEvent(true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_camera_scroll, container, false);
        // Binding comes before the client check so the view fields are set even when the method
        // returns early; the unbinder is kept in the inherited field.
        unbinder = ButterKnife.bind(this, view);

        if( !checkHasClient() ) return view;

        cameraSort = getCameraSortingPreference();

        // This sorted order fixes the page positions that getItemPositionById and getItemObject
        // index into.
        List<Camera> cameras = sortCameras(getAllCameras());

        _adapter = new CameraScrollAdapter(getChildFragmentManager());
        _adapter.setCameraList(cameras);
        _adapter.setViewState(_cameraViewState);
        _adapter.setTimestamp(_timestamp);

        _pager.setOffscreenPageLimit(0);
        _pager.setAdapter(_adapter);

        _indicatorLarge.setVisibility(View.GONE);
        _indicator.setVisibility(View.GONE);

        // If the id is not among the cameras (-1), the pager stays on page 0 and no filter event
        // is posted.
        int pos = _adapter.getItemPositionById(_cameraId);
        if (pos != -1) {
            // The page listener is only added below, so the setCurrentItem jump does not reach
            // onPageSelected, and the filter event has to be posted here.
            postEvent(new SetEventFilterEvent(_cameraId));
            _pager.setCurrentItem(pos);
        }

        _pager.addOnPageChangeListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (_pager != null) {
            _pager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Zero offset pixels means the pager rests exactly on position. The id is updated without
        // posting a filter event.
        if (positionOffsetPixels == 0) {
            Camera camera = _adapter.getItemObject(position);

            _cameraId = camera.id;
        }
    }

    @Override
    public void onPageSelected(int position) {
        Camera camera = _adapter.getItemObject(position);

        _cameraId = camera.id;
        // Keeping _cameraId current lets executeMacro act on the camera that is on screen.
        postEvent(new SetEventFilterEvent(camera.id));

        Timber.d("onPageSelected(position=%d, camera=%s)", position, camera.id);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        boolean idle = (state == ViewPager.SCROLL_STATE_IDLE);

        Timber.d("onPageScrollStateChanged(state=%d, idle=%d)", state, idle ? 1 : 0);
    }

    @Subscribe
    public void onPagerEnabledEvent(PagerEnabledEvent event) {
        Timber.d(event.getValue() ? "pager enabled" : "pager disabled");

        // A false value stops the user from swiping to other cameras until a later event enables
        // it.
        _pager.setPagingEnabled(event.getValue());
    }

    @Override
    public Observable<MacroAction> getMacroActions() {
        // Only Intellect servers list per-camera object actions; other server kinds use the base
        // implementation.
        if( App.hasClient() && App.getClient().serverKind() == ServerKind.Intellect ) {
            // Reads the camera from the pager's current item rather than from _cameraId.
            String currentCameraId = _adapter.getItemObject(_pager.getCurrentItem()).id;
            IntellectClient client = (IntellectClient)App.getClient().realClient();

            // The actions are ordered by smartCompareNames on their names before being emitted.
            return client.objectActions(currentCameraId)
                .sorted(
                    (x1, x2) ->
                        Sorting.smartCompareNames(x1.getName(), x2.getName())
                )
                .map(x ->
                     x
                );
        } else {
            return super.getMacroActions();
        }
    }

    @Override
    public Observable<Boolean> executeMacro(String action) {
        // Targets the camera tracked by the page callbacks, or the id from the arguments if no
        // page change has happened yet.
        return App.getClient().actions().executeAction(_cameraId, action);
    }

}
