/*
 * Binds SimpleTextViewHolder's name and body fields to views of an item by id and clears them on
 * unbind. The holder is kept in target only between these two calls.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class SimpleTextViewHolder_ViewBinding implements Unbinder {
  private SimpleTextViewHolder target;

  @UiThread
  public SimpleTextViewHolder_ViewBinding(SimpleTextViewHolder target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.body = Utils.findRequiredViewAsType(source, R.id.body, "field 'body'", CardView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SimpleTextViewHolder target = this.target;
    // unbind may run once; a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.body = null;
  }
}
