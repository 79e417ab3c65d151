/*
 * Looks up a screenshots fragment's list and empty-view fields by id in a given view, assigns
 * them, and later clears them so the fragment no longer holds those views.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.RecyclerViewEmptySupport;

public class ScreenshotsFragment_ViewBinding implements Unbinder {
  private ScreenshotsFragment target;

  @UiThread
  public ScreenshotsFragment_ViewBinding(ScreenshotsFragment target, View source) {
    this.target = target;

    target.itemsList = Utils.findRequiredViewAsType(source, R.id.itemsList, "field 'itemsList'", RecyclerViewEmptySupport.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScreenshotsFragment target = this.target;
    // A null target means unbind already ran; clearing it first makes a second call throw instead
    // of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemsList = null;
    target.emptyView = null;
  }
}
