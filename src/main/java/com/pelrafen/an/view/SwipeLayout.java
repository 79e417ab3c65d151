package com.pelrafen.an.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.pelrafen.an.App;
import com.pelrafen.an.events.SwipeLayoutParentEnabledEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * List row that swipes open to the left and reveals the actions lying behind it. The last child
 * is the row's surface and moves; the children before it stay in place behind it (give them
 * layout_gravity="end" and the surface an opaque background). The row opens by the width of the
 * widest child behind. Only one row is open at a time; resetAll() closes every row.
 * While a swipe is dragged the parents are told to keep their hands off the touch, and a
 * SwipeLayoutParentEnabledEvent(false) / (true) is posted when the drag starts / ends.
 */
public class SwipeLayout extends FrameLayout {
    private static final long ANIMATION_DURATION = 200;
    private static final Set<SwipeLayout> instances = Collections.newSetFromMap(new WeakHashMap<>());

    private final int touchSlop;
    private final int minFlingVelocity;

    private boolean swipeEnabled = true;
    private boolean opened = false;
    private boolean dragging = false;
    private float downX;
    private float downY;
    private float downTranslation;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        instances.add(this);
    }

    /**
     * Closes every open row at once, e.g. when the screen is left or rows are recycled.
     */
    public static void resetAll() {
        for (SwipeLayout layout : new ArrayList<>(instances)) {
            layout.close();
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public boolean isOpened() {
        return opened;
    }

    public void animatedOpen() {
        closeOthers();
        opened = true;
        animateSurfaceTo(-getRevealWidth());
    }

    public void animatedClose() {
        opened = false;
        animateSurfaceTo(0);
    }

    private void close() {
        opened = false;
        View surface = getSurface();
        if (surface != null) {
            surface.animate().cancel();
            surface.setTranslationX(0);
        }
    }

    private void closeOthers() {
        for (SwipeLayout layout : new ArrayList<>(instances)) {
            if (layout != this && layout.opened) {
                layout.animatedClose();
            }
        }
    }

    private void animateSurfaceTo(float translation) {
        View surface = getSurface();
        if (surface == null) return;
        surface.animate().cancel();
        surface.animate().translationX(translation).setDuration(ANIMATION_DURATION).start();
    }

    private View getSurface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int getRevealWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                width = Math.max(width, child.getWidth());
            }
        }
        return width;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getSurface() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && isHorizontalSwipe(ev)) {
                    startDrag();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                return false;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getSurface() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the press: follow it ourselves, so a swipe can start from here.
                startTracking(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && isHorizontalSwipe(ev)) {
                    startDrag();
                }
                if (dragging) {
                    float translation = downTranslation + ev.getX() - downX;
                    getSurface().setTranslationX(Math.max(-getRevealWidth(), Math.min(0, translation)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(ev);
                if (dragging) {
                    settle();
                }
                stopTracking();
                return true;
        }
        return true;
    }

    private void startTracking(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downTranslation = getSurface().getTranslationX();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.clear();
        velocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return dx > touchSlop && dx > dy;
    }

    private void startDrag() {
        dragging = true;
        getSurface().animate().cancel();
        downTranslation = getSurface().getTranslationX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        App.getEventBus().post(new SwipeLayoutParentEnabledEvent(false));
    }

    /**
     * A fling decides the direction; otherwise the row opens when dragged past half its reveal
     * width.
     */
    private void settle() {
        int revealWidth = getRevealWidth();
        float velocity = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity();
        }
        boolean open = Math.abs(velocity) > minFlingVelocity
                ? velocity < 0
                : -getSurface().getTranslationX() > revealWidth / 2f;
        if (open && revealWidth > 0) {
            animatedOpen();
        } else {
            animatedClose();
        }
    }

    private void stopTracking() {
        if (dragging) {
            dragging = false;
            App.getEventBus().post(new SwipeLayoutParentEnabledEvent(true));
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
