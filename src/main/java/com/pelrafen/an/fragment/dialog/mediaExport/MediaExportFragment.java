/*
 * Export dialog in which the user picks either a time span (video) or a single instant (image)
 * around a centre time inside an archive interval. create stores the camera and times as
 * arguments, and onViewCreated reads them and builds the presenter. onStart starts the presenter,
 * and onDestroy destroys it. Seek bars, time pickers and the mode toggle update the start and end
 * fields and pass them to the presenter. The presenter calls back through IMediaExportFragment
 * with snapshots and waiter states. The export button sends the chosen format, starts the export
 * and closes the dialog.
 */
package com.pelrafen.an.fragment.dialog.mediaExport;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.fragment.dialog.BaseDialogFragment;
import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.util.TimePicker;
import com.pelrafen.an.util.video.mediaExporter.IMediaExporter;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.pnikosis.materialishprogress.ProgressWheel;

import timber.log.Timber;

public class MediaExportFragment extends BaseDialogFragment implements IMediaExportFragment {
  protected static final String ARG_CAMERA = "ARG_CAMERA";
  protected static final String ARG_TIME_CENTER = "ARG_TIME_CENTER";
  protected static final String ARG_TIME_MIN = "ARG_TIME_MIN";
  protected static final String ARG_TIME_MAX = "ARG_TIME_MAX";
  /**
   * defaultOffset is in seconds, and so is defaultRange: the seek bars span 120 seconds, with 60
   * mapping to centerTime.
   */
  private static final long defaultOffset = 10L;
  private static final long defaultRange = 2 * 60L;

  @BindView(R.id.lay_images) ViewGroup layImages;
  @BindView(R.id.layImage1) ViewGroup layImage1;
  @BindView(R.id.layImage2) ViewGroup layImage2;
  @BindView(R.id.ivImage1) ImageView ivImage1;
  @BindView(R.id.ivImage2) ImageView ivImage2;
  @BindView(R.id.tvTime1) TextView tvTime1;
  @BindView(R.id.tvTime2) TextView tvTime2;
  @BindView(R.id.tvWarning) TextView tvWarning;
  @BindView(R.id.tvLength) TextView tvLength;
  @BindView(R.id.layRange) ViewGroup layRange;
  @BindView(R.id.layTimeline) ViewGroup layTimeline;
  @BindView(R.id.tgSwitch) ToggleSwitch tgSwitch;
  @BindView(R.id.simpleSeekbar) CrystalSeekbar simpleSeekbar;
  @BindView(R.id.rangeSeekbar) CrystalRangeSeekbar rangeSeekbar;
  @BindView(R.id.pbWaiter1) ProgressWheel pbWaiter1;
  @BindView(R.id.pbWaiter2) ProgressWheel pbWaiter2;
  @BindView(R.id.btnClose) Button btnClose;
  @BindView(R.id.btnExport) Button btnAction;

  VideoExportFragmentPresenter presenter;

  /**
   * All times are epoch milliseconds, and range is in seconds. start and end stay 0 until a seek
   * bar or time picker sets them.
   */
  private long centerTime, range = defaultRange, archiveStart, archiveEnd, start, end;

  public static MediaExportFragment create(String camera, long time, TimeInterval currentInterval) {
    MediaExportFragment fragment = new MediaExportFragment();

    Bundle args = new Bundle();
    args.putString(ARG_CAMERA, camera);
    args.putLong(ARG_TIME_CENTER, time);
    args.putLong(ARG_TIME_MIN, currentInterval.getBeginDateUtc());
    args.putLong(ARG_TIME_MAX, currentInterval.getEndDateUtc());
    fragment.setArguments(args);
    // Style 0 means the default dialog theme for STYLE_NORMAL.
    fragment.setStyle(STYLE_NORMAL, 0);


    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_export_video, container, false);
    unbinder = ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Returning here leaves presenter null, and onStart then dismisses the dialog.
    if (!App.hasClient()) {
      return;
    }

    if (getArguments() == null) {
      return;
    }

    String camera = getArguments().getString(ARG_CAMERA);
    // When a key is missing, the current time is the centre and the archive interval is unbounded.
    centerTime = getArguments().getLong(ARG_TIME_CENTER, System.currentTimeMillis());
    archiveStart = getArguments().getLong(ARG_TIME_MIN, Long.MIN_VALUE);
    archiveEnd = getArguments().getLong(ARG_TIME_MAX, Long.MAX_VALUE);

