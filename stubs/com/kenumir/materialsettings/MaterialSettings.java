// Stand-in for the MaterialSettings library (not served): only what this app calls, written from its callers.
package com.kenumir.materialsettings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.kenumir.materialsettings.storage.StorageInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * A settings screen: a toolbar (the support action bar) over a scrolling list of items, built in
 * code. Subclasses give the storage the items read and write, and add the items.
 */
public abstract class MaterialSettings extends AppCompatActivity {

    private final Map<String, MaterialSettingsItem> items = new HashMap<>();
    private LinearLayout itemsContainer;
    private StorageInterface storageInterface;

    public abstract StorageInterface initStorageInterface();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storageInterface = initStorageInterface();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(new ContextThemeWrapper(this,
                android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        toolbar.setPopupTheme(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)) {
            toolbar.setBackgroundColor(value.data);
        }
        int toolbarHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, value, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight));

        ScrollView scroll = new ScrollView(this);
        itemsContainer = new LinearLayout(this);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(itemsContainer, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        setSupportActionBar(toolbar);
    }

    public StorageInterface getStorageInterface() {
        return storageInterface;
    }

    /** Shows the item at the end of the list; a named item can then be found with getItem. */
    public void addItem(MaterialSettingsItem item) {
        if (item.getName() != null) {
            items.put(item.getName(), item);
        }
        itemsContainer.addView(item.createView(storageInterface), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public MaterialSettingsItem getItem(String name) {
        return items.get(name);
    }
}
