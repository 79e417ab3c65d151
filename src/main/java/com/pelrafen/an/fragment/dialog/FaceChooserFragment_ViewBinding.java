/*
 * Binds the face chooser's ImageView and selector container to FaceChooserFragment's fields on
 * construction, and nulls them again on a single unbind call.
 */
package com.pelrafen.an.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrafen.an.R;

public class FaceChooserFragment_ViewBinding implements Unbinder {
    private FaceChooserFragment target;

    @UiThread
    public FaceChooserFragment_ViewBinding(FaceChooserFragment target, View source) {
        this.target = target;

        target.ivFace = Utils.findRequiredViewAsType(source, R.id.ivFace, "field 'ivFace'", ImageView.class);
        target.image_container = Utils.findRequiredViewAsType(source, R.id.image_container, "field 'image_container'", ViewGroup.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FaceChooserFragment target = this.target;
        // unbind may run only once; a repeat call throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivFace = null;
        target.image_container = null;
    }
}
