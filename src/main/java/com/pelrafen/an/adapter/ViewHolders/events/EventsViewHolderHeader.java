/*
 * Holds the sticky section header of the events grid: the constructor binds its single text view,
 * and bind sets the header text.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.R;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;

public class EventsViewHolderHeader extends StickyHeaderGridAdapter.HeaderViewHolder {

    @BindView(R.id.header_text)
    TextView headerText;

    public EventsViewHolderHeader(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(String text) {
        headerText.setText(text);
    }
}
