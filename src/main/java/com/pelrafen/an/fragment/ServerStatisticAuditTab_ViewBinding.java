/*
 * Connects the audit tab's views in an inflated layout to the fragment's fields, and sends clicks
 * and touches on eight views to the fragment's handler methods. The constructor looks up each view
 * by id in source, assigns most of them to the target, and keeps every view that gets a listener
 * in a private field here. unbind reverses this work. It clears the fragment's fields and removes
 * every listener the constructor set. It works only once, because a second call finds the target
 * already null and throws.
 */
package com.pelrafen.an.fragment;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.pelrafen.an.view.TagGroup;

public class ServerStatisticAuditTab_ViewBinding implements Unbinder {
  /**
   * The fragment that receives the views. unbind sets it to null, and that null is what makes a
   * repeated unbind throw.
   */
  private ServerStatisticAuditTab target;

  /**
   * Each view that gets a listener is kept so unbind can remove the listener. layTime1, layTime2
   * and btnAddTag are never put in fragment fields, so their private fields here are the only
   * references to them.
   */
  private View bottomSheetView;

  private View tinterView;

  private View filtersCollapsedView;

  private View btnFilterView;

  private View btnApplyView;

  private View time1View;

  private View time2View;

  private View addTagView;

  /**
   * Suppresses the lint check that a touch listener should also handle accessibility clicks, since
   * layTinter only gets an OnTouchListener.
   */
  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public ServerStatisticAuditTab_ViewBinding(final ServerStatisticAuditTab target, View source) {
    this.target = target;

    View view;
    // The required lookups fail with an error that contains the quoted description when the id is
    // missing from source or the view has a different type. So a layout without one of these ids
    // cannot be bound.
    target.rvJournal = Utils.findRequiredViewAsType(source, R.id.rvJournal, "field 'rvJournal'", RecyclerViewEmptySupport.class);
    target.layEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'layEmptyView'", ViewGroup.class);
    // The view is looked up once and then used in two ways: it is cast into the fragment field,
    // and it gets the click listener. This way the field and the click target are the same object.
    view = Utils.findRequiredView(source, R.id.lay_bottom_sheet, "field 'layBottomSheet' and method 'layBottomToolbar'");
    target.layBottomSheet = Utils.castView(view, R.id.lay_bottom_sheet, "field 'layBottomSheet'", ViewGroup.class);
    bottomSheetView = view;
    // The debouncing listener drops a click that follows too quickly after one it has just
    // handled, so a fast double tap reaches layBottomToolbar only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layBottomToolbar();
      }
    });
    view = Utils.findRequiredView(source, R.id.layTinter, "field 'layTinter' and method 'onTinterTouch'");
    target.layTinter = view;
    tinterView = view;
    // The fragment's return value decides who gets the touch. If it returns true, the event is
    // used up at the tinter. If it returns false, the event passes on to the views behind it.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTinterTouch(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.lay_filters_collapsed, "field 'lay_filters_collapsed' and method 'lay_filters_collapsed'");
    target.lay_filters_collapsed = Utils.castView(view, R.id.lay_filters_collapsed, "field 'lay_filters_collapsed'", ViewGroup.class);
    filtersCollapsedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.lay_filters_collapsed();
      }
    });
    target.lay_filters_expanded = Utils.findRequiredViewAsType(source, R.id.lay_filters_expanded, "field 'lay_filters_expanded'", ViewGroup.class);
    target.layFabs = Utils.findRequiredViewAsType(source, R.id.layFabs, "field 'layFabs'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.btn_filter, "field 'btnFilter' and method 'btnFilter'");
    target.btnFilter = Utils.castView(view, R.id.btn_filter, "field 'btnFilter'", FloatingActionButton.class);
    btnFilterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnFilter();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_apply, "field 'btnApply' and method 'btnApply'");
    target.btnApply = Utils.castView(view, R.id.btn_apply, "field 'btnApply'", FloatingActionButton.class);
    btnApplyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnApply();
      }
    });
    target.eventsViewWithRefresh = Utils.findRequiredViewAsType(source, R.id.events_refresh, "field 'eventsViewWithRefresh'", SwipeRefreshLayout.class);
    target.spHost = Utils.findRequiredViewAsType(source, R.id.spHost, "field 'spHost'", Spinner.class);
    target.chipsEventTypes = Utils.findRequiredViewAsType(source, R.id.layEventTypes, "field 'chipsEventTypes'", TagGroup.class);
    target.tvFilterBrief = Utils.findRequiredViewAsType(source, R.id.tvFilterBrief, "field 'tvFilterBrief'", TextView.class);
    target.tvTimeBegin = Utils.findRequiredViewAsType(source, R.id.tvTime1, "field 'tvTimeBegin'", TextView.class);
    target.tvTimeEnd = Utils.findRequiredViewAsType(source, R.id.tvTime2, "field 'tvTimeEnd'", TextView.class);
    // layTime1 is bound only for its click handler. The handler name btnEndnDateSelect below is
    // written the way the fragment spells it.
    view = Utils.findRequiredView(source, R.id.layTime1, "method 'btnBeginDateSelect'");
    time1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnBeginDateSelect();
      }
    });
    view = Utils.findRequiredView(source, R.id.layTime2, "method 'btnEndnDateSelect'");
    time2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnEndnDateSelect();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAddTag, "method 'btnAddTag'");
    addTagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAddTag();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerStatisticAuditTab target = this.target;
    // Stops a second unbind from running, because the private view fields below would already be
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvJournal = null;
    target.layEmptyView = null;
    target.layBottomSheet = null;
    target.layTinter = null;
    target.lay_filters_collapsed = null;
    target.lay_filters_expanded = null;
    target.layFabs = null;
    target.btnFilter = null;
    target.btnApply = null;
    target.eventsViewWithRefresh = null;
    target.spHost = null;
    target.chipsEventTypes = null;
    target.tvFilterBrief = null;
    target.tvTimeBegin = null;
    target.tvTimeEnd = null;

    // The anonymous listeners hold the final target parameter. Removing them means the views no
    // longer keep the fragment reachable after unbind.
    bottomSheetView.setOnClickListener(null);
    bottomSheetView = null;
    tinterView.setOnTouchListener(null);
    tinterView = null;
    filtersCollapsedView.setOnClickListener(null);
    filtersCollapsedView = null;
    btnFilterView.setOnClickListener(null);
    btnFilterView = null;
    btnApplyView.setOnClickListener(null);
    btnApplyView = null;
    time1View.setOnClickListener(null);
    time1View = null;
    time2View.setOnClickListener(null);
    time2View = null;
    addTagView.setOnClickListener(null);
    addTagView = null;
  }
}
