/*
 * Binds the fragment's frame and loading indicator to the views with their ids, checking that each
 * exists and has the expected type. unbind clears both fields and throws if it is called a second
 * time.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class FloorPlanLayerFragment_ViewBinding implements Unbinder {
  private FloorPlanLayerFragment target;

  @UiThread
  public FloorPlanLayerFragment_ViewBinding(FloorPlanLayerFragment target, View source) {
    this.target = target;

    target.tileViewFrame = Utils.findRequiredViewAsType(source, R.id.layerView, "field 'tileViewFrame'", FrameLayout.class);
    target.loading_indicator = Utils.findRequiredViewAsType(source, R.id.loading_indicator, "field 'loading_indicator'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FloorPlanLayerFragment target = this.target;
    // The target is cleared before the fields, so the second call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tileViewFrame = null;
    target.loading_indicator = null;
  }
}
