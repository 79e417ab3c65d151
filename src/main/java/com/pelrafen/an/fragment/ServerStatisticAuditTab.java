/*
 * Shows a server's audit journal for a chosen host, time range and set of event types. The filters
 * sit in a bottom sheet. Opening it shows the apply button and dims the list; applying collapses
 * it and calls refresh. refresh builds a query, fetches events from the client, sorts them newest
 * first and hands them to Adapter. AuditEventVH then turns each event's numeric type into a name
 * from the same eventNames list that the filter chips use. The host list arrives through a
 * HostsLoadedEvent, and that event also triggers the first load.
 */
package com.pelrafen.an.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.events.HostsLoadedEvent;
import com.pelrafen.an.model.axxonnext.AuditEvent;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.rx.events.RxEvent;
import com.pelrafen.an.util.TimePicker;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.pelrafen.an.view.TagGroup;
import com.pelrafen.an.view.WABottomSheetBehavior;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ServerStatisticAuditTab extends BaseFragment {

    static public ServerStatisticAuditTab newInstance() {
        ServerStatisticAuditTab fragment = new ServerStatisticAuditTab();

        // The screen-shown report happens on creation, before the fragment is attached or
        // displayed.
        App.getAnalytics().screenShown(fragment);

        return fragment;
    }

    private WABottomSheetBehavior bottomSheetBehavior;

    private List<String> hosts;
    private List<String> eventNames;

    private String host;
    /**
     * These defaults are replaced in onCreate, so the first query always covers a finite window.
     */
    private long beginTime = AxxonNextDateTime.DistantPast.getDateUtc();
    private long endTime = AxxonNextDateTime.DistantFuture.getDateUtc();

    @BindView(R.id.spHost)
    Spinner spHost;

    @BindView(R.id.layFabs)
    ViewGroup layFabs;

    @OnClick(R.id.layBottomToolbar)
    public void layBottomToolbar() {
    }

    @BindView(R.id.btn_filter)
    FloatingActionButton btnFilter;

    @BindView(R.id.events_refresh)
    SwipeRefreshLayout eventsViewWithRefresh;

    @BindView(R.id.rvJournal)
    RecyclerViewEmptySupport rvJournal;

    @BindView(R.id.lay_bottom_sheet)
    ViewGroup layBottomSheet;

    @BindView(R.id.lay_filters_expanded)
    ViewGroup lay_filters_expanded;

    @BindView(R.id.lay_filters_collapsed)
    ViewGroup lay_filters_collapsed;

    @BindView(R.id.tvTime1)
    TextView tvTimeBegin;

    @BindView(R.id.tvTime2)
    TextView tvTimeEnd;

    @BindView(R.id.tvFilterBrief)
    TextView tvFilterBrief;

    @BindView(R.id.btn_apply)
    FloatingActionButton btnApply;

    @BindView(R.id.layEventTypes)
    TagGroup chipsEventTypes;

    @BindView(R.id.layTinter)
    View layTinter;

    /**
     * Created with the fragment rather than the view, so the loaded items stay here while the view
     * is rebuilt.
     */
    Adapter adapter = new Adapter();

    @BindView(R.id.empty_view)
    ViewGroup layEmptyView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The array order matters: an event type number is an index into it, both when filtering
        // in refresh and when naming rows in AuditEventVH.
        String eventNames[] = getResources().getStringArray(R.array.audit_event_names);
        this.eventNames = Arrays.asList(eventNames);
        Calendar c = Calendar.getInstance();
        endTime = c.getTimeInMillis();
        // The default window runs from ten days before now up to now.
        c.add(Calendar.DATE, -10);
        beginTime = c.getTimeInMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_server_stat_audit_tab, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvJournal.setLayoutManager(new LinearLayoutManager(getContext()));
        rvJournal.setEmptyView(layEmptyView);
        rvJournal.setAdapter(adapter);

        btnFilter.setImageDrawable(
                new IconicsDrawable(getContext())
                        .icon(FontAwesome.Icon.faw_filter)
                        .colorRes(android.R.color.white)
                        .actionBar()
        );

        btnApply.setImageDrawable(
                new IconicsDrawable(getContext())
                        .icon(FontAwesome.Icon.faw_check)
                        .colorRes(android.R.color.white)
                        .actionBar()
        );

        // The cast throws ClassCastException unless the layout attaches a WABottomSheetBehavior to
        // the sheet.
        bottomSheetBehavior = (WABottomSheetBehavior) BottomSheetBehavior.from(layBottomSheet);
        // The sheet starts collapsed and cannot be hidden, so the collapsed filter summary stays
        // reachable.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setBottomSheetCallback(bottomPagesBehaviorListener);

        // Pull-to-refresh moves only the end of the range up to now; a begin time the user picked
        // is kept.
        eventsViewWithRefresh.setOnRefreshListener(() -> {
            endTime = Calendar.getInstance().getTimeInMillis();
            tvTimeEnd.setText(readableTime(endTime));
            refresh();
        });

        tvTimeBegin.setText(readableTime(beginTime));
        tvTimeEnd.setText(readableTime(endTime));

        setupChips();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts as an already disposed handle, so dispose calls are harmless before the first load.
     */
    private Disposable refreshing = Disposables.disposed();

    @Override
    public void onPause() {
        super.onPause();
        // Stops any load in flight, so no result arrives for a paused screen.
        refreshing.dispose();
    }

    @Override
    public void onRxEventReceived(RxEvent event) {
        if (event instanceof HostsLoadedEvent) {
            this.hosts = ((HostsLoadedEvent) event).getHosts();

            // Each event replaces the spinner's adapter with the new host list.
            spHost.setAdapter(new ArrayAdapter<String>(
                    getContext(), android.R.layout.simple_spinner_dropdown_item, hosts));

            // Loads only while the list is empty, so later host updates do not overwrite results
            // that are already shown.
            if (adapter.getItemCount() == 0) {
                refresh();
            }
        }
    }

    private BottomSheetBehavior.BottomSheetCallback bottomPagesBehaviorListener = new BottomSheetBehavior.BottomSheetCallback() {

        AccelerateInterpolator accIntr = new AccelerateInterpolator();

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Hidden is not handled because setHideable(false) keeps the sheet from reaching that
            // state.
            switch (newState) {
                case BottomSheetBehavior.STATE_DRAGGING:
                case BottomSheetBehavior.STATE_SETTLING: {
                    btnFilter.setVisibility(View.VISIBLE);
                    btnApply.setVisibility(View.VISIBLE);
                    break;
                }
                case BottomSheetBehavior.STATE_EXPANDED: {
                    btnFilter.setVisibility(View.GONE);
                    btnApply.setVisibility(View.VISIBLE);
                    break;
                }
                case BottomSheetBehavior.STATE_COLLAPSED: {
                    btnFilter.setVisibility(View.VISIBLE);
                    btnApply.setVisibility(View.GONE);
                    break;
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // slideOffset runs from 0 when collapsed to 1 when expanded. At 0.5 the tint alpha is
            // 0.25 and the filter button is at 0.5, while the apply button and expanded filters
            // are at 0.25, since the default AccelerateInterpolator squares its input.
            layTinter.setAlpha(slideOffset / 2);
            btnApply.setAlpha(accIntr.getInterpolation(slideOffset));
            btnFilter.setAlpha(1 - slideOffset);
            lay_filters_expanded.setAlpha(accIntr.getInterpolation(slideOffset));
            lay_filters_collapsed.setAlpha(1 - slideOffset);
        }
    };

    /**
     * Tapping the collapsed summary opens the sheet the same way the filter button does.
     */
    @OnClick(R.id.lay_filters_collapsed)
    public void lay_filters_collapsed() {
        btnFilter();
    }

    @OnClick(R.id.btn_filter)
    public void btnFilter() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @OnClick(R.id.btn_apply)
    public void btnApply() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        refresh();
    }

    @OnClick(R.id.tvTime1)
    public void btnBeginDateSelect() {
        TimePicker.create(getContext(), getString(R.string.date_from))
                .withListener(d -> {
                    beginTime = d;
                    tvTimeBegin.setText(readableTime(beginTime));

                    Timber.w("selected date %s", new AxxonNextDateTime(beginTime).toString());
                })
                .show(getFragmentManager());
    }

    @OnClick(R.id.tvTime2)
    public void btnEndnDateSelect() {
        TimePicker.create(getContext(), getString(R.string.date_to))
                .withListener(d -> {
                    endTime = d;
                    tvTimeEnd.setText(readableTime(endTime));

                    Timber.w("selected date %s", new AxxonNextDateTime(endTime).toString());
                })
                .show(getFragmentManager());
    }

    @OnClick(R.id.addTags)
    public void btnAddTag() {
        new MaterialDialog.Builder(getContext())
                .items(this.eventNames)
                .itemsCallback((dialog1, view, which, text) -> {
                    chipsEventTypes.appendTag(text);
                })
                .title(getString(R.string.events_promt_choose_type))
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .build()
                .show();
    }

    @OnTouch(R.id.layTinter)
    boolean onTinterTouch(View v, MotionEvent ev) {
        // Only a touch-down on the tint while the sheet is expanded is consumed, and it closes the
        // sheet. Any other touch returns false so that it is not taken.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }
        }
        return false;
    }

    private void setupChips() {
        // Chips start empty on each view creation, which means no type filter is applied.
        chipsEventTypes.setTags(Collections.emptyList());
        chipsEventTypes.setSuggestions(eventNames);

        // Tapping a chip removes it.
        chipsEventTypes.setOnTagClickListener(s -> {
            chipsEventTypes.deleteTag(s);
        });

        chipsEventTypes.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {

            @Override
            public void onAppend(TagGroup tagGroup, String tag) {
            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag) {
            }

        });
    }

    /**
     * Builds a comma-separated list of the chip indices into eventNames. For chips at indices 0
     * and 2 the loop yields "0,2," and the last comma is then dropped, giving "0,2". With no chips
     * the string is empty. A chip text not found in eventNames contributes -1.
     */
    private void refresh() {
        StringBuilder sb = new StringBuilder();

        for (String eventName : chipsEventTypes.getTags()) {
            sb.append(eventNames.indexOf(eventName));
            sb.append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        // Nothing to load until the spinner has a selected host.
        if (spHost.getSelectedItem() == null) {
            // The spinner is turned off here because pull-to-refresh turned it on before this
            // method ran.
            eventsViewWithRefresh.setRefreshing(false);
            return;
        }
        this.host = spHost.getSelectedItem().toString();
        // Cancels any earlier load, so an older result cannot replace a newer one.
        refreshing.dispose();
        refreshing = App.getClient()
                .statistics()
                .audit(host, beginTime, endTime, sb.toString())
                .filter(e -> e.eventType >= 0)
                // newest first
                .toSortedList((o1, o2) -> {
                    // Sorts on each event's UTC time.
                    long l1 = o1.getTime().getDateUtc();
                    long l2 = o2.getTime().getDateUtc();
                    // The comparison is negated. For l1 = 5 and l2 = 9 the inner value is -1, so
                    // the result is 1 and o1 goes after o2, which puts later times first.
                    return -((l1 < l2) ? -1 : ((l1 == l2) ? 0 : 1));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((d) -> {
                    // This runs on subscription, before the network result arrives, so the loading
                    // state appears at once.
                    eventsViewWithRefresh.setRefreshing(true);
                    tvFilterBrief.setText(getString(R.string.loading));

                    unsubscribeOnPause(d);
                })
                .subscribe(events -> {
                    Timber.d("loaded %d items", events.size());

                    tvFilterBrief.setText(events.isEmpty() ? getString(R.string.nothing_filtered)
                            : String.format(getString(R.string.loaded_n_events), events.size()));

                    // Events reaching the adapter were filtered to eventType >= 0, which keeps
                    // AuditEventVH.bind from using a negative index.
                    adapter.setItems(events);
                    eventsViewWithRefresh.setRefreshing(false);
                }, e -> {
                    Timber.e("error loading server audit");
                    tvFilterBrief.setText(R.string.unknown_network_error);
                    eventsViewWithRefresh.setRefreshing(false);

                });

    }

    /**
     * Formats a millisecond timestamp in the device's time zone as year.month.day
     * hour:minute.second, for both the range labels and each row.
     */
    private String readableTime(long dateUtc) {
        return DateFormat.format("yyyy.MM.dd HH:mm.ss", dateUtc).toString();
    }

    class Adapter extends RecyclerView.Adapter<AuditEventVH> {

        List<AuditEvent> items = new ArrayList<>();

        public Adapter() {

        }

        /**
         * Copies into the adapter's own list, so later changes to the caller's list do not affect
         * what is displayed.
         */
        public void setItems(List<AuditEvent> items) {
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public AuditEventVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_audit_list_item, null);
            return new AuditEventVH(view);
        }

        @Override
        public void onBindViewHolder(AuditEventVH viewHolder, int position) {
            viewHolder.bind(this.items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    class AuditEventVH extends RecyclerView.ViewHolder {

        @BindView(R.id.tvTitle)
        TextView tvTitle;

        @BindView(R.id.tvTime)
        TextView tvTime;

        @BindView(R.id.tvContent)
        TextView tvContent;

        public AuditEventVH(View inflate) {
            super(inflate);
            ButterKnife.bind(this, inflate);
        }

        public void bind(AuditEvent e) {
            String timeTxt = readableTime(e.getTime().getDateUtc());
            // Known types show their name from eventNames; a type beyond the end of that list
            // shows as its plain number.
            if (e.eventType < eventNames.size()) {
                tvTitle.setText(eventNames.get(e.eventType));
            } else {
                tvTitle.setText(String.valueOf(e.eventType));
            }
            tvTime.setText(timeTxt);

            // Events without data hide the content line; recycled rows need the else branch so an
            // earlier row's content does not stay visible.
            if (e.data != null) {
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(e.data.toString());
            } else {
                tvContent.setVisibility(View.GONE);
            }

        }

    }

}
