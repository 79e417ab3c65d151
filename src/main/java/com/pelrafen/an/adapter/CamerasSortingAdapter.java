/*
 * Backs a reorderable list of one server's cameras, each row with an enabled switch, and stores
 * the order and switch states per server in the local database. start loads the stored setting for
 * the current server and sorts the client's cameras by it. It then rebuilds the settings so that
 * entry i describes camera i. Binding, itemMoved and turnOnAll edit those entries in place, and
 * saveConfig writes them back. start must run before saveConfig, which uses the server start
 * recorded.
 */
package com.pelrafen.an.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.ViewHolders.CamerasSortingVH;
import com.pelrafen.an.api.axxonnext.CameraSortFunctions;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerSetting;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CamerasSortingAdapter extends RecyclerView.Adapter<CamerasSortingVH> {

    /**
     * After start, the first cameras.size() entries line up with cameras by index. Entries saved
     * for cameras the client no longer lists follow them, so this list can be longer than the
     * visible one.
     */
    private List<ServerSetting.CameraSetting> cameraSettings = new ArrayList<>();
    private List<Camera> cameras = new ArrayList<>();

    private Server server;
    private ServerSetting serverSetting;

    @Override public CamerasSortingVH onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cameras_sorting_list_item, null, false);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CamerasSortingVH(itemView);
    }

    @Override public void onBindViewHolder(CamerasSortingVH holder, int position) {

        ServerSetting.CameraSetting config = getConfig(position);
        String title = getCameraName(position);
        holder.tvTitle.setText(title);
        // The old listener is removed before setChecked, so restoring a recycled switch does not
        // write into the setting of the row it showed before.
        holder.swEnabled.setOnCheckedChangeListener(null);
        holder.swEnabled.setChecked(config.isEnabled);
        // Captures the position at bind time; itemMoved notifies the move, so the holder is
        // rebound before its switch is used again.
        holder.swEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> cameraSettings.get(position).isEnabled = isChecked);
    }

    @Override
    public int getItemCount()
    {
        return cameras.size();
    }


    public void start()
    {
        server = App.getClient().serverInfo();
        serverSetting = App.getDB().getServerSetting(server.getId());
        // Without a stored setting, the list starts empty and is filled with defaults once the
        // cameras are loaded.
        if (serverSetting != null)
            cameraSettings = serverSetting.getCameraSettings();

        App.getClient().cameras()
                .sorted((l, r) ->
                        {
                            // Example: saved order [X, Y] and cameras Y, Z, X, W sort to X, Y,
                            // then W and Z by name. When only one side is saved, that side comes
                            // first.
                            int i1 = ServerSetting.CameraSetting.findIndexOf(cameraSettings, l.id);
                            int i2 = ServerSetting.CameraSetting.findIndexOf(cameraSettings, r.id);
                            // Cameras in the saved order come first, in that order; the others
                            // follow in name order.
                            if (i1 == -1 && i2 == -1)
                                return CameraSortFunctions.compareByName(l,r);
                            else if (i1 == -1 || i2 == -1)
                                return i1 == -1 ? 1 : -1;
                            else
                                return Integer.compare(i1,i2);
                        })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(c -> {
                    List<ServerSetting.CameraSetting> aligned = new ArrayList<>();
                    for (Camera cam : c) {
                        int i = ServerSetting.CameraSetting.findIndexOf(cameraSettings, cam.id);
                        // A camera with no saved entry gets a new enabled entry.
                        aligned.add(i == -1 ? new ServerSetting.CameraSetting(cam.id, true) : cameraSettings.get(i));
                    }
                    // Saved entries of cameras not listed now are kept after the listed ones.
                    for (ServerSetting.CameraSetting s : cameraSettings)
                        if (!aligned.contains(s)) aligned.add(s);
                    this.cameraSettings = aligned;
                    this.cameras = c;
                    notifyDataSetChanged();
                }, e -> Timber.e(e, "error get cameras"));
    }

    public void saveConfig()
    {
        // Builds a fresh setting for the server holding the current order and flags, including the
        // trailing entries of unlisted cameras.
        serverSetting = new ServerSetting(server.getId());
        serverSetting.setCameraSettings(cameraSettings);
        App.getDB().putServerSetting(serverSetting);
    }

    private String getCameraName(int position)
    {
        ServerSetting.CameraSetting config = getConfig(position);
        String id = config.cameraId;
        // findFirst().get() needs a camera with the config's id; the alignment built in start
        // keeps that true for visible positions.
        return Stream.of(cameras)
                .filter(c -> c.id.equals(id))
                .map(c -> c.name)
                .findFirst()
                .get();
    }

    private ServerSetting.CameraSetting getConfig(int position){
        try
        {
            // A missing entry is created on first use as an enabled default and inserted at that
            // position, so the list stays aligned.
            return cameraSettings.get(position);
        }
        catch (IndexOutOfBoundsException e)
        {
            Camera cam = cameras.get(position);
            ServerSetting.CameraSetting item = new ServerSetting.CameraSetting(cam.id, true);
            cameraSettings.add(position, item);
            return item;
        }
    }

    /**
     * Both lists are moved in the same way to keep index alignment. Example: from 0 to 2 turns [A,
     * B, C] into [B, C, A].
     */
    public void itemMoved(int fromPosition, int toPosition)
    {
        notifyItemMoved(fromPosition, toPosition);
        cameraSettings.add(toPosition, cameraSettings.remove(fromPosition));
        cameras.add(toPosition,  cameras.remove(fromPosition));
    }

    public void turnOnAll()
    {
        // Also enables the saved entries of cameras that are not listed now.
        Stream.of(cameraSettings).forEach( c -> c.isEnabled = true );
        notifyDataSetChanged();
    }
}
