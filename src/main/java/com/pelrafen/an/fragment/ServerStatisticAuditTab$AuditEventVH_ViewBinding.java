/*
 * Binds the three text views of one audit list row into the row's view holder fields and clears
 * them again on unbind.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class ServerStatisticAuditTab$AuditEventVH_ViewBinding implements Unbinder {
  private ServerStatisticAuditTab.AuditEventVH target;

  /**
   * Lookups fail with the quoted field description if the row layout lacks an id or the view has
   * another type.
   */
  @UiThread
  public ServerStatisticAuditTab$AuditEventVH_ViewBinding(ServerStatisticAuditTab.AuditEventVH target,
      View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tvContent, "field 'tvContent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerStatisticAuditTab.AuditEventVH target = this.target;
    // A second unbind call throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvTime = null;
    target.tvContent = null;
  }
}
