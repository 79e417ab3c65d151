/*
 * Binds the root, time, title and image views of an event tile to the holder's fields and clears
 * them again. Each lookup requires the id to exist with the stated type. unbind nulls the holder
 * reference first, so it can run only once.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class EventViewHolderTile_ViewBinding implements Unbinder {
  private EventViewHolderTile target;

  @UiThread
  public EventViewHolderTile_ViewBinding(EventViewHolderTile target, View source) {
    this.target = target;

    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // The image view must be an ImageView, because setImage calls its bitmap and resource setters.
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EventViewHolderTile target = this.target;
    // Calling unbind again after the bindings are cleared throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root = null;
    target.time = null;
    target.title = null;
    target.ivImage = null;
  }
}
