/*
 * Connects a CloudRegisterFragment to its inflated layout. The constructor finds and type-checks
 * the two input wrappers, the two edit fields and the two buttons, stores them in the fragment,
 * and gives both buttons debounced click listeners. unbind nulls those six fields and detaches
 * both listeners, and it may be called only once.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class CloudRegisterFragment_ViewBinding implements Unbinder {
  private CloudRegisterFragment target;

  /**
   * Kept so unbind can detach the listeners after the fragment's fields are already null.
   */
  private View btnAuthView;
  private View btnClearFieldsView;

  /**
   * Any missing ID or wrong view class throws at this point, so a layout that lacks one of these
   * six views fails as soon as it is bound.
   */
  @UiThread
  public CloudRegisterFragment_ViewBinding(final CloudRegisterFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.etLoginWrapper, "field 'etLoginWrapper'");
    target.etLoginWrapper = Utils.castView(view, R.id.etLoginWrapper, "field 'etLoginWrapper'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.etLogin, "field 'etLogin'");
    target.etLogin = Utils.castView(view, R.id.etLogin, "field 'etLogin'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.etPasswordWrapper, "field 'etPasswordWrapper'");
    target.etPasswordWrapper = Utils.castView(view, R.id.etPasswordWrapper, "field 'etPasswordWrapper'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.etPassword, "field 'etPassword'");
    target.etPassword = Utils.castView(view, R.id.etPassword, "field 'etPassword'", TextInputEditText.class);
    // The btnLogin ID fills the btnAuth field and triggers onBtnLoginClick, which runs the
    // registration checks and request.
    view = Utils.findRequiredView(source, R.id.btnLogin, "field 'btnAuth' and method 'onBtnLoginClick'");
    target.btnAuth = Utils.castView(view, R.id.btnLogin, "field 'btnAuth'", Button.class);
    btnAuthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClearFields, "field 'btnClearFields' and method 'onBtnClearFields'");
    target.btnClearFields = Utils.castView(view, R.id.btnClearFields, "field 'btnClearFields'", ImageButton.class);
    btnClearFieldsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnClearFields();
      }
    });
  }

  /**
   * A second call throws, because the first call already nulled target. A subclass overriding this
   * must call super.
   */
  @Override
  @CallSuper
  public void unbind() {
    CloudRegisterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etLoginWrapper = null;
    target.etLogin = null;
    target.etPasswordWrapper = null;
    target.etPassword = null;
    target.btnAuth = null;
    target.btnClearFields = null;

    // Removing the listeners drops the anonymous classes that capture the fragment, so the views
    // stop keeping it reachable.
    btnAuthView.setOnClickListener(null);
    btnAuthView = null;
    btnClearFieldsView.setOnClickListener(null);
    btnClearFieldsView = null;
  }
}
