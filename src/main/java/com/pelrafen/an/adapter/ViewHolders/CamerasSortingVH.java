/*
 * Holds one sorting row's title and on/off switch, found by id in the constructor so the adapter
 * can fill them in directly.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrafen.an.R;

public class CamerasSortingVH extends RecyclerView.ViewHolder {

    public TextView tvTitle;
    public Switch swEnabled;

    public CamerasSortingVH(View itemView) {
        super(itemView);
        // findViewById returns null if the layout lacks the id, and nothing here checks for that.
        tvTitle = itemView.findViewById(R.id.tvTitle);
        swEnabled = itemView.findViewById(R.id.swEnabled);
    }

}
