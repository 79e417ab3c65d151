/*
 * Archive playback control bar: a FrameLayout that inflates its own layout, binds its child views
 * through ButterKnife in onFinishInflate, and forwards button presses to one Callback set by its
 * owner. Playback speed is an index into two parallel arrays. The index is shown on a button and
 * chosen on a SeekBar that takes the place of the date/time area. The owner pushes the current
 * archive instant through update, which stores the UTC milliseconds and shows local time and date,
 * and drives the play/pause and spinner state through setIsPlaying, startUpdate and
 * completeUpdate.
 */
package com.pelrafen.an.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.events.ChooseDateTimeEvent;
import com.pelrafen.an.events.UpdateArchiveDateTimeEvent;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.util.Preconditions;
import com.mikepenz.iconics.view.IconicsButton;
import com.pnikosis.materialishprogress.ProgressWheel;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Timeline extends FrameLayout {
    /**
     * These formats are shared by every instance, and the date formats capture the default Locale
     * once, when the class loads, so a later locale change does not reach them.
     */
    private static TimeZone utc = TimeZone.getTimeZone("UTC");
    private static DateFormat tformat24 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static DateFormat tformat12 = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
    private static DateFormat dformat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * These are signed playback multipliers, and entry i pairs with speedLabels[i]. The two arrays
     * must keep the same length and order, which init checks.
     */
    private static int[] speedValues = {
            -32,
            -16,
            -8,
            -4,
            -2,
            -1,
            1,
            2,
            4,
            8,
            16,
            32,
    };
    private static String[] speedLabels = {
            "-x32",
            "-x16",
            "-x8",
            "-x4",
            "-x2",
            "-x1",
            "x1",
            "x2",
            "x4",
            "x8",
            "x16",
            "x32",
    };
    @BindView(R.id.prev_interval)
    IconicsButton prev_interval;
    @BindView(R.id.next_interval)
    IconicsButton next_interval;
    @BindView(R.id.first_interval)
    IconicsButton first_interval;
    @BindView(R.id.last_interval)
    IconicsButton last_interval;
    @BindView(R.id.btn_clock)
    IconicsButton btn_clock;
    @BindView(R.id.btn_speed)
    IconicsButton btn_speed;
    @BindView(R.id.sbr_speed)
    SeekBar sbr_speed;
    @BindView(R.id.time)
    TextView time;
    @BindView(R.id.date)
    TextView date;
    @BindView(R.id.play)
    IconicsButton play;
    @BindView(R.id.pause)
    IconicsButton pause;
    @BindView(R.id.progress_wheel)
    ProgressWheel progress_wheel;
    @BindView(R.id.date_time_container)
    View date_time_container;
    @BindView(R.id.sbr_speed_container)
    View sbr_speed_container;
    @BindView(R.id.layButtonsGroup)
    View layButtonsGroup;
    @BindView(R.id.timeline_decor_shadow)
    View timeline_decor_shadow;
    private Unbinder unbinder;
    /**
     * This one index drives both speed arrays and the SeekBar progress. Its range is 0 to
     * speedValues.length - 1.
     */
    private int currentSpeedIndex = 6;//x1
    /**
     * Holds the last UTC instant in milliseconds received by update, and stays 0 until the first
     * update.
     */
    private long datetime;
    /**
     * Stays null until setCallback is called, and every click handler checks it, so presses before
     * then are dropped.
     */
    Callback callback;
    /**
     * Picks which container fills the shared slot: true shows the speed SeekBar and false shows
     * the date and time.
     */
    boolean isSeekBarShown = false;

    public Timeline(Context context) {
        super(context);
    }

    public Timeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the layout's children to this view, so they already exist when onFinishInflate
        // runs init.
        LayoutInflater.from(context).inflate(R.layout.timeline, this, true);
    }

    public int getCurrentSpeed() {
        return speedValues[currentSpeedIndex];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding has to wait until inflation completes, because every child id looked up in init
        // must be present.
        init();
    }

    private void init() {
        unbinder = ButterKnife.bind(this);
        // Both arrays are indexed by currentSpeedIndex, so unequal lengths would throw an index
        // exception at some SeekBar positions.
        Preconditions.checkIsTrue(speedValues.length == speedLabels.length, "speedValues.length _!=_ speedLabels.length");
        // Progress runs from 0 to 11, one step per speed entry. Progress and label are set before
        // the listener is attached, so no listener call happens here and the label is written by
        // hand.
        sbr_speed.setMax(speedValues.length - 1);
        sbr_speed.setProgress(this.currentSpeedIndex);
        btn_speed.setText(speedLabels[this.currentSpeedIndex]);
        sbr_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label updates live while dragging, but the callback waits until the drag is
                // released.
                currentSpeedIndex = progress;
                btn_speed.setText(speedLabels[currentSpeedIndex]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The speed is reported once per drag, on release. Dragging to progress 9 shows
                // "x8" and then passes 8 to onChangeSpeed.
                if (Timeline.this.callback != null) {
                    Timeline.this.callback.onChangeSpeed(getCurrentSpeed());
                }
            }
        });
        // The button is hidden with GONE unless a client exists and its server kind matches the
        // single ServerKind tested in getBtnSpeedVisibility.
        btn_speed.setVisibility(getBtnSpeedVisibility() ? VISIBLE : GONE);
        datetime = 0;
    }

    private boolean getBtnSpeedVisibility() {
        return App.hasClient() && App.getClient().serverKind() == ServerKind.AxxonNext;
    }

    @OnClick(R.id.first_interval)
    public void onFirstInterval() {
        if (callback != null) {
            callback.onFirstInterval();
        }
    }

    @OnClick(R.id.prev_interval)
    public void onPrevInterval() {
        if (callback != null) {
            callback.onPrevInterval();
        }
    }

    @OnClick(R.id.play)
    public void onPlay() {
        if (callback != null) {
            callback.onPlay();
        }
    }

    @OnClick(R.id.pause)
    public void onPause() {
        if (callback != null) {
            callback.onStopPlay();
        }
    }

    @OnClick(R.id.next_interval)
    public void onNextInterval() {
        if (callback != null) {
            callback.onNextInterval();
        }
    }

    @OnClick(R.id.last_interval)
    public void onLastInterval() {
        if (callback != null) {
            callback.onLastInterval();
        }
    }

    @OnClick(R.id.btn_speed)
    public void onBtnSpeed() {
        this.isSeekBarShown = !isSeekBarShown;
        // Each tap swaps which of the two containers is VISIBLE and which is GONE.
        sbr_speed_container.setVisibility(isSeekBarShown ? VISIBLE : GONE);
        date_time_container.setVisibility(!isSeekBarShown ? VISIBLE : GONE);
    }

    @OnClick(R.id.btn_clock)
    public void onBtnClock() {
        showTimePicker();
    }

    @OnClick(R.id.date_time_container)
    public void onDateTimeContainer() {
        showTimePicker();
    }

    private void showTimePicker() {
        // Opens no dialog itself; it posts a ChooseDateTimeEvent on the app event bus and leaves
        // the picker to whatever handles that event.
        App.getEventBus().post(new ChooseDateTimeEvent());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isPlaying() {
        // No separate flag is kept: the pause button being VISIBLE is the playing state, and
        // setIsPlaying is what sets it.
        return pause.getVisibility() == VISIBLE;
    }

    public void setIsPlaying(boolean isPlaying) {
        if (isPlaying) {
            play.setVisibility(GONE);
            pause.setVisibility(VISIBLE);
        } else {
            play.setVisibility(VISIBLE);
            pause.setVisibility(GONE);
        }
    }

    public void startUpdate() {
        progress_wheel.spin();
    }

    public void completeUpdate() {
        progress_wheel.stopSpinning();
    }

    public void update(UpdateArchiveDateTimeEvent event) {
        TimeZone localTimeZone = TimeZone.getDefault();
        // The raw UTC value is stored unchanged, and only the displayed text is converted to the
        // device time zone.
        datetime = event.getDateTimeUtc();
        // date4j reads the instant as UTC wall-clock time and shifts it to the default zone.
        // getMilliseconds(localTimeZone) below then turns it back into epoch milliseconds for
        // Date.
        DateTime localDateTime = DateTime.forInstant(event.getDateTimeUtc(), utc).changeTimeZone(utc, localTimeZone);
        // The format is chosen on every call, so a change to the device's 12/24-hour setting shows
        // at the next update.
        DateFormat tformat = (android.text.format.DateFormat.is24HourFormat(getContext()) ? tformat24 : tformat12);
        // The time is rounded to the nearest whole second before formatting. So 12:00:00.600 shows
        // as 12:00:01 rather than being cut to 12:00:00.
        time.setText(tformat.format(new Date(roundTimeBy(localDateTime.getMilliseconds(localTimeZone), 1000))));
        date.setText(dformat.format(new Date(localDateTime.getMilliseconds(localTimeZone))));
    }

    // We need time to be divisible by the specified number (in milliseconds)
    private long roundTimeBy(long ms, double meas) {
        // ms / meas is floating-point division. For 1234567 ms and 1000: 1234.567 rounds to 1235,
        // times 1000 gives 1235000.0, and the outer round returns 1235000 as a long.
        return Math.round(Math.round(ms / meas) * meas);
    }

    public long getDatetime() {
        return datetime;
    }

    public void setFullscreen(boolean fullscreen) {
        // Fullscreen uses INVISIBLE rather than GONE, so the bar keeps its size. Leaving
        // fullscreen restores each container from isSeekBarShown.
        layButtonsGroup.setVisibility(fullscreen ? INVISIBLE : VISIBLE);
        // Unlike init, which uses GONE, this path hides an unsupported speed button with
        // INVISIBLE.
        btn_speed.setVisibility(getBtnSpeedVisibility() && !fullscreen ? VISIBLE : INVISIBLE);
        date_time_container.setVisibility(fullscreen ? INVISIBLE : !isSeekBarShown ? VISIBLE : GONE);
        sbr_speed_container.setVisibility(fullscreen ? INVISIBLE : isSeekBarShown ? VISIBLE : GONE);
        timeline_decor_shadow.setVisibility(fullscreen ? INVISIBLE : VISIBLE);
    }

    /**
     * Implemented by the owner, with one method per control. onChangeSpeed receives a speedValues
     * entry, which is negative for the minus-labelled speeds.
     */
    public interface Callback {
        void onPrevInterval();

        void onNextInterval();

        void onFirstInterval();

        void onLastInterval();

        void onPlay();

        void onStopPlay();

        void onChangeSpeed(int step);
    }
}
