/*
 * Shows a server's statistics, with each of four parts loaded by its own Rx request whenever the
 * fragment resumes or the user swipes to refresh. Web-server counters fill four fixed tiles, and
 * camera online states fill one tile that can open a per-camera dialog. Hardware statistics add
 * one tile per host, and license keys come from the cloud client. All views are bound in
 * onCreateView, so the refresh listener and every request depend on those fields being set. Host
 * and license tiles go into containers that are cleared when their request is subscribed, and the
 * loaded host names are posted on the app's event bus.
 */
package com.pelrafen.an.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.BuildConfig;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.CamerasStateAdapter;
import com.pelrafen.an.api.axxonnext.AxxonCloudClient;
import com.pelrafen.an.events.HostsLoadedEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.CameraStateItem;
import com.pelrafen.an.model.OnlineState;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.axxonnext.HardwareStatistic;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.view.StatisticsItem;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ServerStatisticSummaryTab extends BaseFragment {

    /**
     * The first four tiles are fixed views filled only by refreshCommonInfo; itemCameras is filled
     * only by refreshCamerasState.
     */
    @BindView(R.id.iiTime) StatisticsItem itemTime;
    @BindView(R.id.iiRequests) StatisticsItem itemRequests;
    @BindView(R.id.iiStreams) StatisticsItem itemStreams;
    @BindView(R.id.iiData) StatisticsItem itemData;
    @BindView(R.id.iiCamerasState) StatisticsItem itemCameras;
    /**
     * Container for one tile per host, created at runtime by addHardwareStatisticWidget or by the
     * hardware error handler.
     */
    @BindView(R.id.layDomainItems) ViewGroup layDomainItems;
    @BindView(R.id.tvDomainsTitle) TextView tvDomainsTitle;
    /**
     * Container for one tile per license key, hidden until at least one key arrives.
     */
    @BindView(R.id.layLicenseItems) ViewGroup layLicenseItems;
    @BindView(R.id.tvLicenseTitle) TextView tvLicenseTitle;
    @BindView(R.id.events_refresh) SwipeRefreshLayout eventsViewWithRefresh;


    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay even
     * though newInstance is the normal entry point.
     */
    public ServerStatisticSummaryTab(){}

    public static ServerStatisticSummaryTab newInstance() {
        ServerStatisticSummaryTab fragment = new ServerStatisticSummaryTab();
        // The screen is reported to analytics when the instance is created, before it is attached
        // or shown.
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_server_stat_summary_tab, container, false);
        // The binder is kept in the inherited unbinder field so the bound views can be released
        // later.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A swipe runs the same refresh as onResume.
        eventsViewWithRefresh.setOnRefreshListener( () -> this.refresh());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("CheckResult")
    private void refresh(){
        // Without a client none of the four requests is started, so every tile keeps its current
        // content.
        if(!App.hasClient())
            return;

        // The four requests run independently and may finish in any order; only the hardware
        // request drives the swipe spinner.
        refreshCommonInfo();
        refreshCamerasState();
        refreshHardware();
        refreshLicense();
    }

    @SuppressLint("CheckResult")
    private void refreshHardware(){
        // Hardware statistics arrive as one item per host; each item becomes a tile, then the host
        // names are gathered into one list for the event bus.
        App.getClient()
                .statistics()
                .hardware()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::addHardwareStatisticWidget)
                .map(model -> model.name)
                .toList()
                .doOnSubscribe(disposable -> {
                    // The disposable is handed to unsubscribeOnPause, and old host tiles are
                    // removed before any new ones arrive, so a repeat refresh does not duplicate
                    // them.
                    unsubscribeOnPause(disposable);
                    eventsViewWithRefresh.setRefreshing(true);
                    layDomainItems.removeAllViews();
                    tvDomainsTitle.setVisibility(View.GONE);
                })
                .subscribe(names -> {
                    eventsViewWithRefresh.setRefreshing(false);
                    tvDomainsTitle.setVisibility(View.VISIBLE);
                    // An empty list means no hosts were reported, so no HostsLoadedEvent is
                    // posted.
                    if(!names.isEmpty()) {
                        App.getRxEventBus().post(new HostsLoadedEvent(names));
                    }
                }, error -> {
                    Timber.e(error, "error loading hardware statistics");
                    toast(R.string.error_loading_statistics_hardware);
                    eventsViewWithRefresh.setRefreshing(false);
                    // On failure a warning tile with the error message is appended after any host
                    // tiles already added before the error.
                    StatisticsItem item = new StatisticsItem(getContext());
                    item.setTitle("⚠");
                    item.setIcon(getString(R.string.gmd_error_outline));
                    item.setContent(error.getMessage());
                    layDomainItems.addView(item);
                });
    }

    @SuppressLint("CheckResult")
    private void refreshCamerasState() {

        // The tile shows a loading text and is marked obsolete until the states arrive.
        itemCameras.setContent(getString(R.string.loading));
        itemCameras.markObsolete();
        App.getClient()
                .camerasState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::unsubscribeOnPause)
                .subscribe(states -> {
                    Timber.d("feix received camera states: %d", states.size());
                    Stream.of(states.entrySet()).forEach(state -> Timber.d("feix \t\tcamera %s state is %s", state.getKey(), state.getValue().name()));
                    // For example, 5 cameras with 3 online show the count 5 with "3"; with all 5
                    // online the count is shown with the "all" string instead.
                    long onlineDevices = Stream.of(states.values()).filter(i -> i == OnlineState.Online).count();
                    int devicesCount = states.size();
                    itemCameras.setContent(String.format(getString(R.string.cameras_count),
                            states.size(),
                            onlineDevices == devicesCount ?
                                    getString(R.string.all) :
                                    String.valueOf(onlineDevices)));
                    // The per-camera dialog is offered only when at least one camera is not
                    // online; otherwise an older listener is cleared.
                    if (onlineDevices != devicesCount) {
                        itemCameras.setOnClickListener(v -> displayCamerasStatDialog(states));
                    } else {
                        itemCameras.setOnClickListener(null);
                    }
                }, error -> {
                    Timber.e(error, "error loading cameras state");
                    toast(R.string.error_loading_statistics_cameras);
                    // On error the click listener is removed too, so an earlier state map cannot
                    // be reopened.
                    itemCameras.setContent(getString(R.string.unknown_network_error));
                    itemCameras.setOnClickListener(null);
                });
    }

    @SuppressLint("CheckResult")
    private void refreshCommonInfo()
    {
        // The tiles are marked obsolete before the request; on error nothing resets them and only
        // the toast signals the failure.
        itemTime.markObsolete();
        itemRequests.markObsolete();
        itemStreams.markObsolete();
        itemData.markObsolete();
        App.getClient()
                .statistics()
                .webserver()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::unsubscribeOnPause)
                .subscribe(stat -> {
                    // The totals and the per-second rate both come from the outgoing byte
                    // counters, made readable by StringUtils.readableFileSize.
                    String totalRecieved = StringUtils.readableFileSize(stat.bytesOut);
                    String speedTx = StringUtils.readableFileSize(stat.bytesOutPerSecond);
                    String dateServer = DateFormat.format("yyyy.MM.dd HH:mm.ss", stat.getTime().getDateUtc()).toString();
                    String uptime = StringUtils.formatSecondsToHHMMSS(getContext(), stat.uptime);

                    itemTime.setContent(String.format("%s\n%s %s", dateServer, getString(R.string.uptime),  uptime));
                    // For example, requests 1200 and requestsPerSecond 3 give "1200" on one line
                    // and "3/" plus the seconds label on the next.
                    itemRequests.setContent(String.format("%d\n%d/%s", stat.requests, stat.requestsPerSecond, getString(R.string.server_statistics_tab_sec)));
                    itemStreams.setContent(String.valueOf(stat.streams));
                    itemData.setContent(String.format("%s\n%s/%s", totalRecieved, speedTx, getString(R.string.server_statistics_tab_sec)));
                }, error -> {
                    Timber.e(error, "error loading webserver statistics");
                    toast(R.string.error_loading_statistics_base);
                });
    }

    @SuppressLint("CheckResult")
    private void refreshLicense(){

        // Licenses are only requested for servers whose id is at or above the cloud id offset
        long serverId = App.getClient().serverInfo().getId();
        if(serverId < AxxonCloudClient.idOffset)
            return;
        // The offset is removed and the rest is cast to int for the cloud request, so an id of
        // offset + 42 requests keys for 42.
        serverId -= AxxonCloudClient.idOffset;

        App.getCloudClient()
                .domains()
                .getKeys((int) serverId)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapObservable(keys -> Observable.fromIterable(keys.licenses))
                .doOnSubscribe(disposable -> {
                    // Unlike the other requests, this disposable goes into compositeDisposable
                    // rather than through unsubscribeOnPause.
                    compositeDisposable.add(disposable);
                    layLicenseItems.setVisibility(View.GONE);
                    layLicenseItems.removeAllViews();
                })
                .subscribe(
                        key -> {
                            // With no licenses this handler never runs, so the container stays
                            // hidden after being cleared.
                            tvLicenseTitle.setVisibility(View.VISIBLE);
                            layLicenseItems.setVisibility(View.VISIBLE);
                            StatisticsItem item = new StatisticsItem(getContext());
                            item.setTitle(key.name);

                            StringBuilder stringBuilder = new StringBuilder();
                            // An "ok" status shows one icon, any other non-null status shows
                            // another, and a null status leaves the tile without an icon.
                            if(key.domainLicenseStatus != null){
                                if(key.domainLicenseStatus.equals("ok"))
                                    item.setIcon(getString(R.string.gmd_assignment_turned_in));
                                else
                                    item.setIcon(getString(R.string.gmd_assignment_late));
                            }
                            if(key.productName != null){
                                stringBuilder.append(getString(R.string.license_product_name));
                                stringBuilder.append(": ").append(BuildConfig.SERVER_NAME_AXXONNEXT).append(" ").append(key.productName).append("\n");
                            }
                            if(key.syncStatus != null) {
                                stringBuilder.append(getString(R.string.license_sync_satus));
                                stringBuilder.append(": ").append(key.syncStatus).append("\n");
                            }
                            AxxonNextDateTime validFrom = key.getValidFrom();
                            if(validFrom != null) {
                                stringBuilder.append(getString(R.string.license_valid_from));
                                stringBuilder.append(": ");
                                // A date whose getDateUtc is 1 or less is printed as the unknown
                                // string instead of a local date; the two dates below follow the
                                // same rule.
                                if(validFrom.getDateUtc() > 1)
                                    stringBuilder.append(validFrom.toLocalDateString());
                                else
                                    stringBuilder.append(getString(R.string.unknown));
                                stringBuilder.append("\n");
                            }

                            AxxonNextDateTime createTime = key.getCreateTime();
                            if(key.getCreateTime() != null) {
                                stringBuilder.append(getString(R.string.license_create_time));
                                stringBuilder.append(": ");
                                if(createTime.getDateUtc() > 1)
                                    stringBuilder.append(createTime.toLocalDateString());
                                else
                                    stringBuilder.append(getString(R.string.unknown));
                                stringBuilder.append("\n");
                            }

                            AxxonNextDateTime validateDate = key.getValidateDate();
                            if(validateDate != null) {
                                stringBuilder.append(getString(R.string.license_validate_time))
                                        .append(": ");
                                if(validateDate.getDateUtc() > 1)
                                    stringBuilder.append(validateDate.toLocalDateString());
                                else
                                    stringBuilder.append(getString(R.string.unknown));
                                stringBuilder.append("\n");
                            }


                            // Each part ends with a newline, so trimming removes the last one.
                            item.setContent(stringBuilder.toString().trim());
                            layLicenseItems.addView(item);
                        },
                        Timber::e);

    }


    private void displayCamerasStatDialog(Map<String, OnlineState> states){
        // Each camera id is joined to the client's camera list for its name; the items are then
        // sorted by state in the enum's natural order.
        List<CameraStateItem> camerasState = Stream.of(states.entrySet())
                .map(item -> {
                    Camera camera = App.getClient().cameraById(item.getKey());
                    // Ids the client cannot resolve to a camera give null and are dropped by
                    // withoutNulls, so the dialog may list fewer cameras than the tile counts.
                    if(camera == null)
                        return null;
                    CameraStateItem result = new CameraStateItem();
                    result.id = item.getKey();
                    result.state = item.getValue();
                    result.name = camera.name;
                    return result;
                })
                .withoutNulls()
                .sortBy(value -> value.state)
                .toList();

        CamerasStateAdapter adapter = new CamerasStateAdapter(camerasState);
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The dialog holds only the list; the false argument keeps material-dialogs from wrapping
        // the custom view in a scroll view.
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .customView(recyclerView, false)
                .build();
        dialog.show();
    }

    /**
     * Builds one host tile: network and CPU percentages, then one line for each drive with its
     * capacity and free space, then the names of drives that report no sizes.
     */
    private void addHardwareStatisticWidget(HardwareStatistic model){
        StatisticsItem item = new StatisticsItem(getContext());
        item.setTitle(model.name);
        item.setIcon(getString(R.string.gmd_computer));

        double netMaxUsage = 0;
        double totalCPU = 0;
        try {
            // A decimal comma is turned into a point, so "12,5" parses as 12.5; if the first parse
            // fails, both values stay at 0.
            netMaxUsage = Double.parseDouble(model.netMaxUsage.replace(',','.'));
            totalCPU = Double.parseDouble(model.totalCPU.replace(',','.'));
        }catch (NumberFormatException e){
            Timber.e("error on parse stat items");
        }

        StringBuilder resultContent = new StringBuilder();

        resultContent
                .append(getString(R.string.server_statistics_tab_network))
                .append(" ")
                .append(String.format("%.1f%%", netMaxUsage))
                .append("\n");

        resultContent
                .append(getString(R.string.server_statistics_tab_cpu))
                .append(" ")
                .append(String.format("%.1f%%", totalCPU));

        // Drives reporting zero capacity and zero free space are listed separately
        List<String> wrongDiskNames = new ArrayList<>();
        for(HardwareStatistic.Drive drive: model.drives)
        {
            if(drive.capacity == 0 && drive.freeSpace == 0)
            {
                // These drives get no size line; their names are appended together after all other
                // drives.
                wrongDiskNames.add(drive.name);
                continue;
            }
            String totalSpace = StringUtils.readableFileSize(drive.capacity);
            String freeSpace  = StringUtils.readableFileSize(drive.freeSpace);
            // Each drive adds a line such as the name, tabs, the readable capacity, a
            // tab-separated slash, the readable free space and the free label.
            resultContent
                    .append("\n")
                    .append(drive.name)
                    .append("\t\t")
                    .append(totalSpace)
                    .append("\t/\t")
                    .append(freeSpace)
                    .append(" ")
                    .append(getString(R.string.server_statistics_tab_free));
        }

        if(!wrongDiskNames.isEmpty())
        {
            resultContent.append("\n").append(getString(R.string.empty_drives)).append(" ");
            for(String name: wrongDiskNames) resultContent.append(name).append(" ");
        }
        item.setContent(resultContent.toString());
        layDomainItems.addView(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a full refresh, so returning to the screen reloads all four parts.
        refresh();
    }


}
