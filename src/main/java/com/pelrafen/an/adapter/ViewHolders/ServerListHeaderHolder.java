/*
 * Finds the header's TextView once, when the holder is created, and sets its text each time a
 * section header is bound.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.pelrafen.an.R;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;

/**
 * Sticky header of one server list section (cloud, local or demo servers).
 */
public class ServerListHeaderHolder extends StickyHeaderGridAdapter.HeaderViewHolder {

    private final TextView headerText;

    public ServerListHeaderHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.header_text);
    }

    /**
     * Takes a string resource id rather than literal text, and setText looks the text up in the
     * view's resources.
     */
    public void bindItem(@StringRes int name) {
        headerText.setText(name);
    }
}
