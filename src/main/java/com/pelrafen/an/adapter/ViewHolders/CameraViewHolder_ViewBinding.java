/*
 * Looks up each bound view of a CameraViewHolder by its layout id and stores it in the holder's
 * fields; unbind nulls those fields and may run only once per binding.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.mikepenz.iconics.view.IconicsTextView;
import com.pnikosis.materialishprogress.ProgressWheel;

public class CameraViewHolder_ViewBinding implements Unbinder {
  private CameraViewHolder target;

  @UiThread
  public CameraViewHolder_ViewBinding(CameraViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.cameraName, "field 'title'", TextView.class);
    target.rootView = Utils.findRequiredViewAsType(source, R.id.root, "field 'rootView'", ViewGroup.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.cameraDescription, "field 'description'", IconicsTextView.class);
    // The field is declared as a plain View, so no cast is needed and any view type with this id
    // is accepted.
    target.ptzIndicator = Utils.findRequiredView(source, R.id.ptzIndicator, "field 'ptzIndicator'");
    target.progress_wheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progress_wheel'", ProgressWheel.class);
    target.cameraImageContainer = Utils.findRequiredViewAsType(source, R.id.camera_image_container, "field 'cameraImageContainer'", FrameLayout.class);
    target.cameraImage = Utils.findRequiredViewAsType(source, R.id.cameraImage, "field 'cameraImage'", ImageView.class);
    target.layOffline = Utils.findRequiredViewAsType(source, R.id.layOffline, "field 'layOffline'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CameraViewHolder target = this.target;
    // target is nulled on the first unbind, so a second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.rootView = null;
    target.description = null;
    target.ptzIndicator = null;
    target.progress_wheel = null;
    target.cameraImageContainer = null;
    target.cameraImage = null;
    target.layOffline = null;
  }
}
