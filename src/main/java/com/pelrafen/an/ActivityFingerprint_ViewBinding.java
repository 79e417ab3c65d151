/*
 * Wires ActivityFingerprint's annotated fields: the constructor looks up each required view by id
 * and type under the given root and resolves the two color resources, while unbind clears the view
 * references.
 */
package com.pelrafen.an;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mikepenz.iconics.view.IconicsTextView;

public class ActivityFingerprint_ViewBinding implements Unbinder {
  private ActivityFingerprint target;

  @UiThread
  public ActivityFingerprint_ViewBinding(ActivityFingerprint target) {
    // Defaults the search root to the window's decor view, so the activity's content must already
    // be set, as after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivityFingerprint_ViewBinding(ActivityFingerprint target, View source) {
    this.target = target;

    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
    target.tvImage = Utils.findRequiredViewAsType(source, R.id.ivFingerprint, "field 'tvImage'", IconicsTextView.class);
    target.ivAppIcon = Utils.findRequiredViewAsType(source, R.id.ivAppIcon, "field 'ivAppIcon'", ImageView.class);
    target.tvHint = Utils.findRequiredViewAsType(source, R.id.tvHint, "field 'tvHint'", TextView.class);
    target.tvHint2 = Utils.findRequiredViewAsType(source, R.id.tvHint2, "field 'tvHint2'", TextView.class);
    target.laySubtitle = Utils.findRequiredViewAsType(source, R.id.laySubtitle, "field 'laySubtitle'", ViewGroup.class);
    Context context = source.getContext();
    target.colorGreen = ContextCompat.getColor(context, R.color.green_A400);
    target.colorRed = ContextCompat.getColor(context, R.color.red_500);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityFingerprint target = this.target;
    // Clearing target before nulling the fields makes any second unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only views are nulled; the int color fields keep their values.
    target.root = null;
    target.tvImage = null;
    target.ivAppIcon = null;
    target.tvHint = null;
    target.tvHint2 = null;
    target.laySubtitle = null;
  }
}
