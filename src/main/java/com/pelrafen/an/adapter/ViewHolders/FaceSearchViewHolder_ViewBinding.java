/*
 * Finds the six annotated views of a FaceSearchViewHolder by id and assigns them; unbind nulls
 * them again. rootView and imageDownloading are not bound here, because they carry no binding
 * annotation.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class FaceSearchViewHolder_ViewBinding implements Unbinder {
  private FaceSearchViewHolder target;

  @UiThread
  public FaceSearchViewHolder_ViewBinding(FaceSearchViewHolder target, View source) {
    this.target = target;

    target.contentView = Utils.findRequiredView(source, R.id.top_view, "field 'contentView'");
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TextView.class);
    target.tvSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'tvSubtitle'", TextView.class);
    target.ivFace = Utils.findRequiredViewAsType(source, R.id.ivFace, "field 'ivFace'", ImageView.class);
    target.headerView = Utils.findRequiredView(source, R.id.header_view, "field 'headerView'");
    target.pbWaiter = Utils.findRequiredViewAsType(source, R.id.pbWaiter, "field 'pbWaiter'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FaceSearchViewHolder target = this.target;
    // Guards against a second unbind, since target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentView = null;
    target.tvTitle = null;
    target.tvSubtitle = null;
    target.ivFace = null;
    target.headerView = null;
    target.pbWaiter = null;
  }
}
