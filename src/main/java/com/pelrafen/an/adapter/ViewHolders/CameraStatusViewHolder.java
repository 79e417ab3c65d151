/*
 * Binds one status row: a title and an image tinted to one of two fixed ARGB colours, depending on
 * a boolean status.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.R;

public class CameraStatusViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.ivState)
    ImageView ivState;
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    public CameraStatusViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(String name, boolean status) {
        tvTitle.setText(name);
        // Opaque ARGB literals; the tint replaces the image's own colours, so the image acts only
        // as a coloured status marker.
        int color = (status) ? 0xFF00FF00 : 0xFFFF0000;
        ivState.setImageTintList(ColorStateList.valueOf(color));
    }
}
