/*
 * Hosts every screen of the app as fragments swapped into R.id.container, under a toolbar and a
 * side drawer whose account header lists the saved servers. Picking a server (a
 * ConnectToServerEvent) builds a new client, and on success the client is installed app-wide and
 * the drawer is refilled with view modes, the server's layouts and its camera group tree. Drawer
 * clicks and bus events (Otto @Subscribe methods and the Rx bus) pick the next fragment, so most
 * navigation passes through postEvent and back into this class. Launch data from push
 * notifications, a watch, external connection intents and config import is read in onCreate and
 * onResume. Any navigation that needs a server not yet connected is kept in pendingEvent and
 * posted two seconds after the connection succeeds.
 */
package com.pelrafen.an;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.AxxonClientBuilder;
import com.pelrafen.an.api.axxonnext.AxxonCloudClient;
import com.pelrafen.an.api.common.Grouping;
import com.pelrafen.an.api.util.AuthentificationException;
import com.pelrafen.an.api.util.RedirectedException;
import com.pelrafen.an.api.util.WrongServerKindException;
import com.pelrafen.an.events.AddServerEvent;
import com.pelrafen.an.events.ChangeServerEvent;
import com.pelrafen.an.events.ConfigImportedEvent;
import com.pelrafen.an.events.ConnectToServerEvent;
import com.pelrafen.an.events.ConnectionStateChangedEvent;
import com.pelrafen.an.events.DrawerItemSelectedEvent;
import com.pelrafen.an.events.OpenCloudSiteEvent;
import com.pelrafen.an.events.OttoEvent;
import com.pelrafen.an.events.PushNotificationConsumed;
import com.pelrafen.an.events.RemoveServerEvent;
import com.pelrafen.an.events.SetEventFilterEvent;
import com.pelrafen.an.events.ShowArrowOrHamburgerEvent;
import com.pelrafen.an.events.ShowCameraByNameEvent;
import com.pelrafen.an.events.ShowCameraEvent;
import com.pelrafen.an.events.ShowGeoMapEvent;
import com.pelrafen.an.events.ShowLoginFragmentEvent;
import com.pelrafen.an.events.ShowPlanEvent;
import com.pelrafen.an.events.ShowRegisterFragmentEvent;
import com.pelrafen.an.events.ShowServerListEvent;
import com.pelrafen.an.events.ShowToolbarIconEvent;
import com.pelrafen.an.events.SubtitleEvent;
import com.pelrafen.an.events.axxonnext.ShowFaceSearchFragmentEvent;
import com.pelrafen.an.fragment.BaseFragment;
import com.pelrafen.an.fragment.CameraScrollFragment;
import com.pelrafen.an.fragment.CloudAuthFragment;
import com.pelrafen.an.fragment.CloudRegisterFragment;
import com.pelrafen.an.fragment.EventsFragment;
import com.pelrafen.an.fragment.FaceSearchFragment;
import com.pelrafen.an.fragment.FloorPlanFragment;
import com.pelrafen.an.fragment.GeoMapFragment;
import com.pelrafen.an.fragment.MulticamFragment;
import com.pelrafen.an.fragment.ScreenshotsFragment;
import com.pelrafen.an.fragment.ServerListFragment;
import com.pelrafen.an.fragment.ServerStatisticTabs;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.Group;
import com.pelrafen.an.model.Layout;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.push.PushServiceManager;
import com.pelrafen.an.rx.events.RxEvent;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.util.ConfigImporter;
import com.pelrafen.an.util.ConnectivityManager;
import com.pelrafen.an.util.DialogUtils;
import com.pelrafen.an.util.NameHelper;
import com.pelrafen.an.util.PackageUtils;
import com.pelrafen.an.util.Preconditions;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.util.Tracker;
import com.pelrafen.an.view.SwipeLayout;
import com.pelrafen.an.wear.CommandToJump;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.kenumir.materialsettings.storage.StorageInterface;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsTextView;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.util.KeyboardUtil;
import com.mtramin.rxfingerprint.RxFingerprint;
import com.squareup.otto.Subscribe;
import com.squareup.phrase.Phrase;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.jaldenia.debugdrawer.DebugDrawer;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * compositeDisposable, postEvent, toast, showInfo, showError and onRxEventReceived are not
 * declared here and come from BaseActivity; the Rx subscriptions below go into that composite
 * disposable.
 */
public class MainActivity extends BaseActivity {

    /**
     * The cameras item doubles as the default selection. updateDrawerItems re-fires a restored
     * selection only when it lies from 1 up to but not including DRAWER_ITEM_SHOW_ALL_ID (20), so
     * the view-mode ids must stay below 20 to be reopened, while settings (100) and manage
     * accounts (200) are never re-fired.
     */
    private static final long defaultDrawerSelection = 1;
    private static final long DRAWER_ITEM_CAMERAS_ID = defaultDrawerSelection;
    private static final long DRAWER_ITEM_EVENTS = 2;
    private static final long DRAWER_ITEM_GEOMAP_ID = 3;
    private static final long DRAWER_ITEM_MAP_ID = 4;
    private static final long DRAWER_ITEM_FACE_ID = 5;
    private static final long DRAWER_ITEM_SETTINGS_ID = 100;
    private static final long DRAWER_ITEM_PROFILE_MANAGE_ID = 200;
    private static final long DRAWER_ITEM_SHOW_ALL_ID = 20;
    private static final long DRAWER_ITEM_CLOUD_ID = 8;
    private static final long DRAWER_ITEM_SERVER_INFO = 7;
    private static final long DRAWER_ITEM_SCREENSHOTS = 9;
    /**
     * Each child row of showingGroup gets this base plus its index, so the click listener gets the
     * index back by subtraction: the third child is 1000002 and maps to childs().get(2).
     */
    private static final long DRAWER_GROUP_ITEM_FIRST_ID = 1000000;
    /**
     * The "up one level" row takes Integer.MAX_VALUE so it cannot collide with the 1000000-based
     * child ids, whatever the number of children.
     */
    private static final long DRAWER_GROUP_ITEM_UP_ID = Integer.MAX_VALUE;
    private static final long DRAWER_GROUP_ITEM_EMPTY_ID = Integer.MIN_VALUE;

