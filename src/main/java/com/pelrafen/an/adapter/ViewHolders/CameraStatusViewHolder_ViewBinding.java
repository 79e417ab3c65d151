/*
 * Looks up each bound view of a CameraStatusViewHolder by its layout id and stores it in the
 * holder's fields; unbind clears those fields again and may be called only once.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class CameraStatusViewHolder_ViewBinding implements Unbinder {
  private CameraStatusViewHolder target;

  @UiThread
  public CameraStatusViewHolder_ViewBinding(CameraStatusViewHolder target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.ivState = Utils.findRequiredViewAsType(source, R.id.ivState, "field 'ivState'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CameraStatusViewHolder target = this.target;
    // target is set to null after the first unbind, so a second call is rejected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.ivState = null;
  }
}
