/*
 * Binds the about fragment's views and click handlers to a given view tree and later releases
 * them. The constructor looks up each required view and stores it into the fragment's fields. For
 * the four buttons it also installs click listeners that forward to the fragment's handler
 * methods. It keeps its own reference to each button so that unbind can detach the listeners after
 * the fragment's fields are cleared.
 */
package com.pelrafen.an.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  private View btnHelpView;

  private View btnRateView;

  private View btnReportView;

  private View btnPrivacyPolicyView;

  @UiThread
  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    View view;
    // Each findRequiredView lookup throws if the id is missing or the view has the wrong type; the
    // quoted description names the field in that error.
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tvVersion, "field 'tvVersion'", TextView.class);
    target.tvBuildTime = Utils.findRequiredViewAsType(source, R.id.tvBuildTime, "field 'tvBuildTime'", TextView.class);
    target.tvBranch = Utils.findRequiredViewAsType(source, R.id.tvBranch, "field 'tvBranch'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnHelp, "field 'btnHelp' and method 'onBtnHelpClick'");
    target.btnHelp = Utils.castView(view, R.id.btnHelp, "field 'btnHelp'", Button.class);
    // Kept separately so unbind can still reach the button after target.btnHelp has been set to
    // null.
    btnHelpView = view;
    // The debouncing listener filters out rapid repeated clicks, so a double tap does not run the
    // handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnHelpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRate, "field 'btnRate' and method 'onBtnRateClick'");
    target.btnRate = Utils.castView(view, R.id.btnRate, "field 'btnRate'", Button.class);
    btnRateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnReport, "field 'btnReport' and method 'onBtnReportClick'");
    target.btnReport = Utils.castView(view, R.id.btnReport, "field 'btnReport'", Button.class);
    btnReportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnReportClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrivacyPolicy, "field 'btnPrivacyPolicy' and method 'onBtnPrivacyPolicyClick'");
    target.btnPrivacyPolicy = Utils.castView(view, R.id.btnPrivacyPolicy, "field 'btnPrivacyPolicy'", Button.class);
    btnPrivacyPolicyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPrivacyPolicyClick();
      }
    });
    target.buttonsContainer = Utils.findRequiredView(source, R.id.buttonsContainer, "field 'buttonsContainer'");
    target.tvDescryption = Utils.findRequiredViewAsType(source, R.id.tvDescryption, "field 'tvDescryption'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutFragment target = this.target;
    // A second call finds target already null and throws instead of touching views that were
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else so that any later call fails the check above.
    this.target = null;

    target.tvVersion = null;
    target.tvBuildTime = null;
    target.tvBranch = null;
    target.btnHelp = null;
    target.btnRate = null;
    target.btnReport = null;
    target.btnPrivacyPolicy = null;
    target.buttonsContainer = null;
    target.tvDescryption = null;

    // Removing the listeners stops the retained buttons from calling into a fragment whose fields
    // are now null.
    btnHelpView.setOnClickListener(null);
    btnHelpView = null;
    btnRateView.setOnClickListener(null);
    btnRateView = null;
    btnReportView.setOnClickListener(null);
    btnReportView = null;
    btnPrivacyPolicyView.setOnClickListener(null);
    btnPrivacyPolicyView = null;
  }
}
