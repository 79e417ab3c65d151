/*
 * Shows the server's alarm events in a swipe-to-refresh list whose item layout (tile, list or
 * table) is picked from a dialog and stored in preferences, with a bottom sheet of filters by
 * time, camera, event type and tag. The filter spinners and time picker only record choices into
 * filterTime and the filter lists. btnApply pushes those choices into the adapter and the events
 * manager's portion size, then reloads. Every load goes through loadEvents, which keeps a single
 * refreshingEvents subscription; the autoupdate timer and the scroll listener both check it so
 * they never start a load while one runs. Autoupdate runs only with no filter set, the list at its
 * top and the preference on; scrolling away, expanding the sheet, picking a time or pausing stops
 * it.
 */
package com.pelrafen.an.fragment;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTouch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.SettingsActivity;
import com.pelrafen.an.adapter.EventsAdapter;
import com.pelrafen.an.events.ServerEvtTagChangedEvent;
import com.pelrafen.an.fragment.dialog.EventDetailFragment;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.intellect.IntellectEventType;
import com.pelrafen.an.rx.events.RxEvent;
import com.pelrafen.an.util.AxxonNextEventSmartType;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.SimpleOnItemListener;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.util.TimePicker;
import com.pelrafen.an.view.NothingSelectedSpinnerAdapter;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.pelrafen.an.view.WABottomSheetBehavior;
import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.iconics.view.IconicsTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class EventsFragment extends BaseFragment {
    /**
     * Dropdown row layout shared by all three filter spinners.
     */
    private static int dropout_item_res_id = android.R.layout.simple_spinner_dropdown_item;

    /**
     * Fallback appearance; itemAppearance below is overwritten in onCreateView with the value
     * saved under "prefEventsAppearance".
     */
    private final EventsAdapter.Appearance defaultItemAppearance = EventsAdapter.Appearance.LIST;
    private WABottomSheetBehavior bottomSheetBehavior;
    private EventsAdapter eventsAdapter = null;
    private EventsAdapter.Appearance itemAppearance = defaultItemAppearance;
    /**
     * Both start already disposed, so isDisposed() reads true before the first load or timer start
     * and the "no load running" and "autoupdate off" tests need no null checks.
     */
    private Disposable refreshingEvents = Disposables.disposed();
    private Disposable eventsAutoupdate = Disposables.disposed();
    /**
     * Zero means no time filter. A positive value is a millisecond timestamp from the time picker,
     * shown as a Date and passed to refreshToTime.
     */
    private long filterTime = 0;
    /**
     * Filled by the spinner listeners and emptied by the clear buttons; an empty list means that
     * filter is off, which is what hasFilters tests.
     */
    private List<String> filterSourceTypes = new ArrayList<>();
    private List<String> filterSourceIds = new ArrayList<>();
    private List<String> filterTags = new ArrayList<>();

    @BindView(R.id.events_refresh)
    SwipeRefreshLayout eventsViewWithRefresh = null;
    @BindView(R.id.empty_view)
    View emptyView;
    @BindView(R.id.btn_apply)
    FloatingActionButton btnApply;
    @BindView(R.id.lay_bottom_toolbar)
    ViewGroup layBottomToolbar;
    @BindView(R.id.btn_filter)
    FloatingActionButton btnFilter;
    @BindView(R.id.lay_filters_collapsed)
    ViewGroup lay_filters_collapsed;
    @BindView(R.id.lay_filters_expanded)
    ViewGroup lay_filters_expanded;
    @BindView(R.id.events_list)
    RecyclerViewEmptySupport rvEvents;
    @BindView(R.id.btn_update_events)
    View btnUpdateEvents;
    @BindView(R.id.layTinter)
    View layTinter;
    @BindView(R.id.tvFilterBrief)
    IconicsTextView tvFilterBrief;
    @BindView(R.id.spSource)
    Spinner spSource;
    @BindView(R.id.spType)
    Spinner spType;
    @BindView(R.id.spTag)
    Spinner spTag;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.btnClearTime)
    IconicsButton btnClearTime;
    @BindView(R.id.btnClearSource)
    IconicsButton btnClearSource;
    @BindView(R.id.btnClearType)
    IconicsButton btnClearType;
    @BindView(R.id.btnClearTag)
    IconicsButton btnClearTag;
    @BindView(R.id.btnAutoupdate)
    FloatingActionButton btnAutoupdate;
    @BindView(R.id.cpbAutoupdate)
    CircularProgressBar cpbAutoupdate;
    @BindView(R.id.ivAutoupdate)
    IconicsImageView ivAutoupdate;
    @BindView(R.id.layAutoupdate)
    ViewGroup layAutoupdate;
    @BindView(R.id.layFabs)
    ViewGroup layFabs;

    private MaterialDialog dialogAppearance;
    private ItemAppearanceAdapter itemAppearanceAdapter;
    private StickyHeaderGridLayoutManager mLayoutManager;
    private MenuItem menuAppearance;

    /**
     * Icon per appearance, read by makeIcon for the menu item and the dialog rows. Guava's BiMap
     * rejects binding one icon to two appearances, so each entry needs a distinct icon.
     */
    BiMap<EventsAdapter.Appearance, FontAwesome.Icon> menuItemIcons = HashBiMap.create();
    Map<EventsAdapter.Appearance, String> menuItemNames = new HashMap<>();

    /**
     * Summary text for the type filter, kept next to filterSourceTypes because one AxxonNext
     * choice can put many type names into that list.
     */
    String filterSourceTypeLabel = "";

    /**
     * The analytics screen event is sent when the instance is created, not when it is shown.
     */
    public static EventsFragment newInstance() {
        EventsFragment fragment = new EventsFragment();
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are never called and the appearance item does not
        // appear.
        setHasOptionsMenu(true);

        // Filled here, before any view exists, because onPrepareOptionsMenu and the appearance
        // dialog rows read these maps.
        menuItemIcons.put(EventsAdapter.Appearance.TILE, FontAwesome.Icon.faw_th_large);
        menuItemIcons.put(EventsAdapter.Appearance.LIST, FontAwesome.Icon.faw_th_list);
        menuItemIcons.put(EventsAdapter.Appearance.TABLE, FontAwesome.Icon.faw_align_justify);

        menuItemNames.put(EventsAdapter.Appearance.TILE, getString(R.string.event_item_appearance_tile));
        menuItemNames.put(EventsAdapter.Appearance.LIST, getString(R.string.event_item_appearance_list));
        menuItemNames.put(EventsAdapter.Appearance.TABLE, getString(R.string.event_item_appearance_table));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        btnFilter.setImageDrawable(new IconicsDrawable(getContext())
                .icon(FontAwesome.Icon.faw_filter)
                .colorRes(android.R.color.white).actionBar());
        btnApply.setImageDrawable(new IconicsDrawable(getContext())
                .icon(FontAwesome.Icon.faw_check)
                .colorRes(android.R.color.white).actionBar());

        // The cast requires the layout to declare WABottomSheetBehavior on lay_bottom_toolbar; any
        // other behavior throws ClassCastException here.
        bottomSheetBehavior = (WABottomSheetBehavior) BottomSheetBehavior.from(layBottomToolbar);
        bottomSheetBehavior.setState(WABottomSheetBehavior.STATE_COLLAPSED);
        // Hideable so onScrolledOutOfTop can hide the sheet completely when no filter is set.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setBottomSheetCallback(bottomPagesBehaviorListener);

        // Enum valueOf throws IllegalArgumentException if the saved string is not a current
        // Appearance constant name.
        itemAppearance = EventsAdapter.Appearance.valueOf(App.getInstance().getPreferences().load("prefEventsAppearance", EventsAdapter.Appearance.LIST.name()));

        itemAppearanceAdapter = new ItemAppearanceAdapter();
        // Built once per view and reused; the show listener rebinds the rows so the highlighted
        // row matches the current itemAppearance.
        dialogAppearance = new MaterialDialog.Builder(getContext())
                .title("Appearance")
                .adapter(itemAppearanceAdapter, new LinearLayoutManager(getContext()))
                .showListener(dialog -> itemAppearanceAdapter.notifyDataSetChanged())
                .build();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a client the list, filters and listeners are left unset; onResume makes the same
        // check before touching them.
        if (!checkHasClient()) return;

        // Pull-to-refresh drops only the time filter before reloading, so the newest events load;
        // camera, type and tag choices stay.
        eventsViewWithRefresh.setOnRefreshListener(() -> {
            btnClearTime();
            updateCollapsedView();
            refreshEvents();
            startAutoupdateIfNeed();
        });
        rvEvents.setEmptyView(emptyView);
        rvEvents.setItemAnimator(new DefaultItemAnimator());
        rvEvents.addOnScrollListener(eventsScrollListener);
        // Creates mLayoutManager and eventsAdapter, which the scroll listener, onResume and
        // startAutoupdateIfNeed all dereference, so it must run first.
        setListItemAppearance(itemAppearance);
        fillFiltersOfSources();
        fillFiltersOfEventTypes();
        fillFiltersOfTags();

        // Puts the progress ring and button tint into the idle look; onResume decides whether to
        // start the timer.
        stopAutoupdate();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!checkHasClient()) return;

        setupArrowButton();
        // Refills the adapter from the events manager's cache, so the server is queried here only
        // when the cache yields nothing.
        restoreItems();
        updateCollapsedView();

        if (eventsAdapter.getItemCount() == 0) refreshEvents();
        startAutoupdateIfNeed();
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.menu_events);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any running load and the timer while the fragment is not in the foreground;
        // onResume starts them again as needed.
        refreshingEvents.dispose();
        eventsViewWithRefresh.setRefreshing(false);
        btnUpdateEvents.setEnabled(true);
        stopAutoupdate();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_events, menu);
        menuAppearance = menu.findItem(R.id.menu_events_appearance);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // menuAppearance comes from onCreateOptionsMenu, which runs before this, so the item
        // already exists when its icon and title are refreshed.
        menuAppearance.setIcon(makeIcon(itemAppearance));
        menuAppearance.setTitle(menuItemNames.get(itemAppearance));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        EventsAdapter.Appearance prevItemAppearance = itemAppearance;
        // Only the appearance item is handled; returning false lets other menu items reach other
        // handlers.
        if (item.getItemId() == R.id.menu_events_appearance) {
            showAppearanceChooserDialog();
            return true;
        }
        return false;
    }

    private void showAppearanceChooserDialog() {
        dialogAppearance.show();
    }

    /**
     * White icon at size_sx, used for both the toolbar item and the dialog rows.
     */
    private IconicsDrawable makeIcon(EventsAdapter.Appearance appearance) {
        return new IconicsDrawable(getContext())
                .icon(menuItemIcons.get(appearance))
                .color(getResources().getColor(android.R.color.white))
                .sizeRes(R.dimen.size_sx);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onRxEventReceived(RxEvent evt) {
        super.onRxEventReceived(evt);

        // Tag lists or their contents changed, so the tag spinner is rebuilt to show current names
        // and counts.
        if (evt instanceof ServerEvtTagChangedEvent) {
            fillFiltersOfTags();
        }
    }

    @OnClick(R.id.btn_update_events)
    public void btnUpdateEvents() {
        refreshEvents();
    }

    @OnClick(R.id.lay_filters_collapsed)
    public void lay_filters_collapsed() {
        // Tapping the collapsed summary does the same as the filter button.
        btnFilter();
    }

    // Swallows clicks so they don't reach the list under the bottom sheet
    @OnClick(R.id.lay_bottom_toolbar)
    public void layBottomToolbar() {
    }

    @OnClick(R.id.btn_filter)
    public void btnFilter() {
        // Expanding fires bottomPagesBehaviorListener, which swaps the buttons and stops
        // autoupdate.
        bottomSheetBehavior.setState(WABottomSheetBehavior.STATE_EXPANDED);
    }

    @OnClick(R.id.btn_apply)
    public void btnApply() {
        bottomSheetBehavior.setState(WABottomSheetBehavior.STATE_COLLAPSED);

        if (hasFilters()) {
            eventsAdapter.applyFilters(filterSourceIds, filterSourceTypes, filterTags);
            // A filtered load with no time point asks for portions of 300 events; with a time
            // point the current portion size is kept.
            if (filterTime == 0) App.getEventsManager().setPortionSize(300);
            refreshEvents(filterTime);
        } else {
            // No filters: the adapter's filter and items are dropped and the portion size goes
            // back to 20, from which the scroll listener grows it again, then the newest events
            // are loaded.
            eventsAdapter.clearFilter();
            eventsAdapter.clear();
            App.getEventsManager().setPortionSize(20);
            refreshEvents();
        }

        updateCollapsedView();
    }

    @OnLongClick(R.id.btnAutoupdate)
    public boolean btnAutoupdateLongClk(View btn) {
        // Opens the events settings page and consumes the long click so the normal click toggle
        // does not also run.
        SettingsActivity.showPage(getContext(), SettingsActivity.Page.EVENTS);
        return true;
    }

    @OnClick(R.id.btnAutoupdate)
    public void btnAutoupdate() {
        // A disposed timer means autoupdate is off, so the button toggles it. The saved flag is
        // the one startAutoupdateIfNeed and onScrolledToTop read, with true as their default.
        if (eventsAutoupdate.isDisposed()) {
            if (!hasFilters()) startAutoupdate();
            App.getInstance().getPreferences().save("prefEventsAutoupdate", true);
        } else {
            stopAutoupdate();
            App.getInstance().getPreferences().save("prefEventsAutoupdate", false);
        }
    }

    @OnClick(R.id.btnDateSelect)
    public void btnDateSelect() {
        TimePicker.create(getContext(), getString(R.string.choose_time))
                .withListener(date -> {
                    Timber.w("selected date %s", new AxxonNextDateTime(date).toString());
                    // The picked time is only stored here and takes effect on btnApply. Autoupdate
                    // stops and stays off, since filterTime above zero makes hasFilters true and
                    // startAutoupdateIfNeed then refuses to start it.
                    filterTime = date;

                    btnClearTime.setVisibility(View.VISIBLE);

                    DateFormat df = SimpleDateFormat.getDateTimeInstance();
                    tvTime.setText(df.format(new Date(date)));
                    stopAutoupdate();
                })
                .show(getFragmentManager());
    }

    @OnTouch(R.id.layTinter)
    boolean onTinterTouch(View view, MotionEvent event) {
        // Only a touch-down on the tinter while the sheet is expanded is consumed, collapsing it;
        // any other touch returns false and is not handled here.
        if (event.getAction() == MotionEvent.ACTION_DOWN && bottomSheetBehavior.getState() == WABottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(WABottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    @OnClick(R.id.btnClearTime)
    public void btnClearTime() {
        // INVISIBLE rather than GONE keeps the row layout from shifting. Only the stored value is
        // reset; the list reloads on the next apply or refresh.
        btnClearTime.setVisibility(View.INVISIBLE);
        filterTime = 0;
        tvTime.setText(getText(R.string.choose_time));
    }

    @OnClick(R.id.btnClearSource)
    public void btnClearSource() {
        btnClearSource.setVisibility(View.INVISIBLE);
        filterSourceIds.clear();
        // Row 0 is the "nothing selected" prompt of NothingSelectedSpinnerAdapter; selecting it
        // calls the listener with position 0, which hides the clear button again.
        spSource.setSelection(0);
    }

    @OnClick(R.id.btnClearType)
    public void btnClearType() {
        btnClearType.setVisibility(View.INVISIBLE);
        filterSourceTypes.clear();
        spType.setSelection(0);
    }

    @OnClick(R.id.btnClearTag)
    public void btnClearTag() {
        btnClearTag.setVisibility(View.INVISIBLE);
        filterTags.clear();
        spTag.setSelection(0);
    }

    /**
     * Drives paging at the bottom of the list and autoupdate at its top, from the positions
     * reported by mLayoutManager.
     */
    private RecyclerView.OnScrollListener eventsScrollListener = new RecyclerView.OnScrollListener() {
        // Last positions acted on, -1 before the first scroll, so the same bottom item or the same
        // first item does not trigger its action twice.
        int currentLastVisible = -1;
        int currentFirstVisible = -1;

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // Scrolling is ignored while a load runs, because starting another through loadEvents
            // would dispose the running one.
            if (!refreshingEvents.isDisposed()) return;

            int lastVisibleItemPosition = mLayoutManager.getLastVisibleItemPosition();
            int firstVisibleItemPosition = mLayoutManager.getFirstVisibleItemPosition(true);

            // Each new arrival at the last item grows the portion by half before the next portion
            // is asked for: 20, 30, 45, then 67, since the int cast drops the .5 of 67.5.
            if (lastVisibleItemPosition == eventsAdapter.getItemCount() - 1 && currentLastVisible != lastVisibleItemPosition) {
                Timber.d("домотали до низа списка: %d", lastVisibleItemPosition);
                currentLastVisible = lastVisibleItemPosition;
                App.getEventsManager().setPortionSize((int) (App.getEventsManager().getPortionSize() * 1.5f));
                evensListNextPortion();
            }

            // -1 means no first visible item; positions 0 and 1 both count as being at the top,
            // the same test startAutoupdateIfNeed uses.
            if (firstVisibleItemPosition != -1 && currentFirstVisible != firstVisibleItemPosition) {
                currentFirstVisible = firstVisibleItemPosition;
                if (firstVisibleItemPosition <= 1) {
                    onScrolledToTop();
                } else {
                    onScrolledOutOfTop();
                }
            }
        }

        private void onScrolledToTop() {
            // Autoupdate is on by default when the flag was never saved.
            boolean autoupdateSetting = App.getInstance().getPreferences().load("prefEventsAutoupdate", true);
            if (!hasFilters() && autoupdateSetting)
                startAutoupdate();
            bottomSheetBehavior.setState(WABottomSheetBehavior.STATE_COLLAPSED);
        }

        private void onScrolledOutOfTop() {
            stopAutoupdate();
            // With filters the sheet stays collapsed so their summary stays visible; without, it
            // hides entirely.
            if (hasFilters()) bottomSheetBehavior.setState(WABottomSheetBehavior.STATE_COLLAPSED);
            else bottomSheetBehavior.setState(WABottomSheetBehavior.STATE_HIDDEN);
        }
    };

    /**
     * Loads the newest events and scrolls to the top when the load subscribes.
     */
    private void refreshEvents() {
        loadEvents(App.getEventsManager()
                .refresh()
                .doOnSubscribe(disposable -> rvEvents.scrollToPosition(0))
        );
    }

    /**
     * Loads events up to the given millisecond timestamp, also scrolling to the top on subscribe.
     */
    private void refreshEvents(long timestamp) {
        loadEvents(App.getEventsManager()
                .refreshToTime(timestamp)
                .doOnSubscribe(disposable -> rvEvents.scrollToPosition(0))
        );
    }

    /**
     * Asks for the next portion without scrolling, so the user stays near the bottom where paging
     * was triggered.
     */
    private void evensListNextPortion() {
        loadEvents(App.getEventsManager().nextPortion());
    }

    private void loadEvents(Observable<AlarmEvent> eventsSrc) {
        // Before setListItemAppearance has run there is no adapter to fill, so the call does
        // nothing.
        if (eventsViewWithRefresh == null || eventsAdapter == null) return;

        // Only one load at a time: the previous subscription is disposed, so its result never
        // reaches the adapter.
        refreshingEvents.dispose();
        compositeDisposable.delete(refreshingEvents);
        final Disposable[] upstream = {Disposables.disposed()};
        // The whole stream is gathered into one list, so the adapter gets a single setItems per
        // load and nothing shows until the source completes.
        refreshingEvents = eventsSrc.toList().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    Timber.d("refresh events started");

                    btnUpdateEvents.setEnabled(false);
                    eventsViewWithRefresh.setRefreshing(true);
                    // Tracked by the base class's compositeDisposable alongside refreshingEvents
                    // itself.
                    compositeDisposable.add(disposable);
                    upstream[0] = disposable;
                })
                .doFinally(() -> compositeDisposable.delete(upstream[0]))
                .subscribe(events -> {
                            Timber.d("refresh events finished");
                            eventsViewWithRefresh.setRefreshing(false);
                            btnUpdateEvents.setEnabled(true);
                            // setItems replaces the adapter's content with the collected list.
                            eventsAdapter.setItems(events);
                        },
                        err -> {
                            Timber.e(err, "refresh events error");
                            eventsViewWithRefresh.setRefreshing(false);
                            // On error the spinner stops and the button comes back, and the items
                            // already shown are kept.
                            btnUpdateEvents.setEnabled(true);
                        });
        compositeDisposable.add(refreshingEvents);
    }

    private void fillFiltersOfSources() {
        // Spinner row n shows camera n - 1, because row 0 is the prompt added by
        // NothingSelectedSpinnerAdapter.
        List<String> sources = Stream.of(getAllCameras()).map(cam -> cam.name).toList();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), dropout_item_res_id, sources);
        NothingSelectedSpinnerAdapter nothingSelectedSourceAdapter = new NothingSelectedSpinnerAdapter(
                spinnerArrayAdapter,
                R.layout.contact_spinner_row_nothing_selected,
                getString(R.string.events_promt_choose_source),
                getContext());

        spSource.setAdapter(nothingSelectedSourceAdapter);
        spSource.setOnItemSelectedListener(new SimpleSpinnerListener((parent, view, position, id) -> {
            // Selecting the prompt row hides the clear button but leaves filterSourceIds as it is;
            // only btnClearSource empties it.
            if (position > 0) {
                filterSourceIds.clear();
                // getAllCameras is read again at selection time, so the index maps correctly only
                // while it returns cameras in the same order: row 3 gives camera index 2. The list
                // is cleared first, so at most one camera is filtered.
                filterSourceIds.add(getAllCameras().get(position - 1).id);
                btnClearSource.setVisibility(View.VISIBLE);
            } else {
                btnClearSource.setVisibility(View.INVISIBLE);
            }
        }));
    }

    private void fillFiltersOfEventTypes() {
        // AxxonNext servers list grouped type containers; any other kind lists every
        // IntellectEventType with a translated title.
        ServerKind serverKind = App.getClient().serverKind();
        AxxonNextEventSmartType eventTypes = new AxxonNextEventSmartType(getContext());

        List<String> eventTypesTitles =
                serverKind.equals(ServerKind.AxxonNext)
                        ? Stream.of(eventTypes.containers).map(c -> c.name).toList()
                        : Stream.of(IntellectEventType.values()).map(t -> StringUtils.translateAlarmEventTitle(serverKind, t.name(), getResources())).toList();

        ArrayAdapter<String> spinnerEventTypesAdapter = new ArrayAdapter<String>(getContext(), dropout_item_res_id, eventTypesTitles);
        NothingSelectedSpinnerAdapter nothingSelectedEventTypesAdapter = new NothingSelectedSpinnerAdapter(
                spinnerEventTypesAdapter,
                R.layout.contact_spinner_row_nothing_selected,
                getString(R.string.events_promt_choose_type),
                getContext());

        spType.setAdapter(nothingSelectedEventTypesAdapter);
        spType.setOnItemSelectedListener(new SimpleSpinnerListener((parent, view, position, id) -> {
            // As with the other spinners, choosing the prompt row leaves the chosen types in place
            // until btnClearType runs.
            btnClearType.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);

            if (position > 0) {
                if (serverKind.equals(ServerKind.AxxonNext)) {
                    // One AxxonNext row puts the names of all event types in its container into
                    // filterSourceTypes, and the container name becomes the summary label.
                    AxxonNextEventSmartType.Container cnt = eventTypes.containers.get(position - 1);
                    filterSourceTypeLabel = cnt.name;
                    filterSourceTypes.clear();
                    filterSourceTypes.addAll(Stream.of(cnt.eventTypes).map(Enum::name).toList());
                } else {
                    // Intellect rows map one to one onto IntellectEventType.values(), offset by
                    // the prompt row.
                    IntellectEventType evtType = IntellectEventType.values()[position - 1];
                    filterSourceTypes.clear();
                    filterSourceTypes.add(evtType.name());
                    filterSourceTypeLabel = StringUtils.translateAlarmEventTitle(ServerKind.Intellect, evtType.name(), getResources());
                }
            }
        }));
    }

    private void fillFiltersOfTags() {
        // Tag lists come from the local database; each title adds its event count, so a list named
        // Night with four events shows as "Night (4)".
        List<String> evtsLists = App.getDB().getEventsLists();

        List<String> tagTitles = Stream.of(evtsLists).map(tag -> String.format("%s (%d)", tag, App.getDB().getEventsFromList(tag).size())).toList();

        ArrayAdapter<String> spinnerTagsAdapter = new ArrayAdapter<String>(getContext(), dropout_item_res_id, tagTitles);
        NothingSelectedSpinnerAdapter nothingSelectedTagAdapter = new NothingSelectedSpinnerAdapter(
                spinnerTagsAdapter,
                R.layout.contact_spinner_row_nothing_selected,
                getString(R.string.events_promt_choose_tag),
                getContext());

        spTag.setAdapter(nothingSelectedTagAdapter);
        spTag.setOnItemSelectedListener(new SimpleSpinnerListener((parent, view, position, id) -> {
            if (position > 0) {
                filterTags.clear();
                // evtsLists is captured when the spinner is filled, so row indexes stay aligned
                // with the titles until the next rebuild on ServerEvtTagChangedEvent.
                filterTags.add(evtsLists.get(position - 1));
                btnClearTag.setVisibility(View.VISIBLE);
            } else {
                btnClearTag.setVisibility(View.INVISIBLE);
            }
        }));
    }

    private void showDetails(AlarmEvent evt) {
        // A click on a position with no event item opens nothing.
        if (evt == null) return;
        EventDetailFragment detailFragment = EventDetailFragment.create(evt);
        detailFragment.show(getActivity().getSupportFragmentManager(), "EventDetailFragment");
    }

    private void startAutoupdateIfNeed() {
        // Starts only if the list is empty or its first visible position is 0 or 1, no filter is
        // set, and the saved flag (default true) allows it.
        boolean hasEvents = eventsAdapter.getItemCount() > 0;
        boolean scrolledToTop = mLayoutManager.getFirstVisibleItemPosition(true) <= 1;
        boolean canStartAutoupdate = !hasEvents || scrolledToTop;
        boolean autoupdateSetting = App.getInstance().getPreferences().load("prefEventsAutoupdate", true);
        if (!hasFilters() && canStartAutoupdate && autoupdateSetting)
            startAutoupdate();
    }

    private void startAutoupdate() {
        // Any running timer is disposed first, so at most one countdown exists.
        stopAutoupdate();

        int autoupdatePeriodSec = App.getInstance().getPreferences().load("prefEventsAutoupdateInterval", Prefs.defaultEventsAutoupdateInterval);
        // Ticks each second. Ticks during a load are filtered out, so the countdown pauses while
        // refreshingEvents is live. Each passed tick lowers the ring by one, and buffer emits once
        // per autoupdatePeriodSec passed ticks, which resets the ring and refreshes. With a period
        // of 10 the maximum is 9, the ring counts 8, 7 and so on, and the tenth counted tick
        // reloads.
        final Disposable[] upstream = {Disposables.disposed()};
        eventsAutoupdate = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(f -> f % cpbAutoupdate.getMaximum())
                .filter(v -> refreshingEvents.isDisposed())
                .doOnNext(v -> {
                    Timber.d("progress %.0f", cpbAutoupdate.getProgress() - 1.0f);
                    cpbAutoupdate.setProgress(cpbAutoupdate.getProgress() - 1.0f);
                })
                .buffer(autoupdatePeriodSec)
                .doOnDispose(() -> Timber.d("stop EventList Autoupdate"))
                .doOnSubscribe(s -> {
                    Timber.d("start EventList Autoupdate, period = %d sec", autoupdatePeriodSec);
                    cpbAutoupdate.setMaximum(autoupdatePeriodSec - 1);
                    cpbAutoupdate.setProgress(cpbAutoupdate.getMaximum());
                    // Primary tint and full opacity mark autoupdate as on; stopAutoupdate restores
                    // gray and 0.7 alpha.
                    btnAutoupdate.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    layAutoupdate.setAlpha(1f);
                    compositeDisposable.add(s);
                    upstream[0] = s;
                })
                .doFinally(() -> compositeDisposable.delete(upstream[0]))
                .subscribe(
                        v -> {
                            cpbAutoupdate.setProgress(cpbAutoupdate.getMaximum());
                            refreshEvents();
                        },
                        Timber::e
                );
    }

    private void stopAutoupdate() {
        eventsAutoupdate.dispose();
        // An empty ring marks autoupdate as off.
        cpbAutoupdate.setProgress(0);
        btnAutoupdate.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.darker_gray)));
        layAutoupdate.setAlpha(0.7f);
    }

    private void updateCollapsedView() {
        // Builds the collapsed-sheet summary from brace codes such as {faw_clock_o}, which
        // IconicsTextView draws as icons. A time plus a tag gives "{faw_clock_o}  <date>,
        // {faw-tag}  Night ".
        if (hasFilters()) {
            StringBuilder trunc = new StringBuilder();
            List<String> details = new ArrayList<>();
            if (filterTime > 0) {
                details.add(String.format("%s  %s", "{faw_clock_o}", SimpleDateFormat.getDateTimeInstance().format(new Date(filterTime))));
            }
            if (!filterSourceIds.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String id : filterSourceIds)
                    sb.append(StringUtils.translateCameraName(App.getClient().cameraById(id).name, getResources()) + " ");
                details.add(String.format("%s  %s", "{faw_video_camera}", sb));
            }
            if (!filterSourceTypes.isEmpty()) {
                details.add(String.format("%s  %s", "{faw_bell_o}", filterSourceTypeLabel));
            }
            if (!filterTags.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String tag : filterTags) sb.append(tag + " ");
                details.add(String.format("%s  %s", "{faw-tag}", sb));
            }
            for (int i = 0; i < details.size(); i++) {
                trunc.append(details.get(i));
                // The comma goes only between parts, never after the last one.
                if (details.size() > 1 && i != details.size() - 1) trunc.append(", ");
            }
            tvFilterBrief.setText(trunc.toString());
        } else
            tvFilterBrief.setText(R.string.filter_not_set);
    }

    private boolean hasFilters() {
        // Any single active filter counts, including a time with nothing else.
        return filterTime > 0 || !filterSourceIds.isEmpty() || !filterSourceTypes.isEmpty() || !filterTags.isEmpty();
    }

    private void setListItemAppearance(EventsAdapter.Appearance appearance) {
        // On the first call from onViewCreated the options menu may not exist yet, so the icon
        // update is skipped; onPrepareOptionsMenu sets it later.
        if (menuAppearance != null) {
            menuAppearance.setIcon(makeIcon(itemAppearance));
            menuAppearance.setTitle(menuItemNames.get(itemAppearance));
        }

        if (appearance.equals(EventsAdapter.Appearance.TILE)) {
            // Tile mode fits as many columns as the screen width allows for size_mx items,
            // rounded; list and table use one column.
            int spanCount = Math.round(getScreenColumns(R.dimen.size_mx));
            mLayoutManager = new StickyHeaderGridLayoutManager(spanCount);
        } else {
            mLayoutManager = new StickyHeaderGridLayoutManager(1);
        }
        mLayoutManager.setHeaderBottomOverlapMargin(getResources().getDimensionPixelSize(R.dimen.shadow_size));
        // A new adapter is made each time, so the old items go; restoreItems below refills it from
        // the cache.
        eventsAdapter = new EventsAdapter(itemAppearance);
        eventsAdapter.setItemLsr(new SimpleOnItemListener() {
            @Override
            public void onClk(int pos) {
                AlarmEvent evt = eventsAdapter.getItem(pos);
                showDetails(evt);
            }
        });

        rvEvents.setLayoutManager(mLayoutManager);
        rvEvents.setAdapter(eventsAdapter);
        restoreItems();
    }

    @SuppressLint("CheckResult")
    private void restoreItems() {
        // Without a client or adapter there is no cache to read.
        if (!App.hasClient() || eventsAdapter == null) return;

        // blockingGet waits on the calling thread, here the main thread, until the cached events
        // have all been emitted.
        List<AlarmEvent> cachedEvents = App.getEventsManager().getCachedEvents().toList().blockingGet();
        Timber.d("restoring event items list. Count: %d", cachedEvents.size());
        if (!cachedEvents.isEmpty()) {
            eventsAdapter.setItems(cachedEvents);
            // The adapter may be new, so the current filters are applied again to the restored
            // items.
            if (hasFilters())
                eventsAdapter.applyFilters(filterSourceIds, filterSourceTypes, filterTags);
        }
    }

    /**
     * Keeps the filter and apply buttons, and autoupdate, in step with the sheet's state and slide
     * position.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomPagesBehaviorListener = new BottomSheetBehavior.BottomSheetCallback() {
        AccelerateInterpolator accIntr = new AccelerateInterpolator();

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            switch (newState) {
                case WABottomSheetBehavior.STATE_EXPANDED:
                    btnFilter.setVisibility(View.GONE);
                    btnApply.setVisibility(View.VISIBLE);
                    stopAutoupdate();
                    break;
                case WABottomSheetBehavior.STATE_COLLAPSED:
                    btnFilter.setVisibility(View.VISIBLE);
                    btnApply.setVisibility(View.GONE);
                    startAutoupdateIfNeed();
                    break;
                case WABottomSheetBehavior.STATE_DRAGGING:
                // While dragging or settling both buttons stay visible and onSlide crossfades
                // their alpha.
                case WABottomSheetBehavior.STATE_SETTLING:
                    btnFilter.setVisibility(View.VISIBLE);
                    btnApply.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // slideOffset runs from 0 collapsed to 1 expanded. The tinter reaches half opacity,
            // and the accelerate interpolator squares the offset so the apply button and expanded
            // filters show late: at 0.5 they are at 0.25 while the filter button is at 0.5.
            layTinter.setAlpha(slideOffset / 2);
            btnApply.setAlpha(accIntr.getInterpolation(slideOffset));
            btnFilter.setAlpha(1 - slideOffset);
            lay_filters_expanded.setAlpha(accIntr.getInterpolation(slideOffset));
            lay_filters_collapsed.setAlpha(1 - slideOffset);
        }
    };

    /**
     * One row per Appearance constant, in declaration order, for the chooser dialog.
     */
    private class ItemAppearanceAdapter extends RecyclerView.Adapter<ItemAppearanceViewHolder> {

        @Override
        public ItemAppearanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemAppearanceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_event_list_item_appearance, null));
        }

        @Override
        public void onBindViewHolder(ItemAppearanceViewHolder holder, int position) {
            holder.bind(EventsAdapter.Appearance.values()[position]);
        }

        @Override
        public int getItemCount() {
            return EventsAdapter.Appearance.values().length;
        }
    }

    /**
     * A dialog row: icon and name of one appearance, drawn in the accent color when it is the
     * current one.
     */
    public class ItemAppearanceViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.icvIcon) IconicsImageView icvIcon;
        @BindView(R.id.tvName) TextView tvName;
        @BindView(R.id.root) View root;

        int defaultTextColor;
        int highlightedColor;

        ItemAppearanceViewHolder(View rootView) {
            super(rootView);
            ButterKnife.bind(this, rootView);
            // The layout's own text color is captured before any highlight, so non-current rows
            // can be reset to it on rebinding.
            defaultTextColor = tvName.getCurrentTextColor();
            highlightedColor = getResources().getColor(R.color.colorAccent);
        }

        void bind(EventsAdapter.Appearance itemAppearance) {
            icvIcon.setIcon(makeIcon(itemAppearance));
            tvName.setText(menuItemNames.get(itemAppearance));
            tvName.setTextColor(itemAppearance == EventsFragment.this.itemAppearance ? highlightedColor : defaultTextColor);
            // Picking a row hides the dialog, stores and saves the choice, re-highlights the rows
            // and rebuilds the list with the new layout manager and adapter.
            root.setOnClickListener(v -> {
                dialogAppearance.hide();
                EventsFragment.this.itemAppearance = itemAppearance;
                itemAppearanceAdapter.notifyDataSetChanged();
                App.getInstance().getPreferences().save("prefEventsAppearance", EventsFragment.this.itemAppearance.name());
                setListItemAppearance(EventsFragment.this.itemAppearance);
            });
        }
    }

    /**
     * Wraps an item-click lambda as a spinner selection listener so the filter code can pass
     * lambdas; clearing a selection does nothing.
     */
    private class SimpleSpinnerListener implements AdapterView.OnItemSelectedListener {
        AdapterView.OnItemClickListener onItemClickListener;

        public SimpleSpinnerListener(AdapterView.OnItemClickListener l){
            onItemClickListener = l;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Also called for programmatic selections, such as setSelection(0) from the clear
            // buttons, so the lambdas must handle position 0.
            onItemClickListener.onItemClick(parent, view, position, id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
