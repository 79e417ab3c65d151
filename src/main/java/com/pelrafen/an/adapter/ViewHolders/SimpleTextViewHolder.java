/*
 * Holds one row of a simple text list: a card body with a name label, bound to the inflated view
 * through ButterKnife. setHighlighted switches the label between the theme's primary color and the
 * normal primary text color.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.R;
import com.pelrafen.an.util.ViewUtil;

public class SimpleTextViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.body)
    public CardView body;
    @BindView(R.id.name)
    public TextView name;

    private Context context;

    public static SimpleTextViewHolder create(Context context) {
        // Inflated with no parent view, so the view comes back unattached and the caller or the
        // RecyclerView attaches it.
        View v = LayoutInflater.from(context).inflate(R.layout.simple_list_item, null);
        return new SimpleTextViewHolder(v);
    }

    public SimpleTextViewHolder(View v) {
        super(v);
        ButterKnife.bind(this, v);
        // The context is kept so setHighlighted can resolve theme attributes at any later time.
        context = v.getContext();
    }

    public void setHighlighted(boolean highlighted) {
        name.setTextColor(highlighted
                ? ViewUtil.getThemeColorByAttr(context, R.attr.colorPrimary)
                : ViewUtil.getThemeColorByAttr(context, android.R.attr.textColorPrimary));
    }
}
