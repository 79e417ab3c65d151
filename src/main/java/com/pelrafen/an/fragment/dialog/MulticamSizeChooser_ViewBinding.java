/*
 * Binds the multicam size chooser's two seek bars and two labels into the target's fields, and
 * connects five buttons to the target's click handlers. The constructor does every lookup at once,
 * and a required id missing from the layout fails right there. unbind clears the target's fields,
 * removes each button listener and drops the kept buttons. A second unbind throws
 * IllegalStateException because the target reference is cleared on the first call.
 */
package com.pelrafen.an.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class MulticamSizeChooser_ViewBinding implements Unbinder {
  private MulticamSizeChooser target;

  /**
   * Each button is kept here only so unbind can remove its listener after the target's fields are
   * gone.
   */
  private View btnPresetList;

  private View btnPreset0;

  private View btnPreset1;

  private View btnPreset2;

  private View btnPreset3;

  @UiThread
  public MulticamSizeChooser_ViewBinding(final MulticamSizeChooser target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails if the id is absent or the view has another type, and the
    // quoted field name appears in that error.
    target.sbColumns = Utils.findRequiredViewAsType(source, R.id.sb_columns, "field 'sbColumns'", DiscreteSeekBar.class);
    target.sbRows = Utils.findRequiredViewAsType(source, R.id.sb_rows, "field 'sbRows'", DiscreteSeekBar.class);
    target.tvColumn = Utils.findRequiredViewAsType(source, R.id.tvColumns, "field 'tvColumn'", TextView.class);
    target.tvRows = Utils.findRequiredViewAsType(source, R.id.tvRows, "field 'tvRows'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnPresetList, "method 'onBtnPresetClickList'");
    btnPresetList = view;
    // The debouncing listener filters out rapid repeat clicks, so one burst of taps calls the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPresetClickList();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPreset0, "method 'onBtnPresetClick0'");
    btnPreset0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPresetClick0();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPreset1, "method 'onBtnPresetClick1'");
    btnPreset1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPresetClick1();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPreset2, "method 'onBtnPresetClick2'");
    btnPreset2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPresetClick2();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPreset3, "method 'onBtnPresetClick3'");
    btnPreset3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPresetClick3();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MulticamSizeChooser target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before anything else is what makes a repeated unbind hit the check
    // above.
    this.target = null;

    target.sbColumns = null;
    target.sbRows = null;
    target.tvColumn = null;
    target.tvRows = null;

    // Removing the listener releases the anonymous class that captures the target, so the views no
    // longer hold the dialog.
    btnPresetList.setOnClickListener(null);
    btnPresetList = null;
    btnPreset0.setOnClickListener(null);
    btnPreset0 = null;
    btnPreset1.setOnClickListener(null);
    btnPreset1 = null;
    btnPreset2.setOnClickListener(null);
    btnPreset2 = null;
    btnPreset3.setOnClickListener(null);
    btnPreset3 = null;
  }
}
