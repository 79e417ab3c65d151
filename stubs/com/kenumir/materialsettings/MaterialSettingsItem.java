// Stand-in for the MaterialSettings library (not served): only what this app calls, written from its callers.
package com.kenumir.materialsettings;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kenumir.materialsettings.storage.StorageInterface;

/** One row of a settings screen; the name (may be null) is its key for getItem and storage. */
public abstract class MaterialSettingsItem {

    protected final Context context;
    private final String name;

    protected MaterialSettingsItem(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Builds the row's view when the item is added to the screen. */
    protected abstract View createView(StorageInterface storage);

    protected int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A title line over a subtitle line; the subtitle is hidden while it is empty. */
    protected LinearLayout textBlock(String title, TextView subtitleView) {
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        TextViewCompat.setTextAppearance(titleView, android.R.style.TextAppearance_Medium);
        titleView.setText(title);
        block.addView(titleView);
        TextViewCompat.setTextAppearance(subtitleView, android.R.style.TextAppearance_Small);
        block.addView(subtitleView);
        return block;
    }

    protected static void showSubtitle(TextView subtitleView, String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }

    /** Padding, minimum height and the theme's touch feedback of a clickable row. */
    protected void styleClickableRow(View row) {
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setMinimumHeight(dp(56));
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            row.setBackgroundResource(value.resourceId);
        }
    }
}
