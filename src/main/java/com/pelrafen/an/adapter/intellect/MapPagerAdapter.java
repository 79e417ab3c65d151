/*
 * Pages through the layers of a building map, making one floor plan fragment per layer.
 * setHighlightedPoint records a layer and a point index. The next time getItem builds that layer's
 * page, it passes the point index in the fragment arguments and resets both indices to -1, so the
 * highlight is delivered once. Page icons and titles are empty.
 */
package com.pelrafen.an.adapter.intellect;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelrafen.an.fragment.FloorPlanLayerFragment;
import com.pelrafen.an.model.intellect.map.BuildingMap;
import com.viewpagerindicator.IconPagerAdapter;

public class MapPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    @NonNull
    private BuildingMap map;

    /**
     * A value of -1 means no point is waiting to be highlighted.
     */
    private int targetPointInd = -1;
    private int targetLayerInd = -1;

    public MapPagerAdapter(@NonNull BuildingMap map, FragmentManager fm) {
        super(fm);
        this.map = map;
    }

    @Override
    public Fragment getItem(int position) {

        // Positions beyond the layer list, or a map without layers, give null.
        if (null != map.layers && position < map.layers.size()) {
            FloorPlanLayerFragment fragment = FloorPlanLayerFragment.newInstance(map, map.id, map.layers.get(position).id);

            if (position == targetLayerInd) {
                fragment.getArguments().putInt("ARG_TARGET_POINT_IND", targetPointInd);
                // Resetting here means a later rebuild of the same page opens without the
                // highlight.
                targetLayerInd = -1;
                targetPointInd = -1;
            }

            return fragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        // A map with null layers has zero pages.
        return null == map.layers ? 0 : map.layers.size();
    }

    /**
     * This only takes effect when getItem next creates the page for that layer.
     */
    public void setHighlightedPoint(int layerInd, int pointInd) {
        targetLayerInd = layerInd;
        targetPointInd = pointInd;
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
