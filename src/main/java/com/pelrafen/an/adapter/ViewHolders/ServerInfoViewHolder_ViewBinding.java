/*
 * Connects a ServerInfoViewHolder to the views of one inflated item. The constructor looks up
 * thirteen views by resource id and stores each one in a field of the holder, and unbind drops
 * those references again. The binding keeps the holder in target between the two calls, so unbind
 * must come after construction and can run only once.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.SwipeLayout;

public class ServerInfoViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled. Set to null by unbind, which marks the binding as released.
   */
  private ServerInfoViewHolder target;

  @UiThread
  public ServerInfoViewHolder_ViewBinding(ServerInfoViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is absent from source or the
    // view has another type, so a layout missing any of these views cannot be bound.
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeLayout, "field 'swipeLayout'", SwipeLayout.class);
    target.btnDelete = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'btnDelete'", ImageButton.class);
    // The btnUnchangable field is filled from the view with id btnDemo, so the layout must use
    // that id.
    target.btnUnchangable = Utils.findRequiredViewAsType(source, R.id.btnDemo, "field 'btnUnchangable'", Button.class);
    target.btnEdit = Utils.findRequiredViewAsType(source, R.id.btnEdit, "field 'btnEdit'", ImageButton.class);
    target.btnShareQR = Utils.findRequiredViewAsType(source, R.id.btnShareQR, "field 'btnShareQR'", ImageButton.class);
    // layout is looked up without a type check and stays a plain View.
    target.layout = Utils.findRequiredView(source, R.id.layout, "field 'layout'");
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.version = Utils.findRequiredViewAsType(source, R.id.version, "field 'version'", TextView.class);
    target.lastSeen = Utils.findRequiredViewAsType(source, R.id.lastSeen, "field 'lastSeen'", TextView.class);
    target.imageMarkBack = Utils.findRequiredViewAsType(source, R.id.imageMarkBack, "field 'imageMarkBack'", ImageView.class);
    target.imageMark = Utils.findRequiredViewAsType(source, R.id.imageMark, "field 'imageMark'", ImageView.class);
    target.tvServerId = Utils.findRequiredViewAsType(source, R.id.tvServerId, "field 'tvServerId'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerInfoViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeLayout = null;
    target.btnDelete = null;
    target.btnUnchangable = null;
    target.btnEdit = null;
    target.btnShareQR = null;
    target.layout = null;
    target.image = null;
    target.name = null;
    target.version = null;
    target.lastSeen = null;
    target.imageMarkBack = null;
    target.imageMark = null;
    target.tvServerId = null;
  }
}
