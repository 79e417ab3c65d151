/*
 * Binds the camera sort dialog's list and its save, cancel and clear buttons from a view tree into
 * the dialog's fields, and clears those fields on unbind; no click handlers are attached here.
 */
package com.pelrafen.an.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class CamerasSortDialog_ViewBinding implements Unbinder {
  private CamerasSortDialog target;

  @UiThread
  public CamerasSortDialog_ViewBinding(CamerasSortDialog target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type.
    target.rvItems = Utils.findRequiredViewAsType(source, R.id.rvItems, "field 'rvItems'", RecyclerView.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btnSave, "field 'btnSave'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.btnClear = Utils.findRequiredViewAsType(source, R.id.btnClear, "field 'btnClear'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CamerasSortDialog target = this.target;
    // Unbinding twice throws, because the target reference is dropped on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvItems = null;
    target.btnSave = null;
    target.btnCancel = null;
    target.btnClear = null;
  }
}