    presenter = new VideoExportFragmentPresenter(this, camera);

    rangeSeekbar.setOnRangeSeekbarChangeListener(rangeSeekbarChangeListener);
    rangeSeekbar.setMinValue(0);
    // The initial thumbs are at timeToScreen(center − 10 s) = 60 − 10 = 50 and at 70, which
    // selects 20 seconds around the centre.
    rangeSeekbar.setMaxValue(range);
    rangeSeekbar.setMinStartValue(timeToScreen(centerTime - defaultOffset * 1000));
    rangeSeekbar.setMaxStartValue(timeToScreen(centerTime + defaultOffset * 1000));
    rangeSeekbar.setGap(5);
    rangeSeekbar.apply();

    simpleSeekbar.setOnSeekbarChangeListener(value -> {
      Timber.d("seekbar change: %d", value.longValue());
      // Value v maps to centerTime + (v − 60) s, so v = 75 gives centre + 15 s. start and end are
      // equal locals that shadow the fields, so the presenter gets a single instant and the fields
      // are left unchanged.
      long start = centerTime + (value.longValue() - (range / 2)) * 1000;
      long end = centerTime + (value.longValue() - (range / 2)) * 1000;

      tvTime1.setText(AxxonNextDateTime.from(start).toLocalTimeWithSecString());
      if (layTimeline.getVisibility() == View.VISIBLE) {
        presenter.setTimeRange(start, end);
      }
    });
    simpleSeekbar.setMinValue(0);
    simpleSeekbar.setMaxValue(range);
    // The thumb starts in the middle, at 60, which corresponds to centerTime.
    simpleSeekbar.setMinStartValue(range / 2f);
    simpleSeekbar.apply();

    tgSwitch.setOnToggleSwitchChangeListener((position, isChecked) -> {
      // Unchecked events are ignored, so each switch acts once, on the newly checked position.
      if (!isChecked) {
        return;
      }

      if (position == 0) {
        // video
        layRange.setVisibility(View.VISIBLE);
        layTimeline.setVisibility(View.GONE);
        layImage2.setVisibility(View.VISIBLE);
        tvLength.setVisibility(View.VISIBLE);
      } else {
        // image
        layRange.setVisibility(View.GONE);
        layTimeline.setVisibility(View.VISIBLE);
        // Image mode resets the timeline thumb to the centre time.
        simpleSeekbar.setPosition((int) (range / 2));
        layImage2.setVisibility(View.GONE);
        tvLength.setVisibility(View.GONE);
      }

      // The labels are refreshed for the new mode, and the length warning is re-evaluated with it.
      onRangeChanged();
    });

