// Stand-in for the toggle button layout library (not served): only what this app calls, written from its callers.
package com.savvyapps.togglebuttonlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * A row of toggles with one toggled at a time. The toggles are the child views given in the layout
 * (e.g. ToggleButtons), each known by its view id; a tap toggles it and tells the listener.
 */
public class ToggleButtonLayout extends LinearLayout {

    private Function2<Toggle, Boolean, Unit> onToggledListener;

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            showToggled(child, false);
            child.setOnClickListener(v -> {
                setToggled(v.getId(), true);
                if (onToggledListener != null) {
                    onToggledListener.invoke(new Toggle(v.getId()), true);
                }
            });
        }
    }

    public void setOnToggledListener(Function2<Toggle, Boolean, Unit> listener) {
        onToggledListener = listener;
    }

    /** Sets the toggle with this id; toggling one on turns the others off. */
    public void setToggled(int id, boolean toggled) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == id) {
                showToggled(child, toggled);
            } else if (toggled) {
                showToggled(child, false);
            }
        }
    }

    private static void showToggled(View toggle, boolean toggled) {
        if (toggle instanceof Checkable) {
            ((Checkable) toggle).setChecked(toggled);
        }
        toggle.setSelected(toggled);
    }
}
