/*
 * Looks up the server list screen's views in an inflated layout and stores them in the fragment's
 * fields. It also hooks a click on the cloud status row to the fragment's onLayCloudStatus. unbind
 * later clears the fields and that click listener, and may be called only once per binding.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.mikepenz.iconics.view.IconicsImageView;

public class ServerListFragment_ViewBinding implements Unbinder {
  private ServerListFragment target;

  /**
   * Holds the cloud status row as a plain View so that unbind can detach its click listener after
   * the fragment's own field has been set to null.
   */
  private View layCloudStatusView;

  /**
   * Each lookup fails with its quoted description if the layout lacks that id or the view has the
   * wrong type, so a missing view shows up here rather than later as a null field.
   */
  @UiThread
  public ServerListFragment_ViewBinding(final ServerListFragment target, View source) {
    this.target = target;

    View view;
    target.serverListView = Utils.findRequiredViewAsType(source, R.id.serverList, "field 'serverListView'", RecyclerViewEmptySupport.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", ImageButton.class);
    target.empty_view = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'empty_view'", LinearLayout.class);
    // A single lookup serves both the field and the click handler, which is why the view is kept
    // in a local before it is cast.
    view = Utils.findRequiredView(source, R.id.layCloudStatus, "field 'layCloudStatus' and method 'onLayCloudStatus'");
    target.layCloudStatus = Utils.castView(view, R.id.layCloudStatus, "field 'layCloudStatus'", ViewGroup.class);
    layCloudStatusView = view;
    // DebouncingOnClickListener ignores rapid repeat taps, so one quick double tap makes one
    // onLayCloudStatus call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLayCloudStatus();
      }
    });
    target.pbCloudLoginWaiter = Utils.findRequiredViewAsType(source, R.id.pbCloudLoginWaiter, "field 'pbCloudLoginWaiter'", ProgressBar.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.ivCloud = Utils.findRequiredViewAsType(source, R.id.ivCloud, "field 'ivCloud'", ImageView.class);
    target.ivAvatarBadge = Utils.findRequiredViewAsType(source, R.id.ivAvatarBadge, "field 'ivAvatarBadge'", IconicsImageView.class);
    target.tvCloudTitle = Utils.findRequiredViewAsType(source, R.id.tvCloudTitle, "field 'tvCloudTitle'", TextView.class);
    target.tvCloudSubtitle = Utils.findRequiredViewAsType(source, R.id.tvCloudSubtitle, "field 'tvCloudSubtitle'", TextView.class);
    target.layRefresh = Utils.findRequiredViewAsType(source, R.id.layRefresh, "field 'layRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerListFragment target = this.target;
    // The target is nulled first, so a second unbind throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.serverListView = null;
    target.fab = null;
    target.empty_view = null;
    target.layCloudStatus = null;
    target.pbCloudLoginWaiter = null;
    target.ivAvatar = null;
    target.ivCloud = null;
    target.ivAvatarBadge = null;
    target.tvCloudTitle = null;
    target.tvCloudSubtitle = null;
    target.layRefresh = null;

    // The listener captures the fragment, so it is removed here as well as the fields being
    // cleared.
    layCloudStatusView.setOnClickListener(null);
    layCloudStatusView = null;
  }
}
