/*
 * Reports taps and long presses on RecyclerView rows to a listener as adapter positions. Each
 * touch the list sees is fed to a GestureDetector, which calls back into this same object. It
 * finds the child view under the touch point and passes it on with its position. A touch on empty
 * space gives no callback.
 */
package com.pelrafen.an.util;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's rows into item callbacks with the row's adapter
 * position. It only watches the touches and never takes them from the list.
 */
public class ItemTouchListenerAdapter extends GestureDetector.SimpleOnGestureListener
        implements RecyclerView.OnItemTouchListener {

    public interface RecyclerViewOnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position);

        void onItemLongClick(RecyclerView parent, View view, int position);
    }

    private final RecyclerView recyclerView;
    private final RecyclerViewOnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public ItemTouchListenerAdapter(RecyclerView recyclerView, RecyclerViewOnItemClickListener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
        // This object is also the detector's listener, so onSingleTapUp and onLongPress receive
        // the detected gestures.
        this.gestureDetector = new GestureDetector(recyclerView.getContext(), this);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves the touch stream with the list, so scrolling and the rows' own
        // handling go on. onTouchEvent is therefore never sent any events.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = positionOf(view);
        // NO_POSITION also covers a row whose adapter position is not known, such as a row being
        // removed.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        listener.onItemClick(recyclerView, view, position);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = positionOf(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        listener.onItemLongClick(recyclerView, view, position);
    }

    private int positionOf(View view) {
        // findChildViewUnder gives null when no row lies under the point.
        return view == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(view);
    }
}
