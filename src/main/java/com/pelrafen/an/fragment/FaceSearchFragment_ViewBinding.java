/*
 * Connects the face search screen's views to a FaceSearchFragment's fields and sends clicks on the
 * face image, the two time labels and the two floating buttons to its handlers. The constructor
 * looks up each view by id under the root and throws IllegalStateException if one is missing or
 * has the wrong type. unbind then nulls the fragment's fields and detaches the five click
 * listeners through references kept in this object. Binding must come before unbind, and unbind
 * may be called only once.
 */
package com.pelrafen.an.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.RecyclerViewEmptySupport;

import de.hdodenhof.circleimageview.CircleImageView;

public class FaceSearchFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the bindings have been cleared.
   */
  private FaceSearchFragment target;

  /**
   * Each of these five fields keeps a view that received a click listener, so unbind can still
   * remove it after the fragment's fields are nulled.
   */
  private View ivFaceView;

  private View tvTimeFromView;

  private View tvTimeToView;

  private View btnApplyView;

  private View btnFilterView;

  @UiThread
  public FaceSearchFragment_ViewBinding(final FaceSearchFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.events_list, "field 'recyclerView'", RecyclerViewEmptySupport.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ivFace, "field 'ivFace' and method 'onIvFaceClick'");
    target.ivFace = Utils.castView(view, R.id.ivFace, "field 'ivFace'", CircleImageView.class);
    ivFaceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIvFaceClick();
      }
    });
    // empty_view is stored as a plain View, without a type check.
    target.empty_view = Utils.findRequiredView(source, R.id.empty_view, "field 'empty_view'");
    // The field names differ from the ids (tvTimeBegin for tv_time_from, tvTimeEnd for
    // tv_time_to), and a failed lookup reports the names given in the description string.
    view = Utils.findRequiredView(source, R.id.tv_time_from, "field 'tvTimeBegin' and method 'onTvTimeFromClick'");
    target.tvTimeBegin = Utils.castView(view, R.id.tv_time_from, "field 'tvTimeBegin'", TextView.class);
    tvTimeFromView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTvTimeFromClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_time_to, "field 'tvTimeEnd' and method 'onTvTimeToClick'");
    target.tvTimeEnd = Utils.castView(view, R.id.tv_time_to, "field 'tvTimeEnd'", TextView.class);
    tvTimeToView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTvTimeToClick();
      }
    });
    // The btn_apply view is wired to onBtnSearchClick, not to a method named after the button.
    view = Utils.findRequiredView(source, R.id.btn_apply, "field 'btnApply' and method 'onBtnSearchClick'");
    target.btnApply = Utils.castView(view, R.id.btn_apply, "field 'btnApply'", FloatingActionButton.class);
    btnApplyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnSearchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_filter, "field 'btnFilter' and method 'onBtnFilterClick'");
    target.btnFilter = Utils.castView(view, R.id.btn_filter, "field 'btnFilter'", FloatingActionButton.class);
    btnFilterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFilterClick();
      }
    });
    // These three views are bound as fields only and get no listener, so unbind has nothing to
    // detach for them.
    target.layBottomSheet = Utils.findRequiredViewAsType(source, R.id.lay_bottom_sheet, "field 'layBottomSheet'", ViewGroup.class);
    target.tvHint = Utils.findRequiredViewAsType(source, R.id.tvHint, "field 'tvHint'", TextView.class);
    target.btnAction = Utils.findRequiredViewAsType(source, R.id.btnAction, "field 'btnAction'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FaceSearchFragment target = this.target;
    // A second unbind finds target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.ivFace = null;
    target.empty_view = null;
    target.tvTimeBegin = null;
    target.tvTimeEnd = null;
    target.btnApply = null;
    target.btnFilter = null;
    target.layBottomSheet = null;
    target.tvHint = null;
    target.btnAction = null;

    // Each debounced listener captures the fragment, so it is cleared on its view before that
    // view's reference is dropped.
    ivFaceView.setOnClickListener(null);
    ivFaceView = null;
    tvTimeFromView.setOnClickListener(null);
    tvTimeFromView = null;
    tvTimeToView.setOnClickListener(null);
    tvTimeToView = null;
    btnApplyView.setOnClickListener(null);
    btnApplyView = null;
    btnFilterView.setOnClickListener(null);
    btnFilterView = null;
  }
}
