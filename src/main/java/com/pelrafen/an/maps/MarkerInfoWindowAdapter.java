/*
 * Builds the content view of a marker's info window: the title, a subtitle for one server kind,
 * and optionally a camera snapshot. When snapshots are shown, the adapter maps the marker to a
 * camera through ILinker and looks for a bitmap cached under the camera id. If none is cached, it
 * shows an hourglass, loads the image with Picasso, and calls showInfoWindow once the load
 * finishes. That call redraws the window, which then reads the cache.
 */
package com.pelrafen.an.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrafen.an.App;
import com.pelrafen.an.Constants;
import com.pelrafen.an.R;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.ServerKind;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final Context context;
    /**
     * Supplied by the caller and used to turn a marker into its camera.
     */
    private ILinker linker;
    private String lastRequestTag;
    /**
     * Keeps a strong reference to the current Picasso target, because Picasso only holds targets
     * weakly and could otherwise drop it before the callback.
     */
    private Target lastTarget;
    /**
     * Keyed by camera id, and holds either a loaded snapshot or the warning bitmap left after
     * repeated failures.
     */
    private Map<String, Bitmap> tinySnapshotCache = new HashMap<>();
    /**
     * Failures are shared across all cameras and reset after each successful load.
     */
    private int retries = Constants.networkRetryCount;
    private final int imageSize;

    MarkerInfoWindowAdapter(Context context, ILinker linker) {
        this.context = context;
        this.linker = linker;
        // Snapshots are requested at twice the snapshot dimension, in pixels.
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.mappoint_snapshot_size) * 2;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, so the map calls getInfoContents
        // for the content.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.dialog_map_window, null);
        TextView title = view.findViewById(R.id.map_window_title);
        TextView tvSubtitle = view.findViewById(R.id.map_window_subtitle);
        final ImageView snapshot = view.findViewById(R.id.map_window_snapshot);

        title.setText(marker.getTitle());
        if (App.getClient().serverKind() == ServerKind.AxxonNext) {
            tvSubtitle.setText(R.string.camera);
        }
        boolean showLiveImage = App.getInstance().getPreferences().load("defaultShowLiveOnMap", true);
        // When the preference is on, the snapshot view is hidden and no image is loaded.
        snapshot.setVisibility(showLiveImage ? View.GONE : View.VISIBLE);
        if (showLiveImage) {
            return view;
        }
        Camera camera = linker.getCameraForMarker(marker);
        if (camera != null) {
            Bitmap cachedSnapshot = tinySnapshotCache.get(camera.id);
            if (cachedSnapshot != null) {
                snapshot.setImageBitmap(cachedSnapshot);
            } else {
                snapshot.setImageResource(R.drawable.ic_hourglass_empty_48dp);
                String snapshotUrl = App.getClient().commonMediaUrl().snapshot(camera.id, imageSize);
                // Picasso rejects a null tag, so skip cancelling before the first request
                if (lastRequestTag != null) {
                    // Only one request runs at a time, so a newer marker cancels the image still
                    // loading for the previous one.
                    App.getInstance().getPicasso().cancelTag(lastRequestTag);
                }
                lastRequestTag = camera.id;
                App.getInstance().getPicasso().load(snapshotUrl).noFade().tag(lastRequestTag).into(lastTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        tinySnapshotCache.put(camera.id, bitmap);
                        retries = Constants.networkRetryCount;
                        // Re-showing the window makes the map call getInfoContents again, and this
                        // time the bitmap is found in the cache.
                        marker.showInfoWindow();
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // Until the retry count drops below zero, nothing is cached, so the redraw
                        // triggers a new load. Once it does, the warning bitmap is cached and
                        // loading stops for that camera.
                        if (--retries < 0) {
                            tinySnapshotCache.put(camera.id, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_warning_48dp));
                        }
                        marker.showInfoWindow();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            }
        }
        return view;
    }

    interface ILinker {
        Camera getCameraForMarker(Marker marker);
    }
}
