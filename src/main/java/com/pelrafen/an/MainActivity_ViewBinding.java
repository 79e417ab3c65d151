/*
 * Connects MainActivity's view fields and its test button to the views of a layout, and later
 * detaches them. The constructor looks up each id under a root view and stores the typed view in
 * the activity's field, then routes clicks on btnTest1 to onBtnTest1. unbind nulls those fields
 * and removes the listener. Each instance is meant for one bind and one unbind.
 */
package com.pelrafen.an;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mikepenz.iconics.view.IconicsTextView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View btnTest1;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root, so the activity's layout must already be set or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", MaterialSearchView.class);
    target.connectionStateContainer = Utils.findRequiredViewAsType(source, R.id.connectionStateContainer, "field 'connectionStateContainer'", ViewGroup.class);
    target.connectionStateBackground = Utils.findRequiredViewAsType(source, R.id.connectionStateBackground, "field 'connectionStateBackground'", ViewGroup.class);
    target.tvConnectionStateIcon = Utils.findRequiredViewAsType(source, R.id.tvConnectionStateIcon, "field 'tvConnectionStateIcon'", IconicsTextView.class);
    target.tvConnectionStateText = Utils.findRequiredViewAsType(source, R.id.tvConnectionStateText, "field 'tvConnectionStateText'", IconicsTextView.class);
    view = Utils.findRequiredView(source, R.id.btnTest1, "method 'onBtnTest1'");
    btnTest1 = view;
    // The debouncing listener ignores a click that follows another too closely, so a quick double
    // tap runs onBtnTest1 once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnTest1();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes a second unbind fail on the check above instead of touching
    // the views again.
    this.target = null;

    target.toolbar = null;
    target.searchView = null;
    target.connectionStateContainer = null;
    target.connectionStateBackground = null;
    target.tvConnectionStateIcon = null;
    target.tvConnectionStateText = null;

    // Removing the listener drops the reference to the activity that the anonymous listener holds.
    btnTest1.setOnClickListener(null);
    btnTest1 = null;
  }
}
