/*
 * Ties app services to the fragment lifecycle. onStart and onStop drive the connectivity manager,
 * and onResume and onPause register and unregister the fragment on both event buses. Three
 * disposable containers cancel Rx work at onPause, onDestroyView or onDestroy. The macro actions
 * options menu fetches actions from the current client, lists them in a dialog and executes the
 * chosen one. Static helpers read all cameras from the client and sort them by the stored
 * preference, and the remaining methods show toasts, map network errors to messages and switch the
 * toolbar and window between normal, transparent and fullscreen modes.
 */
package com.pelrafen.an.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.api.axxonnext.CameraSortFunctions;
import com.pelrafen.an.events.OttoEvent;
import com.pelrafen.an.events.ShowArrowOrHamburgerEvent;
import com.pelrafen.an.events.ShowServerListEvent;
import com.pelrafen.an.events.SubtitleEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.MacroAction;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.Sorting;
import com.pelrafen.an.rx.events.IRxEventReceiver;
import com.pelrafen.an.rx.events.RxEvent;
import com.pelrafen.an.util.NameHelper;
import com.pelrafen.an.util.Preconditions;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.StringUtils;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.squareup.phrase.Phrase;

import hugo.weaving.DebugLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

import timber.log.Timber;

public class BaseFragment extends Fragment implements IRxEventReceiver {

    /**
     * Bundle argument keys shared by subclasses; ARG_IN_BACK_STACK and ARG_SUBTITLE are public so
     * any class can use them.
     */
    protected static final String ARG_CAMERA_LIST = "CAMERA_LIST";

    protected static final String ARG_TIMESTAMP = "TIME";
    protected static final String ARG_PAGE = "ARG_PAGE";
    protected static final String ARG_CAMERA = "CAMERA";
    protected static final String ARG_VIEW_STATE = "VIEW_STATE";
    protected static final String ARG_FIRST_START = "ARG_FIRST_START";
    protected static final String ARG_MAP_ZOOM = "ARG_MAP_ZOOM";
    protected static final String ARG_FULLSCREEN = "ARG_FULLSCREEN";
    protected static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";
    public static final String ARG_IN_BACK_STACK = "ARG_IN_BACK_STACK";
    public static final String ARG_SUBTITLE = "ARG_SUBTITLE";

    /**
     * Returns an immutable empty list when App.hasClient() is false, otherwise the client's camera
     * list as it comes.
     */
    protected static List<Camera> getAllCameras() {
        List<Camera> list = Collections.emptyList();
        if (App.hasClient()) {
            list = App.getClient().camerasList();
        }
        return list;
    }

    /**
     * Sorts a copy, so the caller's list is left untouched; null or empty input yields an
     * immutable empty list rather than a new ArrayList.
     */
    protected static List<Camera> sortCameras(List<Camera> cameraList) {
        if (cameraList == null || cameraList.size() == 0) return Collections.emptyList();

        List<Camera> sortedCameras = new ArrayList<>(cameraList);

        Collections.sort(sortedCameras, getCameraSortingComparator());

        return sortedCameras;
    }

    /**
     * Picks the comparator from the stored preference on each call. The ById and ByServer lambdas
     * read App.getClient().serverKind() on every comparison, so a client must be present while
     * sorting. Any other mode compares everything as equal, which keeps the input order because
     * Collections.sort is stable.
     */
    protected static Comparator<Camera> getCameraSortingComparator() {

        Comparator<Camera> comparator;

        switch (getCameraSortingPreference()) {

            case ByName:
                comparator = CameraSortFunctions::compareByName;
                break;

            case ById:
                comparator = (camera1, camera2) -> CameraSortFunctions.compareById(
                        App.getClient().serverKind(), camera1, camera2);
                break;

            case ByServer:
                comparator = (camera1, camera2) -> CameraSortFunctions.compareByServer(
                        App.getClient().serverKind(), camera1, camera2);
                break;

            default:
                comparator = (camera1, camera2) -> 0;
                break;

        }

        return comparator;

    }

