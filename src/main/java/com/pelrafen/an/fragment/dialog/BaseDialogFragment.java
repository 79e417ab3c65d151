package com.pelrafen.an.fragment.dialog;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's dialogs. Like fragment/BaseFragment it unbinds the views in onDestroyView and
 * disposes compositeDisposable in onDestroy.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Set by subclasses that bind views; stays null for dialogs that bind none.
     */
    protected Unbinder unbinder;

    /**
     * Holds work that lives until onDestroy.
     */
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onDestroyView() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    /**
     * Makes every frame the dialog put around the content view wrap it, then sizes the dialog
     * window to width by height (pixels, or the LayoutParams MATCH_PARENT / WRAP_CONTENT values).
     * Call it from onStart, when the window exists.
     */
    protected void forceWrapContent(View v, int width, int height) {
        if (v == null) return;

        View current = v;
        ViewParent parent = current.getParent();
        while (parent instanceof View) {
            current = (View) parent;
            ViewGroup.LayoutParams params = current.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                current.setLayoutParams(params);
            }
            parent = current.getParent();
        }

        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            window.setLayout(width, height);
        }
    }
}
