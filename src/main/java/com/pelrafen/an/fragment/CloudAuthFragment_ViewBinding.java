/*
 * Connects a CloudAuthFragment to the views of an inflated layout and later disconnects it. The
 * constructor looks up each view by ID in the source view, checks its type and stores it in a
 * field of the fragment. For eleven of those views it also installs a debounced click listener
 * that calls a handler on the fragment, and keeps a second reference to the view here. unbind
 * reverses this: it nulls every fragment field it set and removes the eleven listeners, and it may
 * run only once per binding.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class CloudAuthFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind sets it to null, and a second unbind call detects that null
   * and throws.
   */
  private CloudAuthFragment target;

  /**
   * These references to the clickable views exist so unbind can detach their listeners after it
   * has already nulled the matching fragment fields.
   */
  private View btnAuthView;
  private View btnClearFieldsView;
  private View btnRegisterView;
  private View btnLoginGPView;
  private View btnLogoutView;
  private View btnGetView;
  private View btnPutView;
  private View btnRemoveView;
  private View btnEditCloudServerUrlView;
  private View btnLoginVKView;
  private View btnLoginFBView;

  /**
   * Runs on the main thread, as any view access must. Every lookup is required: findRequiredView
   * throws if an ID is absent from source, and castView throws when the view found is not of the
   * expected class. A layout change that drops or retypes one of these views therefore fails here
   * at bind time rather than later as a null field. The description strings only feed those
   * exception messages.
   */
  @UiThread
  public CloudAuthFragment_ViewBinding(final CloudAuthFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.layAuthorisation, "field 'layAuthorisation'");
    target.layAuthorisation = Utils.castView(view, R.id.layAuthorisation, "field 'layAuthorisation'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.layUserInfo, "field 'layUserInfo'");
    target.layUserInfo = Utils.castView(view, R.id.layUserInfo, "field 'layUserInfo'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.etLoginWrapper, "field 'etLoginWrapper'");
    target.etLoginWrapper = Utils.castView(view, R.id.etLoginWrapper, "field 'etLoginWrapper'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.etLogin, "field 'etLogin'");
    target.etLogin = Utils.castView(view, R.id.etLogin, "field 'etLogin'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.etPasswordWrapper, "field 'etPasswordWrapper'");
    target.etPasswordWrapper = Utils.castView(view, R.id.etPasswordWrapper, "field 'etPasswordWrapper'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.etPassword, "field 'etPassword'");
    target.etPassword = Utils.castView(view, R.id.etPassword, "field 'etPassword'", TextInputEditText.class);
    // The layout ID btnLogin fills the fragment field btnAuth and triggers onBtnAuthClick. The
    // string names the field and method for the error message, so the ID and field names need not
    // match.
    view = Utils.findRequiredView(source, R.id.btnLogin, "field 'btnAuth' and method 'onBtnAuthClick'");
    target.btnAuth = Utils.castView(view, R.id.btnLogin, "field 'btnAuth'", Button.class);
    btnAuthView = view;
    // DebouncingOnClickListener ignores a click that arrives before the previously accepted click
    // is re-enabled on the next main-loop pass. A quick double tap therefore calls onBtnAuthClick
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnAuthClick();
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
    view = Utils.findRequiredView(source, R.id.btnRegister, "field 'btnRegister' and method 'onBtnRegisterclick'");
    target.btnRegister = Utils.castView(view, R.id.btnRegister, "field 'btnRegister'", Button.class);
    btnRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRegisterclick();
      }
    });
    // btnForgotPassword only gets a field. No listener is set for it here, and it has no view
    // reference of its own for unbind to clear.
    view = Utils.findRequiredView(source, R.id.btnForgotPassword, "field 'btnForgotPassword'");
    target.btnForgotPassword = Utils.castView(view, R.id.btnForgotPassword, "field 'btnForgotPassword'", Button.class);
    view = Utils.findRequiredView(source, R.id.btnLoginGP, "field 'btnLoginGP' and method 'onBtnLoginGPclick'");
    // Cast to ViewGroup rather than Button, so the layout element can be a container. The listener
    // sits on that whole container.
    target.btnLoginGP = Utils.castView(view, R.id.btnLoginGP, "field 'btnLoginGP'", ViewGroup.class);
    btnLoginGPView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLoginGPclick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar'");
    target.ivAvatar = Utils.castView(view, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tvLoginMethod, "field 'tvLoginMethod'");
    target.tvLoginMethod = Utils.castView(view, R.id.tvLoginMethod, "field 'tvLoginMethod'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = Utils.castView(view, R.id.tvUserName, "field 'tvUserName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnLogout, "field 'btnLogout' and method 'onBtnLogoutclick'");
    target.btnLogout = Utils.castView(view, R.id.btnLogout, "field 'btnLogout'", Button.class);
    btnLogoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLogoutclick();
      }
    });
    view = Utils.findRequiredView(source, R.id.etData, "field 'etData'");
    target.etData = Utils.castView(view, R.id.etData, "field 'etData'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnGet, "field 'btnGet' and method 'onBtnGetclick'");
    target.btnGet = Utils.castView(view, R.id.btnGet, "field 'btnGet'", Button.class);
    btnGetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnGetclick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPut, "field 'btnPut' and method 'onBtnPutclick'");
    target.btnPut = Utils.castView(view, R.id.btnPut, "field 'btnPut'", Button.class);
    btnPutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPutclick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRemove, "field 'btnRemove' and method 'onBtnRemoveclick'");
    target.btnRemove = Utils.castView(view, R.id.btnRemove, "field 'btnRemove'", Button.class);
    btnRemoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRemoveclick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvCloudServerUrl, "field 'tvCloudServerUrl'");
    target.tvCloudServerUrl = Utils.castView(view, R.id.tvCloudServerUrl, "field 'tvCloudServerUrl'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnEditCloudServerUrl, "field 'btnEditCloudServerUrl' and method 'onBtnEditCloudServerUrl'");
    target.btnEditCloudServerUrl = Utils.castView(view, R.id.btnEditCloudServerUrl, "field 'btnEditCloudServerUrl'", Button.class);
    btnEditCloudServerUrlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnEditCloudServerUrl();
      }
    });
    // btnLoginVK and btnLoginFB are assigned without castView. No type check is made, and any View
    // found under the ID is accepted.
    view = Utils.findRequiredView(source, R.id.btnLoginVK, "field 'btnLoginVK' and method 'onBtnLoginVkClick'");
    target.btnLoginVK = view;
    btnLoginVKView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLoginVkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLoginFB, "field 'btnLoginFB' and method 'onBtnLoginFBclick'");
    target.btnLoginFB = view;
    btnLoginFBView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnLoginFBclick();
      }
    });
    view = Utils.findRequiredView(source, R.id.layCloudUrl, "field 'layCloudUrl'");
    target.layCloudUrl = Utils.castView(view, R.id.layCloudUrl, "field 'layCloudUrl'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.pbAuthCheckWaiter, "field 'pbAuthCheckWaiter'");
    target.pbAuthCheckWaiter = Utils.castView(view, R.id.pbAuthCheckWaiter, "field 'pbAuthCheckWaiter'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudAuthFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layAuthorisation = null;
    target.layUserInfo = null;
    target.etLoginWrapper = null;
    target.etLogin = null;
    target.etPasswordWrapper = null;
    target.etPassword = null;
    target.btnAuth = null;
    target.btnClearFields = null;
    target.btnRegister = null;
    target.btnForgotPassword = null;
    target.btnLoginGP = null;
    target.ivAvatar = null;
    target.tvLoginMethod = null;
    target.tvUserName = null;
    target.btnLogout = null;
    target.etData = null;
    target.btnGet = null;
    target.btnPut = null;
    target.btnRemove = null;
    target.tvCloudServerUrl = null;
    target.btnEditCloudServerUrl = null;
    target.btnLoginVK = null;
    target.btnLoginFB = null;
    target.layCloudUrl = null;
    target.pbAuthCheckWaiter = null;

    // Each anonymous listener holds the fragment through the captured target. Removing the
    // listeners means the views no longer keep the fragment reachable after unbinding.
    btnAuthView.setOnClickListener(null);
    btnAuthView = null;
    btnClearFieldsView.setOnClickListener(null);
    btnClearFieldsView = null;
    btnRegisterView.setOnClickListener(null);
    btnRegisterView = null;
    btnLoginGPView.setOnClickListener(null);
    btnLoginGPView = null;
    btnLogoutView.setOnClickListener(null);
    btnLogoutView = null;
    btnGetView.setOnClickListener(null);
    btnGetView = null;
    btnPutView.setOnClickListener(null);
    btnPutView = null;
    btnRemoveView.setOnClickListener(null);
    btnRemoveView = null;
    btnEditCloudServerUrlView.setOnClickListener(null);
    btnEditCloudServerUrlView = null;
    btnLoginVKView.setOnClickListener(null);
    btnLoginVKView = null;
    btnLoginFBView.setOnClickListener(null);
    btnLoginFBView = null;
  }
}