    protected static Sorting.Cameras getCameraSortingPreference() {

        // Reads the mode name stored under prefCamerasSortingMode, passing
        // Prefs.defaultCamerasSortingMode as the default.
        String sortingModeString =
                App.getInstance().getPreferences().load("prefCamerasSortingMode", Prefs.defaultCamerasSortingMode);

        Sorting.Cameras sortingMode;
        try {
            // valueOf needs the exact enum constant name, for example "ById"; a different case or
            // spelling throws and lands in the fallback below.
            sortingMode = Sorting.Cameras.valueOf(sortingModeString);
        } catch (Exception e) {
            // unknown or missing stored value falls back to sorting by name
            sortingMode = Sorting.Cameras.ByName;
        }
        return sortingMode;

    }

    @NonNull
    private static final Handler MAIN_THREAD_HANDLER = new Handler(Looper.getMainLooper());
    protected Unbinder unbinder;
    protected MaterialSearchView searchView;

    @DebugLog
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each fragment instance gets a fresh container here for work tied to its view.
        disposeUsOnDestroyView = new CompositeDisposable();

        // Subclasses that return false from isMacroActionsMenuAvailable never get an options menu
        // from this class.
        if (isMacroActionsMenuAvailable()) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Holds work that lives until onDestroy: the macro dialog fetch, macro executions, the delayed
     * server-list event and the Rx event bus subscription.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Filled through unsubscribeOnDestroyView and disposed in onDestroyView.
     */
    @NonNull
    private CompositeDisposable disposeUsOnDestroyView = new CompositeDisposable();
    /**
     * Filled through unsubscribeOnPause, disposed in onPause and replaced in onResume.
     */
    @NonNull
    private CompositeDisposable disposeUsOnPause = new CompositeDisposable();

    /**
     * Return true as default value if it's necessary to show macro actions context menu. If fragment does not need to
     * show the menu - override and return false.
     *
     * @return flag which defines if fragment must show the menu or not. Default value is true.
     */
    protected boolean isMacroActionsMenuAvailable() {
        return true;
    }

    @DebugLog
    @Override
    public void onPause() {
        super.onPause();
        // Disposing cancels every subscription added since the last onResume; the container stays
        // disposed until onResume replaces it.
        disposeUsOnPause.dispose();
        disposeUsOnPause.clear();

        // Pairs with the registration in onResume, so bus events reach the fragment only between
        // onResume and onPause.
        App.getEventBus().unregister(this);
        App.getRxEventBus().unregister(this);
    }

    @DebugLog
    @Override
    public void onResume() {
        super.onResume();

        // Only a fragment whose user-visible hint is true pushes its subtitle, so other fragments
        // don't overwrite it.
        if (this.getUserVisibleHint()) {
            applySubtitle(getSubtitle());
        }
        // A new container is needed because a disposed CompositeDisposable disposes anything added
        // to it at once, so reusing the one from onPause would cancel new work immediately.
        disposeUsOnPause = new CompositeDisposable();

        App.getEventBus().register(this);
        App.getRxEventBus().register(this);

        // Every resume resets the toolbar to the opaque primary color with the content padded
        // below it; a fragment that wants transparency must set it again after this.
        setTransparentToolbar(false);
    }

    /**
     * Returns null without a client, and applySubtitle then posts nothing; otherwise returns the
     * server's display version passed through NameHelper.translateServerName.
     */
    protected String getSubtitle() {
        String subtitle = null;

        if (App.hasClient()) {
            subtitle = App.getClient().serverInfo().getServerVersionForDisplay();
            subtitle = NameHelper.translateServerName(subtitle);
        }
        return subtitle;
    }

    @DebugLog
    @Override
    public void onStart() {
        super.onStart();

        // ServerListFragment and CloudAuthFragment skip the start call, while onStop still stops
        // the manager for every fragment, those two included.
        boolean connectivityManagerAlreadyRunning
                = this instanceof ServerListFragment || this instanceof CloudAuthFragment;
        if (!connectivityManagerAlreadyRunning) {
            App.connectivityManager().start();
        }
    }

    @DebugLog
    @Override
    public void onStop() {
        super.onStop();

        App.connectivityManager().stop();
    }

