/*
 * Row holder for a server entry inside a sticky-header grid: it exposes the swipe layout, the text
 * fields, the images and the action buttons of the row layout, all bound in the constructor. The
 * adapter fills these views and keeps the row's Server in the public server field.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.R;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.view.SwipeLayout;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;

public class ServerInfoViewHolder extends StickyHeaderGridAdapter.ItemViewHolder {
    @BindView(R.id.layout)
    public View layout;
    @BindView(R.id.swipeLayout)
    public SwipeLayout swipeLayout;
    @BindView(R.id.name) public TextView name;
    @BindView(R.id.version) public TextView version;
    @BindView(R.id.lastSeen) public TextView lastSeen;
    @BindView(R.id.tvServerId) public TextView tvServerId;
    @BindView(R.id.imageMark) public ImageView imageMark;
    @BindView(R.id.imageMarkBack) public ImageView imageMarkBack;
    @BindView(R.id.image) public ImageView image;
    @BindView(R.id.btnDelete) public ImageButton btnDelete;
    @BindView(R.id.btnEdit) public ImageButton btnEdit;
    @BindView(R.id.btnDemo) public Button btnUnchangable;
    @BindView(R.id.btnShareQR) public ImageButton btnShareQR;


    /**
     * No code shown here writes this field; the adapter assigns it, so it is null until the row is
     * bound.
     */
    public Server server;

    public ServerInfoViewHolder(View itemView) {
        super(itemView);

        // Binding happens here, so every annotated view must exist in the row layout passed in.
        ButterKnife.bind(this, itemView);
    }
}
