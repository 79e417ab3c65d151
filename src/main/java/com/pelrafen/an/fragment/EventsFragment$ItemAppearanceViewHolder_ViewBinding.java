/*
 * Fills the icon, name and root fields of an ItemAppearanceViewHolder from its row view when
 * constructed, and sets them back to null on unbind, which may happen only once per binding.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.mikepenz.iconics.view.IconicsImageView;

/**
 * Binds the icon, name and root of one row of the event list appearance dialog.
 */
public class EventsFragment$ItemAppearanceViewHolder_ViewBinding implements Unbinder {
  private EventsFragment.ItemAppearanceViewHolder target;

  @UiThread
  public EventsFragment$ItemAppearanceViewHolder_ViewBinding(EventsFragment.ItemAppearanceViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the row layout has no view with that id
    // or, for the typed lookups, if the view has another type.
    target.icvIcon = Utils.findRequiredViewAsType(source, R.id.icvIcon, "field 'icvIcon'", IconicsImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
  }

  @Override
  @CallSuper
  public void unbind() {
    EventsFragment.ItemAppearanceViewHolder target = this.target;
    // A second unbind throws rather than passing quietly, because the first one has already
    // cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icvIcon = null;
    target.tvName = null;
    target.root = null;
  }
}
