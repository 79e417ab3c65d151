/*
 * A BottomSheetBehavior whose dragging can be switched off. After setAllowUserDragging(false),
 * onInterceptTouchEvent returns false, so the behavior never intercepts touches; otherwise the
 * base behavior decides. Dragging is allowed by default.
 */
package com.pelrafen.an.view;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WABottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

	private boolean mAllowUserDragging = true;

	public WABottomSheetBehavior() {
		super();
	}

	public WABottomSheetBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAllowUserDragging(boolean allowUserDragging) {
		mAllowUserDragging = allowUserDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		if (!mAllowUserDragging)
			return false;

		return super.onInterceptTouchEvent(parent, child, event);
	}

}
