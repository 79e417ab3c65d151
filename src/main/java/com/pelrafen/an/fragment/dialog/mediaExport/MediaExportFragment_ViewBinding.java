/*
 * Binds the views of the media export dialog layout to fields of a MediaExportFragment, wires four
 * click handlers, and undoes both in unbind. The constructor looks up each view by id in the
 * source hierarchy and casts it to the field's type; the required lookups fail when a view is
 * absent or has the wrong type. The two image panels and the export and close buttons also get
 * debouncing click listeners that call the fragment's handler methods. Those four views are kept
 * in this object so unbind can detach their listeners. unbind works once: a second call throws
 * IllegalStateException.
 */
package com.pelrafen.an.fragment.dialog.mediaExport;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.pnikosis.materialishprogress.ProgressWheel;

public class MediaExportFragment_ViewBinding implements Unbinder {
    /**
     * Fragment whose fields are filled in; unbind sets it to null, and that null is how a repeated
     * unbind is detected.
     */
    private MediaExportFragment target;

    /**
     * These hold the views that received click listeners, only so unbind can remove the listeners
     * again.
     */
    private View layImage1View;
    private View layImage2View;
    private View btnExportView;
    private View btnCloseView;

    @UiThread
    public MediaExportFragment_ViewBinding(final MediaExportFragment target, View source) {
        this.target = target;

        // Reused for each lookup that both fills a field and attaches a listener, because those
        // need the raw View before the cast.
        View view;
        target.ivImage1 = Utils.findRequiredViewAsType(source, R.id.ivImage1, "field 'ivImage1'", ImageView.class);
        target.ivImage2 = Utils.findRequiredViewAsType(source, R.id.ivImage2, "field 'ivImage2'", ImageView.class);
        target.tvTime1 = Utils.findRequiredViewAsType(source, R.id.tvTime1, "field 'tvTime1'", TextView.class);
        target.tvTime2 = Utils.findRequiredViewAsType(source, R.id.tvTime2, "field 'tvTime2'", TextView.class);
        view = Utils.findRequiredView(source, R.id.layImage1, "field 'layImage1' and method 'onImage1Click'");
        target.layImage1 = Utils.castView(view, R.id.layImage1, "field 'layImage1'", ViewGroup.class);
        layImage1View = view;
        // ButterKnife's debouncing listener ignores further clicks on debounced views until the
        // main thread resets it, so a quick double tap calls onImage1Click once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onImage1Click();
            }
        });
        view = Utils.findRequiredView(source, R.id.layImage2, "field 'layImage2' and method 'onImage2Click'");
        target.layImage2 = Utils.castView(view, R.id.layImage2, "field 'layImage2'", ViewGroup.class);
        layImage2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onImage2Click();
            }
        });
        target.rangeSeekbar = Utils.findRequiredViewAsType(source, R.id.rangeSeekbar, "field 'rangeSeekbar'", CrystalRangeSeekbar.class);
        target.simpleSeekbar = Utils.findRequiredViewAsType(source, R.id.simpleSeekbar, "field 'simpleSeekbar'", CrystalSeekbar.class);
        // The view id is btnExport but the field is btnAction; the description string names the
        // field and the method, so a missing view reports both.
        view = Utils.findRequiredView(source, R.id.btnExport, "field 'btnAction' and method 'onBtnExportClick'");
        target.btnAction = Utils.castView(view, R.id.btnExport, "field 'btnAction'", Button.class);
        btnExportView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnExportClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnClose, "field 'btnClose' and method 'onBtnCloseClick'");
        target.btnClose = Utils.castView(view, R.id.btnClose, "field 'btnClose'", Button.class);
        btnCloseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnCloseClick();
            }
        });
        target.pbWaiter1 = Utils.findRequiredViewAsType(source, R.id.pbWaiter1, "field 'pbWaiter1'", ProgressWheel.class);
        target.pbWaiter2 = Utils.findRequiredViewAsType(source, R.id.pbWaiter2, "field 'pbWaiter2'", ProgressWheel.class);
        target.layImages = Utils.findRequiredViewAsType(source, R.id.lay_images, "field 'layImages'", ViewGroup.class);
        target.tgSwitch = Utils.findRequiredViewAsType(source, R.id.tgSwitch, "field 'tgSwitch'", ToggleSwitch.class);
        target.tvLength = Utils.findRequiredViewAsType(source, R.id.tvLength, "field 'tvLength'", TextView.class);
        target.layRange = Utils.findRequiredViewAsType(source, R.id.layRange, "field 'layRange'", ViewGroup.class);
        target.layTimeline = Utils.findRequiredViewAsType(source, R.id.layTimeline, "field 'layTimeline'", ViewGroup.class);
        target.tvWarning = Utils.findRequiredViewAsType(source, R.id.tvWarning, "field 'tvWarning'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        MediaExportFragment target = this.target;
        // Guards against a double unbind, because the listener views below would already be null
        // and calling them would throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so the binding drops its reference to the fragment even if a
        // later step throws.
        this.target = null;

        target.ivImage1 = null;
        target.ivImage2 = null;
        target.tvTime1 = null;
        target.tvTime2 = null;
        target.layImage1 = null;
        target.layImage2 = null;
        target.rangeSeekbar = null;
        target.simpleSeekbar = null;
        target.btnAction = null;
        target.btnClose = null;
        target.pbWaiter1 = null;
        target.pbWaiter2 = null;
        target.layImages = null;
        target.tgSwitch = null;
        target.tvLength = null;
        target.layRange = null;
        target.layTimeline = null;
        target.tvWarning = null;

        // The anonymous listeners capture target, so leaving them attached would keep the fragment
        // reachable through its views.
        layImage1View.setOnClickListener(null);
        layImage1View = null;
        layImage2View.setOnClickListener(null);
        layImage2View = null;
        btnExportView.setOnClickListener(null);
        btnExportView = null;
        btnCloseView.setOnClickListener(null);
        btnCloseView = null;
    }
}
