/*
 * Connects GeoMapFragment to its inflated layout by looking up each required view by id, assigning
 * it to the fragment's fields and attaching debounced click listeners to the preview container and
 * both zoom buttons. unbind reverses this by clearing those fields, detaching the listeners and
 * dropping the fragment reference, and it can succeed only once per binding.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.google.android.gms.maps.MapView;
import com.mikepenz.iconics.view.IconicsButton;

public class GeoMapFragment_ViewBinding implements Unbinder {
    /**
     * Cleared in unbind; null afterwards marks the binding as already released.
     */
    private GeoMapFragment target;
    /**
     * The clicked views are kept so unbind can remove their listeners after the fragment fields
     * are nulled.
     */
    private View cameraImageContainerView;
    private View btnGeoMapZoomInView;
    private View btnGeoMapZoomOutView;

    @UiThread
    public GeoMapFragment_ViewBinding(GeoMapFragment target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails with an exception naming the field in the description string
        // if the id is missing or the view has the wrong type.
        target.mapView = Utils.findRequiredViewAsType(source, R.id.map, "field 'mapView'", MapView.class);
        target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
        target.emptyViewMessage = Utils.findRequiredViewAsType(source, R.id.message_no_coords, "field 'emptyViewMessage'", TextView.class);
        target.imageView = Utils.findRequiredViewAsType(source, R.id.cameraImage, "field 'imageView'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.camera_image_container, "field 'videoContainer' and method 'onCameraImageContainerClick'");
        target.videoContainer = Utils.castView(view, R.id.camera_image_container, "field 'videoContainer'", FrameLayout.class);
        cameraImageContainerView = view;
        // DebouncingOnClickListener collapses rapid repeated clicks into one call to the
        // fragment's handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCameraImageContainerClick();
            }
        });
        target.geo_map_zoom_btns = Utils.findRequiredView(source, R.id.geo_map_zoom_btns, "field 'geo_map_zoom_btns'");
        view = Utils.findRequiredView(source, R.id.btn_geo_map_zoom_in, "field 'btn_geo_map_zoom_in' and method 'onMapBtnZoomInClick'");
        target.btn_geo_map_zoom_in = Utils.castView(view, R.id.btn_geo_map_zoom_in, "field 'btn_geo_map_zoom_in'", IconicsButton.class);
        btnGeoMapZoomInView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMapBtnZoomInClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_geo_map_zoom_out, "field 'btn_geo_map_zoom_out' and method 'onMapBtnZoomOutClick'");
        target.btn_geo_map_zoom_out = Utils.castView(view, R.id.btn_geo_map_zoom_out, "field 'btn_geo_map_zoom_out'", IconicsButton.class);
        btnGeoMapZoomOutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMapBtnZoomOutClick();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        GeoMapFragment target = this.target;
        // A second unbind throws instead of running silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mapView = null;
        target.emptyView = null;
        target.emptyViewMessage = null;
        target.imageView = null;
        target.videoContainer = null;
        target.geo_map_zoom_btns = null;
        target.btn_geo_map_zoom_in = null;
        target.btn_geo_map_zoom_out = null;

        // Listeners are removed so the views no longer hold callbacks that reach the fragment.
        cameraImageContainerView.setOnClickListener(null);
        cameraImageContainerView = null;
        btnGeoMapZoomInView.setOnClickListener(null);
        btnGeoMapZoomInView = null;
        btnGeoMapZoomOutView.setOnClickListener(null);
        btnGeoMapZoomOutView = null;
    }
}