    @DebugLog
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    @DebugLog
    @Override
    public void onDestroyView() {
        // unbinder must have been assigned by the subclass before the view is destroyed, because
        // it is unbound here without a check.
        unbinder.unbind();
        // Subscriptions registered through unsubscribeOnDestroyView are cancelled before the view
        // hierarchy goes away, so none of them run against a destroyed view.
        disposeUsOnDestroyView.dispose();
        disposeUsOnDestroyView.clear();
        disposeUsOnDestroyView = new CompositeDisposable();
        super.onDestroyView();
    }

    /**
     * Unsubscribes disposables on onDestroyView
     *
     * @param initialDisposable disposable
     * @param otherDisposables  optional array of additional disposables
     */
    final protected void unsubscribeOnDestroyView(@NonNull Disposable initialDisposable,
                                                  @NonNull Disposable... otherDisposables) {
        // Varargs let callers register several subscriptions in one call; an empty
        // otherDisposables adds only the first.
        disposeUsOnDestroyView.add(initialDisposable);
        for (Disposable next : otherDisposables) {
            disposeUsOnDestroyView.add(next);
        }
    }

    /**
     * Unsubscribes disposables on onPause
     *
     * @param initialDisposable disposable
     * @param otherDisposables  optional array of additional disposables
     */
    final protected void unsubscribeOnPause(@NonNull Disposable initialDisposable,
                                            @NonNull Disposable... otherDisposables) {
        disposeUsOnPause.add(initialDisposable);
        for (Disposable next : otherDisposables) {
            disposeUsOnPause.add(next);
        }
    }

    /**
     * Checks if fragment is not in a final state. Code after this method has returned true
     * is able to use methods like getActivity().runOnUiThread().
     *
     * @return is fragment alive or not
     */
    public boolean isFragmentAlive() {
        // All five checks must hold; for example, a fragment that is still added but whose view
        // was already destroyed returns false because getView() is null.
        return getActivity() != null && isAdded() && !isDetached() && getView() != null && !isRemoving();
    }


