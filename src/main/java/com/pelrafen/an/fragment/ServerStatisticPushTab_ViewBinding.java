/*
 * Binds the push tab's four views from the inflated layout into the fragment's fields. It sends
 * clicks on the status button to onBtnPushStatusClick. unbind clears those fields and removes the
 * click listener. It can be called only once, because a second call throws.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.mikepenz.iconics.view.IconicsImageView;

public class ServerStatisticPushTab_ViewBinding implements Unbinder {
  private ServerStatisticPushTab target;

  /**
   * Keeps the button so unbind can remove the listener, which holds the fragment.
   */
  private View pushStatusView;

  @UiThread
  public ServerStatisticPushTab_ViewBinding(final ServerStatisticPushTab target, View source) {
    this.target = target;

    View view;
    target.tvPushStatus = Utils.findRequiredViewAsType(source, R.id.tv_push_status, "field 'tvPushStatus'", TextView.class);
    target.ivPushIcon = Utils.findRequiredViewAsType(source, R.id.iv_push_icon, "field 'ivPushIcon'", IconicsImageView.class);
    target.pbWaiter = Utils.findRequiredViewAsType(source, R.id.pbWaiter, "field 'pbWaiter'", ProgressBar.class);
    // Looked up once and used both as the btnPushStatus field and as the click target. Binding
    // fails if the id is missing or the view is not a Button.
    view = Utils.findRequiredView(source, R.id.btn_push_status, "field 'btnPushStatus' and method 'onBtnPushStatusClick'");
    target.btnPushStatus = Utils.castView(view, R.id.btn_push_status, "field 'btnPushStatus'", Button.class);
    pushStatusView = view;
    // Debouncing drops a click that comes right after one it has just handled, so a double tap
    // asks for only one change of subscription.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPushStatusClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerStatisticPushTab target = this.target;
    // The target is set to null before the fields are cleared, so any later call is rejected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPushStatus = null;
    target.ivPushIcon = null;
    target.pbWaiter = null;
    target.btnPushStatus = null;

    // Removing the listener drops the view's reference to the fragment.
    pushStatusView.setOnClickListener(null);
    pushStatusView = null;
  }
}
