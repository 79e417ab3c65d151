/*
 * Binds the QR image view from the root view into the share dialog's field and clears it again in
 * unbind. unbind works once only; a second call throws IllegalStateException.
 */
package com.pelrafen.an.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class QRShareDialog_ViewBinding implements Unbinder {
  private QRShareDialog target;

  @UiThread
  public QRShareDialog_ViewBinding(QRShareDialog target, View source) {
    this.target = target;

    target.ivQrCode = Utils.findRequiredViewAsType(source, R.id.ivQrCode, "field 'ivQrCode'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    QRShareDialog target = this.target;
    // The target is null after the first unbind, so a repeated call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivQrCode = null;
  }
}
