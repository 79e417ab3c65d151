// Stand-in for the MaterialSettings library (not served): only what this app calls, written from its callers.
package com.kenumir.materialsettings.items;

import android.content.Context;
import android.view.View;

import com.kenumir.materialsettings.MaterialSettingsItem;
import com.kenumir.materialsettings.storage.StorageInterface;

/** A thin grey line between rows. */
public class DividerItem extends MaterialSettingsItem {

    public DividerItem(Context context) {
        super(context, null);
    }

    @Override
    protected View createView(StorageInterface storage) {
        View line = new View(context);
        line.setBackgroundColor(0x40808080);
        line.setMinimumHeight(Math.max(1, dp(1) / 2));
        return line;
    }
}
