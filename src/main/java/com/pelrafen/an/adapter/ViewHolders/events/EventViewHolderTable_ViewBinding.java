/*
 * Binds the views of an event table row to the holder's fields and later clears them. The
 * constructor looks up each view by id in the source view and requires it to exist with the stated
 * type. unbind drops the holder reference and nulls every field the constructor set.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class EventViewHolderTable_ViewBinding implements Unbinder {
  private EventViewHolderTable target;

  @UiThread
  public EventViewHolderTable_ViewBinding(EventViewHolderTable target, View source) {
    this.target = target;

    // If an id is missing or has another view type, this lookup fails with an exception that names
    // the field given in the message string.
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.entityName = Utils.findRequiredViewAsType(source, R.id.entityName, "field 'entityName'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'tvDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EventViewHolderTable target = this.target;
    // A second unbind call fails here, because the first one already cleared the reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root = null;
    target.time = null;
    target.title = null;
    target.entityName = null;
    target.tvDescription = null;
  }
}
