/*
 * Fills the fragment's three view fields with views looked up by id in the inflated layout, each
 * cast to its field type. Unbind nulls those fields and the binding's own reference.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.util.TextPageIndicator;
import com.pelrafen.an.view.CustomViewPager;
import com.viewpagerindicator.CirclePageIndicator;

public class CameraScrollFragment_ViewBinding implements Unbinder {
  private CameraScrollFragment target;

  @UiThread
  public CameraScrollFragment_ViewBinding(CameraScrollFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at bind time if the view is absent or of another type, and the
    // field name in the string appears in that error.
    target._pager = Utils.findRequiredViewAsType(source, R.id.pager, "field '_pager'", CustomViewPager.class);
    target._indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field '_indicator'", CirclePageIndicator.class);
    target._indicatorLarge = Utils.findRequiredViewAsType(source, R.id.indicatorLarge, "field '_indicatorLarge'", TextPageIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CameraScrollFragment target = this.target;
    // A second unbind throws, because the first one cleared target below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._pager = null;
    target._indicator = null;
    target._indicatorLarge = null;
  }
}
