// Stand-in for the MaterialSettings library (not served): only what this app calls, written from its callers.
package com.kenumir.materialsettings.items;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kenumir.materialsettings.MaterialSettingsItem;
import com.kenumir.materialsettings.storage.StorageInterface;

/** A clickable row with a title and a subtitle. */
public class TextItem extends MaterialSettingsItem {

    public interface OnClickListener {
        void onClick(TextItem item);
    }

    private String title;
    private String subtitle;
    private OnClickListener onClickListener;
    private TextView subtitleView;

    public TextItem(Context context, String name) {
        super(context, name);
    }

    public TextItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public TextItem setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public TextItem setOnclick(OnClickListener listener) {
        this.onClickListener = listener;
        return this;
    }

    public void updateSubTitle(String subtitle) {
        this.subtitle = subtitle;
        if (subtitleView != null) {
            showSubtitle(subtitleView, subtitle);
        }
    }

    @Override
    protected View createView(StorageInterface storage) {
        subtitleView = new TextView(context);
        LinearLayout row = textBlock(title, subtitleView);
        showSubtitle(subtitleView, subtitle);
        styleClickableRow(row);
        row.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(this);
            }
        });
        return row;
    }
}
