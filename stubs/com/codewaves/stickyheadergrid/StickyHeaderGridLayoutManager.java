// Stand-in for the StickyHeaderGrid library (not served): only what this app calls, written from its callers.
package com.codewaves.stickyheadergrid;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A vertical grid for a StickyHeaderGridAdapter: headers take a whole row, items fill spanCount
 * columns. The header of the section at the top of the list stays drawn at the top edge until the
 * next section's header pushes it up; its bottom overlap margin (a shadow, say) may lie over the
 * items below it.
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private int headerBottomOverlapMargin;

    private final RecyclerView.ItemDecoration stickyHeader = new RecyclerView.ItemDecoration() {
        private StickyHeaderGridAdapter.HeaderViewHolder holder;

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            StickyHeaderGridAdapter adapter = adapter();
            int first = findFirstVisibleItemPosition();
            if (adapter == null || first == RecyclerView.NO_POSITION || first >= adapter.getItemCount()) {
                return;
            }
            int section = adapter.getAdapterPositionSection(first);
            View firstView = findViewByPosition(first);
            int top = parent.getPaddingTop();
            if (firstView == null || first == adapter.getSectionHeaderPosition(section) && firstView.getTop() >= top) {
                return;
            }
            if (holder == null) {
                holder = adapter.onCreateHeaderViewHolder(parent, 0);
                if (holder.itemView.getLayoutParams() == null) {
                    holder.itemView.setLayoutParams(generateDefaultLayoutParams());
                }
            }
            adapter.onBindHeaderViewHolder(holder, section);
            View header = holder.itemView;
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, width, header.getMeasuredHeight());

            // The next header pushes this one up once it reaches its bottom, less the overlap.
            int offset = 0;
            if (section + 1 < adapter.getSectionCount()) {
                View next = findViewByPosition(adapter.getSectionHeaderPosition(section + 1));
                int solidBottom = top + header.getMeasuredHeight() - headerBottomOverlapMargin;
                if (next != null && next.getTop() < solidBottom) {
                    offset = next.getTop() - solidBottom;
                }
            }
            int save = canvas.save();
            canvas.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), parent.getHeight());
            canvas.translate(parent.getPaddingLeft(), top + offset);
            header.draw(canvas);
            canvas.restoreToCount(save);
        }
    };

    public StickyHeaderGridLayoutManager(int spanCount) {
        super(null, spanCount, RecyclerView.VERTICAL, false);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                StickyHeaderGridAdapter adapter = adapter();
                boolean header = adapter != null
                        && adapter.getItemViewType(position) == StickyHeaderGridAdapter.TYPE_HEADER;
                return header ? getSpanCount() : 1;
            }
        });
    }

    private StickyHeaderGridAdapter adapter() {
        return adapter instanceof StickyHeaderGridAdapter ? (StickyHeaderGridAdapter) adapter : null;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        adapter = newAdapter;
    }

    /** How far the stuck header's bottom may lie over the items under it, in pixels. */
    public void setHeaderBottomOverlapMargin(int margin) {
        headerBottomOverlapMargin = margin;
        if (recyclerView != null) {
            recyclerView.invalidate();
        }
    }

    /** The first adapter position shown, counting only wholly shown views when asked; -1 if none. */
    public int getFirstVisibleItemPosition(boolean completelyVisible) {
        return completelyVisible ? findFirstCompletelyVisibleItemPosition() : findFirstVisibleItemPosition();
    }

    public int getLastVisibleItemPosition() {
        return findLastVisibleItemPosition();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        adapter = view.getAdapter();
        view.addItemDecoration(stickyHeader);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeItemDecoration(stickyHeader);
        recyclerView = null;
        super.onDetachedFromWindow(view, recycler);
    }
}
