/*
 * Connects the views of the events screen to fields of an EventsFragment and routes their clicks,
 * touches and long clicks to its handler methods, under ButterKnife's Unbinder contract. The
 * constructor looks up every view by id under the given root, casting where the field type needs
 * it. Each lookup fails at once if the id is absent or the view has the wrong type. Views that
 * carry listeners are also kept in this object's own fields, so unbind can detach those listeners
 * after the fragment's fields are cleared. The constructor runs first, and unbind may run only
 * once; a second call throws.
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
import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.iconics.view.IconicsTextView;

public class EventsFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment from construction until unbind; a null value means the bindings have
   * already been cleared.
   */
  private EventsFragment target;

  /**
   * Each view that gets a listener is kept here as well as in the fragment, because unbind nulls
   * the fragment's fields before it reaches these same View instances to remove their listeners.
   */
  private View btnUpdateEventsView;

  private View btnFilterView;

  private View btnApplyView;

  private View btnClearTypeView;

  private View btnClearSourceView;

  private View btnClearTimeView;

  private View btnClearTagView;

  private View layBottomToolbarView;

  private View layTinterView;

  private View layFiltersCollapsedView;

  private View btnAutoupdateView;

  /**
   * The date layout has no matching fragment field, so this reference is the only way unbind can
   * reach it to remove its click listener.
   */
  private View layDateView;

  /**
   * Must run on the main thread because it attaches listeners to live views. source is the root
   * whose descendants carry the ids below, and each quoted description names the field or method
   * in the exception message if a lookup fails.
   */
  @UiThread
  @SuppressLint("ClickableViewAccessibility")
  public EventsFragment_ViewBinding(final EventsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException when the id is not found under source or
    // the view is not of the requested class, so a layout missing any of these ids fails here
    // instead of leaving a null field.
    target.rvEvents = Utils.findRequiredViewAsType(source, R.id.events_list, "field 'rvEvents'", RecyclerViewEmptySupport.class);
    target.eventsViewWithRefresh = Utils.findRequiredViewAsType(source, R.id.events_refresh, "field 'eventsViewWithRefresh'", SwipeRefreshLayout.class);
    // Stored as a plain View with no cast, so any view type with this id is accepted.
    target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvFilterBrief = Utils.findRequiredViewAsType(source, R.id.tvFilterBrief, "field 'tvFilterBrief'", IconicsTextView.class);
    // Reused for each view that gets both a field and a listener, so the same instance is stored,
    // cast and given its handler.
    View view;
    view = Utils.findRequiredView(source, R.id.btn_update_events, "field 'btnUpdateEvents' and method 'btnUpdateEvents'");
    target.btnUpdateEvents = view;
    btnUpdateEventsView = view;
    // DebouncingOnClickListener drops a click that arrives before the previous click's re-enable
    // has run on the main thread, which keeps a quick burst of taps from reaching btnUpdateEvents
    // more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnUpdateEvents();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_filter, "field 'btnFilter' and method 'btnFilter'");
    // castView checks the found view against FloatingActionButton and throws IllegalStateException
    // naming btnFilter if the layout uses another type.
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
    view = Utils.findRequiredView(source, R.id.btnClearType, "field 'btnClearType' and method 'btnClearType'");
    target.btnClearType = Utils.castView(view, R.id.btnClearType, "field 'btnClearType'", IconicsButton.class);
    btnClearTypeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClearType();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClearSource, "field 'btnClearSource' and method 'btnClearSource'");
    target.btnClearSource = Utils.castView(view, R.id.btnClearSource, "field 'btnClearSource'", IconicsButton.class);
    btnClearSourceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClearSource();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClearTime, "field 'btnClearTime' and method 'btnClearTime'");
    target.btnClearTime = Utils.castView(view, R.id.btnClearTime, "field 'btnClearTime'", IconicsButton.class);
    btnClearTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClearTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClearTag, "field 'btnClearTag' and method 'btnClearTag'");
    target.btnClearTag = Utils.castView(view, R.id.btnClearTag, "field 'btnClearTag'", IconicsButton.class);
    btnClearTagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClearTag();
      }
    });
    view = Utils.findRequiredView(source, R.id.lay_bottom_toolbar, "field 'layBottomToolbar' and method 'layBottomToolbar'");
    target.layBottomToolbar = Utils.castView(view, R.id.lay_bottom_toolbar, "field 'layBottomToolbar'", ViewGroup.class);
    layBottomToolbarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.layBottomToolbar();
      }
    });
    view = Utils.findRequiredView(source, R.id.layTinter, "field 'layTinter' and method 'onTinterTouch'");
    target.layTinter = view;
    layTinterView = view;
    // A raw touch listener rather than a debounced click, so every MotionEvent on the tint layer
    // reaches onTinterTouch; its boolean is passed back unchanged, and true tells Android that the
    // event was consumed.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTinterTouch(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.lay_filters_collapsed, "field 'lay_filters_collapsed' and method 'lay_filters_collapsed'");
    target.lay_filters_collapsed = Utils.castView(view, R.id.lay_filters_collapsed, "field 'lay_filters_collapsed'", ViewGroup.class);
    layFiltersCollapsedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.lay_filters_collapsed();
      }
    });
    // The views from here down to ivAutoupdate, except btnAutoupdate, are bound for field access
    // only and get no listener, so no separate reference is kept for unbind.
    target.lay_filters_expanded = Utils.findRequiredViewAsType(source, R.id.lay_filters_expanded, "field 'lay_filters_expanded'", ViewGroup.class);
    target.layFabs = Utils.findRequiredViewAsType(source, R.id.layFabs, "field 'layFabs'", ViewGroup.class);
    target.spSource = Utils.findRequiredViewAsType(source, R.id.spSource, "field 'spSource'", Spinner.class);
    target.spType = Utils.findRequiredViewAsType(source, R.id.spType, "field 'spType'", Spinner.class);
    target.spTag = Utils.findRequiredViewAsType(source, R.id.spTag, "field 'spTag'", Spinner.class);
    target.layAutoupdate = Utils.findRequiredViewAsType(source, R.id.layAutoupdate, "field 'layAutoupdate'", ViewGroup.class);
    target.cpbAutoupdate = Utils.findRequiredViewAsType(source, R.id.cpbAutoupdate, "field 'cpbAutoupdate'", CircularProgressBar.class);
    // This one view receives both a click listener and a long-click listener, and unbind clears
    // both.
    view = Utils.findRequiredView(source, R.id.btnAutoupdate, "field 'btnAutoupdate', method 'btnAutoupdate', and method 'btnAutoupdateLongClk'");
    target.btnAutoupdate = Utils.castView(view, R.id.btnAutoupdate, "field 'btnAutoupdate'", FloatingActionButton.class);
    btnAutoupdateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAutoupdate();
      }
    });
    // The long-click result is returned as is; under Android's rules, true marks the long press as
    // handled, so the click listener above does not also fire when the finger lifts.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.btnAutoupdateLongClk(p0);
      }
    });
    target.ivAutoupdate = Utils.findRequiredViewAsType(source, R.id.ivAutoupdate, "field 'ivAutoupdate'", IconicsImageView.class);
    // Bound only to a handler and not to a fragment field, so the view is held only in
    // layDateView.
    view = Utils.findRequiredView(source, R.id.lay_date, "method 'btnDateSelect'");
    layDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnDateSelect();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EventsFragment target = this.target;
    // Reading target into a local and nulling the field first makes a second call throw here
    // instead of failing later on the already-nulled view references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvEvents = null;
    target.eventsViewWithRefresh = null;
    target.emptyView = null;
    target.tvTime = null;
    target.tvFilterBrief = null;
    target.btnUpdateEvents = null;
    target.btnFilter = null;
    target.btnApply = null;
    target.btnClearType = null;
    target.btnClearSource = null;
    target.btnClearTime = null;
    target.btnClearTag = null;
    target.layBottomToolbar = null;
    target.layTinter = null;
    target.lay_filters_collapsed = null;
    target.lay_filters_expanded = null;
    target.layFabs = null;
    target.spSource = null;
    target.spType = null;
    target.spTag = null;
    target.layAutoupdate = null;
    target.cpbAutoupdate = null;
    target.btnAutoupdate = null;
    target.ivAutoupdate = null;

    // The anonymous listeners capture target, so each one is removed from the view it was attached
    // to, using the references kept at bind time because the fragment's own fields are already
    // null.
    btnUpdateEventsView.setOnClickListener(null);
    btnUpdateEventsView = null;
    btnFilterView.setOnClickListener(null);
    btnFilterView = null;
    btnApplyView.setOnClickListener(null);
    btnApplyView = null;
    btnClearTypeView.setOnClickListener(null);
    btnClearTypeView = null;
    btnClearSourceView.setOnClickListener(null);
    btnClearSourceView = null;
    btnClearTimeView.setOnClickListener(null);
    btnClearTimeView = null;
    btnClearTagView.setOnClickListener(null);
    btnClearTagView = null;
    layBottomToolbarView.setOnClickListener(null);
    layBottomToolbarView = null;
    layTinterView.setOnTouchListener(null);
    layTinterView = null;
    layFiltersCollapsedView.setOnClickListener(null);
    layFiltersCollapsedView = null;
    // Both listeners on the autoupdate button are removed before its reference is dropped.
    btnAutoupdateView.setOnClickListener(null);
    btnAutoupdateView.setOnLongClickListener(null);
    btnAutoupdateView = null;
    layDateView.setOnClickListener(null);
    layDateView = null;
  }
}
