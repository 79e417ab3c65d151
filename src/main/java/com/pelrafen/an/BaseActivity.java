/*
 * Base activity that ties each screen to the app's two event buses and holds its Rx subscriptions.
 * The icon-aware inflater is installed before super.onCreate, bus registration follows onResume
 * and onPause, and the disposable container is recreated in onStart and disposed in onStop, so
 * subscriptions added between those calls end when the activity stops. Subclasses get snackbar,
 * toast and sound helpers and override onRxEventReceived to react to Rx events.
 */
package com.pelrafen.an;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.widget.Toast;

import com.pelrafen.an.events.OttoEvent;
import com.pelrafen.an.rx.events.IRxEventReceiver;
import com.pelrafen.an.rx.events.RxEvent;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import fr.nicolaspomepuy.discreetapprate.AppRate;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseActivity extends AppCompatActivity implements IRxEventReceiver {

    private Disposable rxEventBusSubscryption;
    protected CompositeDisposable compositeDisposable =  new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because a LayoutInflater accepts only one factory and
        // the AppCompat delegate installs its own during onCreate; passing the delegate keeps the
        // AppCompat widget substitution.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        AppRate.with(this).checkAndShow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A disposed CompositeDisposable immediately disposes anything added to it later, so each
        // start needs a fresh container.
        compositeDisposable =  new CompositeDisposable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to resume and pause, so only the foreground activity receives
        // events.
        App.getEventBus().register(this);
        App.getRxEventBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable.clear();
        }
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        App.getRxEventBus().unregister(this);
        super.onPause();
    }

    protected void postEvent(OttoEvent event) {
        App.getEventBus().post(event);
    }

    protected void postEvent(RxEvent event) {
        App.getRxEventBus().post(event);
    }


    protected void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    protected void showInfo(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // Launch failures, e.g. no activity that can handle the intent, are swallowed, and the
            // caller then gets no result.
            super.startActivityForResult(intent,requestCode);
        } catch (Exception ignored) {
        }
    }

    @Override
    public Disposable getRxEventBusDisposable() {
        return rxEventBusSubscryption;
    }

    @Override
    public void onSubscribeToRxEventBus(Disposable disposable) {
        // The subscription is also added to the current container, so it is disposed on the next
        // onStop.
        rxEventBusSubscryption = disposable;
        compositeDisposable.add(disposable);
    }

    @Override
    public void onRxEventReceived(RxEvent rxEvent) {

    }

    /**
     * Compares display width and height; equal sides give the square value, e.g. 1080x1920 gives
     * portrait and 1920x1080 landscape.
     */
    public int getScreenOrientation()
    {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    protected void playSound() {
        // Plays the default notification sound; any failure, including a null ringtone, is printed
        // and ignored.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(this, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void toast(int messageId) {
        toast(getString(messageId));
    }

    protected void toast(String message, Object... args) {
        // Formats with String.format, so a stray % in the message without matching arguments
        // throws.
        Toast.makeText(this, String.format(message, args), Toast.LENGTH_SHORT).show();
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
