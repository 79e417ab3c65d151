/*
 * Hosts a date-and-time picker in a dialog fragment and reports the result to an optional callback
 * as epoch milliseconds. Options come from the "SUBLIME_OPTIONS" argument when present. Both the
 * confirm and the cancel paths notify the callback if one is set and then always dismiss the
 * dialog. onStart stretches the dialog to full width and wraps its height.
 */
package com.pelrafen.an.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.pelrafen.an.R;

import java.util.Calendar;

public class SublimePickerFragment extends BaseDialogFragment {
  SublimePicker mSublimePicker;

  Callback mCallback;

  /**
   * The adapter is created as a field, so it exists before onCreateView passes it to the picker.
   */
  SublimeListenerAdapter mListener = new SublimeListenerAdapter() {
    @Override
    public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker,
                                        SelectedDate selectedDate,
                                        int hourOfDay, int minute,
                                        SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                        String recurrenceRule) {
      if (mCallback != null) {
        // The picked hour and minute are written into the start date's calendar in place, and
        // seconds are zeroed. For example, choosing 14:30 reports 14:30:00 on the selected start
        // date. Milliseconds are left as the calendar holds them.
        Calendar startCalendar = selectedDate.getStartDate();
        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        startCalendar.set(Calendar.MINUTE, minute);
        startCalendar.set(Calendar.SECOND, 0);
        mCallback.onDateTimeSet(startCalendar.getTimeInMillis());
      }
      // The dialog is dismissed even when no callback is set, so a selection always closes it.
      SublimePickerFragment.this.dismiss();
    }

    @Override
    public void onCancelled() {
      if (mCallback != null) {
        mCallback.onCancelled();
      }
      SublimePickerFragment.this.dismiss();
    }
  };

  public void setCallback(Callback callback) {
    mCallback = callback;
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    mSublimePicker = (SublimePicker) getActivity().getLayoutInflater().inflate(R.layout.sublime_picker, container);

    // Retrieve optional arguments.
    Bundle bundle = getArguments();
    SublimeOptions options = null;

    if (bundle != null) {
      // options stays null when there are no arguments or nothing is stored under this key.
      options = bundle.getParcelable("SUBLIME_OPTIONS");
    }

    mSublimePicker.initializePicker(options, mListener);

    return mSublimePicker;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The size is set in onStart because the dialog window exists only by then.
    forceWrapContent(getView(), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

  }

  public interface Callback {
    void onCancelled();

    void onDateTimeSet(long time);
  }
}
