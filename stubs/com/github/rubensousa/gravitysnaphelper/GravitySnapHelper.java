// Stand-in for the gravity snap helper library (served only for AndroidX): only what this app calls, written from its callers.
package com.github.rubensousa.gravitysnaphelper;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

/**
 * Snaps a list's items to its start edge (Gravity.START or TOP) or its end edge (END or BOTTOM)
 * instead of its centre. Lists whose layout manager is not linear snap to the centre.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    private final boolean snapToStart;

    public GravitySnapHelper(int gravity) {
        snapToStart = gravity == Gravity.START || gravity == Gravity.TOP || gravity == Gravity.LEFT;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }
        OrientationHelper helper = helper(layoutManager);
        int distance = snapToStart
                ? helper.getDecoratedStart(targetView) - helper.getStartAfterPadding()
                : helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
        return layoutManager.canScrollHorizontally() ? new int[]{distance, 0} : new int[]{0, distance};
    }

    /**
     * The item at the snapping edge if at least half of it shows, else the one of the next line inwards; none
     * when the list already shows its last (or, snapping to the end, first) item whole.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        OrientationHelper helper = helper(layoutManager);
        int edge = snapToStart ? manager.findFirstVisibleItemPosition() : manager.findLastVisibleItemPosition();
        boolean atOtherEnd = snapToStart
                ? manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1
                : manager.findFirstCompletelyVisibleItemPosition() == 0;
        if (edge == RecyclerView.NO_POSITION || atOtherEnd) return null;
        View view = manager.findViewByPosition(edge);
        int shown = snapToStart
                ? helper.getDecoratedEnd(view) - helper.getStartAfterPadding()
                : helper.getEndAfterPadding() - helper.getDecoratedStart(view);
        if (shown * 2 >= helper.getDecoratedMeasurement(view)) return view;
        // In a grid the next line starts a whole span count further.
        int step = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
        return manager.findViewByPosition(snapToStart ? edge + step : edge - step);
    }

    private static OrientationHelper helper(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally()
                ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }
}
