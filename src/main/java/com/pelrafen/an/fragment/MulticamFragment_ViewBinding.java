/*
 * Connects a MulticamFragment to its inflated view. The constructor looks up the four required
 * views, stores them in the fragment's fields and forwards the toggle's checked changes to
 * onBtnFullscreenCheckedChanged. unbind nulls those fields and detaches the listener, and it may
 * be called only once.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.RecyclerViewEmptySupport;

public final class MulticamFragment_ViewBinding implements Unbinder {
  private MulticamFragment target;

  /**
   * Kept so that unbind can remove the checked-change listener after the fragment's field has been
   * nulled.
   */
  private View btnFullscreenView;

  @UiThread
  public MulticamFragment_ViewBinding(final MulticamFragment target, View source) {
    this.target = target;

    // The find-required helpers fail with the quoted field description when an id is missing from
    // the layout.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.cameraList, "field 'recyclerView'", RecyclerViewEmptySupport.class);
    target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    View view;
    view = Utils.findRequiredView(source, R.id.btnFullscreen, "field 'btnFullscreen' and method 'onBtnFullscreenCheckedChanged'");
    target.btnFullscreen = Utils.castView(view, R.id.btnFullscreen, "field 'btnFullscreen'", ToggleButton.class);
    btnFullscreenView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle change, from the user or from setChecked, reaches the fragment's handler.
        target.onBtnFullscreenCheckedChanged(isChecked);
      }
    });
    target.btnFullscreenContainer = Utils.findRequiredViewAsType(source, R.id.btnFullscreenContainer, "field 'btnFullscreenContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MulticamFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.emptyView = null;
    target.btnFullscreen = null;
    target.btnFullscreenContainer = null;

    ((CompoundButton) btnFullscreenView).setOnCheckedChangeListener(null);
    btnFullscreenView = null;
  }
}
