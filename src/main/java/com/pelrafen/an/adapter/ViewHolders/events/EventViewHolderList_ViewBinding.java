/*
 * Wires EventViewHolderList to the views of one event row. The constructor finds each annotated
 * view by id and stores it in the holder's field. It also attaches listeners that forward long
 * presses on the five go-to buttons, and taps on top_view, to the holder's handler methods. The
 * views that carry listeners are kept here as well, so unbind can detach those listeners after it
 * has nulled the holder's fields. Construction must come before unbind, and unbind may run only
 * once.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.SwipeLayout;

public class EventViewHolderList_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled; null after unbind.
   */
  private EventViewHolderList target;

  /**
   * Kept only so unbind can remove the listener attached to it. The same holds for the other view
   * fields below.
   */
  private View viewGotoArchive;

  private View viewGotoPlan;

  private View viewGotoMap;

  private View viewGotoFaceSearch;

  private View viewGotoLive;

  private View viewTopView;

  @UiThread
  public EventViewHolderList_ViewBinding(final EventViewHolderList target, View source) {
    this.target = target;

    // view is reused for every lookup that also needs a listener.
    View view;
    target.layout = Utils.findRequiredView(source, R.id.root, "field 'layout'");
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeLayout.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.timeSec = Utils.findRequiredViewAsType(source, R.id.time_sec, "field 'timeSec'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.entityName = Utils.findRequiredViewAsType(source, R.id.entityName, "field 'entityName'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'tvDescription'", TextView.class);
    // findRequiredView fails with this description if the id is missing. castView then checks the
    // type before the field is set.
    view = Utils.findRequiredView(source, R.id.btn_event_goto_archive, "field 'btn_event_goto_archive' and method 'onBtnGotoArchiveLongClick'");
    target.btn_event_goto_archive = Utils.castView(view, R.id.btn_event_goto_archive, "field 'btn_event_goto_archive'", ImageButton.class);
    viewGotoArchive = view;
    // Returns whatever the holder's handler returns, which decides whether Android treats the long
    // press as consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onBtnGotoArchiveLongClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_event_goto_plan, "field 'btn_event_goto_plan' and method 'onBtnGotoPlanLongClick'");
    target.btn_event_goto_plan = Utils.castView(view, R.id.btn_event_goto_plan, "field 'btn_event_goto_plan'", ImageButton.class);
    viewGotoPlan = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onBtnGotoPlanLongClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_event_goto_map, "field 'btn_event_goto_map' and method 'onBtnGotoMapsLongClick'");
    target.btn_event_goto_map = Utils.castView(view, R.id.btn_event_goto_map, "field 'btn_event_goto_map'", ImageButton.class);
    viewGotoMap = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onBtnGotoMapsLongClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_event_goto_face_search, "field 'btn_event_goto_face_search' and method 'onBtnGotoFaceSearchClick'");
    target.btn_event_goto_face_search = Utils.castView(view, R.id.btn_event_goto_face_search, "field 'btn_event_goto_face_search'", ImageButton.class);
    viewGotoFaceSearch = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onBtnGotoFaceSearchClick(p0);
      }
    });
    // Views without handlers are only looked up and stored.
    target.buttons = Utils.findRequiredView(source, R.id.bottom_view, "field 'buttons'");
    view = Utils.findRequiredView(source, R.id.btn_event_goto_live, "field 'btn_event_goto_live' and method 'onBtnGotoLiveLongClick'");
    target.btn_event_goto_live = Utils.castView(view, R.id.btn_event_goto_live, "field 'btn_event_goto_live'", ImageButton.class);
    viewGotoLive = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onBtnGotoLiveLongClick(p0);
      }
    });
    target.btn_event_info = Utils.findRequiredViewAsType(source, R.id.btn_event_info, "field 'btn_event_info'", ImageButton.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
    // top_view is bound only for its click handler and fills no field of the holder.
    view = Utils.findRequiredView(source, R.id.top_view, "method 'onItemClick'");
    viewTopView = view;
    // The debouncing listener drops a second click that arrives right after the first, so a quick
    // double tap does not toggle the swipe layout twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EventViewHolderList target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Holder fields are nulled first. The listener views are handled afterwards because they are
    // held by this binding, not by the holder.
    target.layout = null;
    target.swipeLayout = null;
    target.time = null;
    target.timeSec = null;
    target.title = null;
    target.entityName = null;
    target.tvDescription = null;
    target.btn_event_goto_archive = null;
    target.btn_event_goto_plan = null;
    target.btn_event_goto_map = null;
    target.btn_event_goto_face_search = null;
    target.buttons = null;
    target.btn_event_goto_live = null;
    target.btn_event_info = null;
    target.ivImage = null;

    // Each listener is removed from its view before the reference is dropped, so the views no
    // longer call into the holder.
    viewGotoArchive.setOnLongClickListener(null);
    viewGotoArchive = null;
    viewGotoPlan.setOnLongClickListener(null);
    viewGotoPlan = null;
    viewGotoMap.setOnLongClickListener(null);
    viewGotoMap = null;
    viewGotoFaceSearch.setOnLongClickListener(null);
    viewGotoFaceSearch = null;
    viewGotoLive.setOnLongClickListener(null);
    viewGotoLive = null;
    viewTopView.setOnClickListener(null);
    viewTopView = null;
  }
}