    private Unbinder unbinder;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.search_view) MaterialSearchView searchView;
    @BindView(R.id.connectionStateContainer) ViewGroup connectionStateContainer;
    @BindView(R.id.tvConnectionStateIcon) IconicsTextView tvConnectionStateIcon;
    @BindView(R.id.tvConnectionStateText) IconicsTextView tvConnectionStateText;
    @BindView(R.id.connectionStateBackground) ViewGroup connectionStateBackground;

    // private members
    private AccountHeader headerResult = null;
    private Drawer drawer = null;
    /**
     * Group the user last picked. Its row is drawn selected when the list is rebuilt, and its name
     * feeds the toast and the multicam title.
     */
    private Group clickedGroup = null;
    /**
     * Root of the client's group tree, set in makeGroupItems. Every id lookup (findChildById)
     * starts here, so group events can only be handled after the drawer has loaded it.
     */
    private Group treeGroup = null;
    /**
     * Group whose children are currently listed in the drawer. In show-all mode it is the flat
     * list group from grouping.listGroup() instead of a tree node.
     */
    private Group showingGroup = null;
    /**
     * Cached from the current client so that getAllCamerasOfGroupRecursive can query cameras per
     * group id.
     */
    private Grouping grouping;
    /**
     * True when the toolbar shows the drawer toggle (a root screen), false when it shows the back
     * arrow. onBackPressed uses it to choose between moving the task back and popping the stack.
     */
    private boolean _isHamburger;
    private boolean showAllGroups = false;
    /**
     * Stays at -1 until it is restored from saved state or a successful connection resets it to
     * defaultDrawerSelection.
     */
    private long drawerSelection = -1;
    private boolean drawerInAccountSelectionMode = false;
    private boolean hamburgerOrArrowIconHidden = false;
    private DebugDrawer debugDrawer;
    /**
     * These three start out already disposed, so dispose() can be called on them before the first
     * real subscription without a null check.
     */
    private Disposable connectingToServer = Disposables.disposed();
    private Disposable connectionMonitoring = Disposables.disposed();
    private Disposable configUpdateMonitoring = Disposables.disposed();
    /**
     * Zero is Configuration.ORIENTATION_UNDEFINED. It only becomes non-zero when restored from a
     * saved bundle, which is how onStart tells a first start from a recreation.
     */
    private int lastScreenOrientation = 0;
    /**
     * Set when state is saved and cleared when it is restored. If the same instance stops and
     * starts again without being recreated, the flag stays set and onStart does not re-fire the
     * drawer selection.
     */
    private boolean savedButNotRestored = false;
    /**
     * Tree-mode group id from saved state. makeGroupItems uses it once and then sets it to null.
     */
    private String restoredGroupId;
    /**
     * Navigation event waiting for a connection. The connect success handler posts it after two
     * seconds and clears it.
     */
    private OttoEvent pendingEvent;
    private ConfigImporter configImporter;
    /**
     * Intent that handleImportIntent should hand to the config importer on the next onResume. It
     * is cleared once it has been handed over.
     */
    private Intent importIntent = null;
    /**
     * Theme flag in force when this instance was created. onResume compares it with the current
     * preference to decide whether to restart.
     */
    private boolean lastTheme;
    /**
     * Number of token-refresh retries still allowed for the connection in progress. Each
     * ConnectToServerEvent resets it to 1.
     */
    private int reconnectionAttempts = 1;

    /**
     * Handles clicks on drawer rows. Group and layout rows become DrawerItemSelectedEvents,
     * view-mode rows pick a fragment, settings starts an activity, and cloud opens the browser
     * through an event.
     */
    private Drawer.OnDrawerItemClickListener onDrawerItemClickListener = (view, position, drawerItem) -> {
        Timber.d("drawerItem onItemClick %d", position);
        // Without a connected client no drawer action can work, so the click is ignored and the
        // drawer stays as it is.
        if(App.getClient() == null) return false;
        // The drawer is built with withCloseOnClick(false), so closing it is left to this
        // listener; group clicks turn this off so the user can keep browsing the tree.
        boolean manualCloseDrawer = true;
        BaseFragment f = null;
        // Translated server version, used by MulticamFragment.create as its title.
        final String version = NameHelper.translateServerName(App.getClient().serverInfo().getServerVersionForDisplay());
        Intent i = null;

        // Profile rows belong to the account header listener in configureDrawerHeader, so they are
        // excluded here.
        if (drawerItem instanceof Nameable && !(drawerItem instanceof ProfileDrawerItem)) {
            Nameable title = (Nameable) drawerItem;
            Timber.d("drawerItem onItemClick resId = %d", title.getName().getTextRes());

            // Needs showingGroup because child ids are indexes into its current children; without
            // it a group identifier cannot be resolved.
            if (drawerItem.getTag() == Constants.DrawerItemType.GROUP && showingGroup != null) {
                // clicked group item
                App.getAnalytics().groupItemSelected(title.getName().getText().toString(), "drawer");
                manualCloseDrawer = false;
                if (drawerItem.getIdentifier() == DRAWER_GROUP_ITEM_UP_ID) {
                    clickedGroup = showingGroup.parent();
                    // Group selection goes through the bus so that onDrawerItemSelectedEvent does
                    // the loading, rebuilding and toasts in one place.
                    postEvent(new DrawerItemSelectedEvent(clickedGroup.id(), Constants.DrawerItemType.GROUP));
                } else {
                    // Example: with showingGroup having children [A, B, C], a click on id 1000001
                    // selects B.
                    clickedGroup = showingGroup.childs().get((int) (drawerItem.getIdentifier() - DRAWER_GROUP_ITEM_FIRST_ID));
                    postEvent(new DrawerItemSelectedEvent(clickedGroup.id(), Constants.DrawerItemType.GROUP));
                }

            } else if (drawerItem.getTag() == Constants.DrawerItemType.LAYOUT) {
                App.getAnalytics().layoutItemSelected(title.getName().getText().toString(), "drawer");
                // clicked layout item
                final long id = drawerItem.getIdentifier();
                postEvent(new DrawerItemSelectedEvent(String.valueOf(id), Constants.DrawerItemType.LAYOUT));

            } else if (drawerItem.getIdentifier() == DRAWER_ITEM_CAMERAS_ID) {
                // show multicam
                App.getAnalytics().drawerItemSelected("CAMERAS");
                f = MulticamFragment.create(version);

            } else if (DRAWER_ITEM_MAP_ID == drawerItem.getIdentifier()) {
                App.getAnalytics().drawerItemSelected("FLOOR_PLAN");
                f = FloorPlanFragment.create();

            } else if (DRAWER_ITEM_GEOMAP_ID == drawerItem.getIdentifier()) {
                App.getAnalytics().drawerItemSelected("GEOMAP");
                f = GeoMapFragment.create();

            } else if (DRAWER_ITEM_FACE_ID == drawerItem.getIdentifier()) {
                App.getAnalytics().drawerItemSelected("FACE_SEARCH");
                f = FaceSearchFragment.newInstance();

            } else if (DRAWER_ITEM_EVENTS == drawerItem.getIdentifier()) {
                App.getAnalytics().drawerItemSelected("EVENTS");
                f = EventsFragment.newInstance();

            } else if (DRAWER_ITEM_CLOUD_ID == drawerItem.getIdentifier()) {
                App.getAnalytics().drawerItemSelected("CLOUD");
                // No fragment is set for this row; onOpenCloudSiteEvent opens the cloud site in a
                // browser.
                postEvent(new OpenCloudSiteEvent());

            } else if (DRAWER_ITEM_SERVER_INFO == drawerItem.getIdentifier()) {
                f = ServerStatisticTabs.newInstance();

            } else if (DRAWER_ITEM_SCREENSHOTS == drawerItem.getIdentifier()) {
                App.getAnalytics().drawerItemSelected("SCREENSHOTS");
                f = ScreenshotsFragment.newInstance();

            } else if (DRAWER_ITEM_SETTINGS_ID == drawerItem.getIdentifier()) {
                App.getAnalytics().drawerItemSelected("SETTINGS");
                i =  new Intent(this, SettingsActivity.class);

            }

            // View-mode fragments are shown as roots: showFragment(f, false) clears the back stack
            // and brings back the hamburger icon.
            if (f != null) {
                Timber.d("drawerItem onItemClick f != null");
                showFragment(f, false);
                if(drawer != null) {
                    // Passing false marks the row without calling this listener again, which would
                    // otherwise recurse.
                    drawer.setSelectionAtPosition(position, false);
                }
            }

            // Group clicks normally keep the drawer open for tree browsing. In show-all mode the
            // whole tree is already in one flat list, so the drawer closes there too.
            if ((manualCloseDrawer || showAllGroups) && drawer != null) {
                drawer.closeDrawer();
            }

            // Settings starts only after the drawer has been asked to close, so the drawer is shut
            // when the user comes back.
            if (i != null) {
                startActivity(i);
            }
        }

        // return true if you have consumed the event, false if you have not
        return false;
    };

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and before any view is inflated, or the
        // first layout would use the manifest theme.
        lastTheme = App.getInstance().getPreferences().load("prefUseLightTheme", false);
        setTheme(lastTheme ? R.style.Theme_Light : R.style.Theme_Dark);
        super.onCreate(savedInstanceState);

        boolean useFingerPrint = App.getInstance().getPreferences().load("prefFingerprints", false);
        // The flag arrives as the intent extra "extraFpValidated"; without it the fingerprint gate
        // below applies.
        boolean fpValidated = (getIntent() != null && getIntent().getBooleanExtra(
                "extraFpValidated", false));
        boolean existFingerprints = RxFingerprint.isAvailable(this);
        // With fingerprints enabled and available, an intent not yet marked as validated closes
        // this instance and opens the fingerprint screen. Nothing below runs in that case.
        if(useFingerPrint && !fpValidated && existFingerprints){
            finish();
            Intent i = new Intent(this, ActivityFingerprint.class);
            // Copies all extras, so push, watch or connection data survive the detour through the
            // fingerprint screen.
            i.putExtras(getIntent());
            startActivity(i);
            return;
        }

        // Runs before any view is set up, because an export request answers the caller and
        // finishes this activity.
        handleActionExportConfigCommand(getIntent());

        setContentView(R.layout.activity_main);

        unbinder = ButterKnife.bind(this);

        // set toolbar
        setSupportActionBar(toolbar);

        // The drawer and the account header restore their own state from the same bundle that
        // carries this activity's keys, which are read just below.
        configureDrawer(savedInstanceState);

        if (savedInstanceState != null) {
            restoredGroupId = savedInstanceState.getString("RESTORED_GROUP_ID", null);
            drawerSelection = savedInstanceState.getLong("DRAWER_SELECTION", defaultDrawerSelection);
            drawerInAccountSelectionMode = savedInstanceState.getBoolean("DRAWER_IN_ACCOUNT_SELECTION_MODE", false);
            // Defaults to UNDEFINED, so a bundle without this key is treated like a first start in
            // onStart.
            lastScreenOrientation = savedInstanceState.getInt("LAST_SCREEN_ORIENTATION", Configuration.ORIENTATION_UNDEFINED);
        }

        // The client lives in App and can outlast a recreated activity, so the title is restored
        // from it here.
        if (App.hasClient()) {
            setTitle(App.getClient().serverInfo().getName());
        }

        configImporter = new ConfigImporter();

        // Only a fresh launch shows the server list and queues the launch intent for import; after
        // recreation the fragment manager restores the previous screen.
        if (savedInstanceState == null) {
            handleColdStart();
        }

        Intent intent = getIntent();
        Timber.d("start with intent action %s", intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Timber.d("\t\t extras size %s", extras.size());
            for (String key : extras.keySet()) {
                Timber.d("\t\t\t%s - %s", key, extras.get(key));
            }
        }

        // Starts the banner that reports connectivity changes, then requests the push token.
        startConnectivityMonitoring();
        PushServiceManager.obtentFCMtoken(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Timber.d("jdoe onNewIntent %s", intent.toString());

        // A different intent is queued for the config importer; handing over the current intent
        // again is avoided.
        if(!intent.equals(getIntent())) {
            importIntent = intent;
        }
        // Replacing the activity intent lets the push, watch and connection handlers in onResume
        // see the new extras.
        setIntent(intent);
    }

    /**
     * Drives the banner that reports network loss and return. Only changes between CONNECTED and
     * DISCONNECTED reach the subscriber.
     */
    private void startConnectivityMonitoring(){
        App.connectivityManager().getMonitoringSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(r -> tvConnectionStateText != null && tvConnectionStateIcon != null &&
                        connectionStateBackground != null && connectionStateContainer != null)
                .doOnNext(r -> {
                    // STOPPED only hides the banner; the next filter then drops it, so it never
                    // shows a message.
                    if(ConnectivityManager.State.STOPPED.equals(r) && connectionStateContainer!=null ) {
                        connectionStateContainer.setVisibility(View.GONE);
                    }
                })
                .filter(r -> ConnectivityManager.State.CONNECTED.equals(r) ||
                        ConnectivityManager.State.DISCONNECTED.equals(r))
                .map(r -> r.equals(ConnectivityManager.State.CONNECTED))
                .doOnSubscribe(compositeDisposable::add)
                .subscribe(connected -> {
                    Timber.d("изменилось состояние соединения: %b", connected);
                    String icon = connected ? "{faw-check-circle}" :"{faw-exclamation-triangle}";
                    int text = connected ? R.string.connection_restored : R.string.connection_lost;

                    tvConnectionStateText.setText(getString(text));
                    tvConnectionStateIcon.setText(icon);
                    connectionStateBackground.setBackgroundColor(getResources().getColor(connected ? R.color.green_500 :  R.color.red_700));
                    connectionStateContainer.setVisibility(View.VISIBLE);

                    // Republished on the Rx bus as a boolean so other screens can react to the
                    // same change.
                    App.getRxEventBus().post(new ConnectionStateChangedEvent(connected));

                    // A restored connection shows a green banner that hides after two seconds; a
                    // lost one shows a red banner that stays until the next state change.
                    if(connected) {
                        Observable.timer(2, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .filter(t -> connectionStateContainer != null)
                                .doOnSubscribe(compositeDisposable::add)
                                .subscribe(t -> runOnUiThread(() -> connectionStateContainer.setVisibility(View.GONE)),
                                Timber::d);
                    }
                }, Timber::d);
    }

    /**
     * On a fresh launch the server list is the root screen. The toolbar icon is hidden, so back
     * closes the app, and the watch gets the server config and the demo-server setting.
     */
    private void handleColdStart() {
        // Queues the launch intent so that the first onResume runs handleImportIntent on it.
        importIntent = getIntent();
        showServerList(null);
        hideHamburgerOrArrowIcon();
        App.getWearSync().sendServerConfig();
        App.getWearSync().sendUseDemoServers();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(debugDrawer != null) {
            debugDrawer.onStart();
        }
        // True only when no saved orientation was restored, that is, on a launch without a saved
        // bundle.
        boolean isFirstStart = lastScreenOrientation == Configuration.ORIENTATION_UNDEFINED;
        // Re-firing the saved selection reopens its view-mode fragment. It is skipped after
        // recreation, when the fragment manager already restored the screen, and when this same
        // instance saved state and was not recreated.
        updateDrawerItems(!savedButNotRestored && isFirstStart);
        // Both calls dispose configUpdateMonitoring first, and the second one assigns the polling
        // subscription to it, which onStop disposes.
        subscribeToConfigUpdate();
        scheduleConfigAutoupdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isLightThemeAfterResume = App.getInstance().getPreferences().load("prefUseLightTheme", false);

        // The theme preference changed while another screen was on top: the activity restarts with
        // the same intent and no transition, so the new theme applies from onCreate.
        if(lastTheme != isLightThemeAfterResume) {
            Intent i = getIntent();
            finish();
            startActivity(i);
            overridePendingTransition(0,0);
        }

        // With no server connected, the drawer cannot show anything useful, so it is locked and
        // its icon hidden.
        if(!App.hasClient()) {
            hideHamburgerOrArrowIcon();
            disableDrawer(Gravity.LEFT);
        }

        // The push and connection handlers remove their extras and store the intent again, so a
        // later onResume does not replay them. Import runs after them and the update advice runs
        // last.
        handlePushGotoCommand(getIntent());
        handleWearGotoCommand(getIntent());
        handleConnectionIntent(getIntent());
        handleImportIntent();
        showUpdateAppAdvice();
    }

    @Override
    public void onPause() {
        super.onPause();
        SwipeLayout.resetAll();
        Timber.d("jdoe onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(debugDrawer != null) {
            debugDrawer.onStop();
        }
        // Config polling stops when the screen is hidden; onStart sets it up again.
        configUpdateMonitoring.dispose();
        Timber.d("jdoe onStop");
    }

    @Override
    public void onDestroy() {
        // After unbinding, the bound fields are null, which the connectivity filters check for.
        if(unbinder != null) unbinder.unbind();
        Timber.d("jdoe onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks this instance as saved; onRestoreInstanceState clears the flag.
        savedButNotRestored = true;
        // add the values which need to be saved from the drawer to the bundle
        Bundle bundle = drawer.saveInstanceState(outState);
        // add the values which need to be saved from the accountHeader to the bundle
        boolean isInAccountHeaderSelectionMode = headerResult.isSelectionListShown();
        bundle.putBoolean("DRAWER_IN_ACCOUNT_SELECTION_MODE", isInAccountHeaderSelectionMode);
        bundle = headerResult.saveInstanceState(bundle);
        bundle.putLong("DRAWER_SELECTION", drawer.getCurrentSelection());
        bundle.putInt("LAST_SCREEN_ORIENTATION", this.getScreenOrientation());
        // Only tree mode remembers the listed group; show-all mode always starts again from the
        // list group.
        if(!showAllGroups && showingGroup != null) {
            bundle.putString("RESTORED_GROUP_ID", showingGroup.id());
        }

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Timber.d("jdoe onRestoreInstanceState");

        savedButNotRestored = false;
    }

    @Override
    public void onBackPressed() {
        // Back closes in this order: an open search, then the app when the toolbar icon is hidden
        // (server list on a fresh launch), then an open drawer, then a pushed fragment when the
        // arrow is shown. On a root screen the task only moves to the background.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else if( isHamburgerOrArrowIconHidden() ) {
            finish();
        } else if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (!isHamburger()){
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar arrow behaves like the hardware back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean isHamburger() {
        return _isHamburger;
    }

    /**
     * Shown on pushed screens. The drawer is locked so that a swipe cannot open it while the arrow
     * means "back".
     */
    public void showArrowIcon() {
        if (drawer != null) {
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            _isHamburger = false;
        }
        disableDrawer(Gravity.LEFT);
        hamburgerOrArrowIconHidden = false;
    }

    private void showHamburgerIcon() {
        if (drawer != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            _isHamburger = true;
        }
        enableDrawer(Gravity.LEFT);
        hamburgerOrArrowIconHidden = false;
        // With no client, the hamburger opens the header's server list so that a server can be
        // picked at once.
        if(!App.hasClient()) {
            headerResult.toggleSelectionList(this);
        }
    }

    /**
     * Used while no server is connected: there is no drawer and no arrow, and onBackPressed
     * finishes the activity.
     */
    private void hideHamburgerOrArrowIcon() {
        if (drawer != null) {
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        disableDrawer(Gravity.LEFT);
        hamburgerOrArrowIconHidden = true;
    }

    public boolean isHamburgerOrArrowIconHidden() {
        return hamburgerOrArrowIconHidden;
    }

    /**
     * true gives the root-screen hamburger with an unlocked drawer; false gives the back arrow
     * with a locked drawer.
     */
    public void showHamburger(boolean show) {
        if(show) {
            showHamburgerIcon();
        } else {
            showArrowIcon();
        }
    }

    public void enableDrawer(int gravity) {
        if(this.drawer != null) {
            drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, gravity);
        }
    }

    public void disableDrawer(int gravity) {
        if(this.drawer != null) {
            drawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, gravity);
        }
    }

    /**
     * Builds one header profile per saved server plus a final "manage accounts" entry, each with a
     * round icon drawn into its own bitmap.
     */
    private ArrayList<IProfile> profiles() {
        List<Server> servers = App.getDB().getServers();
        ArrayList<IProfile> profiles = new ArrayList<>();
        int iconSize = getResources().getDimensionPixelSize(R.dimen.size_m);
        int iconPadding = getResources().getDimensionPixelSize(R.dimen.margin_m);
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // sort servers
        Collections.sort(servers, (server1, server2) -> {
            int isDemo1 = Boolean.compare(App.getDB().isDemoServer(server1), App.getDB().isDemoServer(server2));
            if(isDemo1 == 0) {
                int isCloud1 = Boolean.compare(App.getDB().isCloudServer(server2), App.getDB().isCloudServer(server1));
                if(isCloud1 == 0) {
                    return StringUtils.compare(server1.getName(), server2.getName());
                } else {
                    return isCloud1;
                }
            } else {
                return isDemo1;
            }
        });
        // convert servers to profile
        for(Server s : servers) {
            int color = generator.getColor(s.getColorGeneratorString());
            String version;
            // A known version is shown translated. When the server was last seen as -1 it is
            // labelled offline and the icon turns grey; any other case reads "unknown version".
            if(s.getServerVersion() != null) {
                version = NameHelper.translateServerName(s.getServerVersionForDisplay());
            } else if(s.getLastSeen() != null && s.getLastSeen() == -1) {
                version = getString(R.string.offline);
                color = getResources().getColor(R.color.grey_500);
            } else {
                version = getString(R.string.unknown_version);
            }
            // A new size_m square bitmap for each server, so each profile owns its own icon.
            Bitmap icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);

            // Cloud servers get a blank colored disk with the cloud glyph inset by margin_m on
            // every side; other servers show their short name on the disk.
            if(App.getDB().isCloudServer(s)) {
                TextDrawable drawable = TextDrawable.builder().buildRound(" ", color);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                Drawable resDrawable = getResources().getDrawable(R.drawable.baseline_cloud_white_36);
                resDrawable.setBounds(iconPadding, iconPadding,
                        canvas.getWidth() - iconPadding, canvas.getHeight() - iconPadding);

                resDrawable.draw(canvas);
            } else {
                TextDrawable drawable = TextDrawable.builder().buildRound(s.getShortName(), color);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            profiles.add(new ProfileDrawerItem()
                    .withName(s.getName())
                    .withEmail(version)
                    .withNameShown(true)
                    .withTag(s)
                    .withIdentifier(s.getId().intValue())
                    .withIcon(icon));
        }

        // The manage-accounts entry is always last and carries DRAWER_ITEM_PROFILE_MANAGE_ID,
        // which the header listener checks for.
        profiles.add(new ProfileSettingDrawerItem()
                .withName(getString(R.string.drawer_manage_accounts))
                .withIcon(GoogleMaterial.Icon.gmd_settings)
                .withIdentifier(DRAWER_ITEM_PROFILE_MANAGE_ID));

        return profiles;
    }

    /**
     * The header has to be built first, because the drawer takes headerResult at build time.
     */
    private void configureDrawer(Bundle savedInstanceState) {
        // configure headerResult
        configureDrawerHeader(savedInstanceState);
        // configure drawer
        ArrayList<IDrawerItem> stickyItems = drawerStickyItems();
        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(true)
                .withAccountHeader(headerResult)
                .withStickyDrawerItems(stickyItems)
                .withCloseOnClick(false)
                .withOnDrawerItemClickListener(onDrawerItemClickListener)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Opening the drawer hides the soft keyboard, for example while search is
                        // active.
                        KeyboardUtil.hideKeyboard(MainActivity.this);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        SwipeLayout.resetAll();
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .withOnDrawerNavigationListener(clickedView -> {
                    onBackPressed();
                    return true;
                })
                .withSavedInstance(savedInstanceState);
        drawer = drawerBuilder.build();
    }

    /**
     * Rebuilds all profiles from the database after servers are added, changed, removed or
     * imported.
     */
    private void updateDrawerHeader() {
        ArrayList<IProfile> profiles = profiles();
        headerResult.setProfiles(profiles);
    }

    private void configureDrawerHeader(Bundle savedInstanceState) {
        ArrayList<IProfile> profiles = profiles();
        // Landscape uses the compact header with the shorter background image.
        boolean isCompactHeader = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;

        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(isCompactHeader)
                .withHeaderBackground(isCompactHeader ? R.drawable.drawer_header_1200x270 : R.drawable.drawer_header_1200x555)
                .withProfiles(profiles)
                .withOnAccountHeaderListener((view, profile, currentProfile) -> {
                    // A server profile posts a connect request for its id. The manage entry also
                    // implements IDrawerItem: it clears the drawer selection and opens the server
                    // list on the back stack. Returning false lets the header finish its own
                    // profile switch.
                    if(profile instanceof ProfileDrawerItem) {
                        long serverId = profile.getIdentifier();
                        postEvent(new ConnectToServerEvent(serverId));
                    }
                    if(profile instanceof IDrawerItem) {
                        if (profile.getIdentifier() == DRAWER_ITEM_PROFILE_MANAGE_ID) {
                            drawer.setSelection(-1, false);
                            postEvent(new ShowServerListEvent(true));
                        }
                    }
                    return false;
                })
                .withSavedInstance(savedInstanceState)
                .build();
    }

    /**
     * Settings is pinned below the scrolling items and cannot be selected, so it never stays
     * highlighted.
     */
    private ArrayList<IDrawerItem> drawerStickyItems() {
        ArrayList<IDrawerItem> items = new ArrayList<>();
        items.add(new SecondaryDrawerItem()
                .withName(R.string.drawer_item_settings)
                .withIcon(FontAwesome.Icon.faw_cog)
                .withIdentifier(DRAWER_ITEM_SETTINGS_ID)
                .withSelectable(false));
        return items;
    }

    /**
     * Refills the drawer for the current client. View-mode rows are added at once, and layout and
     * group rows are appended as they load.
     */
    @SuppressLint("CheckResult")
    private void updateDrawerItems(boolean showSelectedItem) {
        // Without a client there is nothing to list, so the drawer keeps its current items.
        if (!App.hasClient()) return;
        drawer.removeAllItems();
        drawer.setItems(makeViewModeItems());
        drawer.resetDrawerContent();
        if (showSelectedItem) {
            // The second argument re-fires the click only for ids 1 to 19 (the view modes), so a
            // restored "Events" selection reopens EventsFragment.
            drawer.setSelection(drawerSelection, drawerSelection >= DRAWER_ITEM_CAMERAS_ID
                    && drawerSelection < DRAWER_ITEM_SHOW_ALL_ID);
        } else if (drawerInAccountSelectionMode) {
            headerResult.toggleSelectionList(this);
        }
        // concat finishes the layout rows before the group rows start, so the layouts section
        // always sits above the groups section.
        Observable.concat(makeServerLayoutItems(), makeGroupItems())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(compositeDisposable::add)
                .subscribe(drawerItem -> drawer.addItem(drawerItem),
                           e -> Timber.e("error when load groups. %s", e.getMessage()));
        Timber.d("updateDrawerItems complete");
    }

    /**
     * Cameras, events, geo map and screenshots are always listed. The floor plan is added for
     * ServerKind.Intellect; face search and server statistics are added for ServerKind.AxxonNext;
     * the cloud row also needs an authorised cloud client.
     */
    private List<IDrawerItem> makeViewModeItems() {
        List<IDrawerItem> viewModeIems = new ArrayList<>();
        viewModeIems.add(new PrimaryDrawerItem()
                .withName(R.string.cameras)
                .withIcon(FontAwesome.Icon.faw_th_list)
                .withIdentifier(DRAWER_ITEM_CAMERAS_ID)
                .withSelectable(false));
        viewModeIems.add(new PrimaryDrawerItem()
                .withName(R.string.menu_events)
                .withIcon(FontAwesome.Icon.faw_bell)
                .withIdentifier(DRAWER_ITEM_EVENTS)
                .withSelectable(false));
        viewModeIems.add(new PrimaryDrawerItem()
                .withName(R.string.drawer_item_geomap)
                .withIcon(FontAwesome.Icon.faw_map_marker)
                .withIdentifier(DRAWER_ITEM_GEOMAP_ID)
                .withSelectable(false));
        if (App.hasClient() && App.getClient().serverKind() == ServerKind.Intellect)
            viewModeIems.add(new PrimaryDrawerItem()
                    .withName(R.string.drawer_item_plan)
                    .withIcon(FontAwesome.Icon.faw_map)
                    .withIdentifier(DRAWER_ITEM_MAP_ID)
                    .withSelectable(false));

        if (App.hasClient() && App.getClient().serverKind() == ServerKind.AxxonNext)
            viewModeIems.add(new PrimaryDrawerItem()
                    .withName(R.string.drawer_item_face_search)
                    .withIcon(FontAwesome.Icon.faw_user_secret)
                    .withIdentifier(DRAWER_ITEM_FACE_ID)
                    .withSelectable(false));

        if (App.hasClient() && App.getCloudClient().isAuthorised() && App.getClient().serverKind() == ServerKind.AxxonNext)
            viewModeIems.add(new PrimaryDrawerItem()
                    .withName(R.string.cloud_name)
                    .withIcon(FontAwesome.Icon.faw_cloud)
                    .withIdentifier(DRAWER_ITEM_CLOUD_ID)
                    .withSelectable(false));

        if (App.hasClient() && App.getClient().serverKind() == ServerKind.AxxonNext)
            viewModeIems.add(new PrimaryDrawerItem()
                    .withName(R.string.server_statistics)
                    .withIcon(FontAwesome.Icon.faw_server)
                    .withIdentifier(DRAWER_ITEM_SERVER_INFO)
                    .withSelectable(false));

        viewModeIems.add(new PrimaryDrawerItem()
                .withName(R.string.screenshots)
                .withIcon(FontAwesome.Icon.faw_file_image_o)
                .withIdentifier(DRAWER_ITEM_SCREENSHOTS)
                .withSelectable(false));

        return viewModeIems;
    }

    /**
     * Emits the group section for the current mode: a header, an optional "up" row, then one row
     * per child of showingGroup, each with an id from DRAWER_GROUP_ITEM_FIRST_ID upward.
     */
    private Observable<IDrawerItem> makeGroupItems() {

        if (App.hasClient()) {
            // Cached for getAllCamerasOfGroupRecursive, which asks grouping for cameras per group.
            grouping = App.getClient().grouping();
            Timber.d("makeGroupItems");
            return this.grouping.rootGroup()
                    .doOnNext(root -> {
                        treeGroup = root;
                        // The root is labelled "all" and shows the client's total camera count,
                        // fetched with blockingGet on the thread that emits the root.
                        treeGroup.withBrief(getString(R.string.drawer_item_all));
                        treeGroup.withCount(App.getClient().cameras().count().blockingGet().intValue());
                    })
                    .doOnNext(root -> {

                        // The preference defaults to show-all. When it changes, the old selections
                        // refer to the other structure, so both are cleared.
                        boolean prefShowAllGroups = App.getInstance().getPreferences().load("prefShowAllGroups", true);
                        if (showAllGroups != prefShowAllGroups) {
                            clickedGroup = null;
                            showingGroup = null;
                        }
                        showAllGroups = prefShowAllGroups;

                        if (showAllGroups) {
                            // Show-all lists the first emission of listGroup(), or null if it
                            // emits nothing.
                            showingGroup = grouping.listGroup().blockingFirst(null);
                        } else {
                            // A group id restored after recreation is used once, then dropped, so
                            // later rebuilds keep the user's own navigation.
                            if (restoredGroupId != null) {
                                showingGroup = root.findChildById(restoredGroupId);
                                restoredGroupId = null;
                            }
                            // If no group is known or the restored id was not found, the root is
                            // listed.
                            showingGroup = showingGroup != null ? showingGroup : root;
                        }
                    })
                    .doOnNext(g -> Timber.d("grouping: show group: %s", g.toString()))
                    .flatMap(g -> {
                        List<IDrawerItem> items = new ArrayList<>();
                        items.add(new SectionDrawerItem()
                                .withName(R.string.drawer_item_section_header_group));
                        // The up row appears only below the root. Its description names the parent
                        // through the go_to template.
                        if (!treeGroup.equals(showingGroup) && showingGroup.hasParent()) {
                            String brief = Phrase.from(getString(R.string.go_to))
                                    .put("group_name", showingGroup.parent().getName())
                                    .format().toString();
                            items.add(new PrimaryDrawerItem()
                                    .withName(R.string.to_upper_level)
                                    .withDescription(brief)
                                    .withTag(Constants.DrawerItemType.GROUP)
                                    .withIcon(FontAwesome.Icon.faw_arrow_up)
                                    .withIdentifier(DRAWER_GROUP_ITEM_UP_ID)
                                    .withSelectable(false));
                        }
                        return Observable.just(items);
                    })
                    .flatMap(items -> {

                        // A one-element array, because the lambda cannot assign a local variable.
                        // It counts up once per child, in childs() order, which keeps each id
                        // equal to 1000000 plus the child's index.
                        long[] id = {DRAWER_GROUP_ITEM_FIRST_ID};
                        Observable<IDrawerItem> itemObservable = Observable.fromIterable(showingGroup.childs())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(g -> {
                                    // In show-all mode, or for groups with children, the icon is a
                                    // closed folder (filled when the group has cameras). Leaf
                                    // groups in tree mode get an open folder.
                                    FontAwesome.Icon folderIcon = (g.hasChilds() || showAllGroups)
                                            ? (g.camerasCount() > 0 ? FontAwesome.Icon.faw_folder : FontAwesome.Icon.faw_folder_o)
                                            : (g.hasChilds() ? FontAwesome.Icon.faw_folder_open : FontAwesome.Icon.faw_folder_open_o);
                                    // A group without cameras can be clicked but cannot stay
                                    // highlighted.
                                    boolean selectable = g.camerasCount() > 0;
                                    String name = NameHelper.translateGroupName(this, g.getName());
                                    StringBuilder nameBuilder = new StringBuilder(name);
                                    StringBuilder descriptionBuilder = new StringBuilder(g.getDescription());

                                    // Show-all indents by tree level. For level 2, "Lobby" becomes
                                    // "• Lobby" and then "•• Lobby", and a non-empty description
                                    // gets two en spaces.
                                    if (showAllGroups) {
                                        for (int i = 0; i < g.level(); ++i) {
                                            nameBuilder.insert(0, i == 0 ? "• " : "•");
                                            if (descriptionBuilder.length() > 0) {
                                                descriptionBuilder.insert(0, "\u2002");
                                            }
                                        }
                                    }

                                    // Only a selectable row can be drawn as the previous pick.
                                    boolean selected = g.equals(clickedGroup) && selectable;
                                    IDrawerItem drawerItem =
                                            new PrimaryDrawerItem()
                                                    .withName(nameBuilder.toString())
                                                    .withIcon(folderIcon)
                                                    .withTag(Constants.DrawerItemType.GROUP)
                                                    .withIdentifier(id[0]++)
                                                    .withSetSelected(selected)
                                                    .withSelectable(selectable);
                                    if (descriptionBuilder.length() > 0) {
                                        ((PrimaryDrawerItem) drawerItem).withDescription(descriptionBuilder.toString());
                                    }

                                    return drawerItem;
                                });
                        // fill groups
                        return Observable.concat(Observable.fromIterable(items), itemObservable);
                    });
        }
        // No client means no group section at all.
        return Observable.empty();
    }

    /**
     * One row per server layout, with its camera count as a badge. A load error gives an empty
     * list, and the section header is added only when at least one layout exists.
     */
    private Observable<IDrawerItem> makeServerLayoutItems() {
        return App.getClient().layouts()
                .doOnError(e -> Timber.e("error loading layouts"))
                .map(layout -> {
                    long id = layout.getId();
                    return new PrimaryDrawerItem()
                            .withName(layout.getName())
                            .withIcon(FontAwesome.Icon.faw_th_large)
                            .withTag(Constants.DrawerItemType.LAYOUT)
                            .withIdentifier(id)
                            .withBadge(String.valueOf(layout.getCameras().size()));
                })
                .toList()
                .onErrorReturn(e -> Collections.emptyList())
                .flatMapObservable(drawerItems -> {
                    List<IDrawerItem> drawerItems1 = new ArrayList<>(drawerItems);
                    if (!drawerItems.isEmpty()) {
                        drawerItems1.add(0, new SectionDrawerItem().withName(R.string.drawer_item_section_header_layouts));
                    }
                    return Observable.fromIterable(drawerItems1);
                });
    }

    /**
     * The root id stands for every camera of the client. Any other group collects camera ids from
     * its subtree and strips the first "hosts/" from each (for example "hosts/A" becomes "A"), so
     * they can be matched against camera ids in onDrawerItemSelectedEvent.
     */
    private Observable<String> getAllCamerasOfGroup(String id) {

        if (id != null && treeGroup != null) {
            if (StringUtils.equals(id, treeGroup.id())) {
                return App.getClient().cameras().map(cam -> cam.id);
            } else {
                return getAllCamerasOfGroupRecursive(treeGroup.findChildById(id))
                        .map(serial -> serial.replaceFirst("hosts/", ""));
            }
        } else {
            return Observable.empty();
        }
    }

    private Observable<String> getAllCamerasOfGroupRecursive(Group group) {
        // An id that findChildById could not resolve gives an empty result instead of an error.
        if(group == null) return Observable.empty();
        // Emits the group's own cameras, then every descendant's cameras by recursion. Duplicates
        // and empty ids are dropped, so a camera that sits in two subgroups is counted once.
        return Observable.concat(grouping.getCamerasOfGroup(group.id()),
                Observable.fromIterable(group.childs()).flatMap(this::getAllCamerasOfGroupRecursive))
                .distinct()
                .filter(c -> c != null && !c.isEmpty());
    }

    @Override
    public void onRxEventReceived(RxEvent event) {
        if (event instanceof ConfigImportedEvent) {
            ConfigImportedEvent ev = (ConfigImportedEvent) event;
            // A successful import refreshes the server profiles and shows a toast, with an extra
            // line when only part of the config was imported. It then shows the server list, on
            // the back stack only if a client exists.
            if (ev.success()) {
                updateDrawerHeader();
                String message = getString(R.string.import_successful);
                Toast.makeText(this,
                        ev.importWasPartial() ? message + "\n" + getString(R.string.import_was_partial) : message,
                        Toast.LENGTH_LONG).show();
                showServerList(new ShowServerListEvent(App.hasClient()));
            }
        }
    }

    @Subscribe
    public void showServerList(ShowServerListEvent event) {
        BaseFragment f = ServerListFragment.newInstance();
        showFragment(f, event != null && event.isAddToBackStack());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void showFragment(ShowLoginFragmentEvent event) {
        BaseFragment f = CloudAuthFragment.newInstance();
        showFragment(f, true);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void showFragment(ShowRegisterFragmentEvent event) {
        BaseFragment f = CloudRegisterFragment.newInstance();
        showFragment(f, true);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAddServerEvent(AddServerEvent event) {
        // Any change to the saved servers rebuilds the header profiles from the database.
        updateDrawerHeader();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onChangeServerEvent(ChangeServerEvent event) {
        updateDrawerHeader();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onRemoveServerEvent(RemoveServerEvent event) {
        updateDrawerHeader();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSubtitleEvent(SubtitleEvent event) {
        getSupportActionBar().setSubtitle(event.getText());
    }

    @SuppressLint("CheckResult")
    @SuppressWarnings("unused")
    @Subscribe
    public void onDrawerItemSelectedEvent(DrawerItemSelectedEvent event) {
        Timber.d("selected item: %s %s", event.getType().toString(), event.getTag());
        String version = NameHelper.translateServerName(App.getClient().serverInfo().getServerVersionForDisplay());
        Observable<List<Camera>> observable = Observable.empty();
        // Only group and layout picks produce cameras, and both go on the back stack.
        boolean toStack = (event.getType() == Constants.DrawerItemType.GROUP || event.getType() == Constants.DrawerItemType.LAYOUT);

        // A one-element array so the lambdas can replace the default title (the server version).
        String[] title = {version};
        if (event.getType() == Constants.DrawerItemType.GROUP) {
            clickedGroup = treeGroup.findChildById(event.getTag());
            // An id that is no longer in the tree, for example after a reconnect, is ignored.
            if(clickedGroup == null) return;
            if(!showAllGroups) {
                // In tree mode a group with children becomes the listed group; a leaf keeps its
                // parent listed, so the leaf stays visible among its siblings.
                showingGroup = clickedGroup.hasChilds() ? clickedGroup : clickedGroup.parent();
            }
            // Rebuilds the drawer so the new listed group and the highlighted row show up.
            updateDrawerItems(false);

            // Group camera ids are collected off the main thread and then matched against the
            // client's cameras. The result is one list, which is empty when none match.
            observable = getAllCamerasOfGroup(event.getTag())
                    .subscribeOn(Schedulers.io())
                    .toList()
                    .flatMapObservable(cams -> App.getClient()
                            .cameras()
                            .filter(camera -> cams.contains(camera.id)))
                    .toList()
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(cs -> {
                        // An empty group only shows a toast and is filtered out right after, so
                        // nothing opens.
                        if (cs.isEmpty()) {
                            toast(R.string.group_has_no_cameras);
                        } else {
                            toast(getString(R.string.group_selected), clickedGroup.getName());
                        }
                    })
                    .filter(cs -> !cs.isEmpty())
                    .doOnNext(cs -> {
                        // The group title is only built for several cameras, because a single
                        // camera opens its own screen.
                        if(cs.size() > 1) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(getString(R.string.group));
                            builder.append(": ");
                            builder.append(clickedGroup.getName());
                            if (!clickedGroup.equals(treeGroup) && !clickedGroup.getDescription().isEmpty()) {
                                builder.append(" - ");
                                builder.append(clickedGroup.getDescription());
                            }
                            title[0] = builder.toString();
                        }
                    });

        } else if (event.getType() == Constants.DrawerItemType.LAYOUT) {
            // The tag holds the layout id as text. Only the matching layout passes, and its name
            // becomes the title.
            observable = App.getClient().layouts()
                    .filter(l -> l.getId() == Integer.valueOf(event.getTag()).intValue())
                    .doOnNext(l -> title[0] = getString(R.string.layout) + ": " + l.getName())
                    .map(Layout::getCameras);
        }
        boolean finalToStack = toStack;
        observable
                .filter(cs -> !cs.isEmpty())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(compositeDisposable::add)
                .subscribe(
                        cs -> {
                            // One camera opens a live CameraScrollFragment through the bus; more
                            // than one open a multicam grid.
                            if (cs.size() == 1) {
                                postEvent(new ShowCameraEvent(cs.get(0).id, CameraViewState.Live, 0));
                            } else {
                                BaseFragment f1 = MulticamFragment.create(cs, title[0]);
                                showFragment(f1, finalToStack);
                            }
                        },
                        e -> {
                            showInfo(getString(R.string.unable_to_show_cameras_of_group));
                            Timber.e(e, "error show cameras of group");
                        }
                );
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onConnectToServerEvent(ConnectToServerEvent event) {
        // A request without a server id stops here; an id with no database row just returns below.
        Preconditions.checkNotNull(event.getServerId(), "Not initialized");
        // find by id in database
        Server server = App.getDB().getServerById(event.getServerId());
        if (server == null) return;
        // Allows one token refresh and reconnect for this request.
        reconnectionAttempts = 1;

        boolean isDemo = App.getDB().isDemoServer(server);
        boolean isCloud = App.getDB().isCloudServer(server);
        if (App.getInstance().isCrashlyticsEnabled()) {
            Crashlytics.setBool("isDemoServer", isDemo);
            Crashlytics.setBool("isCloudServer", isCloud);
        }

        // show progress dialog
        final MaterialDialog dlg = DialogUtils.showProgressDialog(this,
                getString(R.string.connect_to), server.getName(), dialogInterface -> connectingToServer.dispose());
        // create new client with set preferences
        AxxonClient client = new AxxonClientBuilder()
                .setServer(server)
                .setExecutor(App.getApiExecutor())
                .setClient(App.getInstance().makeOkHttpClient())
                .setUserAgent(getString(R.string.user_agent))
                .setConfigCacheDir(getCacheDir().getAbsolutePath())
                .setUseOldConnectMethod(App.getInstance().getPreferences().load("prefUseOldConnectMethod", false))
                .build();

        // Bound to the looper of the thread that handles this event; the error branch posts its UI
        // work through it.
        final Handler handler = new Handler();
        Single<Boolean> connectSingle =
                client.connect()
                .timeout(75, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(e -> {
                    // Only cloud servers retry. The counter goes 1 to 0 on the first failure, so a
                    // second failure passes through. Errors from the retried connect are not
                    // caught here.
                    if ((reconnectionAttempts--) > 0 && isCloud) {
                        // try reconnect with new token
                        return App.getCloudClient()
                                .refreshTokens()
                                .doOnSuccess(s -> Timber.d("tokens refreshed on failed connect to cloud server. Result=%s", s))
                                .flatMap(token -> {
                                    // An empty refreshed token counts as failure, and the original
                                    // connect error is passed on.
                                    if (!StringUtils.isEmpty(token)) {
                                        client.setAuthToken(token);
                                        return Single.just(true);
                                    } else {
                                        return Single.error(e);
                                    }
                                })
                                .flatMap(isTokenRefreshed -> client.connect());
                    } else {
                        return Single.error(e);
                    }
                });

        // post connect's handlers to main thread
        Single<Boolean> postConnectHandlersSingle = connectSingle
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> Timber.e(e));
        // subscribe all connect's handlers
        connectingToServer = postConnectHandlersSingle.subscribe(
                connected -> {
                    // connected
                    Timber.d("connected");
                    // store server version and last online time
                    server.setServerVersion(client.serverInfo().getServerVersion());
                    server.updateLastSeenToNow();
                    server.setFailedToConnect(null);
                    server.setActive(true);
                    App.getDB().putServer(server);

                    // stop if dialog was cancelled
                    if (dlg.isCancelled()) {
                        return;
                    }
                    showInfo(Phrase.from(getString(R.string.connected_to_server))
                            .put("server_name", server.getName())
                            .format().toString());
                    dlg.dismiss();

                    // set client on app
                    App.setClient(client);

                    // Берем все камеры. если их нет - показываем, что их нет.
                    int camerasCount = client.camerasList().size();
                    if (App.getInstance().isCrashlyticsEnabled()) {
                        Crashlytics.setInt("cameras", camerasCount);
                    }
                    if (camerasCount == 0) {
                        showError(getString(R.string.no_cameras_in_configuration));
                    }

                    if(!isDemo) {
                        Tracker.loginSuccessful(client.serverInfo().getServerKind(), client.serverInfo().getServerVersion(),
                                camerasCount);
                    }

                    App.getAnalytics().login(true, server.getName(),
                            server.getServerVersion(), client.camerasList().size());

                    // Servers of kind Intellect get their RTSP port from preferences.
                    if(server.getServerKind() == ServerKind.Intellect) {
                        client.setRtspPort(App.getInstance().getPreferences().load("prefIntellectRtspPort", Prefs.defaultIntellectRtspPort));
                    }

                    // Group state from the old server is cleared. drawerSelection is reset and
                    // updateDrawerItems(true) re-fires the cameras item, so the new server opens
                    // on the multicam screen.
                    grouping = client.grouping();
                    showingGroup = null;
                    clickedGroup = null;
                    Timber.d("grouping: update drawer items on onConnectToServer");
                    drawerSelection = defaultDrawerSelection;
                    updateDrawerItems(true);
                    updateDrawerHeader();
                    updateActiveDrawerProfile(event.getServerId());
                    showHamburger(true);
                    getSupportActionBar().setTitle(server.getName());

                    showOldServerWarningIfNeed();
                    // The queued navigation from push, watch or an external link is posted two
                    // seconds later, after the drawer and the first fragment are in place.
                    if (pendingEvent != null) {
                        Observable.timer(2, TimeUnit.SECONDS)
                                .doOnSubscribe(compositeDisposable::add)
                                .subscribe(t -> {
                                    Timber.i("jdoe post pending event");
                                    postEvent(pendingEvent);
                                    pendingEvent = null;
                                });
                    }
                    // Config update watching and polling restart for the new client.
                    subscribeToConfigUpdate();
                    scheduleConfigAutoupdate();
                },
                error -> {
                    Timber.e(error);
                    if(!isDemo) {
                        Tracker.loginFailed();
                    }
                    App.getAnalytics().login(false, null, null, -1);
                    // Error UI runs 100 ms later and only if the dialog is still open.
                    // Authentication and wrong-kind errors show a message, redirects go to
                    // onServerUrlRedirected, and all other errors are only logged.
                    handler.postDelayed(() -> {
                        if (!dlg.isCancelled()) {
                            dlg.dismiss();
                            if (error instanceof AuthentificationException ||
                                    error instanceof WrongServerKindException) {
                                onServerConnectError(server, error);
                            } else if (error instanceof RedirectedException) {
                                onServerUrlRedirected(server, (RedirectedException) error);
                            }
                        }
                        // The header may have switched its active profile when clicked, so it is
                        // set back to the server that is still connected.
                        if (App.hasClient())
                            updateActiveDrawerProfile(App.getClient().serverInfo().getId());
                    }, 100);
                });

        compositeDisposable.add(connectingToServer);
    }

    private void onServerUrlRedirected(Server server, RedirectedException error) {
        // getPort is -1 when the redirect address names no port, and that value is stored as is.
        URI address = URI.create(error.address);

        // Saves the new scheme, host and port, then reconnects with the same server id.
        Runnable onSave = () -> {
            server.setHost(address.getHost());
            server.setPort(address.getPort());
            server.setScheme(address.getScheme());
            App.getDB().putServer(server);
            postEvent(new ConnectToServerEvent(server.getId()));
        };

        boolean autoupdate = App.getInstance().getPreferences().load("prefAutoRedirectHttpToHttps", true);
        if(autoupdate) {
            onSave.run();
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.server_url_changed)
                    .content(String.format(Locale.getDefault(), "%s://%s:%d", address.getScheme(), address.getHost(), address.getPort()))
                    .positiveText(R.string.save)
                    .negativeText(android.R.string.no)
                    .onPositive((dialog, which) -> onSave.run())
                    .build().show();
        }
    }

    private void onServerConnectError(@NotNull Server server, Throwable e) {
        String text = Phrase.from(getString(R.string.failed_to_connect_to_server))
                .put("server_name", server.getName())
                .format().toString();
        if (e instanceof AuthentificationException)
            text += getString(R.string.authorisation_error);
        else if (e instanceof WrongServerKindException)
            text += getString(R.string.wrong_server_kind);

        // Each auth or wrong-kind failure raises the server's failure count and saves it before
        // the error is shown.
        server.incrementFailedToConnect();
        App.getDB().putServer(server);
        showError(text);
    }

    private void updateActiveDrawerProfile(Long serverId) {
        // Profiles carry the server id cut to int, so the match uses intValue(). When no profile
        // matches, firstOrError fails and only a debug line is logged.
        Disposable disposable = Observable.fromIterable(headerResult.getProfiles())
                .filter(i -> i.getIdentifier() == serverId.intValue())
                .firstOrError()
                .subscribe(p -> {
                    if(p != null) {
                        headerResult.setActiveProfile(p);
                    }
                }, e->Timber.d(e, "getProfiles"));
        compositeDisposable.add(disposable);
    }

    private void scheduleConfigAutoupdate() {
        // Ends any earlier polling. A new poll starts only when auto-update is on and a client
        // exists.
        configUpdateMonitoring.dispose();
        boolean enabled = App.getInstance().getPreferences().load("prefConfigAutoupdate", false);
        if(enabled && App.hasClient()) {
            Timber.d("scheduleConfigAutoupdate");
            // Emits first after one full interval (60 seconds by default), then calls
            // updateConfiguration on every tick.
            configUpdateMonitoring = Observable.interval(
                    App.getInstance().getPreferences().load("prefConfigAutoupdateInterval", 60),
                    TimeUnit.SECONDS)
                    .flatMap(i -> App.getClient().updateConfiguration().toObservable())
                    .subscribe(success -> {},
                            e->Timber.e(e, "JDOE error on ConfigAutoupdate"));
        }
    }

    /**
     * Watches the client's configuration updates and offers to reconnect when one arrives.
     * Accepting posts a connect event for the same server, which builds a fresh client.
     */
    private void subscribeToConfigUpdate() {
        Timber.d("subscribeToConfigUpdate");
        // The watch subscription itself goes into compositeDisposable, not into
        // configUpdateMonitoring.
        configUpdateMonitoring.dispose();

        boolean enabled = App.getInstance().getPreferences().load("prefConfigAutoupdate", false);
        if(enabled && App.hasClient()) {
            App.getClient().configurationUpdated()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(compositeDisposable::add)
                    .subscribe(success -> {
                                Timber.i("configuration updated");
                                new MaterialDialog.Builder(this)
                                        .content(R.string.config_updated_message)
                                        .negativeText(android.R.string.cancel)
                                        .positiveText(android.R.string.yes)
                                        .onPositive((dialog, which) -> {
                                            long serverId  = App.getClient().serverInfo().getId();
                                            postEvent(new ConnectToServerEvent(serverId));
                                        } )
                                        .show();
                    },
                            e->Timber.e(e, "JDOE error on receiver config updated event"));
        }
    }


    @SuppressWarnings("unused")
    @Subscribe
    public void onShowArrowIconEvent(ShowArrowOrHamburgerEvent event) {
        // An event value of true asks for the back arrow, false for the hamburger.
        showHamburger(!event.getValue());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShowToolbarIconEvent(ShowToolbarIconEvent event) {
        boolean show = event.getValue();
        // true shows the hamburger and unlocks the drawer; false hides the icon and locks the
        // drawer.
        if(show) {
            showHamburgerIcon();
        } else {
            hideHamburgerOrArrowIcon();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShowCameraEvent(ShowCameraEvent event) {
        Timber.d("onShowCameraEvent %s, %s, %d", event.getCameraId(), event.getCameraMode().name(), event.getTimestamp());
        // Opens one camera in the given mode and at the given time, on the back stack.
        BaseFragment f = CameraScrollFragment.newInstance(event.getCameraId(), event.getCameraMode(),
                event.getTimestamp()); // TODO: make in fragment real camera scroll of cameras in group
        showFragment(f, true);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShowCameraByNameEvent(ShowCameraByNameEvent event) {
        if(!App.hasClient()) return;

        App.getClient().camerasList();
        // Takes the first camera whose name contains the given text. When none matches or the
        // lookup fails, an empty id is passed on.
        BaseFragment f = CameraScrollFragment.newInstance(App.getClient().cameras()
                .filter(c -> c.name.contains(event.getCameraName()))
                .map(c -> c.id)
                .doOnError(e -> Timber.e("camera search by name error"))
                .onErrorReturnItem("")
                .blockingFirst(""),
                event.getCameraMode(), event.getTimestamp());
        showFragment(f, true);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShowPlanEvent(ShowPlanEvent event) {
        // Map, layer and target indices pass straight to the floor-plan fragment, and the event
        // decides about the back stack.
        BaseFragment f = FloorPlanFragment.create(event.getMapInd(), event.getLayerInd(), event.getTargetInd());
        showFragment(f, event.isAddToBackStack());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShowGeoMapEvent(ShowGeoMapEvent event) {
        BaseFragment f = GeoMapFragment.create(event.getcameraId());
        showFragment(f, event.isAddToBackStack());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSetEventFilterEvent(SetEventFilterEvent event) {
        event.getFilters();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShowFaceSearchFragmentEvent(ShowFaceSearchFragmentEvent event) {
        BaseFragment f = FaceSearchFragment.newInstance(event);
        showFragment(f, true);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onOpenCloudSiteEvent(OpenCloudSiteEvent event) {
        String cloudServerUrl = App.getInstance().getPreferences()
                .load("prefCloudUrl", App.getInstance().getString(R.string.cloud_server_url));
        Uri cloudUri = Uri.parse(cloudServerUrl);
        String address = cloudUri.getScheme() + "://" + cloudUri.getAuthority();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        startActivity(i);
    }

    @OnClick(R.id.button)
    public void onBtnTest1(){
    }

    /**
     * Offers the successor package at most once a day. It stays quiet when that package is
     * installed or the user chose "never".
     */
    private void showUpdateAppAdvice() {
        StorageInterface prefs = App.getInstance().getPreferences();

        if(PackageUtils.isPackageInstalled(this, "com.pelrafen.an3")) {
            // скрываем рекламу обновления, если установлена 3ка
            return;
        }
        if(prefs.load("prefUpdateNever", false)) {
            return;
        }
        // Shown only when the last "later" was more than 24 hours ago. The stored default of 0
        // lies far in the past, so the first check shows it.
        Calendar nowMinusDay = Calendar.getInstance();
        nowMinusDay.add(Calendar.DATE, -1);
        long lastShownTimestamp = prefs.load("prefUpdateAdviceShownTime", 0L);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(lastShownTimestamp);

        if(!nowMinusDay.after(last)) {
            return;
        }

        new MaterialDialog.Builder(this)
                .title(R.string.update_app)
                .content(R.string.update_subtitle)
                .positiveText(R.string.update_now)
                .neutralText(R.string.update_later)
                .negativeText(R.string.update_never)
                .onPositive((dialog, which) -> {
                    // Both "update now" and "never" stop all future prompts; only "later" stores a
                    // time, which starts the next 24-hour wait.
                    prefs.save("prefUpdateNever", true);
                    PackageUtils.openAppInPlayStore(this, "com.pelrafen.an3");
                })
                .onNeutral((dialog, which) -> {
                    prefs.save("prefUpdateAdviceShownTime", new Date().getTime());
                    dialog.hide();
                })
                .onNegative((dialog, which) -> {
                    prefs.save("prefUpdateNever", true);
                })
                .build().show();
    }

    @Override
    public int getScreenOrientation() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();

        // Compares the display's width and height: equal means square, narrower means portrait,
        // anything else landscape.
        return defaultDisplay.getWidth() == defaultDisplay.getHeight() ? Configuration.ORIENTATION_SQUARE :
                (defaultDisplay.getWidth() < defaultDisplay.getHeight() ?
                        Configuration.ORIENTATION_PORTRAIT:Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Swaps the container's fragment. A pushed screen goes on the back stack and shows the arrow;
     * a root screen empties the stack first and shows the hamburger.
     */
    protected void showFragment(BaseFragment fragment, boolean addToStack) {
        Bundle arguments = fragment.getArguments();

        if(arguments == null) {
            arguments = new Bundle();
        }

        // Stored in the fragment's arguments so the fragment can tell how it was shown.
        arguments.putBoolean("ARG_IN_BACK_STACK", addToStack);
        fragment.setArguments(arguments);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx =
                fm.beginTransaction()
                  .replace(R.id.container, fragment)
                  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        if (addToStack) {
            tx.addToBackStack(null);
        } else {
            // Pops every entry right away, so the new root replaces the whole history and back no
            // longer returns to old screens.
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        }
        showHamburger(!addToStack);

        tx.commit();
        // Runs the transaction at once, so the fragment is attached when this method returns.
        fm.executePendingTransactions();
    }

    private void showOldServerWarningIfNeed() {
        if (App.getInstance().getPreferences().load("prefSuppressOldServerWarning", false))
            return;
        Server serverInfo = App.getClient().serverInfo();
        // Warns about versions below 4.9.0 for ServerKind.Intellect and below 3.6.6 for
        // ServerKind.AxxonNext, unless the warning is switched off in preferences.
        if ((serverInfo.getServerKind() == ServerKind.Intellect &&
                !serverInfo.isServerVersionGreaterOrEqualTo("4.9.0")) ||
                (serverInfo.getServerKind() == ServerKind.AxxonNext &&
                        !serverInfo.isServerVersionGreaterOrEqualTo("3.6.6"))) {
            new MaterialDialog.Builder(this)
                    .content(Phrase.from(getString(R.string.warning_old_server))
                            .put("server_version", serverInfo.getServerVersionForDisplay())
                            .format().toString())
                    .positiveText(android.R.string.ok)
                    .build().show();
        }
    }

    /**
     * Handles a watch command: the JSON in "data" names a server URI and a target. The matching
     * event is posted now if that server is connected, or queued and posted after connecting.
     */
    private void handleWearGotoCommand(Intent intent) {
        if (!"com.pelrafen.an.utils.actionWearGotoCommand".equals(intent.getAction())) return;

        String s = intent.getStringExtra("data");

        Type CommandToJumpType = new TypeToken<CommandToJump>() {
        }.getType();
        CommandToJump t = App.getGson().fromJson(s, CommandToJumpType);

        // check needed server is in the list
        long serverId = Observable.fromIterable(App.getDB().getServers())
                .filter(server -> server.getUri().toASCIIString().equals(t.serverStr))
                .map(server -> server.getId())
                .onErrorReturnItem(-1L)
                .blockingFirst(-1L);
        if (serverId == -1) {
            return;
        }

        // compile event
        OttoEvent event = null;
        switch (t.command) {
            case GOTO_LIVE:
                event = new ShowCameraEvent(t.cameraId, CameraViewState.Live, t.time);
                break;
            case GOTO_ARCHIVE:
                event = new ShowCameraEvent(t.cameraId, CameraViewState.Archive, t.time);
                break;
            case GOTO_MAP:
                event = new ShowGeoMapEvent(t.cameraId, true);
                break;
            case GOTO_PLAN:
                // The plan command carries map, layer and target indices in ints[0] to ints[2].
                event = new ShowPlanEvent(t.ints[0], t.ints[1], t.ints[2], true);
                break;
            case SEARCH_FACE:
                event = new ShowFaceSearchFragmentEvent(t.cameraId, t.rect, t.time);
                break;
        }
        // Queued before connecting, so the connect success handler can post it.
        pendingEvent = event;


        if (App.hasClient() && App.getClient().serverInfo().getId().equals(serverId)) {
            if (App.getClient().serverInfo().getId().equals(serverId)) {
                Timber.d("goto from wear: needed server already connected, show camera: %s...", t.cameraId);
                postEvent(pendingEvent);
                pendingEvent = null;
            }
        } else {
            Timber.d("goto from wear: connect to server: %s...", serverId);
            onConnectToServerEvent(new ConnectToServerEvent(serverId));
        }
    }

    /**
     * Handles a tapped push notification: it opens the archive of the named camera at the event
     * time, on the named server, connecting first if needed.
     */
    private void handlePushGotoCommand(Intent intent) {

        if(!intent.hasExtra("com.pelrafen.an.utils.actionPushGotoCommand")) return;

        Bundle extra = intent.getBundleExtra("com.pelrafen.an.utils.actionPushGotoCommand");
        String cameraName = extra.getString("cameraName");
        String eventSource = extra.getString("eventSource");
        long time = extra.getLong("time", -1);
        String msgType = extra.getString("eventType");
        String serverName = extra.getString("serverName");
        String cameraId = extra.getString("cameraId");
        String serverId = extra.getString("serverId");
        int messageId = extra.getInt("messageId", -1);

        // The extra is removed and the intent stored again, so a later onResume does not replay
        // the jump.
        intent.removeExtra("com.pelrafen.an.utils.actionPushGotoCommand");
        setIntent(intent);

        // Camera id, time and server id are all required; if one is missing, the push is only
        // logged.
        if(StringUtils.isEmpty(cameraId) || time == -1 || StringUtils.isEmpty(serverId)) {
            Timber.e("goto from push: impossible, goto data empty");
            return;
        }

        Timber.d("goto from push: cloud authorized");

        // A server matches when its id, or its id minus AxxonCloudClient.idOffset, equals the
        // pushed server id as text. Cloud servers are therefore found by their offset id.
        Optional<Long> first =
                Stream.of(App.getDB().getServers())
                        .filter(server -> {
                            String id = String.valueOf(server.getId());
                            String offsetId = String.valueOf(server.getId() - AxxonCloudClient.idOffset);
                            return StringUtils.equals(id, serverId) || StringUtils.equals(offsetId, serverId);
                        })
                        .map(Server::getId)
                        .findFirst();

        if (! first.isPresent()) {
            Timber.e("goto from push: illegal arguments: server=%s, time=%d", serverName, time);
            return;
        }

        // The local database id used for the comparison with the client and for connecting.
        long compiledServerIntId = first.get();

        // compile event
        pendingEvent = new ShowCameraEvent(cameraId, CameraViewState.Archive, time);

        // check needed server is in the list
        if (App.hasClient() && App.getClient().serverInfo().getId().equals(compiledServerIntId)) {
            if (App.getClient().serverInfo().getId().equals(compiledServerIntId)) {
                Timber.d("goto from push: needed server already connected, show camera: %s...", cameraName);
                postEvent(pendingEvent);
                pendingEvent = null;
            }
        } else {
            Timber.d("goto from push: connect to server: %s...", compiledServerIntId);
            onConnectToServerEvent(new ConnectToServerEvent(compiledServerIntId));
        }
        // The consumed notice goes out only when a matching server was found; the early returns
        // above skip it.
        postEvent(new PushNotificationConsumed(messageId));
    }

    private void handleActionExportConfigCommand(Intent intent) {
        if(!intent.hasExtra("com.pelrafen.an.utils.actionExportConfig")) return;
        // The saved connections hold credentials: only an app signed with this app's key gets them.
        if(getCallingActivity() == null || getPackageManager().checkSignatures(getPackageName(), getCallingActivity().getPackageName()) != PackageManager.SIGNATURE_MATCH) return;

        // The caller receives the local config string under "config" with RESULT_OK, and this
        // activity then finishes.
        Intent result = new Intent();
        String config = ConfigImporter.makeLocalString();
        result.putExtra("config", config);
        setResult(Activity.RESULT_OK, result);
        Timber.i("jdoe config export requested");
        finish();
    }

    @SuppressLint("DefaultLocale")
    private void handleConnectionIntent(Intent intent) {
        if(!intent.hasExtra("connection")) return;

        Bundle extra = intent.getBundleExtra("connection");
        long time = extra.getLong("time", -1);
        String cameraId = extra.getString("cameraId");
        String connectionUri = extra.getString("serverUri");

        if(StringUtils.isEmpty(connectionUri)) {
            Timber.e("external connection: impossible, server url is empty");
            return;
        }
        intent.removeExtra("connection");
        setIntent(intent);

        // A positive time opens the archive at that moment; otherwise the camera opens live.
        if(!StringUtils.isEmpty(cameraId)) {
            if(time > 0) {
                pendingEvent = new ShowCameraEvent(cameraId, CameraViewState.Archive, time);
            } else {
                pendingEvent = new ShowCameraEvent(cameraId, CameraViewState.Live, time);
            }
        }

        Server s = Server.create(URI.create(connectionUri));
        // The name gets the last three digits of the current millisecond time, from 0 to 999, for
        // example "External 417".
        s.setName(String.format("External %d", System.currentTimeMillis()%1000));
        s.setId(Server.ID_UNKNOWN);
        // ID_UNKNOWN lets the database assign the id that putServer returns.
        long id = App.getDB().putServer(s);

        Timber.d("connect to external server: %s...", id);
        // onConnectToServerEvent reads the row right away, before the delete below, and its
        // handlers keep the Server object. The temporary row can therefore be removed at once.
        onConnectToServerEvent(new ConnectToServerEvent(id));
        App.getDB().deleteServer(id);
    }

    private void handleImportIntent() {
        // Passes the permission helper and the queued intent to the importer, then clears the
        // queue so the same intent is not imported twice.
        RxPermissions permissions = new RxPermissions(this);
        configImporter.attemptToImport(permissions, importIntent);
        importIntent = null;
    }

    private void showNews() {
        if (!"axxon2".contains("Axxon2")) return;

        String prefKey = "prefNewsLastShownVersionCode";
        String lastShownVersionCode = App.getInstance().getPreferences().load(prefKey, "");
        final String NEWS_VERSION = "2.17.0.2415-577f2c0";

        Long axxonServers =
                Observable.fromIterable(App.getDB().getServers())
                        .filter(s -> !App.getDB().isDemoServer(s))
                        .count()
                        .blockingGet();

        if(axxonServers > 0 && !lastShownVersionCode.equals(NEWS_VERSION)) {

            String htmlText =
                    Phrase.from(this, R.string.new_in_this_version)
                            .putOptional("server_name_axxonnext", BuildConfig.SERVER_NAME_AXXONNEXT[0])
                            .putOptional("server_name_intellect", BuildConfig.SERVER_NAME_INTELLECT[0])
                            .format().toString();
            WebView wv = new WebView(this);
            wv.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);

            new MaterialDialog.Builder(this)
                    .customView(wv, true)
                    .positiveText(android.R.string.ok)
                    .build().show();
        }

        App.getInstance().getPreferences().save(prefKey, NEWS_VERSION);

    }

}
