/*
 * Static helpers that build, show and return MaterialDialog instances, so callers can dismiss or
 * keep them. The library's selection callbacks are adapted to the two small interfaces declared
 * here, which pass on the chosen index and text.
 */
package com.pelrafen.an.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.R;

public class DialogUtils {

    public interface ListCallback {
        void onSelection(int position, CharSequence text);
    }

    /**
     * onSelection reports each toggle, while onPositiveClick receives the final indices when the
     * positive button is pressed.
     */
    public interface ListCallbackMultiChoice {
        void onSelection(Integer[] position, CharSequence[] text);
        void onNeutralClick();
        void onNegativeClick();
        void onPositiveClick(Integer[] position);
    }

    public static MaterialDialog showProgressDialog(Context context,
                                                    String title,
                                                    String message,
                                                    DialogInterface.OnCancelListener onCancelListener) {
        // Shows an indeterminate spinner. Any button press, including the single cancel button, is
        // routed to onCancelListener, as is a back press or outside tap through cancelListener, so
        // the listener must not be null.
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(true)
                .cancelListener(onCancelListener)
                .negativeText(R.string.button_cancel_dialog)
                .onAny((dialog, which) -> {
                    onCancelListener.onCancel(dialog);
                })
                .show();
    }

    public static MaterialDialog showOneChoice(Activity activity, String title, String message) {
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(message)
                .positiveText(android.R.string.ok)
                .show();
    }

    public static MaterialDialog showTwoChoices(Activity activity, String title, String message,
                                                MaterialDialog.ButtonCallback callback) {
        // Yes and no answers go to the passed ButtonCallback; the dialog has no other handler.
        return new MaterialDialog.Builder(activity)
                .title(title)
                .callback(callback)
                .content(message)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .show();
    }

    public static MaterialDialog showList(Context context,
                                          String title,
                                          String[] items,
                                          ListCallback callback) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                    callback.onSelection(which, text);
                    return true;
                })
                .positiveText(R.string.button_choose_dialog)
                .show();
    }

    public static MaterialDialog showList(Context context,
                                          String title,
                                          String[] items,
                                          int selectedItemIndex,
                                          ListCallback callback) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallbackSingleChoice(selectedItemIndex, (dialog, itemView, which, text) -> {
                    callback.onSelection(which, text);
                    return true;
                })
                .positiveText(R.string.button_choose_dialog)
                .show();
    }

    public static MaterialDialog showMultiChoiceList(Context context,
                                                     String title,
                                                     String[] items,
                                                     Integer[] selectedItemIndexes,
                                                     ListCallbackMultiChoice callback) {

        return new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallbackMultiChoice(selectedItemIndexes, (dialog, selected, text) -> {
                    callback.onSelection(selected, text);
                    return true;
                })
                .alwaysCallMultiChoiceCallback()
                .onNeutral((dialog, which) -> callback.onNeutralClick())
                .onNegative((dialog, which) -> callback.onNegativeClick())
                .onPositive((dialog, which) -> callback
                        .onPositiveClick(dialog.getSelectedIndices()))
                .neutralText(R.string.tags_new_tag)
                .positiveText(R.string.choose)
                .show();
    }
}
