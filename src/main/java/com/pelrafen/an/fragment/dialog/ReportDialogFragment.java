/*
 * Shows a dialog in which the user enters a name, a contact and a message. The dialog's custom
 * view is bound to the three fields with ButterKnife. When the user confirms, the entered text is
 * logged and passed to the app's analytics report call. The keyboard is kept hidden when the
 * dialog opens.
 */
package com.pelrafen.an.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.App;
import com.pelrafen.an.R;

import timber.log.Timber;

public class ReportDialogFragment extends BaseDialogFragment {

  @BindView(R.id.name) EditText tvName;
  @BindView(R.id.contact) EditText tvContact;
  @BindView(R.id.message) EditText tvMessage;

  public static ReportDialogFragment newInstance() {
    return new ReportDialogFragment();
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    final MaterialDialog reportDialog = new MaterialDialog.Builder(this.getActivity()) //
        .title(R.string.report) //
        .customView(R.layout.fragment_report_dialog, true) //
        .positiveText(R.string.send_message) //
        .negativeText(android.R.string.cancel) //
        .onPositive((dialog, which) -> {
          // The text is read when the positive button is pressed, not when the dialog is built, so
          // whatever the user typed is sent.
          String name = tvName.getText().toString();
          String contact = tvContact.getText().toString();
          String message = tvMessage.getText().toString();

          Timber.i("report %s %s %s", name, contact, message);
          App.getAnalytics().reportFromUser(name, contact, message);
        }) //
        .build();

    // Binding has to target the dialog's custom view because the content is built here rather than
    // in onCreateView. It must happen before the dialog is shown, so the fields exist before the
    // positive callback can read them.
    unbinder = ButterKnife.bind(this, reportDialog.getCustomView());
    hideKeyboard(reportDialog, getActivity());

    return reportDialog;
  }

  public void hideKeyboard(DialogInterface dialog, final Context context) {
    // The work is posted so it runs after the field is attached and has a window token. It moves
    // focus to the name field and then hides the soft keyboard for that window.
    tvName.post(() -> {
      tvName.requestFocus();
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(tvName.getWindowToken(), 0);
      }
    });
  }
}
