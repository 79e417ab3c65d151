/*
 * Sets the tabs and pager fields of a ServerStatisticTabs from its inflated view, each found by id
 * and checked for type, and clears both on unbind. A second unbind throws, because target is null
 * by then.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

/**
 * Binds the tab strip and the pager of ServerStatisticTabs.
 */
public class ServerStatisticTabs_ViewBinding implements Unbinder {
  private ServerStatisticTabs target;

  @UiThread
  public ServerStatisticTabs_ViewBinding(ServerStatisticTabs target, View source) {
    this.target = target;

    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerStatisticTabs target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later call stops at the check above.
    this.target = null;

    target.tabs = null;
    target.pager = null;
  }
}
