/*
 * Shows the saved and cloud servers in a sticky-header grid and drives the cloud login status
 * panel. It can also count down to reconnect to the most recently seen server, and exports the
 * connection settings to a share intent. The cloud panel is driven by checkCloudAuthorisation,
 * which moves setLoginViewState through INPROGRESS to SUCCESS or FAILED. On success it calls
 * updateCloudServersList, which stores the cloud servers in the database and rebuilds the adapter
 * through updateServerList. Adapter callbacks and bus events keep the database, the adapter and
 * the wearable config in step, and the autoconnect disposable is shared between the countdown and
 * any user click that cancels it.
 */
package com.pelrafen.an.fragment;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.App;
import com.pelrafen.an.QrScannerActivity;
import com.pelrafen.an.R;
import com.pelrafen.an.SettingsActivity;
import com.pelrafen.an.adapter.ServerListAdapter;
import com.pelrafen.an.adapter.ViewHolders.ServerInfoViewHolder;
import com.pelrafen.an.events.AddServerEvent;
import com.pelrafen.an.events.ChangeServerEvent;
import com.pelrafen.an.events.ConnectToServerEvent;
import com.pelrafen.an.events.ConnectionStateChangedEvent;
import com.pelrafen.an.events.RemoveServerEvent;
import com.pelrafen.an.events.ShowArrowOrHamburgerEvent;
import com.pelrafen.an.events.ShowLoginFragmentEvent;
import com.pelrafen.an.events.ShowToolbarIconEvent;
import com.pelrafen.an.events.SubtitleEvent;
import com.pelrafen.an.fragment.dialog.QRShareDialog;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.axxonnext.cloud.LoginProvider;
import com.pelrafen.an.rx.events.RxEvent;
import com.pelrafen.an.util.ConfigImporter;
import com.pelrafen.an.util.DeviceHelpers;
import com.pelrafen.an.util.NameHelper;
import com.pelrafen.an.view.RecyclerViewEmptySupport;
import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.squareup.otto.Subscribe;
import com.squareup.phrase.Phrase;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ServerListFragment extends BaseFragment {
    /**
     * Static, so once an autoconnect countdown has started it is never offered again while this
     * class stays loaded, even when new fragment instances are created.
     */
    private static boolean autoconnectFlag = true;

    /**
     * Starts out already disposed, so the click handlers and onDismissed can call dispose() before
     * any timer was ever subscribed. It holds first the one-second search and later the five-tick
     * countdown.
     */
    private Disposable autoconnect = Disposables.disposed();
    /**
     * Holds the running authorisation check so onPause can stop it; like autoconnect it starts out
     * already disposed.
     */
    private Disposable cloudAuthCheking = Disposables.disposed();

    @BindView(R.id.serverList)
    RecyclerViewEmptySupport serverListView;
    @BindView(R.id.empty_view)
    LinearLayout empty_view;
    @BindView(R.id.fab)
    ImageButton fab;

    @BindView(R.id.layCloudStatus)
    ViewGroup layCloudStatus;
    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;
    @BindView(R.id.ivCloud)
    ImageView ivCloud;
    @BindView(R.id.pbCloudLoginWaiter)
    ProgressBar pbCloudLoginWaiter;
    @BindView(R.id.tvCloudTitle)
    TextView tvCloudTitle;
    @BindView(R.id.tvCloudSubtitle)
    TextView tvCloudSubtitle;
    @BindView(R.id.ivAvatarBadge)
    IconicsImageView ivAvatarBadge;
    @BindView(R.id.layRefresh)
    SwipeRefreshLayout layRefresh;

    private ServerListAdapter serverListAdapter;

    /**
     * Set only from the Snackbar callback's onShown, so the Cancel action can dismiss the
     * countdown snackbar that is currently shown.
     */
    private Snackbar snackbar;
    private MenuItem menuItemShare;

    /**
     * The three visual states of the cloud status panel that setLoginViewState renders; INPROGRESS
     * is set on subscribe, and the other two come from the authorisation result.
     */
    private enum CloudLoginStatus {
        SUCCESS, INPROGRESS, FAILED
    }

    /**
     * Analytics records the screen as shown when the instance is created, not when it becomes
     * visible.
     */
    public static ServerListFragment newInstance() {
        ServerListFragment fragment = new ServerListFragment();
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The column count is clamped to at least one, so a screen narrower than
        // min_interface_width still gets a single-column grid instead of zero columns.
        int columns = (int) Math.max(1f, getScreenColumns(R.dimen.min_interface_width));

        StickyHeaderGridLayoutManager layoutManager = new StickyHeaderGridLayoutManager(columns);

        // The adapter reports clicks, long clicks, deletes and QR-share requests back through
        // serverListAdapterLstnr, which is declared further down.
        serverListAdapter = new ServerListAdapter(serverListAdapterLstnr);

        serverListView.setHasFixedSize(true);
        serverListView.setLayoutManager(layoutManager);
        serverListView.setItemAnimator(new DefaultItemAnimator());
        // RecyclerViewEmptySupport shows empty_view in place of the list whenever the adapter has
        // no items.
        serverListView.setEmptyView(empty_view);

        serverListView.setAdapter(serverListAdapter);

        fab.setOnClickListener(v -> {
            Timber.d("fab click");
            ServerInfoFragment.newInstance().show(getActivity());
        });

        // Asks for the options menu to be rebuilt, so onCreateOptionsMenu runs again and creates a
        // fresh export file for the share intent.
        getActivity().invalidateOptionsMenu();

        // Runs on every view creation, but autoconnectFlag and the autoconnect preference decide
        // whether a countdown actually starts.
        autoconnectToLastConnectedServer();

        // Pull-to-refresh only reloads the cloud server list; it does not repeat the authorisation
        // check, so it relies on checkCloudAuthorisation having enabled layRefresh.
        layRefresh.setOnRefreshListener(() ->
                updateCloudServersList().doOnSubscribe(d -> {
                    layRefresh.setRefreshing(true);
                    compositeDisposable.add(d); // добавим данную подписку в compositeDisposable
                }).subscribe((list, e) -> {
                    layRefresh.setRefreshing(false);
                }));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // putOptional is used so formatting does not fail if the pattern has no {cloud} key;
        // setLoginViewState later uses put for the same string.
        tvCloudTitle.setText(Phrase.from(getString(R.string.cloud_no_authorisation))
                .putOptional("cloud", getString(R.string.cloud_name))
                .format().toString());

        layCloudStatus.setVisibility(View.VISIBLE);

        // Runs after the views are bound, because every state of setLoginViewState writes to the
        // bound cloud panel views.
        checkCloudAuthorisation();
    }

    private void checkCloudAuthorisation() {
        // The check marks the panel INPROGRESS on subscribe and then SUCCESS or FAILED from the
        // boolean result; an error from the check itself is drawn as FAILED too. A true result
        // chains into loading the cloud servers, so on success the subscriber fires only after
        // both steps finish.
        cloudAuthCheking.dispose();
        cloudAuthCheking = App.getCloudClient()
                .checkAuthorisation()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((r, e) -> {
                    Timber.d("cloud auth status is %b", r);
                })
                .doOnSuccess(r -> setLoginViewState(r ? CloudLoginStatus.SUCCESS : CloudLoginStatus.FAILED))
                .doOnError(e -> setLoginViewState(CloudLoginStatus.FAILED))
                .flatMap(r -> {
                    // A false result clears the stored cloud servers and then throws. The throw
                    // sits below doOnError, so it does not redraw the panel, which doOnSuccess has
                    // already set to FAILED, and it reaches the subscriber, which disables
                    // refresh.
                    if (!r) {
                        App.getDB().setCloudServers(Collections.emptyList());
                        throw new AuthenticatorException();
                    }
                    // An error here from loading servers is logged inside updateCloudServersList
                    // and reaches the error callback, which leaves layRefresh enabled or disabled
                    // as it was.
                    return updateCloudServersList();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> {
                    setLoginViewState(CloudLoginStatus.INPROGRESS);
                })
                .subscribe(r -> {
                            layRefresh.setEnabled(true); // если подписаны то разрешим рефрешеть видимо успешно
                        },
                        e -> {
                            if (e instanceof AuthenticatorException) { // если авторизоваться не удалось , то не позволим рефрешить список облака
                                Timber.e("coud authentification failed");
                                layRefresh.setEnabled(false);
                            }
                        });

    }

    /**
     * Returns a cold Single: nothing is fetched until it is subscribed. On success it stores the
     * list as the cloud servers and rebuilds the whole adapter from the database on the main
     * thread, and failures are only logged before being passed on.
     */
    private Single<List<Server>> updateCloudServersList() {
        return App.getCloudClient().domains()
                .getServers()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(list -> {
                    Timber.d("coud servers loaded");
                    App.getDB().setCloudServers(list);
                    // Reloads every server from the database, not only the cloud ones, so the
                    // adapter shows local and cloud servers together.
                    updateServerList();
                })
                .doOnError(e -> {
                    Timber.e(e, "error load cloudServers");
                });
    }




    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list on each resume, so changes made on other screens while this one was
        // paused are picked up.
        updateServerList();

        // updateServerList has just called this too, so on a first start two demo timers can be
        // scheduled.
        showDemoAnimationIfNeed();

        // Toolbar events are posted only for a fragment that has arguments and is marked visible
        // to the user. A connected client supplies the back-arrow state from ARG_IN_BACK_STACK and
        // its server version as the subtitle.
        if (getArguments() != null && getUserVisibleHint()) {
            boolean hasClient = App.hasClient();
            if (hasClient) {
                postEvent(new ShowArrowOrHamburgerEvent(getArguments().getBoolean("ARG_IN_BACK_STACK")));
                postEvent(new SubtitleEvent(NameHelper.translateServerName(App.getClient().serverInfo().getServerVersionForDisplay())));
            } else { // клиента нет - нет информации о сервере
                postEvent(new ShowToolbarIconEvent(false));
                postEvent(new SubtitleEvent(""));
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the authorisation check is stopped here; the autoconnect and demo subscriptions are
        // managed elsewhere.
        cloudAuthCheking.dispose();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_server_list, menu);

        menuItemShare = menu.findItem(R.id.menu_share);

        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItemShare);
        // The share intent is built when the menu is created, so the export file in the cache
        // directory is rewritten each time the menu is inflated.
        shareActionProvider.setShareIntent(getEmailIntent());

        // Selecting a share target only logs and counts the export in analytics.
        shareActionProvider.setOnShareTargetSelectedListener((source, intent) -> {
            Timber.d("shareActionProvider.setVisibilityListener: %s", source.toString());
            App.getAnalytics().configExport();
            return false;
        });

        shareActionProvider.setVisibilityListener(isVisible ->
                Timber.d("shareActionProvider.setVisibilityListener: %b", isVisible));

        MenuItem item = menu.findItem(R.id.menu_settings);
        if (item != null && isFragmentAlive()) {
            // Attaching an intent to the item lets default menu handling open SettingsActivity, so
            // onOptionsItemSelected has no branch for it.
            item.setIntent(new Intent(getContext(), SettingsActivity.class));
        }

        menu.findItem(R.id.menu_qr_scanner).setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The QR scanner item, which onCreateOptionsMenu forces visible, opens QrScannerActivity
        // and consumes the click; other items go to the base class.
        if (id == R.id.menu_qr_scanner) {
            startActivity(new Intent(getContext(), QrScannerActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isMacroActionsMenuAvailable() {
        // Macro actions need a connected client, so the menu is offered only when App has one.
        return App.hasClient();
    }

    /**
     * Adapter Events
     */
    private ServerListAdapter.OnClickListener serverListAdapterLstnr = new ServerListAdapter.OnClickListener() {

        @Override
        public void onClick(@NonNull Long serverId) {
            // Any tap on a server cancels a pending or running autoconnect, so the user's choice
            // is not overridden by the countdown.
            autoconnect.dispose();
            App.getEventBus().post(new ConnectToServerEvent(serverId));
        }

        @Override
        public void onLongClick(@NonNull Long serverId) {
            autoconnect.dispose();
            Server server = App.getDB().getServerById(serverId);
            // The server is looked up before this check, but nothing is shown once the fragment
            // has lost its view, because the dialog and the snackbar need it.
            if (getView() == null) return;
            // Long press has three outcomes: demo servers offer to hide all demo servers, cloud
            // servers only show a message because they are not edited here, and other servers open
            // the edit dialog for that id.
            if (App.getDB().isDemoServer(server)) {
                new MaterialDialog.Builder(getContext())
                        .content(R.string.demo_server_message)
                        .positiveText(R.string.hide)
                        .onPositive((dialog, which) -> {
                            // Hiding is stored both in preferences and in the database flag, then
                            // the adapter is reloaded straight from the database without the sort
                            // that updateServerList applies.
                            App.getInstance().getPreferences().save("prefShowDemoServers", false);
                            App.getDB().setUseDemoServers(false);
                            serverListAdapter.set(App.getDB().getServers());
                        })
                        .negativeText(android.R.string.cancel)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .build()
                        .show();


            } else if (App.getDB().isCloudServer(server)) {
                Snackbar.make(getView(), R.string.cloud_server_message, Snackbar.LENGTH_SHORT).show();
            } else {
                ServerInfoFragment.newInstance(serverId).show(getActivity());
            }
        }

        @Override
        public void onDelete(Server server, int position) {

            // Demo servers are not deleted; the user is told why and the method stops.
            if (App.getDB().isDemoServer(server) && getView() != null) {
                Snackbar.make(getView(), R.string.demo_server_message, Snackbar.LENGTH_SHORT).show();
                return;
            }

            // The server is deleted from the database first, and RemoveServerEvent then lets
            // onRemoveServerEvent push the new config to the wearable.
            App.getDB().deleteServer(server.getId());
            App.getEventBus().post(new RemoveServerEvent(server.getId()));
            App.getAnalytics().serverChanged(server.toString(), "delet");

            // The original position is kept in the closure, so Undo can put the server back where
            // it was.
            serverListAdapter.remove(server);

            Snackbar.make(getActivity().getWindow().getDecorView().findViewById(R.id.containerCoordinator),
                    Phrase.from(getActivity().getString(R.string.server_removed_message))
                            .put("server_name", server.getName())
                            .format().toString(),
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo_action,
                            v -> {
                                // Undo puts the server back into the adapter and the database.
                                // ChangeServerEvent then makes onChangeServerEvent refresh the row
                                // and resend the wearable config.
                                serverListAdapter.add(server, position);
                                App.getDB().putServer(server);
                                App.getEventBus().post(new ChangeServerEvent(server.getId()));
                            })
                    .show();

        }

        @Override
        public void onShareQR(Long serverId) {
            // Opens a dialog that shares this server's settings as a QR code.
            QRShareDialog.create(serverId).show(getFragmentManager(), "QRShareDialog");
        }
    };

    @Subscribe
    public void onAddServerEvent(AddServerEvent event) {
        // New servers are read back from the database by id, and the list scrolls to wherever the
        // adapter placed the new row.
        Server server = App.getDB().getServerById(event.getServerId());
        serverListAdapter.add(server);
        serverListView.scrollToPosition(serverListAdapter.getItemPosition(server));

        App.getWearSync().sendServerConfig();
        getActivity().invalidateOptionsMenu(); // the share menu exports the settings as they are now
    }

    @Subscribe
    public void onChangeServerEvent(ChangeServerEvent event) {
        Server server = App.getDB().getServerById(event.getServerId());
        // Only the changed row is updated in place; the list is not rebuilt or re-sorted.
        serverListAdapter.update(server);

        App.getWearSync().sendServerConfig();
        getActivity().invalidateOptionsMenu();
    }

    @Subscribe
    public void onRemoveServerEvent(RemoveServerEvent event) {
        // The adapter row was already removed in onDelete, so this handler only resyncs the
        // wearable and the share menu's export.
        App.getWearSync().sendServerConfig();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Cloud status action
     **/

    @OnClick(R.id.layCloudStatus)
    public void onLayCloudStatus() {
        // Tapping the cloud status panel asks the host to show the login screen.
        postEvent(new ShowLoginFragmentEvent(true));
    }

    /**
     * Renders the cloud panel for the given state by toggling the progress bar, avatar and cloud
     * icon and by setting the title and subtitle texts.
     */
    private void setLoginViewState(CloudLoginStatus state) {
        if (CloudLoginStatus.SUCCESS == state) {
            tvCloudTitle.setText(App.getCloudClient().getUsername());
            tvCloudSubtitle.setVisibility(View.VISIBLE);
            // The subtitle names the login provider only when the provider is not the one compared
            // here; that provider gets the plain signed-in message.
            if (App.getCloudClient().getLoginProvider().equals(LoginProvider.AxxonNet)) {
                tvCloudSubtitle.setText(Phrase.from(getString(R.string.loggin_message))
                        .put("cloud", getString(R.string.cloud_name))
                        .format().toString());
            } else {
                tvCloudSubtitle.setText(Phrase.from(getString(R.string.loggin_message_vs_privider))
                        .put("provider", App.getCloudClient().getLoginProvider().toString())
                        .put("cloud", getString(R.string.cloud_name))
                        .format().toString());
            }

            // For the compared provider the static cloud icon is shown at once. For any other
            // provider the progress bar stays up until the avatar download reports success or
            // failure.
            LoginProvider provider = App.getCloudClient().getLoginProvider();
            if (provider == LoginProvider.AxxonNet) {
                pbCloudLoginWaiter.setVisibility(View.GONE);
                ivAvatar.setVisibility(View.GONE);
                ivCloud.setVisibility(View.VISIBLE);
                ivCloud.setImageResource(R.drawable.axxon_cloud);
            } else {
                pbCloudLoginWaiter.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(App.getCloudClient().getAvatarUrl())
                        .into(ivAvatar, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The download finishes later, after the fragment's views may have
                                // been unbound, so the callback touches them only when all three
                                // are still set.
                                if (pbCloudLoginWaiter != null && ivAvatar != null && ivCloud != null) {
                                    pbCloudLoginWaiter.setVisibility(View.GONE);
                                    ivAvatar.setVisibility(View.VISIBLE);
                                    ivCloud.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // On a failed avatar download the panel falls back to the same
                                // cloud icon as the compared provider.
                                if (pbCloudLoginWaiter != null && ivAvatar != null && ivCloud != null) {
                                    pbCloudLoginWaiter.setVisibility(View.GONE);
                                    ivAvatar.setVisibility(View.GONE);
                                    ivCloud.setVisibility(View.VISIBLE);
                                    ivCloud.setImageResource(R.drawable.axxon_cloud);
                                }
                            }
                        });
            }

            // The badge is shown only for providers other than the compared one.
            ivAvatarBadge.setVisibility(provider == LoginProvider.AxxonNet ? View.GONE : View.VISIBLE);
            if (provider != LoginProvider.AxxonNet) {
                MaterialDesignIconic.Icon iconBadge;
                // Each listed provider gets its own brand icon; any other provider falls back to
                // the email icon. The icon is drawn in white.
                switch (provider) {
                    case Google:
                        iconBadge = MaterialDesignIconic.Icon.gmi_google;
                        break;
                    case VKontakte:
                        iconBadge = MaterialDesignIconic.Icon.gmi_vk;
                        break;
                    case Facebook:
                        iconBadge = MaterialDesignIconic.Icon.gmi_facebook_box;
                        break;
                    default:
                        iconBadge = MaterialDesignIconic.Icon.gmi_email;
                }

                ivAvatarBadge.setIcon(new IconicsDrawable(getContext())
                        .icon(iconBadge)
                        .colorRes(android.R.color.white));

            }

        } else if (CloudLoginStatus.FAILED == state) {
            // The FAILED state shows the cloud-off icon, resets the title to the not-authorised
            // message and hides the subtitle.
            pbCloudLoginWaiter.setVisibility(View.GONE);
            ivAvatar.setVisibility(View.GONE);
            ivCloud.setVisibility(View.VISIBLE);
            ivCloud.setImageResource(R.drawable.ic_cloud_off_white_48dp);

            tvCloudTitle.setText(Phrase.from(getString(R.string.cloud_no_authorisation))
                    .put("cloud", getString(R.string.cloud_name))
                    .format().toString());

            tvCloudSubtitle.setVisibility(View.GONE);
        } else if (CloudLoginStatus.INPROGRESS == state) {
            // INPROGRESS shows only the progress bar and a checking subtitle; the avatar and cloud
            // icons stay hidden until a result arrives.
            pbCloudLoginWaiter.setVisibility(View.VISIBLE);
            ivAvatar.setVisibility(View.GONE);
            ivCloud.setVisibility(View.GONE);

            tvCloudTitle.setText(getString(R.string.cloud_name));

            tvCloudSubtitle.setVisibility(View.VISIBLE);
            tvCloudSubtitle.setText(getString(R.string.cloud_authorisation_check));
        }
    }


    /**
     * Reads all servers from the database and sorts them by ascending id before replacing the
     * adapter contents, so for example ids 7, 2, 5 are shown as 2, 5, 7.
     */
    private void updateServerList() {
        List<Server> serverList = App.getDB().getServers();
        Collections.sort(serverList, (s1, s2) -> {
            long lastSeen1 = s1.getId();
            long lastSeen2 = s2.getId();
            return (lastSeen1 < lastSeen2 ? -1 : (lastSeen1 == lastSeen2 ? 0 : 1));
        });
        serverListAdapter.set(serverList);

        // Each rebuild also retries the demo swipe, which stays pending until the first-start
        // preference is cleared.
        showDemoAnimationIfNeed();

        // send color to wearable
        App.getWearSync().sendPrimaryColor(getResources().getColor(R.color.primary_dark));
    }

    /**
     * Autoconnect to last connected server
     */

    private void autoconnectToLastConnectedServer() {
        // Autoconnect needs both the user preference and the static flag, so it happens at most
        // once while the class stays loaded, and only when enabled in settings.
        boolean isAutoconnect = App.getInstance().getPreferences().load("prefAutoconnect", false);
        if (!autoconnectFlag || !isAutoconnect) {
            return;
        }

        // After one second the stored servers are scanned and those with a positive lastSeen are
        // sorted newest first. Servers are skipped while the fragment has no view or is not
        // visible to the user, and the first one left is taken. With no match firstOrError fails
        // and the error is only logged.
        autoconnect = Observable.timer(1, TimeUnit.SECONDS)
                .flatMap(i -> Observable.fromIterable(App.getDB().getServers()))
                .filter(server -> server.getLastSeen() != null && server.getLastSeen() > 0L)
                .sorted((s1, s2) -> s2.getLastSeen().compareTo(s1.getLastSeen()))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(server -> getView() != null && getUserVisibleHint())
                .firstOrError()
                .subscribe(server -> {
                            // The flag is cleared before the snackbar appears, so later fragment
                            // instances will not offer autoconnect again.
                            autoconnectFlag = false;

                            Snackbar.make(getView(), "", Snackbar.LENGTH_INDEFINITE)
                                    .addCallback(new Snackbar.Callback() {
                                        @Override
                                        public void onShown(Snackbar snackbar) {
                                            ServerListFragment.this.snackbar = snackbar; // запомним снекбар, что бы кнопка отмены могла его закрыть

                                            // обратный отсчёт 5 секунд до подключения
                                            autoconnect = Observable.interval(0, 1, TimeUnit.SECONDS)
                                                    .take(5L)
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(i -> {
                                                                // The countdown ticks at 0, 1, 2, 3 and 4 seconds
                                                                // and take(5) stops after the fifth. 5 - i - 1
                                                                // therefore shows 4, 3, 2, 1, 0, and completion
                                                                // follows the tick that shows 0.
                                                                String snakBarText = Phrase.from(getString(R.string.autoconnect_countdown_message))
                                                                        .put("server", server.getName())
                                                                        .put("time", String.valueOf(5L - i - 1))
                                                                        .format().toString();

                                                                // Only the snackbar text changes on each tick; the
                                                                // snackbar itself stays on screen until dismissed.
                                                                snackbar.setText(snakBarText);
                                                            },
                                                            e -> {  // ERROR
                                                                snackbar.dismiss();
                                                                Timber.e("автоконнект не сработал");
                                                            },
                                                            () -> { // COMPLETE

                                                                // On completion the snackbar is closed and the
                                                                // chosen server is connected through the same event
                                                                // a manual tap posts.
                                                                snackbar.dismiss();
                                                                App.getEventBus().post(new ConnectToServerEvent(server.getId()));
                                                            }
                                                    );
                                        }

                                        @Override
                                        public void onDismissed(Snackbar snackbar, int event) {
                                            // Any dismissal, from Cancel, completion or a swipe,
                                            // disposes the countdown held in autoconnect, so
                                            // Cancel stops the connection.
                                            autoconnect.dispose();
                                        }
                                    })
                                    .setAction(android.R.string.cancel, v -> snackbar.dismiss())
                                    .show();
                        },
                        e -> Timber.e(e, "автоконнект не сработал")

                );
    }


    /**
     * Demo Animation
     */

    private void showDemoAnimationIfNeed() {
        // The demo swipe is shown until the first-start preference is set to false, which happens
        // only after it has run.
        boolean isFirstStart = App.getInstance().getPreferences().load("ARG_FIRST_START", true);
        if (!isFirstStart) {
            return;
        }

        // After two seconds the grid's view holder at layout position 1 is fetched. If it is
        // missing or is not a ServerInfoViewHolder, the stream completes without emitting, the
        // preference stays true, and a later call tries again.
        Observable.timer(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(i -> serverListView != null)
                .map(i -> serverListView.findViewHolderForLayoutPosition(1))
                .filter(holder -> holder != null && holder instanceof ServerInfoViewHolder)
                .map(holder -> ((ServerInfoViewHolder) holder).swipeLayout)
                .doOnNext(v -> {
                    // Opens the row's swipe layout to hint that it can be swiped.
                    getActivity().runOnUiThread(() -> v.animatedOpen());
                })
                .delay(500, TimeUnit.MILLISECONDS)
                .doOnNext(v -> {
                    // delay emits on a background scheduler, so the close has to be posted back to
                    // the UI thread.
                    getActivity().runOnUiThread(() -> v.animatedClose());
                })
                .doOnSubscribe(s -> compositeDisposable.add(s))
                .subscribe(v -> {
                            // The preference is cleared only after the open and close have both
                            // run, so the hint is shown once.
                            App.getInstance().getPreferences().save("ARG_FIRST_START", false);
                        },
                        e -> {
                            Timber.e(e, "demoanimation error");
                        }
                );

    }


    /**
     * Export setiings to email
     */
    private Intent getEmailIntent() {
        // Builds an ACTION_SEND intent that carries the exported settings file as a content URI
        // from FileProvider, with the device name appended to the title and subject.
        Intent intent = new Intent(Intent.ACTION_SEND);
        String deviceName = DeviceHelpers.getDeviceName();
        String title = getString(R.string.connection_settings_to) + deviceName;
        File exportedFile = makeExportFile(getContext(), deviceName);

        intent.setType("application/axxonnext+connectionsettings");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.pelrafen.an.contentprovider", exportedFile));
        // The URI permission flags let the receiving app open the file without access to this
        // app's cache directory.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        return intent;
    }

    /**
     * Writes the current local connection settings into a file in the cache directory named after
     * the device and returns that file; it returns null when there is no cache directory.
     */
    private File makeExportFile(Context ctx, String deviceName) {
        // the export file is written to the app cache directory
        File dir = ctx.getCacheDir();
        if (dir == null) {
            return null;
        }

        File file = new File(dir, deviceName + ".connectionSettings");
        // Any earlier export with the same name is deleted first, so the file holds only the
        // current settings.
        if (file.exists()) {
            file.delete();
        }

        try {
            OutputStream output = new FileOutputStream(file);
            // The settings string is encoded with the platform default charset.
            output.write(ConfigImporter.makeLocalString().getBytes());
            output.close();
        } catch (Exception e) {
            // A write failure is only logged; the file is still returned, and it may be missing or
            // partly written.
            Timber.e(e, "OutputStreramToFile exception: %s", e.getMessage());
        }

        return file;
    }

    @Override
    public void onRxEventReceived(@NonNull RxEvent event) {
        super.onRxEventReceived(event);
        // Connection changes reach this fragment as Rx events. Only a restored connection while
        // the fragment is visible starts a new authorisation check.
        if (event instanceof ConnectionStateChangedEvent) {
            ConnectionStateChangedEvent connState = (ConnectionStateChangedEvent) event;
            if (isVisible() && connState.hasConnection()) { // проверка облака должна знать, когда восстановлена связь
                checkCloudAuthorisation();
            }
        }
    }
}
