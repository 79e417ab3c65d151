/*
 * Shows the screenshots saved on the device in a grid and lets the user select several and delete
 * them. The picture list is read on a background thread and delivered to the adapter on the main
 * thread. The adapter reports entering and leaving selection through ActionModeListener, and the
 * fragment starts or finishes a contextual action bar whose callback carries out the delete and
 * ends selection.
 */
package com.pelrafen.an.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.ScreenshotAdapter;
import com.pelrafen.an.util.Screenshoter;
import com.pelrafen.an.view.RecyclerViewEmptySupport;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class ScreenshotsFragment extends BaseFragment implements ScreenshotAdapter.ActionModeListener {

    @BindView(R.id.itemsList)
    RecyclerViewEmptySupport itemsList;

    @BindView(R.id.empty_view)
    ViewGroup emptyView;

    /**
     * Created in onCreate and used in onViewCreated to read the saved pictures.
     */
    Screenshoter screenshoter;

    private ScreenshotAdapter adapter;
    /**
     * Non-null only while the contextual action bar is showing. onDestroyActionMode resets it.
     */
    private ActionMode actionMode;

    public static ScreenshotsFragment newInstance() {
        ScreenshotsFragment f = new ScreenshotsFragment();

        App.getAnalytics().screenShown(f);

        return f;
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.screenshots);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenshoter = new Screenshoter(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_screenshots, container, false);
        unbinder = ButterKnife.bind(this, contentView);

        return contentView;
    }

    @Override
    @SuppressLint("CheckResult")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The column count comes from getScreenColumns for the size_mx dimension.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), (int) getScreenColumns(R.dimen.size_mx));
        adapter = new ScreenshotAdapter();
        adapter.setActionModeListener(this);
        itemsList.setLayoutManager(layoutManager);
        itemsList.setAdapter(adapter);

        // Single.fromCallable defers getSavedPictures until subscription, so the disk scan runs
        // on the io scheduler and the result is delivered on the main thread.
        Single.fromCallable(() -> screenshoter.getSavedPictures())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> unsubscribeOnPause(disposable))
                .subscribe(screenshots -> {
                    // The empty view is toggled here by hand, and the load subscription is
                    // disposed through unsubscribeOnPause.
                    emptyView.setVisibility(screenshots.isEmpty() ? View.VISIBLE : View.GONE);
                    adapter.setItems(screenshots);
                    adapter.notifyDataSetChanged();

                }, Timber::e);

    }

    /////////////////////////
    // ActionModeListener
    //////////////////////////
    @Override
    public void onEnterActionMode() {
        // The adapter calls this when selection starts, and the callback below builds the action
        // bar menu.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(callback);
    }

    @Override
    public void onExitActionMode() {
        // Does nothing when no action mode is active.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    //////////////////////////////////////
    // MENU for action mode
    /////////////////////////////////////
    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_multiselection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is not changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_delete) {
                // Deletes the selected items; finishing the mode then runs onDestroyActionMode,
                // which leaves selection mode.
                adapter.onActionItemDeleteClicked();
                actionMode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (delete, the user closing it, or onExitActionMode), so
            // selection is always cleared with it.
            actionMode = null;
            adapter.exitSelectionMode();
        }
    };

    @Override
    protected boolean isMacroActionsMenuAvailable() {
        // No macro actions menu is offered on this screen.
        return false;
    }
}
