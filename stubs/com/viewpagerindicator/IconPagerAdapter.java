// Stand-in for the view pager indicator library (served only as apklib): only what this app calls, written from its callers.
package com.viewpagerindicator;

/** A pager adapter that has an icon for each page. */
public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
