// Stand-in for the MaterialSettings library (not served): only what this app calls, written from its callers.
package com.kenumir.materialsettings.items;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.kenumir.materialsettings.MaterialSettingsItem;
import com.kenumir.materialsettings.storage.StorageInterface;

/** A section title in the theme's accent colour. */
public class HeaderItem extends MaterialSettingsItem {

    private String title;

    public HeaderItem(Context context) {
        super(context, null);
    }

    public HeaderItem setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected View createView(StorageInterface storage) {
        TextView view = new TextView(context);
        TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Small);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true)) {
            view.setTextColor(value.data);
        }
        view.setText(title);
        view.setPadding(dp(16), dp(16), dp(16), dp(4));
        return view;
    }
}
