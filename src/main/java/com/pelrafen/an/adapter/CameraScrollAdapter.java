/*
 * Supplies one camera page per entry of the list given to setCameraList, for a pager with an
 * indicator. The timestamp and view state set beforehand apply only to the next page that is
 * created. getItem consumes them and then resets them to -1 and live. Page titles come from the
 * translated camera names.
 */
package com.pelrafen.an.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.fragment.CameraFragment;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.util.StringUtils;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class CameraScrollAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    List<Camera> _cameraList;
    private Long _timestamp;
    private CameraViewState _viewState = CameraViewState.Live;

    public CameraScrollAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setCameraList(List<Camera> cameraList) {
        _cameraList = cameraList;
    }

    public void setViewState(CameraViewState viewState) {
        _viewState = viewState;
    }

    public void setTimestamp(Long timestamp) {
        _timestamp = timestamp;
    }

    @Override public Fragment getItem(int index)
    {
        if (_cameraList != null && index < _cameraList.size()) {
            Long timestamp = _timestamp;
            CameraViewState viewState = _viewState;
            // reset so that later created pages start live
            setTimestamp(-1L);
            setViewState(CameraViewState.Live);

            return CameraFragment.newInstance(_cameraList.get(index).id, viewState, timestamp);
        }
        // An unset list or an index past its end yields no page.
        return null;
    }

    @Override public int getCount() {
        // Requires setCameraList to have been called first; there is no null check here.
        return _cameraList.size();
    }

    @Override public CharSequence getPageTitle(int position) {
        return StringUtils.translateCameraName(_cameraList.get(position).name, App.getInstance().getResources());
    }

    /**
     * Looks the id up through the client first. It then returns the index of that camera's id in
     * this list, or -1 when the client has no such camera or the list does not contain it.
     */
    public int getItemPositionById(String cameraId) {
        Camera camera = App.getClient().cameraById(cameraId);
        if (camera != null) {
            return Stream.of(_cameraList)
                    .map(c -> c.id)
                    .toList()
                    .indexOf(camera.id);
        } else
            return -1;
    }

    public Camera getItemObject(int index) {
        return _cameraList.get(index);
    }

    @Override public int getIconResId(int index) {
        return 0;
    }

}
