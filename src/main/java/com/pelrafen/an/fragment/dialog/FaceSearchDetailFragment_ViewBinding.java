/*
 * Binds the face-search detail layout's progress bar, texts, face image and four navigation
 * buttons to FaceSearchDetailFragment's fields. The constructor resolves each view by id and type.
 * unbind clears the same fields once, which lets the fragment release the destroyed view
 * hierarchy.
 */
package com.pelrafen.an.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class FaceSearchDetailFragment_ViewBinding implements Unbinder {
    /**
     * Non-null only between construction and unbind.
     */
    private FaceSearchDetailFragment target;

    @UiThread
    public FaceSearchDetailFragment_ViewBinding(FaceSearchDetailFragment target, View source) {
        this.target = target;

        // The field name string appears in the exception thrown when the id is missing from the
        // layout or has another view type.
        target.pbWaiter = Utils.findRequiredViewAsType(source, R.id.pbWaiter, "field 'pbWaiter'", ProgressBar.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.tvSubtitle = Utils.findRequiredViewAsType(source, R.id.tvSubtitle, "field 'tvSubtitle'", TextView.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
        target.ivFace = Utils.findRequiredViewAsType(source, R.id.ivFace, "field 'ivFace'", ImageView.class);
        target.btnGotoLive = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_live, "field 'btnGotoLive'", ImageButton.class);
        target.btnGotoArchive = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_archive, "field 'btnGotoArchive'", ImageButton.class);
        target.btnGotoPlan = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_plan, "field 'btnGotoPlan'", ImageButton.class);
        target.btnGotoMap = Utils.findRequiredViewAsType(source, R.id.btn_event_goto_map, "field 'btnGotoMap'", ImageButton.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FaceSearchDetailFragment target = this.target;
        // Calling unbind a second time throws, so the fragment must call it exactly once per
        // binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is cleared here, and both lists must stay in step
        // when a view is added or removed.
        target.pbWaiter = null;
        target.tvTitle = null;
        target.tvSubtitle = null;
        target.tvTime = null;
        target.ivFace = null;
        target.btnGotoLive = null;
        target.btnGotoArchive = null;
        target.btnGotoPlan = null;
        target.btnGotoMap = null;
    }
}
