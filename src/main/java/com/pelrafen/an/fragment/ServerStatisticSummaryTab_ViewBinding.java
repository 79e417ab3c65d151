/*
 * Copies each required view from the inflated layout into the fragment's bound fields, and unbind
 * sets them all back to null.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.StatisticsItem;

public class ServerStatisticSummaryTab_ViewBinding implements Unbinder {
  private ServerStatisticSummaryTab target;

  @UiThread
  public ServerStatisticSummaryTab_ViewBinding(ServerStatisticSummaryTab target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the quoted field if the id is missing
    // from the layout or has a different view type.
    target.itemData = Utils.findRequiredViewAsType(source, R.id.iiData, "field 'itemData'", StatisticsItem.class);
    target.itemRequests = Utils.findRequiredViewAsType(source, R.id.iiRequests, "field 'itemRequests'", StatisticsItem.class);
    target.itemStreams = Utils.findRequiredViewAsType(source, R.id.iiStreams, "field 'itemStreams'", StatisticsItem.class);
    target.itemTime = Utils.findRequiredViewAsType(source, R.id.iiTime, "field 'itemTime'", StatisticsItem.class);
    target.itemCameras = Utils.findRequiredViewAsType(source, R.id.iiCamerasState, "field 'itemCameras'", StatisticsItem.class);
    target.layDomainItems = Utils.findRequiredViewAsType(source, R.id.layDomainItems, "field 'layDomainItems'", ViewGroup.class);
    target.tvDomainsTitle = Utils.findRequiredViewAsType(source, R.id.tvDomainsTitle, "field 'tvDomainsTitle'", TextView.class);
    target.layLicenseItems = Utils.findRequiredViewAsType(source, R.id.layLicenseItems, "field 'layLicenseItems'", ViewGroup.class);
    target.tvLicenseTitle = Utils.findRequiredViewAsType(source, R.id.tvLicenseTitle, "field 'tvLicenseTitle'", TextView.class);
    target.eventsViewWithRefresh = Utils.findRequiredViewAsType(source, R.id.events_refresh, "field 'eventsViewWithRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerStatisticSummaryTab target = this.target;
    // A second unbind throws, because the first one has already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are cleared, so the binding no longer
    // holds the fragment.
    this.target = null;

    // Nulling every field drops the fragment's references to the old views, so none of them point
    // at a destroyed layout.
    target.itemData = null;
    target.itemRequests = null;
    target.itemStreams = null;
    target.itemTime = null;
    target.itemCameras = null;
    target.layDomainItems = null;
    target.tvDomainsTitle = null;
    target.layLicenseItems = null;
    target.tvLicenseTitle = null;
    target.eventsViewWithRefresh = null;
  }
}
