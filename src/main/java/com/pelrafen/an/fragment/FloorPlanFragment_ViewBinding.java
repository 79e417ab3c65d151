/*
 * Binds the fragment's six annotated view fields by looking up each id in the inflated view and
 * casting it to the field's type, so a missing or wrongly typed view fails at bind time. unbind()
 * sets those fields back to null, which is why the fragment's setLoadingState checks them for null
 * before use.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.viewpagerindicator.CirclePageIndicator;

public class FloorPlanFragment_ViewBinding implements Unbinder {
  private FloorPlanFragment target;

  @UiThread
  public FloorPlanFragment_ViewBinding(FloorPlanFragment target, View source) {
    this.target = target;

    target.progress_layout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progress_layout'", FrameLayout.class);
    target.network_error_layout = Utils.findRequiredViewAsType(source, R.id.network_error_layout, "field 'network_error_layout'", FrameLayout.class);
    target.empty_layout = Utils.findRequiredViewAsType(source, R.id.empty_layout, "field 'empty_layout'", FrameLayout.class);
    target.empty_message_text = Utils.findRequiredViewAsType(source, R.id.empty_message_text, "field 'empty_message_text'", TextView.class);
    target._pager = Utils.findRequiredViewAsType(source, R.id.pager, "field '_pager'", ViewPager.class);
    target._indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field '_indicator'", CirclePageIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FloorPlanFragment target = this.target;
    // target is cleared below, so a second unbind call throws here instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progress_layout = null;
    target.network_error_layout = null;
    target.empty_layout = null;
    target.empty_message_text = null;
    target._pager = null;
    target._indicator = null;
  }
}
