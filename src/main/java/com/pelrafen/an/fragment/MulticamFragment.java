/*
 * Shows live video tiles for a set of cameras in a grid and lets the user filter them by name,
 * change the grid size, reorder them and go fullscreen. The argument bundle carries only camera
 * ids. onViewCreated resolves them through the client into cameras, and showCameras filters, sorts
 * and hands that list to the adapter. setAppearance builds a new adapter and layout manager, so it
 * must run before showCameras, and it does so in onViewCreated. Whether video plays is switched on
 * and off from many places: lifecycle, scroll state, the search view, layout readiness and
 * reconnection. Each of these calls adapter.setIsVideoEnabled with a reason string.
 */
package com.pelrafen.an.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.MulticamAdapter;
import com.pelrafen.an.api.axxonnext.CameraSortFunctions;
import com.pelrafen.an.events.ConnectionStateChangedEvent;
import com.pelrafen.an.events.MulticamFullscreenEvent;
import com.pelrafen.an.events.SetEventFilterEvent;
import com.pelrafen.an.events.ShowCameraEvent;
import com.pelrafen.an.events.SubtitleEvent;
import com.pelrafen.an.fragment.dialog.CamerasSortDialog;
import com.pelrafen.an.fragment.dialog.MulticamSizeChooser;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerSetting;
import com.pelrafen.an.model.Sorting;
import com.pelrafen.an.rx.events.RxEvent;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.util.ItemTouchListenerAdapter;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.SpacesItemDecoration;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.squareup.otto.Subscribe;
import com.utility.RxGlobalLayoutWatcher;