    // The dialog opens in video mode.
    tgSwitch.setCheckedTogglePosition(0);
  }

  @Override
  public void onStart() {
    super.onStart();

    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    // The width is four fifths of the shorter screen side; for a 1080×1920 screen that is 1080 / 5
    // * 4 = 864 px, using integer division.
    int min = Math.min(size.x, size.y);
    forceWrapContent(getView(), min / 5 * 4, WindowManager.LayoutParams.WRAP_CONTENT);

    // Presenter is created in onViewCreated, which leaves it null without a client or arguments;
    // such a dialog can export nothing, so it is closed.
    if (presenter == null) {
      dismiss();
      return;
    }
    presenter.start();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (presenter != null) {
      presenter.destroy();
    }
  }

  @OnClick(R.id.btnExport) void onBtnExportClick() {
    // Toggle position 0 maps to VIDEO and any other position to IMAGE. lockFormat uses the
    // format's ordinal as the position, so the enum order must match the toggle order.
    presenter.setFormat(tgSwitch.getCheckedTogglePosition() == 0 ? IMediaExporter.Format.VIDEO : IMediaExporter.Format.IMAGE);
    presenter.startExport(getContext());
    dismiss();
  }

  @OnClick(R.id.btnClose) void onBtnCloseClick() {
    dismiss();
  }

  @OnClick(R.id.layImage1) void onImage1Click() {
    // The picker is bounded by the archive interval and opens at the centre time. In video mode it
    // sends the start..end span, and in image mode it sends the single chosen instant.
    TimePicker.create(getContext(), getString(R.string.choose_time))
        .withRange(archiveStart, archiveEnd, centerTime)
        .withListener(start -> {
          Timber.w("selected date %s", new AxxonNextDateTime(start).toString());
          this.start = start;
          if (layRange.getVisibility() == View.VISIBLE) {
            presenter.setTimeRange(this.start, this.end);
          } else if (layTimeline.getVisibility() == View.VISIBLE) {
            presenter.setTimeRange(this.start, this.start);
          }
          onRangeChanged();
        })
        .show(getFragmentManager());
  }

  @OnClick(R.id.layImage2) void onImage2Click() {
    TimePicker.create(getContext(), getString(R.string.choose_time))
        .withRange(archiveStart, archiveEnd, centerTime)
        .withListener(end -> {
          Timber.w("selected date %s", new AxxonNextDateTime(end).toString());
          this.end = end;
          // A picked end is forwarded only in video mode, because image mode uses start alone.
          if (layRange.getVisibility() == View.VISIBLE) {
            presenter.setTimeRange(this.start, this.end);
          }
          onRangeChanged();
        })
        .show(getFragmentManager());
  }

  @Override public void lockFormat(IMediaExporter.Format format) {
    // The toggle is set to the given format and then hidden, so the user cannot switch away from
    // the presenter's choice.
    tgSwitch.setCheckedTogglePosition(format.ordinal(), true);
    tgSwitch.setVisibility(View.GONE);
  }

  @Override public void setBeginSnapshot(Bitmap bitmap) {
    ivImage1.setImageBitmap(bitmap);
  }

  @Override public void setEndSnapshot(Bitmap bitmap) {
    ivImage2.setImageBitmap(bitmap);
  }

  @Override public void setImageWaiter1(boolean enable) {
    if (enable) {
      pbWaiter1.spin();
    } else {
      pbWaiter1.stopSpinning();
    }
  }

  @Override public void setImageWaiter2(boolean enable) {
    if (enable) {
      pbWaiter2.spin();
    } else {
      pbWaiter2.stopSpinning();
    }
  }

  @Override public int getImageSize() {
    // The size is the first image's measured height, which is 0 before layout.
    return ivImage1.getMeasuredHeight();
  }

  private int timeToScreen(long time) {
    // The offset from the centre in seconds, plus 60: centerTime + 30 000 ms gives 90. The cast
    // truncates toward zero.
    return (int) ((range / 2) + (time - centerTime) / 1000f);
  }

  private long screenToTime(int x) {
    // This is the inverse of timeToScreen: x = 50 gives centerTime − 10 000 ms.
    return centerTime + (x - (range / 2)) * 1000;
  }

  private void onRangeChanged() {
    tvTime1.setText(AxxonNextDateTime.from(start).toLocalTimeWithSecString());
    tvTime2.setText(AxxonNextDateTime.from(end).toLocalTimeWithSecString());
    // The duration is in whole seconds, so a span of 20 000 ms gives 20.
    long duration = (end - start) / 1000;
    tvLength.setText(StringUtils.formatSecondsToHHMMSS(getContext(), duration));
    boolean ok = false;
    if (layRange.getVisibility() == View.VISIBLE) {
      // The warning appears only in video mode and only for spans over 300 s; 301 s shows it. The
      // 120-unit seek bar cannot reach that, but the time pickers can.
      if (duration > 5 * 60) {
        ok = true;
      }
    }
    tvWarning.setVisibility(ok ? View.VISIBLE : View.GONE);
  }

  /**
   * The listener is a field initializer, so it exists before onViewCreated registers it. It
   * updates start and end in both modes but informs the presenter only in video mode.
   */
  private OnRangeSeekbarChangeListener rangeSeekbarChangeListener = (minValue, maxValue) -> {
    Timber.d("seekbar change: %d %d", minValue.longValue(), maxValue.longValue());
    start = screenToTime(minValue.intValue());
    end = screenToTime(maxValue.intValue());
    if (layRange.getVisibility() == View.VISIBLE) {
      presenter.setTimeRange(start, end);
    }
    onRangeChanged();
  };
}
