/*
 * Binds the header's single text view to its field and clears it again. The lookup requires
 * R.id.header_text to exist as a TextView.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class EventsViewHolderHeader_ViewBinding implements Unbinder {
  private EventsViewHolderHeader target;

  @UiThread
  public EventsViewHolderHeader_ViewBinding(EventsViewHolderHeader target, View source) {
    this.target = target;

    target.headerText = Utils.findRequiredViewAsType(source, R.id.header_text, "field 'headerText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EventsViewHolderHeader target = this.target;
    // Calling unbind a second time throws, because the first call already cleared the holder
    // reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerText = null;
  }
}
