package com.pelrafen.an.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrafen.an.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of tags shown for one camera, one chip per string of tagList; subclasses decide what a tag
 * stands for and what a tap on it does.
 */
public class CameraTagsAdapter extends RecyclerView.Adapter<CameraTagsAdapter.TagViewHolder> {

    private final int itemLayoutId;
    protected List<String> tagList = new ArrayList<>();

    /**
     * @param itemLayoutId layout of one chip, holding a TextView with id name
     * @param cameraId     the camera the tags belong to; the tags themselves come through setData
     */
    public CameraTagsAdapter(int itemLayoutId, String cameraId) {
        this.itemLayoutId = itemLayoutId;
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        holder.name.setText(tagList.get(position));
    }

    @Override
    public int getItemCount() {
        return tagList.size();
    }

    /**
     * Replaces the tags with a copy of the list and redraws the row.
     */
    public void setData(List<String> list) {
        tagList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public TagViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }
}
