/*
 * Connects the views of an inflated event-detail layout to the fields of an EventDetailFragment
 * and later releases them. The constructor looks up each view by id in the given root and assigns
 * it, typed, to the matching fragment field. unbind reverses this once by nulling every field it
 * set. The fragment is expected to construct one binding per inflated view and call unbind exactly
 * once when that view goes away.
 */
package com.pelrafen.an.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.pelrafen.an.view.TagGroup;

public class EventDetailFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment only while bound; null means unbind has already run.
     */
    private EventDetailFragment target;

    @UiThread
    public EventDetailFragment_ViewBinding(EventDetailFragment target, View source) {
        this.target = target;

        // The string names the field in the exception that the lookup throws when the id is absent
        // from the layout or the view has a different type, so a layout change fails here rather
        // than later.
        target.pbWaiter = Utils.findRequiredViewAsType(source, R.id.pbWaiter, "field 'pbWaiter'", ProgressBar.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.tvSubtitle1 = Utils.findRequiredViewAsType(source, R.id.tvSubtitle1, "field 'tvSubtitle1'", TextView.class);
        target.tvSubtitle2 = Utils.findRequiredViewAsType(source, R.id.tvSubtitle2, "field 'tvSubtitle2'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
        target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
        target.btnGotoLive = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_live, "field 'btnGotoLive'", ImageButton.class);
        target.btnGotoArchive = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_archive, "field 'btnGotoArchive'", ImageButton.class);
        target.btnGotoPlan = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_plan, "field 'btnGotoPlan'", ImageButton.class);
        target.btnGotoMap = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_map, "field 'btnGotoMap'", ImageButton.class);
        target.btnGotoFace = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_face_search, "field 'btnGotoFace'", ImageButton.class);
        target.chips = Utils.findRequiredViewAsType(source, R.id.chips, "field 'chips'", TagGroup.class);
        target.layGotoButtons = Utils.findRequiredViewAsType(source, R.id.layGotoButtons, "field 'layGotoButtons'", ViewGroup.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EventDetailFragment target = this.target;
        // A second unbind call fails loudly instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped before the fields are cleared, so the binding keeps no link to
        // the fragment once unbind has started.
        this.target = null;

        // Nulling each field means the fragment no longer holds views from the destroyed
        // hierarchy, and any later access shows up as a null dereference.
        target.pbWaiter = null;
        target.tvTitle = null;
        target.tvSubtitle1 = null;
        target.tvSubtitle2 = null;
        target.tvTime = null;
        target.ivImage = null;
        target.btnGotoLive = null;
        target.btnGotoArchive = null;
        target.btnGotoPlan = null;
        target.btnGotoMap = null;
        target.btnGotoFace = null;
        target.chips = null;
        target.layGotoButtons = null;
    }
}