import hugo.weaving.DebugLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public final class MulticamFragment extends BaseFragment
        implements ItemTouchListenerAdapter.RecyclerViewOnItemClickListener,
        MaterialSearchView.OnQueryTextListener,
        MaterialSearchView.SearchViewListener {
    /**
     * Bundle keys: the query is kept in saved state, while the camera ids and subtitle are
     * fragment arguments.
     */
    private static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";
    private static final String ARG_CAMERA_LIST = "CAMERA_LIST";
    private static final String ARG_SUBTITLE = "ARG_SUBTITLE";
    /**
     * Replaced by every setAppearance call, so any reference to an older adapter stops reflecting
     * the screen.
     */
    protected MulticamAdapter adapter;
    @BindView(R.id.cameraList)
    RecyclerViewEmptySupport recyclerView;
    @BindView(R.id.empty_view)
    View emptyView;
    @BindView(R.id.btnFullscreen)
    ToggleButton btnFullscreen;
    @BindView(R.id.btnFullscreenContainer)
    ViewGroup btnFullscreenContainer;

    /**
     * Current name filter. An empty string means every camera is shown, and any other value keeps
     * only names containing it, ignoring case.
     */
    @NotNull
    protected String search = "";

    /**
     * Resolved once per view in onViewCreated. showCameras streams over it, so showCameras must
     * not run before onViewCreated.
     */
    private List<Camera> cameras;
    /**
     * Set only when the options menu is created. Until then it is null, which is why
     * setupMenuItemSortVisibility checks it.
     */
    private MenuItem item_cameras_sort;
    /**
     * Starts already disposed, so the first dispose() in setupSubscriptions has nothing to cancel.
     */
    private Disposable viewHolderIsReadyObserving = Disposables.disposed();

    public static BaseFragment create(String subTitle) {
        // Uses every camera from getAllCameras as the fragment's camera set.
        return create(getAllCameras(), subTitle);
    }

    /**
     * Only the camera ids go into the bundle; the Camera objects are looked up again from the
     * client in getCamerasFromArgs. Cameras whose id the client no longer knows are dropped at
     * that point. The screen is reported to analytics at creation time, before the fragment is
     * attached.
     */
    public static BaseFragment create(List<Camera> cameras, String subTitle) {
        Bundle bundle = new Bundle();

        List<String> list =
                Stream.of(cameras)
                        .map(camera -> camera.id)
                        .toList();

        bundle.putStringArrayList(ARG_CAMERA_LIST, new ArrayList<>(list));
        bundle.putString(ARG_SUBTITLE, subTitle);

        BaseFragment f = new MulticamFragment();
        f.setArguments(bundle);

        App.getAnalytics().screenShown(f);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The title comes from the connected server, so it is left unchanged when there is no
        // client.
        if (checkHasClient()) {
            getActivity().setTitle(App.getClient().serverInfo().getName());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_multicam, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        // The search view lives in the activity layout, not in this fragment's view, so it is
        // looked up through the activity.
        searchView = (MaterialSearchView) getActivity().findViewById(R.id.search_view);
        searchView.setMenuItem(menuItem);
        searchView.setVoiceSearch(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchViewListener(this);
        ImageView viewById = (ImageView) searchView.findViewById(R.id.action_empty_btn);
        if (viewById != null) {
            // The clear button drops the filter, closes the search and refills the grid with every
            // camera.
            viewById.setOnClickListener(v -> {
                Timber.d("searchView close clicked");
                setFilter("");
                searchView.closeSearch();
                showCameras();
            });
        }

        MenuItem itemGridSize = menu.findItem(R.id.action_grid_size);
        // The chooser reports (rows, cols). setAppearance rebuilds the adapter empty, so
        // showCameras must follow to refill it.
        itemGridSize.setOnMenuItemClickListener(item -> {
            MulticamSizeChooser.newInstance()
                    .withOnChosenListener((rows, cols) -> {
                        setAppearance(rows, cols);
                        showCameras();
                    })
                    .show(getActivity().getSupportFragmentManager(), getString(R.string.multicam_grid_size));
            return true;
        });

        MenuItem fullscreenMenuItem = menu.findItem(R.id.action_fullscreen);
        fullscreenMenuItem.setVisible(true);
        fullscreenMenuItem.setOnMenuItemClickListener(item -> {
            // Only checks the toggle; the bound checked-change handler then shows the container
            // and posts the fullscreen event.
            btnFullscreen.setChecked(true);
            return true;
        });

        item_cameras_sort = menu.findItem(R.id.action_cameras_sort);
        setupMenuItemSortVisibility();
        item_cameras_sort.setOnMenuItemClickListener(item -> {
            CamerasSortDialog fragment = new CamerasSortDialog();
            FragmentManager childFragmentManager = getActivity().getSupportFragmentManager();
            // After the sort dialog closes, the grid is refilled so a new manual order takes
            // effect, with video set to start as tiles appear.
            fragment.doOnDissmiss(() -> {
                        adapter.setStartVideoOnShow(true);
                        showCameras();
                    })
                    .show(childFragmentManager, "CamerasSortFragment");


            return true;
        });
    }

    private void setupMenuItemSortVisibility() {

        // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
        // name.
        Sorting.Cameras sortingMode = Sorting.Cameras.valueOf(
                App.getInstance()
                        .getPreferences()
                        .load("prefCamerasSortingMode", Prefs.defaultCamerasSortingMode));

        if (item_cameras_sort != null) {
            // Manual reordering only makes sense in Manual mode, so the menu entry is hidden in
            // every other mode.
            item_cameras_sort.setVisible(sortingMode == Sorting.Cameras.Manual);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_multicam, container, false);
        unbinder = ButterKnife.bind(this, contentView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new ItemTouchListenerAdapter(recyclerView, this));
        recyclerView.setEmptyView(emptyView);

        // Snaps scrolling so that a row lines up with the top edge.
        new GravitySnapHelper(Gravity.TOP).attachToRecyclerView(recyclerView);

        // The view has to hold focus for its key listener to receive the Back key.
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        contentView.setOnKeyListener((v, keyCode, event) -> {
            // Back while fullscreen leaves fullscreen, clears the filter, refills the grid and
            // consumes the key. Otherwise it returns false so normal Back handling runs.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && btnFullscreen.isChecked()) {
                btnFullscreen.setChecked(false);

                setFilter("");
                showCameras();

                return true;
            }
            return false;
        });

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In setAppearance, argument order only matters for the 1x1 check, because the other cases
        // use min/max of the two values.
        setAppearance(
                App.getInstance().getPreferences().load("prefMulticamColumns", Prefs.defaultMulticamColumns),
                App.getInstance().getPreferences().load("prefMulticamRows", Prefs.defaultMulticamRows));

        // Runs after setAppearance, so the adapter exists by the time onResume calls showCameras.
        cameras = getCamerasFromArgs();
    }

    @Override
    @DebugLog
    @SuppressLint("CheckResult")
    public void onResume() {
        super.onResume();

        postEvent(new SetEventFilterEvent());

        setupArrowButton();
        // Without a client nothing below runs: no grid refresh, no scroll listener and no state
        // subscription.
        if (!checkHasClient()) {
            return;
        }
        setupMenuItemSortVisibility();


        showCameras();

        // Added on every resume. onPause clears all scroll listeners, so listeners do not pile up.
        recyclerView.addOnScrollListener(onScrollListener);

        // Re-applies the current toggle state, because a restored checked state may not fire the
        // listener.
        onBtnFullscreenCheckedChanged(btnFullscreen.isChecked());

        // debounce delivers a states list only after 2 seconds with no newer emission, so rapid
        // updates reach the adapter once. The subscription joins compositeDisposable so it is
        // disposed with the fragment's other subscriptions.
        App.getClient()
                .camerasState()
                .debounce(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                .subscribe(
                        states -> adapter.setCameraStates(states),
                        error -> Timber.e(error, "feix error observe cameras state"));
    }

    @Override
    @DebugLog
    public void onPause() {
        super.onPause();
        adapter.setIsVideoEnabled(false, "onPause");
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the search query survives recreation; the camera list comes back from the
        // arguments.
        outState.putString(ARG_SEARCH_QUERY, search);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // onViewStateRestored runs before onResume, so a restored filter is applied by the
        // showCameras call in onResume.
        if (savedInstanceState != null) {
            search = savedInstanceState.getString(ARG_SEARCH_QUERY, "");
            if (!search.isEmpty() && searchView != null) {
                searchView.setQuery(search, false);
                setSearchSubtitle(search);
                setFilter(search);
            } else postEvent(new SubtitleEvent(getSubtitle()));
        }
    }

    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        // -1 matches no RecyclerView scroll state, so the first real state is always handled.
        // Repeated states are ignored.
        private int lastState = -1;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == lastState) return;

            // Returns before recording lastState, so the same state is handled again once the
            // fragment is resumed.
            if (!isResumed()) {
                adapter.setIsVideoEnabled(false, "scroll stopped");
                return;
            }

            Timber.d("onScrollStateChanged: %s", decodeScrollState(newState));
            // Video plays only when scrolling has stopped and the search is closed. Dragging or
            // settling hides the keyboard instead.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !searchView.isSearchOpen()) {
                adapter.setIsVideoEnabled(true, "scroll stopped");
            } else {
                hideKeyboard();
            }

            // After the first scroll event, tiles that come into view no longer start video on
            // their own.
            adapter.setStartVideoOnShow(false);

            lastState = newState;
        }

        // Used only for logging; unknown states map to a fixed placeholder string.
        private String decodeScrollState(int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) return "IDLE";
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) return "DRAGGING";
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) return "SETTLING";
            return "N.'E'.H.";
        }
    };

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Clicks that arrive while the activity is finishing are ignored.
        if (getActivity() != null && getActivity().isFinishing()) return;

        Camera camera = adapter.getItem(position);
        Timber.d("onItemClick(position=%d, camera=%s)", position, camera.id);
        // Opens the chosen camera in live view with a zero timestamp and closes any open search.
        postEvent(new ShowCameraEvent(camera.id, CameraViewState.Live, 0L));
        ((MaterialSearchView) getActivity().findViewById(R.id.search_view)).closeSearch();
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        // A long click only logs; it has no other effect.
        Camera camera = adapter.getItem(position);
        Timber.d("onItemLongClick(position=%d, camera=%s)", position, camera.id);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Timber.i("SearchView %s: [%s]", "onQueryTextSubmit", query);
        searchView.closeSearch();

        // The filter is stored before the subtitle is built from search, so the subtitle shows the
        // submitted query.
        setFilter(query);
        setSearchSubtitle(search);
        showCameras();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Timber.i("SearchView %s, [%s]", "onQueryTextChange", newText);
        // Typing does not filter; the grid changes only on submit.
        return true;
    }

    @Override
    public void onSearchViewShown() {
        Timber.i("SearchView %s", "onSearchViewShown");
        // Reopening the search with a filter active pauses video and puts the current filter back
        // in the field.
        if (!search.isEmpty()) {
            adapter.setIsVideoEnabled(false, "onSearchViewShown");
            searchView.setQuery(search, false);
        }
    }

    @Override
    public void onSearchViewClosed() {
        Timber.i("SearchView %s", "onSearchViewClosed");
        // Closing the search resumes video. The default subtitle comes back only when no filter is
        // active, so a search subtitle stays up.
        adapter.setStartVideoOnShow(true);
        adapter.setIsVideoEnabled(true, "onSearchViewClosed");
        if (search.isEmpty()) postEvent(new SubtitleEvent(getSubtitle()));
    }

    /**
     * Returns an empty list when the arguments, the id list or the client are missing.
     * withoutNulls drops ids that cameraById does not resolve.
     */
    protected List<Camera> getCamerasFromArgs() {
        Bundle args = getArguments();

        List<Camera> cameras = Collections.emptyList();
        if (args != null && args.containsKey(ARG_CAMERA_LIST)) {
            ArrayList<String> cameraIds = args.getStringArrayList(ARG_CAMERA_LIST);

            cameras = cameraIds != null && App.hasClient()
                    ? Stream.of(cameraIds)
                    .map(id -> App.getClient().cameraById(id))
                    .withoutNulls()
                    .toList()
                    : Collections.emptyList();
        }

        return cameras;
    }

    /**
     * Has an effect only in Manual mode and when the server has stored settings; otherwise the
     * input order is returned unchanged. Cameras whose setting is disabled are removed, and
     * cameras with no setting are kept. Example: settings hold [C, A] and the cameras are A, B, C,
     * D. The result is C, A, then B and D in compareById order.
     */
    protected List<Camera> applyManualSorting(List<Camera> filteredCameras) {

        Sorting.Cameras sortingMode = Sorting.Cameras.valueOf(
                App.getInstance()
                        .getPreferences()
                        .load("prefCamerasSortingMode", Prefs.defaultCamerasSortingMode));

        if (sortingMode != Sorting.Cameras.Manual) {
            return filteredCameras;
        }

        Server server = App.getClient().serverInfo();
        ServerSetting serverSetting = App.getDB().getServerSetting(server.getId());
        if (serverSetting != null) {

            List<ServerSetting.CameraSetting> cameraSettings = serverSetting.getCameraSettings();

            filteredCameras = Stream.of(filteredCameras)
                    .filter(camera -> {
                        Optional<ServerSetting.CameraSetting> cameraSetting = Stream.of(cameraSettings)
                                .filter(cs -> cs.cameraId.equals(camera.id))
                                .findFirst();

                        return !cameraSetting.isPresent()
                                || cameraSetting.get().isEnabled;
                    })
                    .sorted(
                            (o1, o2) -> {
                                int i1 = ServerSetting.CameraSetting.findIndexOf(cameraSettings, o1.id);
                                int i2 = ServerSetting.CameraSetting.findIndexOf(cameraSettings, o2.id);
                                // When both cameras have a stored position, that position decides
                                // the order. A camera with a stored position comes before one
                                // without, and cameras without a position are ordered by id for
                                // the server kind.
                                if (i1 != -1 && i2 != -1) {
                                    return Integer.compare(i1, i2);
                                }
                                if (i1 != -1 || i2 != -1) {
                                    // The camera with a stored position sorts first: when o1 has
                                    // none (i1 == -1), the result is 1 and o1 goes after o2.
                                    return i1 == -1 ? 1 : -1;
                                }
                                return CameraSortFunctions.compareById(
                                        App.getClient().serverKind(),
                                        o1,
                                        o2
                                );
                            })
                    .toList();
        }
        return filteredCameras;
    }

    /**
     * A 1x1 choice uses the single-item list layout and a tiny margin. Otherwise tiles are laid
     * out with the larger count across in landscape and the smaller count across in portrait.
     * Example: 2 and 3 give 2 columns by 3 rows in portrait, and 3 columns by 2 rows in landscape.
     */
    private void setAppearance(int col, int row) {

        int spaceId;
        int cellId;
        int columns;
        int rows;
        if (col == 1 && row == 1) {
            spaceId = R.dimen.margin_tiny;
            cellId = R.layout.camera_list_item;
            columns = 1;
            rows = 1;
        } else {
            spaceId = R.dimen.margin_s;
            cellId = R.layout.camera_tile_item;
            columns = isLandscape() ? Math.max(col, row) : Math.min(col, row);
            rows = isLandscape() ? Math.min(col, row) : Math.max(col, row);
        }

        SpacesItemDecoration spacesItemDecoration =
                new SpacesItemDecoration((int) getResources().getDimension(spaceId), columns);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);

        // The adapter is created empty, and callers fill it through showCameras.
        adapter = new MulticamAdapter(cellId, columns, rows);

        // Replaces the layout watcher, so it enables video on the new adapter once the list has a
        // non-zero area.
        setupSubscriptions();

        adapter.setLayoutManager(layoutManager);

        // Old decorations are removed before the new one is added, so spacing does not add up
        // across calls.
        for (int i = 0; i < recyclerView.getItemDecorationCount(); i++)
            recyclerView.removeItemDecorationAt(i);
        recyclerView.addItemDecoration(spacesItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onRxEventReceived(RxEvent event) {
        super.onRxEventReceived(event);

        if (event instanceof ConnectionStateChangedEvent) {
            ConnectionStateChangedEvent connectionStateChangedEvent = (ConnectionStateChangedEvent) event;
            // Switching video off and then on again restarts the streams after the connection
            // returns, but only while the fragment is visible.
            if (isVisible() && connectionStateChangedEvent.hasConnection()) {
                adapter.setIsVideoEnabled(false, "connection rise");
                adapter.setIsVideoEnabled(true, "connection rise");
            }
        }
    }

    /**
     * The container visibility follows the toggle, and the fullscreen state is broadcast as an
     * event.
     */
    @OnCheckedChanged(R.id.btnFullscreen)
    void onBtnFullscreenCheckedChanged(boolean checked) {
        btnFullscreenContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
        postEvent(new MulticamFullscreenEvent(checked));
    }

    @Subscribe
    public void onMulticamFullscreenEvent(MulticamFullscreenEvent event) {
        // The posted fullscreen event comes back here and is passed to setFullscreen.
        setFullscreen(event.getValue());
    }

    /**
     * The camera comparator runs first, then the case-insensitive name filter, then the manual
     * order, which overrides the first sort when it applies. Example: the search "gate" keeps
     * "Main Gate". Video is enabled only if the fragment is currently visible to the user.
     */
    private void showCameras() {

        List<Camera> filteredCameras =
                Stream.of(cameras)
                        .sorted(getCameraSortingComparator())
                        .filter(camera -> {
                            if (search.isEmpty()) return true;
                            else
                                return camera.name.toLowerCase().contains(search.toLowerCase());
                        })
                        .toList();

        filteredCameras = applyManualSorting(filteredCameras);

        adapter.setItems(filteredCameras);
        adapter.setIsVideoEnabled(getUserVisibleHint(), "onResume");

    }

    /**
     * Only stores the query; callers must call showCameras to apply it.
     */
    private void setFilter(String query) {
        search = query;
    }

    /**
     * Returns the subtitle passed at creation, or an empty string when there is none.
     */
    @Override
    protected String getSubtitle() {

        Bundle args = getArguments();

        if (args != null && args.containsKey(ARG_SUBTITLE))
            return args.getString(ARG_SUBTITLE);

        return "";
    }

    /**
     * Posts a subtitle made of the search label and the quoted query. Nothing is posted for a null
     * or empty query.
     */
    private void setSearchSubtitle(String query) {
        if (query != null && !query.isEmpty())
            postEvent(new SubtitleEvent(String.format("%s: \"%s\"", getString(R.string.subtitle_search), query)));
    }

    /**
     * Waits until the recycler view has a non-zero area, then enables video, but only while
     * resumed. The previous watcher is disposed first so that only one stays active.
     */
    protected void setupSubscriptions() {
        viewHolderIsReadyObserving.dispose();
        viewHolderIsReadyObserving =
                RxGlobalLayoutWatcher.instance()
                        .addGlobalLayoutWatch(
                                recyclerView,
                                new RxGlobalLayoutWatcher.Mission(RxGlobalLayoutWatcher.OBJECTIVE_NONZEROAREA)
                        )
                        .filter(it -> isResumed())
                        .doOnDispose(() -> Timber.d("RxGlobalLayoutWatcher dispose"))
                        .subscribe(o -> {
                            adapter.setIsVideoEnabled(true, "onViewHoldersIsReady");
                        }, error -> {
                            Timber.e(error, "error");
                        });
        compositeDisposable.add(viewHolderIsReadyObserving);
    }
}
