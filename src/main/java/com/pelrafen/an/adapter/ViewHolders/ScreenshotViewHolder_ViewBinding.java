/*
 * Finds the image, title and tint views of a ScreenshotViewHolder by id and assigns them; unbind
 * nulls them and may run only once.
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

public class ScreenshotViewHolder_ViewBinding implements Unbinder {
  private ScreenshotViewHolder target;

  @UiThread
  public ScreenshotViewHolder_ViewBinding(ScreenshotViewHolder target, View source) {
    this.target = target;

    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tinter = Utils.findRequiredView(source, R.id.tinter, "field 'tinter'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ScreenshotViewHolder target = this.target;
    // target is cleared on the first call, so unbinding twice throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivImage = null;
    target.tvTitle = null;
    target.tinter = null;
  }
}