    /**
     * Starts as an already disposed handle, so the first showMacroActionsDialogInternal call has
     * nothing to cancel.
     */
    private Disposable macroActionsDialogBuilding = Disposables.disposed();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isMacroActionsMenuAvailable()) {
            inflater.inflate(R.menu.main, menu);

            // Without a context the menu item keeps the icon from the inflated menu resource.
            if (getContext() != null) {
                menu.findItem(R.id.menu_macroactions)
                        .setIcon(new IconicsDrawable(getContext())
                                .icon(MaterialDesignIconic.Icon.gmi_puzzle_piece)
                                .colorRes(android.R.color.white)
                                .actionBar());
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_macroactions:
                showMacroActionsDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog currently shown, kept so that a new request can hide the previous one first.
     */
    private MaterialDialog macroActionsDialog;

    private void showMacroActionsDialog() {
        if (App.hasClient()) {
            ServerKind serverKind = App.getClient().serverKind();

            // Hides the earlier dialog before choosing which one to show, so repeated selections
            // don't stack dialogs.
            if (this.macroActionsDialog != null) {
                this.macroActionsDialog.hide();
            }

            // Intellect servers and AxxonNext servers at or above the version threshold get the
            // real action list. Older AxxonNext servers get an explanation dialog, and any other
            // server kind gets nothing.
            if (serverKind == ServerKind.Intellect
                    || (serverKind == ServerKind.AxxonNext
                    && App.getClient().serverInfo().isServerVersionGreaterOrEqualTo("4.0.2.4494"))) {
                showMacroActionsDialogInternal();
            } else if (serverKind == ServerKind.AxxonNext) {
                showMacroActionsDialogOldVersion();
            }
        }
    }

    private void showMacroActionsDialogOldVersion() {

        Preconditions.checkIsTrue(App.getClient().serverKind() == ServerKind.AxxonNext,
                "App.getClient().serverKind() == ServerKind.AxxonNext");

        this.macroActionsDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.macro_action_dialog_title)
                .content(R.string.macro_action_is_not_supported__until_4_0_2_4494_text)
                .negativeText(R.string.macro_action_dialog_close)
                .onPositive((dialog, which) -> dialog.dismiss())
                .show();

    }


    public Observable<MacroAction> getMacroActions() {
        // Sorts actions by name with Sorting.smartCompareNames; sorted() waits for the whole
        // source to complete before emitting anything.
        return App.getClient().macroActions()
                .sorted((action1, action2) -> Sorting.smartCompareNames(action1.getName(), action2.getName()));
    }

    public Observable<Boolean> executeMacro(String macroId) {
        return  App.getClient().actions().executeMacro(macroId);
    }

    private void showMacroActionsDialogInternal() {

        // Cancels a fetch still in flight, so repeated taps on the menu item leave only the latest
        // request running.
        if (!macroActionsDialogBuilding.isDisposed()) macroActionsDialogBuilding.dispose();

        // Fetches on an io thread, then switches to the main thread before map, so the name
        // translation with getResources() and the dialog building both run on the main thread. The
        // subscription is also added to compositeDisposable, so onDestroy cancels it.
        macroActionsDialogBuilding = getMacroActions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(macro -> macro.create(
                        macro.id(), StringUtils.translateMacroActionName(macro.getName(), getResources())))
                .toList()
                .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                .subscribe(list -> {

                    // An empty action list shows a message instead of an empty dialog.
                    if (list.isEmpty()) {
                        showInfo(R.string.actions_list_empty);
                        return;
                    }

                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
                        // The clicked item carries only its displayed text, so the action is found
                        // again by name among the translated actions; with duplicate names the
                        // first match wins.
                        final String actionName = item.getContent().toString();

                        final MacroAction action = Stream.of(list)
                                .filter(a -> a.getName().equals(actionName))
                                .findFirst()
                                .get();

                        // Executes the chosen action in the background and reports success or
                        // failure with its name filled into the action_description placeholder;
                        // errors go to showNetworkError.
                        executeMacro(action.id())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                                .subscribe(
                                        isSuccess -> showInfo(Phrase.from(getActivity().getString(
                                                isSuccess ? R.string.macro_action_executed_success_message :
                                                        R.string.macro_action_executed_failed_message))
                                                .put("action_description", action.getName())
                                                .format()
                                                .toString()),
                                        e -> showNetworkError(e));
                        // The dialog closes right after the execution is started, without waiting
                        // for its result.
                        dialog.dismiss();
                    });

                    // Items are added in list order, which is the name order produced by
                    // getMacroActions.
                    Stream.of(list).forEach(a -> adapter.add(
                            new MaterialSimpleListItem.Builder(getContext())
                                    .content(a.getName())
                                    .backgroundColor(Color.WHITE)
                                    .build()));

                    this.macroActionsDialog = new MaterialDialog.Builder(getContext())
                            .title(R.string.macro_action_dialog_title)
                            .adapter(adapter, null)
                            .show();

                }, e -> showNetworkError(e));
    }
    /**
     * Posts to the bus returned by App.getEventBus(), the same bus the fragment registers on in
     * onResume.
     */
    protected void postEvent(OttoEvent event) {
        App.getEventBus().post(event);

    }

    /**
     * Unlike showError(Throwable) and showInfo, this toasts on the calling thread, so it has to be
     * called from the main thread.
     */
    protected void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showError(Throwable e) {
        // Posts to the UI thread, so it can be called from background callbacks; the toast shows
        // the throwable's message.
        getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    protected void showInfo(int messageId) {
        // Resolves the string resource on the calling thread, then delegates to showInfo(String).
        showInfo(getString(messageId));
    }

    protected void showInfo(String message) {
        getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
    }

    protected void openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void showNetworkError(Throwable t) {
        // Only an HttpException reaches the user. With no response it shows the generic unknown
        // network error, and a 5xx code shows the exception message, for example 503 / 100 == 5.
        // Any other code, such as 404 where 404 / 100 == 4, shows nothing, and IO or other errors
        // are only logged.
        if (t instanceof HttpException) {
            HttpException ex = (HttpException) t;
            if (ex.response() == null) {
                showError(getActivity().getString(R.string.unknown_network_error));
            } else if (ex.response().code() / 100 == 5) {
                showError(ex.getLocalizedMessage());
            }
        } else if (t instanceof IOException) {
            Timber.e(t, "A network or conversion error happened");
        } else {
            Timber.e(t, "Unknown error passed to showNetworkError");
        }
    }

    public void setTransparentToolbar(boolean isTransparent) {
        // Does nothing while the user-visible hint is false, so only the visible fragment changes
        // the shared toolbar.
        if (!this.getUserVisibleHint()) return;
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            int color = Color.WHITE;
            View container = getActivity().findViewById(R.id.container);
            int top = 0;
            // Transparent mode uses the semi-transparent dark color with no top padding, so the
            // container runs under the bar. Opaque mode uses the primary color and pads the
            // container by the theme's actionBarSize, so content starts below the bar.
            if (isTransparent) {
                color = getResources().getColor(R.color.primary_dark_semitransparent);
            } else {
                color = getResources().getColor(R.color.primary);
                top = (int) getSystemDimension(android.R.attr.actionBarSize);
            }

            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            container.setPadding(0, top, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setFullscreen(boolean isFullscreen) {
        if (!this.getUserVisibleHint()) return;
        // Entering fullscreen also makes the toolbar transparent, and leaving it restores the
        // opaque toolbar with padding, before the window flag and the action bar visibility are
        // switched.
        setTransparentToolbar(isFullscreen);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;

        if (isFullscreen) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (isFullscreen) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    protected float getSystemDimension(int id) {
        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(new int[]{id});
        // The dimension is truncated to a whole pixel count before it is returned as a float, for
        // example 56.7 px becomes 56.0.
        float result = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return result;
    }

    protected float getScreenColumns(int columnWidthDimenResId) {
        float columnWidth = getResources().getDimension(columnWidthDimenResId);
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Returns a fractional count: a 1080 px wide display with 360 px columns gives 3.0, and
        // with 400 px columns gives 2.7.
        return size.x / columnWidth;
    }

    protected void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Any failure is swallowed and the keyboard is left as it is, for example when nothing
            // has focus and getCurrentFocus() returns null.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    protected void checkpoint() {
        checkpoint(null);
    }

    protected void checkpoint(String label) {
    }


    // ----------------------------------------------------------------
    //                       Event bus implementation
    // ----------------------------------------------------------------

    @Override
    public Disposable getRxEventBusDisposable() {
        return null;
    }

    @Override
    public void onRxEventReceived(RxEvent event) {

    }

    @Override
    public void onSubscribeToRxEventBus(Disposable disposable) {
        // Ties the Rx event bus subscription to compositeDisposable, so it is also disposed in
        // onDestroy.
        this.compositeDisposable.add(disposable);
    }


    protected void toast(int messageId) {
        toast(getString(messageId));
    }

    protected void toast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void applySubtitle(String data) {
        // A null subtitle, which getSubtitle returns without a client, posts no event.
        if (data != null) postEvent(new SubtitleEvent(data));
    }

    /**
     * Returns false at once when there is no client and posts ShowServerListEvent(false) one
     * second later. The timer is held in compositeDisposable, so destroying the fragment before
     * then cancels the event.
     */
    protected boolean checkHasClient() {
        boolean hasClient = true;
        if (App.hasClient() == false) {
                hasClient = false;
                Observable.timer(1, TimeUnit.SECONDS)
                        .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                        .subscribe(
                                aLong -> {
                                    postEvent(new ShowServerListEvent(false));
                                }, throwable -> {
                                    Timber.d(throwable);
                                });
        }
        return hasClient;
    }

    protected void setupArrowButton() {
        // The back-stack flag is posted only when arguments exist and the user-visible hint is
        // true.
        if (getArguments() == null) return;
        if (!getUserVisibleHint()) return;
        // A missing ARG_IN_BACK_STACK reads as false, the Bundle default.
        postEvent(new ShowArrowOrHamburgerEvent(getArguments().getBoolean(ARG_IN_BACK_STACK)));
    }

    protected boolean isLandscape() {
        DisplayMetrics dMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        // A square display, where width equals height, counts as not landscape.
        return dMetrics.widthPixels > dMetrics.heightPixels;
    }
}
