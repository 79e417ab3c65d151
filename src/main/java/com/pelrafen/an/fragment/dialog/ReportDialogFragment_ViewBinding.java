/*
 * Binds the name, contact and message edit fields of the report dialog from its custom view and
 * clears them in unbind. Calling unbind twice throws IllegalStateException.
 */
package com.pelrafen.an.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class ReportDialogFragment_ViewBinding implements Unbinder {
  private ReportDialogFragment target;

  @UiThread
  public ReportDialogFragment_ViewBinding(ReportDialogFragment target, View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.name, "field 'tvName'", EditText.class);
    target.tvContact = Utils.findRequiredViewAsType(source, R.id.contact, "field 'tvContact'", EditText.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'tvMessage'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportDialogFragment target = this.target;
    // This guard stops the fields from being cleared twice, because the target is set to null on
    // the first unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvContact = null;
    target.tvMessage = null;
  }
}
