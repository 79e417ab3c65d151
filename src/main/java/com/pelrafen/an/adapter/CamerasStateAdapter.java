/*
 * Shows a list of camera state items, binding each row from the item's name and online flag. The
 * list is held by reference, so later changes to it show only after the adapter is notified.
 */
package com.pelrafen.an.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrafen.an.R;
import com.pelrafen.an.adapter.ViewHolders.CameraStatusViewHolder;
import com.pelrafen.an.model.CameraStateItem;

import java.util.List;

public class CamerasStateAdapter extends RecyclerView.Adapter<CameraStatusViewHolder> {

    private List<CameraStateItem> items;

    public CamerasStateAdapter(List<CameraStateItem> items) {
        this.items = items;
    }

    @Override
    public CameraStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout attributes are not applied against the
        // list.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_state_list_item, null);
        return new CameraStatusViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CameraStatusViewHolder holder, int position) {
        CameraStateItem item = items.get(position);
        holder.bind(item.name, item.isOnline());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
