/*
 * Gates entry to MainActivity behind a fingerprint check, animating the icon and hint texts to
 * reflect each scan result. Scanning starts in onResume, and its subscriptions, collected in
 * scanning, are cleared in onPause, so a pause stops the scan and a resume starts a fresh one. A
 * successful scan turns the icon green and, after a delay, opens MainActivity with the incoming
 * extras plus a validated flag; a stream error shows an error state and ends the process five
 * seconds later.
 */
package com.pelrafen.an;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mikepenz.iconics.view.IconicsTextView;
import com.mtramin.rxfingerprint.RxFingerprint;
import com.mtramin.rxfingerprint.data.FingerprintAuthenticationResult;
import com.mtramin.rxfingerprint.data.FingerprintResult;
import com.pspdfkit.labs.vangogh.api.AnimationSchedulers;
import com.pspdfkit.labs.vangogh.api.FadeAnimations;
import com.pspdfkit.labs.vangogh.api.ScaleAnimations;
import com.pspdfkit.labs.vangogh.api.TranslateAnimations;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ActivityFingerprint extends BaseActivity {

    @BindView(R.id.root)
    ViewGroup root;
    @BindView(R.id.ivFingerprint)
    IconicsTextView tvImage;
    @BindView(R.id.ivAppIcon)
    ImageView ivAppIcon;
    @BindView(R.id.tvHint)
    TextView tvHint;
    @BindView(R.id.tvHint2)
    TextView tvHint2;
    @BindView(R.id.laySubtitle)
    ViewGroup laySubtitle;

    @BindColor(R.color.green_A400)
    int colorGreen;
    @BindColor(R.color.red_500)
    int colorRed;
    int colorText = Color.WHITE;

    private final long animLong = 1500;
    /**
     * Also reused in onScanerInit as the upward translation distance, 500 pixels.
     */
    private final long animFast = 500;
    private Unbinder unbinder;
    private CompositeDisposable scanning = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        boolean themeLight = App.getInstance().getPreferences().load("prefUseLightTheme", false);
        setTheme(themeLight ? R.style.Theme_Light : R.style.Theme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);
        unbinder = ButterKnife.bind(this);
        // Starts the icon nearly invisible and shrunk so the intro animation in onScanerInit can
        // grow and fade it in.
        tvImage.setAlpha(0.1f);
        tvImage.setScaleX(0.001f);
        tvImage.setScaleY(0.001f);
    }

    @Override
    public void onResume() {
        super.onResume();
        initScaner();
    }

    @Override
    public void onPause() {
        super.onPause();
        uninitScaner();
    }

    @Override
    public void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }

    @SuppressLint("CheckResult")
    private void initScaner() {
        onScanerInit();

        // Every raw result goes to onRawScanResult for feedback, but only AUTHENTICATED ones
        // continue. The 1500 ms delay lets the green color animation play; delay runs on RxJava's
        // computation scheduler, so observeOn brings onOpenApp back to the main thread.
        // doOnSubscribe stores the disposable so onPause can cancel the scan.
        RxFingerprint.authenticate(ActivityFingerprint.this)
                .doOnNext(result -> onRawScanResult(result))
                .filter(result -> result.getResult().equals(FingerprintResult.AUTHENTICATED))
                .doOnNext(result -> onAutenticated())
                .delay(animLong, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> scanning.add(disposable))
                .subscribe(
                        result -> onOpenApp(),
                        error -> {
                            Timber.e(
                                    error,
                                    "ошибка аутентификации"
                            );
                            onAuthError();
                        }
                );
    }


    private void uninitScaner() {
        // clear disposes the subscriptions but, unlike dispose, leaves the container usable for
        // the next onResume.
        scanning.clear();
    }

    private void onScanerInit() {
        tvHint.setText(R.string.fingepprint_scan);

        animateTextColorTo(tvImage, colorText, 0, animFast);

        // Moves the app icon and subtitle up while the fingerprint icon grows and fades in, then
        // fades in the subtitle and hint; this subscription goes into the inherited
        // compositeDisposable, not scanning.
        AnimationSchedulers.together(
                TranslateAnimations.translateBy(ivAppIcon, 0, -animFast),
                TranslateAnimations.translateBy(laySubtitle, 0, -animFast),
                ScaleAnimations.scaleTo(tvImage, 1),
                FadeAnimations.fadeIn(tvImage)
        ).andThen(
                AnimationSchedulers.together(
                        FadeAnimations.fadeIn(laySubtitle),
                        FadeAnimations.fadeIn(tvHint)
                )
        ).doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                .subscribe();
    }

    private void onRawScanResult(FingerprintAuthenticationResult scanResult) {
        switch (scanResult.getResult()) {
            case FAILED:
                showMessage(getString(R.string.fingerprint_failed));
                // Turns red over 500 ms, then after a 500 ms delay animates toward the text color
                // over 1500 ms; other result kinds get no feedback here.
                animateTextColorTo(tvImage, colorRed, 0, animFast);
                animateTextColorTo(tvImage, colorText, animFast, animLong);
                break;
            case HELP:
                showMessage(scanResult.getMessage());
                break;
        }
    }

    private void onAutenticated() {
        animateTextColorTo(tvImage, colorGreen, 0, animFast);
        tvHint.setText(R.string.fingerprint_auth_ok);
    }

    private void onOpenApp() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        // Forwards every extra this activity was started with, adding the flag that marks the
        // fingerprint as validated.
        intent.putExtras(getIntent());
        intent.putExtra("extraFpValidated", true);
        startActivity(intent);
    }

    private void onAuthError() {
        // Shows the error hints, turns the icon red, and after a 5000 ms timer ends the process
        // with System.exit(0); the timer is not added to scanning, so pausing does not cancel it.
        tvHint.setText(R.string.fingerprint_auth_error);
        tvHint2.setVisibility(View.VISIBLE);

        animateTextColorTo(tvImage, colorRed, 0, animFast);
        //todo подумать на счет нормального выхода из приложения
        Observable.timer(5000, TimeUnit.MILLISECONDS)
                .subscribe(tick -> System.exit(0), error -> {
                });
    }

    private void showMessage(String message) {
        Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show();
    }

    private void animateTextColorTo(TextView textView, int colorTo, long delay, long duration) {
        // The start color is read at call time, not when a delayed animation begins, so two calls
        // made together both start from the same color.
        int colorFrom = textView.getCurrentTextColor();
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(valueAnimator -> textView.setTextColor((int) valueAnimator.getAnimatedValue()));
        colorAnimation.setStartDelay(delay);
        colorAnimation.start();
    }
}
