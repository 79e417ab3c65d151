/*
 * Connects a Timeline to the children of its inflated layout. The constructor finds each required
 * id under source, casts it, and writes it into Timeline's package-private fields. It then
 * attaches debounced click listeners that forward to Timeline's @OnClick methods. Timeline.init
 * reaches this class through ButterKnife.bind(this), which returns it as the Unbinder. The binding
 * keeps its own references to the nine clickable views so unbind can detach their listeners.
 * unbind may run only once, and a second call throws.
 */
package com.pelrafen.an.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelrafen.an.R;
import com.mikepenz.iconics.view.IconicsButton;
import com.pnikosis.materialishprogress.ProgressWheel;

public class Timeline_ViewBinding implements Unbinder {
    /**
     * Non-null while bound. unbind sets it to null first, which is how a repeated unbind is
     * detected.
     */
    private Timeline target;

    /**
     * Held apart from target's fields because unbind nulls those fields before it removes the
     * listeners.
     */
    private View playView;
    private View pauseView;
    private View prevIntervalView;
    private View nextIntervalView;
    private View firstIntervalView;
    private View lastIntervalView;
    private View btnClockView;
    private View btnSpeedView;
    private View dateTimeContainerView;

    @UiThread
    public Timeline_ViewBinding(Timeline target) {
        // A Timeline is itself the root View holding the inflated children, so it serves as both
        // the owner of the fields and the lookup source.
        this(target, target);
    }

    @UiThread
    public Timeline_ViewBinding(final Timeline target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with an exception naming this description when the id is not
        // under source. So a layout missing any of these ids breaks binding at once instead of
        // leaving a null field.
        view = Utils.findRequiredView(source, R.id.play, "field 'play' and method 'onPlay'");
        // castView checks the found view against IconicsButton and reports a type mismatch using
        // the same description.
        target.play = Utils.castView(view, R.id.play, "field 'play'", IconicsButton.class);
        playView = view;
        // DebouncingOnClickListener suppresses rapid repeat clicks before calling doClick. target
        // is declared final so the anonymous class can capture it.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPlay();
            }
        });
        view = Utils.findRequiredView(source, R.id.pause, "field 'pause' and method 'onPause'");
        target.pause = Utils.castView(view, R.id.pause, "field 'pause'", IconicsButton.class);
        pauseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPause();
            }
        });
        view = Utils.findRequiredView(source, R.id.prev_interval, "field 'prev_interval' and method 'onPrevInterval'");
        target.prev_interval = Utils.castView(view, R.id.prev_interval, "field 'prev_interval'", IconicsButton.class);
        prevIntervalView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPrevInterval();
            }
        });
        view = Utils.findRequiredView(source, R.id.next_interval, "field 'next_interval' and method 'onNextInterval'");
        target.next_interval = Utils.castView(view, R.id.next_interval, "field 'next_interval'", IconicsButton.class);
        nextIntervalView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNextInterval();
            }
        });
        view = Utils.findRequiredView(source, R.id.first_interval, "field 'first_interval' and method 'onFirstInterval'");
        target.first_interval = Utils.castView(view, R.id.first_interval, "field 'first_interval'", IconicsButton.class);
        firstIntervalView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFirstInterval();
            }
        });
        view = Utils.findRequiredView(source, R.id.last_interval, "field 'last_interval' and method 'onLastInterval'");
        target.last_interval = Utils.castView(view, R.id.last_interval, "field 'last_interval'", IconicsButton.class);
        lastIntervalView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLastInterval();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_clock, "field 'btn_clock' and method 'onBtnClock'");
        target.btn_clock = Utils.castView(view, R.id.btn_clock, "field 'btn_clock'", IconicsButton.class);
        btnClockView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnClock();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_speed, "field 'btn_speed' and method 'onBtnSpeed'");
        target.btn_speed = Utils.castView(view, R.id.btn_speed, "field 'btn_speed'", IconicsButton.class);
        btnSpeedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnSpeed();
            }
        });
        // Views with no click handler are looked up and typed in one step, and none of them is
        // tracked for listener removal.
        target.sbr_speed = Utils.findRequiredViewAsType(source, R.id.sbr_speed, "field 'sbr_speed'", SeekBar.class);
        target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
        target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
        target.progress_wheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progress_wheel'", ProgressWheel.class);
        // The date/time container is stored as a plain View, so no cast is done, but it still gets
        // a click listener like the buttons.
        view = Utils.findRequiredView(source, R.id.date_time_container, "field 'date_time_container' and method 'onDateTimeContainer'");
        target.date_time_container = view;
        dateTimeContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDateTimeContainer();
            }
        });
        target.sbr_speed_container = Utils.findRequiredView(source, R.id.sbr_speed_container, "field 'sbr_speed_container'");
        target.layButtonsGroup = Utils.findRequiredView(source, R.id.layButtonsGroup, "field 'layButtonsGroup'");
        target.timeline_decor_shadow = Utils.findRequiredView(source, R.id.timeline_decor_shadow, "field 'timeline_decor_shadow'");
    }

    @Override
    @CallSuper
    public void unbind() {
        Timeline target = this.target;
        // The first call cleared target, so a second call lands here and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields drops the Timeline's references to its children, and any use of them
        // afterwards sees null.
        target.play = null;
        target.pause = null;
        target.prev_interval = null;
        target.next_interval = null;
        target.first_interval = null;
        target.last_interval = null;
        target.btn_clock = null;
        target.btn_speed = null;
        target.sbr_speed = null;
        target.time = null;
        target.date = null;
        target.progress_wheel = null;
        target.date_time_container = null;
        target.sbr_speed_container = null;
        target.layButtonsGroup = null;
        target.timeline_decor_shadow = null;

        // Removing the listeners breaks the link from each child view back to target through the
        // anonymous listener classes.
        playView.setOnClickListener(null);
        playView = null;
        pauseView.setOnClickListener(null);
        pauseView = null;
        prevIntervalView.setOnClickListener(null);
        prevIntervalView = null;
        nextIntervalView.setOnClickListener(null);
        nextIntervalView = null;
        firstIntervalView.setOnClickListener(null);
        firstIntervalView = null;
        lastIntervalView.setOnClickListener(null);
        lastIntervalView = null;
        btnClockView.setOnClickListener(null);
        btnClockView = null;
        btnSpeedView.setOnClickListener(null);
        btnSpeedView = null;
        dateTimeContainerView.setOnClickListener(null);
        dateTimeContainerView = null;
    }
}
