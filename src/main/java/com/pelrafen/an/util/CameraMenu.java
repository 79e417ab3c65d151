/*
 * Manages the Live and Archive icons in a camera screen's action bar and publishes the view state
 * the user picks. onCreateOptionsMenu must run before the icons exist to be tinted.
 * onOptionsItemSelected tints the chosen mode in the accent colour and emits the new state through
 * a subject. A switch to Archive is refused with a toast while no archive is marked available.
 */
package com.pelrafen.an.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelrafen.an.R;
import com.pelrafen.an.states.CameraViewState;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class CameraMenu {

    private final Context context;
    private final CameraViewState initialState;
    private MenuItem itemLive;
    private MenuItem itemArchive;
    private MenuItem menuSpinnerItem;
    /**
     * A PublishSubject hands each state only to observers subscribed at that moment; earlier
     * states are not replayed.
     */
    private PublishSubject<CameraViewState> currentState = PublishSubject.create();
    /**
     * Both flags are set by the owner; together they decide whether Archive can be chosen and
     * which toast explains a refusal.
     */
    private boolean hasArchive;
    private boolean isArchiveDownloading;

    public CameraMenu(Context context, CameraViewState initialState) {
        this.context = context;
        this.initialState = initialState;

        currentState.onNext(initialState);

        hasArchive = false;
    }

    public boolean isHasArchive() {
        return hasArchive;
    }

    public void setHasArchive(boolean hasArchive) {
        this.hasArchive = hasArchive;
    }

    public void setArchiveDownloading(boolean archiveDownloading) {
        this.isArchiveDownloading = archiveDownloading;
    }

    public boolean isArchiveDownloading() {
        return isArchiveDownloading;
    }

    public Observable<CameraViewState> currentStateObservable() {
        return currentState;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        createMenuIcons(menu, menuInflater);
    }

    private void createMenuIcons(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_camera_view_mode_icon, menu);
        itemLive = menu.findItem(R.id.menu_live);
        itemArchive = menu.findItem(R.id.menu_archive);
        // New menu icons always take the colours of initialState.
        setMenuColors(initialState);
    }

    private void setMenuColors(CameraViewState newState) {
        // The items are null until the menu has been created, so tinting is skipped before then.
        if (itemLive != null) {
            itemLive.setIcon(new IconicsDrawable(context)
                    .icon(MaterialDesignIconic.Icon.gmi_videocam)
                            .colorRes(newState == CameraViewState.Live ? R.color.accent : android.R.color.white)
                            .actionBar()
            );
        }
        if (itemArchive != null) {
            itemArchive.setIcon(new IconicsDrawable(context)
                    .icon(MaterialDesignIconic.Icon.gmi_voicemail)
                            .colorRes(newState != CameraViewState.Live ? R.color.accent : android.R.color.white)
                            .actionBar()
            );
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_live || item.getItemId() == R.id.menu_archive) {

            // Without an archive, one of two toasts is shown, chosen by the downloading flag, and
            // false is returned, so neither the icons nor the state change.
            if(item.getItemId() == R.id.menu_archive && !isHasArchive()){
                if(isArchiveDownloading()){
                    Toast.makeText(context, R.string.arrchive_is_downloading, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(context, R.string.no_archive, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            // The icons are tinted before the new state is emitted, so observers see it with the
            // icons already updated.
            switch (item.getItemId()) {
                case R.id.menu_live:
                    setMenuColors(CameraViewState.Live);
                    currentState.onNext(CameraViewState.Live);
                    break;

                case R.id.menu_archive:
                    setMenuColors(CameraViewState.Archive);
                    currentState.onNext(CameraViewState.Archive);
                    break;
            }

            return true;
        } else {
            // Other items return false so the caller can handle them.
            return false;
        }
    }
}
