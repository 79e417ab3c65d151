/*
 * Shows, and lets the user switch, whether push notifications are received for the current server.
 * When the view is created, it first checks Play Services. If they are available and a client
 * exists, it reads a saved per-server flag from preferences and shows it. If Play Services are
 * missing, it hides the button and shows a message instead. A button click asks PushServiceManager
 * for the opposite of the saved flag and shows a progress bar while it waits. It then saves and
 * displays the status that comes back, or shows a retry error. The preference key built in makeKey
 * is shared by getStatus and the save after a click, which ties each flag to one server.
 */
package com.pelrafen.an.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.push.PushServiceManager;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class ServerStatisticPushTab extends BaseFragment  {

    @BindView(R.id.tv_push_status)
    TextView tvPushStatus;
    @BindView(R.id.iv_push_icon)
    IconicsImageView ivPushIcon;
    @BindView(R.id.pbWaiter)
    ProgressBar pbWaiter;
    @BindView(R.id.btn_push_status)
    Button btnPushStatus;

    /**
     * The analytics screen event is recorded when the instance is created, not when the fragment
     * is actually shown.
     */
    public static ServerStatisticPushTab newInstance() {
        ServerStatisticPushTab fragment = new ServerStatisticPushTab();
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_stat_push_tab, container, false);
        // The binding goes into the inherited unbinder field, so the view fields are only valid
        // between this call and that unbind.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (PushServiceManager.checkPlayServices(getActivity())) {
            // Returns before getStatus runs, because getStatus reaches App.getClient() through
            // makeKey. The views then keep whatever the layout defines.
            if (!checkHasClient()) {
                return;
            }
            displayStatus(getStatus());
        } else {
            btnPushStatus.setVisibility(View.GONE);
            tvPushStatus.setText(R.string.no_play_services);
            ivPushIcon.setVisibility(View.VISIBLE);
            ivPushIcon.setIcon(new IconicsDrawable(getContext(), getString(R.string.gmd_feedback)));
        }
    }

    @SuppressLint("CheckResult")
    @OnClick(R.id.btn_push_status)
    void onBtnPushStatusClick() {
        // The requested value is the opposite of the saved flag, not of what the screen shows.
        // After an error the button says retry, but a click still asks for the opposite of the
        // stored value.
        PushServiceManager.onReceivePushesSettingChanged(getContext(), !getStatus())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    // The subscription is registered in the inherited compositeDisposable. The
                    // icon is swapped for the progress bar before any result arrives.
                    compositeDisposable.add(disposable);
                    ivPushIcon.setVisibility(View.GONE);
                    pbWaiter.setVisibility(View.VISIBLE);
                })
                .subscribe(status -> {
                            // observeOn puts these callbacks on the main thread, so they can touch
                            // the views.
                            String key = makeKey();
                            // The flag is saved only when the call succeeds. If there is an error,
                            // the stored value stays as it was.
                            App.getInstance().getPreferences().save(key, status);
                            displayStatus(status);
                        },
                        throwable -> {
                            Timber.e(throwable, "error on subscribe to pushes");
                            displayError();
                        });
    }

    /**
     * Display button, icon and text on current push service status
     * @param isActive is now active receiving push
     */
    private void displayStatus(boolean isActive) {
        // Turns the progress bar back into the icon first, which ends the waiting state started in
        // onBtnPushStatusClick.
        pbWaiter.setVisibility(View.GONE);
        ivPushIcon.setVisibility(View.VISIBLE);
        if (isActive) {
            btnPushStatus.setText(R.string.unsubscribe);
            tvPushStatus.setText(R.string.subscribed_message);
            ivPushIcon.setIcon(new IconicsDrawable(getContext(), getString(R.string.gmd_notifications_active)));
        } else {
            btnPushStatus.setText(R.string.subscribe);
            tvPushStatus.setText(R.string.unsubscribed_message);
            ivPushIcon.setIcon(new IconicsDrawable(getContext(), getString(R.string.gmd_notifications_off)));
        }
    }

    /**
     * Display error message
     */
    private void displayError() {
        pbWaiter.setVisibility(View.GONE);
        ivPushIcon.setVisibility(View.VISIBLE);
        btnPushStatus.setText(R.string.button_retry);
        tvPushStatus.setText(R.string.unknown_network_error);
        ivPushIcon.setIcon(new IconicsDrawable(getContext(), getString(R.string.gmd_error)));
    }

    /**
     * Returns status is subscribed
     * @return is now subscribed or not
     */
    private boolean getStatus() {
        String key = makeKey();
        // Returns false when nothing has been saved for this server yet, so a new server starts
        // out as unsubscribed.
        return App.getInstance().getPreferences().load(key, false);
    }

    /**
     * Make unique preference key
     * @return push status key for preferences
     */
    private String makeKey() {
        // The key is the fixed prefix plus the server info's hash. For example, a hashCode of -7
        // gives "prefReceivePushes-7".
        return "prefReceivePushes" + App.getClient().serverInfo().hashCode();
    }
}
