/*
 * Holds one screenshot row, with an image, a title and a tint overlay; selection is shown by
 * showing or hiding the overlay.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.R;

public class ScreenshotViewHolder extends RecyclerView.ViewHolder{
    public View rootView;
    @BindView(R.id.ivImage)
    public ImageView ivImage;
    @BindView(R.id.tvTitle)
    public TextView tvTitle;
    @BindView(R.id.tinter)
    public View tinter;

    public ScreenshotViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;

        ButterKnife.bind(this, rootView);
    }

    public void setSelected(boolean isSelected) {
        // GONE, not INVISIBLE, so an unselected row keeps no space for the overlay.
        tinter.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }
}
