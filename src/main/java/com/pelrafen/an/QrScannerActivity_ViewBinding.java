/*
 * Connects QrScannerActivity's annotated field and handlers to its views. The constructor finds
 * the scanner view and the flash and help controls under a root view, then installs listeners that
 * forward to onFlashChanged and onBtnHelpClicked. unbind reverses all of this exactly once.
 */
package com.pelrafen.an;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrScannerActivity_ViewBinding implements Unbinder {
  private QrScannerActivity target;

  private View btnFlashView;

  private View btnHelpView;

  @UiThread
  public QrScannerActivity_ViewBinding(QrScannerActivity target) {
    // With no root given, lookups start from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public QrScannerActivity_ViewBinding(final QrScannerActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if a view is absent, so the layout must contain all three ids.
    target.mScannerView = Utils.findRequiredViewAsType(source, R.id.scannerView, "field 'mScannerView'", ZXingScannerView.class);
    view = Utils.findRequiredView(source, R.id.btn_flash, "method 'onFlashChanged'");
    // The view is kept so unbind can detach its listener later.
    btnFlashView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onFlashChanged(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_help, "method 'onBtnHelpClicked'");
    btnHelpView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a burst of taps
    // opens one help dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnHelpClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    QrScannerActivity target = this.target;
    // The target is cleared first, so a second unbind fails here instead of detaching listeners
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScannerView = null;

    ((CompoundButton) btnFlashView).setOnCheckedChangeListener(null);
    btnFlashView = null;
    btnHelpView.setOnClickListener(null);
    btnHelpView = null;
  }
}
