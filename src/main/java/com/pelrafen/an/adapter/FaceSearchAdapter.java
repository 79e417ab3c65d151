/*
 * Lists face search results newest first. Each row shows the source camera's name, the event's
 * local date and time, and a face snapshot downloaded for that camera and moment. Rows whose
 * camera the client does not know are blanked. The highlight is kept as one position: binding
 * applies it, and setHilighted also updates the bound holders that are tracked between bind and
 * recycle. Clicks report the bound position.
 */
package com.pelrafen.an.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.TinyImageDownloader;
import com.pelrafen.an.adapter.ViewHolders.FaceSearchViewHolder;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.axxonnext.FaceSearchEvent;
import com.pelrafen.an.util.OnItemListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class FaceSearchAdapter extends RecyclerView.Adapter<FaceSearchViewHolder> {

    private List<FaceSearchEvent> items = new ArrayList<>();
    private OnItemListener listener;
    private TinyImageDownloader imageDownloader;
    /**
     * Holders are added on each bind and removed on recycle; setHilighted walks this list.
     */
    private List<FaceSearchViewHolder> viewHolders = new ArrayList<>();
    private int imagePreviewSize;
    /**
     * -1 means no row is highlighted.
     */
    private int hilighted = -1;

    public FaceSearchAdapter() {
        imageDownloader = new TinyImageDownloader(App.getClient());
    }

    @Override public FaceSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The preview size is twice the size_m dimension in pixels. It is set when a holder is
        // created, before any bind uses it.
        imagePreviewSize = parent.getResources().getDimensionPixelSize(R.dimen.size_m) * 2;
        return FaceSearchViewHolder.create(parent.getContext());
    }

    @Override public void onBindViewHolder(final FaceSearchViewHolder holder, final int position) {
        final FaceSearchEvent event = items.get(position);
        final Camera cam = App.getClient().cameraById(event.origin);
        // The click listener is removed too, so a blanked row never reports a click.
        if (cam == null) {
            holder.tvTitle.setText(null);
            holder.tvSubtitle.setText(null);
            holder.ivFace.setImageBitmap(null);
            holder.contentView.setOnClickListener(null);
            return;
        }

        holder.tvTitle.setText(cam.name);
        holder.tvSubtitle.setText(String.format("%s %s", event.getTime().toLocalDateString(), event.getTime().toLocalTimeWithSecString()));
        holder.contentView.setOnClickListener(v -> {
            if (listener != null)
                listener.onClk(position);
        });

        holder.setHighlighted(hilighted == position);

        viewHolders.add(holder);

        // The spinner is shown and the old face cleared on subscribe, and hidden on both success
        // and error. The subscription is stored on the holder.
        holder.imageDownloading = imageDownloader.start(cam.id, event.getTime().getDateUtc(), imagePreviewSize)
                .map(b -> b)
                .doOnEvent((bmp, error) -> {
                    holder.pbWaiter.setVisibility(View.GONE);
                })
                .doOnSubscribe(d -> {
                    holder.pbWaiter.setVisibility(View.VISIBLE);
                    holder.ivFace.setImageBitmap(null);
                })
                .subscribe(bmp -> {
                    holder.ivFace.setImageBitmap(bmp);
                }, error -> {
                    Timber.e(error.getMessage());
                });
    }

    @Override public void onViewRecycled(FaceSearchViewHolder holder) {
        holder.recycled();
        viewHolders.remove(holder);
    }

    @Override public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public List<FaceSearchEvent> getItems() {
        return items;
    }

    public void setItems(List<FaceSearchEvent> items) {
        this.items = items;
        // Sorts the caller's own list in place, newest first. Example: dates 5 and 3 compare as
        // -1, so the event at 5 comes first.
        Collections.sort(this.items, (o1, o2) -> {
            long date1 = o1.getTime().getDateUtc();
            long date2 = o2.getTime().getDateUtc();
            return (date1 > date2) ? -1 : ((date1 == date2) ? 0 :1);
        });

        notifyDataSetChanged();
    }

    public void setItemLsr(@NonNull OnItemListener l) {
        listener = l;
    }

    /**
     * Stores the position for rows bound later and updates the rows bound now through their
     * current adapter positions.
     */
    public void setHilighted(int position) {
        hilighted = position;

        // Compares each tracked holder's adapter position with the requested position.
        for (int i=0;i<viewHolders.size();i++) {
            FaceSearchViewHolder holder = viewHolders.get(i);
            holder.setHighlighted(holder.getAdapterPosition()==position);
        }
    }

    public int getHilightedIndex() {
        return hilighted;
    }

}
