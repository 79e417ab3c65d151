/*
 * Shows a list of strings in a RecyclerView, one SimpleTextViewHolder per row, and passes taps and
 * long presses to an OnItemListener by adapter position. Bound holders are kept in viewHolders so
 * that setHilighted can repaint the visible rows without rebinding them, and a holder leaves that
 * list when it is recycled. Each change (add, remove, clear, set) updates the backing list first
 * and then sends the matching notify call, so the RecyclerView never reads a list that is out of
 * step.
 */
package com.pelrafen.an.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;

import com.annimon.stream.Stream;
import com.pelrafen.an.adapter.ViewHolders.SimpleTextViewHolder;
import com.pelrafen.an.util.OnItemListener;

import java.util.ArrayList;
import java.util.List;

public class SimpleTextItemsAdapter extends RecyclerView.Adapter<SimpleTextViewHolder> {
    /**
     * -1 matches no row, because positions start at 0, so nothing is highlighted until
     * setHilighted is called.
     */
    private int hilighted = -1;
    private List<SimpleTextViewHolder> viewHolders = new ArrayList<>();

    private List<String> items = new ArrayList<>();

    private OnItemListener listener;

    @Override
    public SimpleTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return SimpleTextViewHolder.create(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleTextViewHolder holder, int position) {
        String item = items.get(position);

        holder.name.setText(item);
        holder.body.setOnClickListener(view -> {
            // The position is read when the click happens, not taken from the bound position,
            // because rows can shift after binding; it is NO_POSITION while the holder is being
            // removed.
            int current = holder.getAdapterPosition();
            if (listener != null && current != RecyclerView.NO_POSITION) {
                listener.onClk(current);
            }
        });
        holder.body.setOnLongClickListener((view) -> {
            int current = holder.getAdapterPosition();
            if (listener != null && current != RecyclerView.NO_POSITION) {
                // The listener's result tells the view whether the long press was consumed;
                // without a listener or a position it stays unconsumed.
                return listener.onLongClick(current);
            }
            return false;
        });
        holder.body.setForegroundGravity(Gravity.RIGHT);
        // Rows bound later pick up the current highlight here, so setHilighted only has to repaint
        // holders that are already bound.
        holder.setHighlighted(hilighted == position);
        viewHolders.add(holder);
    }

    @Override
    public void onViewRecycled(@NonNull SimpleTextViewHolder holder) {
        viewHolders.remove(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private int getItemPosition(String item) {
        return items.indexOf(item);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void remove(String item) {
        // indexOf returns -1 for a missing item, which equals NO_POSITION, so a missing item is
        // skipped; with duplicates only the first match is removed.
        int itemPosition = getItemPosition(item);
        if (itemPosition != RecyclerView.NO_POSITION) {
            items.remove(itemPosition);
            notifyItemRemoved(itemPosition);
        }
    }

    public void add(String item) {
        items.add(item);
        // The item is appended, so its position is the new size minus one: with 3 items, add makes
        // the size 4 and inserts at position 3.
        notifyItemInserted(items.size() - 1);
    }

    public void set(List<String> items) {
        // The caller's list is stored by reference, so later add or remove calls change that same
        // list object.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setItemLsr(@NonNull OnItemListener listener) {
        this.listener = listener;
    }

    public void setHilighted(int hilighted) {
        this.hilighted = hilighted;

        // Highlight is matched by each holder's current adapter position, not by its index in
        // viewHolders.
        Stream.of(viewHolders).forEachIndexed(
                (index, singleTextViewHolder) ->
                        singleTextViewHolder
                                .setHighlighted(
                                        singleTextViewHolder.getAdapterPosition() == this.hilighted)
        );
    }
}
