/*
 * Looks up the four text fields of the server form by id in a given view, assigns them to the
 * server dialog fragment, and clears them again on unbind.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class ServerInfoFragment_ViewBinding implements Unbinder {
  private ServerInfoFragment target;

  @UiThread
  public ServerInfoFragment_ViewBinding(ServerInfoFragment target, View source) {
    this.target = target;

    // Each lookup throws with the field named in the message if the id is absent or the view is
    // not an EditText, so a layout missing any of the four fails at binding.
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", EditText.class);
    target.url = Utils.findRequiredViewAsType(source, R.id.url, "field 'url'", EditText.class);
    target.user = Utils.findRequiredViewAsType(source, R.id.user, "field 'user'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.url = null;
    target.user = null;
    target.password = null;
  }
}
