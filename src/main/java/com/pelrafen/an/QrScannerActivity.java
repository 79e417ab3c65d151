/*
 * Scans QR codes with the camera and imports the server they describe. The scanner view is bound
 * in onCreate, started in onResume once camera permission is granted, and stopped in onPause. Each
 * decoded code goes to handleResult, which parses it into a Server and shows a result dialog.
 * Confirming a valid server stores it, announces the import on the event bus and closes the
 * screen, while confirming after a failure resumes scanning.
 */
package com.pelrafen.an;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.events.ConfigImportedEvent;
import com.pelrafen.an.model.Server;
import com.google.zxing.Result;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.net.URI;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import timber.log.Timber;

public class QrScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private Unbinder unbinder;
    @BindView(R.id.scannerView)
    ZXingScannerView mScannerView;
    private RxPermissions rxPermissions;

    @Override
    public void onCreate(Bundle state) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; the preference defaults to the dark theme.
        this.setTheme(App.getInstance().getPreferences().load("prefUseLightTheme", false)
                ? R.style.Theme_Light : R.style.Theme_Dark);
        super.onCreate(state);
        setContentView(R.layout.qr_scanner);
        unbinder = ButterKnife.bind(this);
        rxPermissions = new RxPermissions(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler and camera are set up on every resume because onPause stopped the camera. If
        // permission is refused, the preview stays off.
        mScannerView.setResultHandler(this);
        rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted -> {
            if (granted) {
                mScannerView.startCamera();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        // Releases the bound view references before the activity is torn down.
        unbinder.unbind();
        super.onDestroy();
    }

    @Override
    public void handleResult(final Result rawResult) {
        //если валидный сервер, добавить его, если нет игнорировать сообщение: вывести на экран)
        Server server;
        try {
            // One prefix is swapped for another before parsing. Any exception from URI parsing or
            // Server.create leaves server null.
            String url = rawResult.getText().replace("axxonnexthttp", "serverurlhttp");
            URI uri = URI.create(url);
            server = Server.create(uri);
        } catch (Exception e) {
            Timber.e("failed to import server from uri");
            server = null;
        }

        // A server counts as imported only if it parsed and has a non-empty path.
        boolean importSuccessful = (server != null) && !server.getPath().isEmpty();
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.qr_scaner_results, null);
        ImageView ivStatus = view.findViewById(R.id.ivStatus);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        ViewGroup layServer = view.findViewById(R.id.layServer);
        TextView tvServerLabel = view.findViewById(R.id.tvServerName);
        TextView tvServerAddress = view.findViewById(R.id.tvServerAddress);

        ivStatus.setImageResource(importSuccessful ? R.drawable.ic_check_circle_white_48dp : R.drawable.ic_cancel_white_48dp);
        tvMessage.setText(importSuccessful ? R.string.qr_import_successful : R.string.qr_import_failed);
        layServer.setVisibility(importSuccessful ? View.VISIBLE : View.GONE);
        if (server != null && importSuccessful) {
            tvServerLabel.setText(server.getName());
            tvServerAddress.setText(server.getHost());
        }

        // Copied into an effectively final local because server is reassigned above, and lambdas
        // cannot capture a reassigned variable.
        Server importedServer = server;
        //@formatter:off
        new MaterialDialog.Builder(this)
                .customView(view, true)
                .positiveText(importSuccessful ? R.string.btn_import : R.string.qr_scan_again)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    if (importSuccessful) {
                        // The server is saved, announced and counted only on the success path, and
                        // then the scanner closes.
                        // The id is the sharing device's; reset it so that putServer stores a new
                        // row instead of overwriting this device's server with that id.
                        importedServer.setId(Server.ID_UNKNOWN);
                        App.getDB().putServer(importedServer);
                        App.getRxEventBus().post(new ConfigImportedEvent(importSuccessful, false));
                        App.getAnalytics().configImport(importSuccessful);
                        finish();
                    } else {
                        // продолжаем сканировать
                        mScannerView.resumeCameraPreview(this);
                        // The scanner holds decoding after delivering a result, and resuming the
                        // preview above lets it read the next code.
                        dialog.dismiss();
                    }
                })
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    // Cancel leaves the scanner without importing anything.
                    finish();
                })
                .onAny((dialog, which) -> {
                    dialog.dismiss();
                })
                .build().show();
        //@formatter:on
    }

    @OnCheckedChanged(R.id.btn_flash)
    void onFlashChanged(CompoundButton v, boolean isChecked) {
        // The flash follows the toggle's checked state directly.
        mScannerView.setFlash(isChecked);
    }

    @OnClick(R.id.btn_help)
    void onBtnHelpClicked() {
        //@formatter:off
        new MaterialDialog.Builder(this)
                .content(R.string.qr_share_hint)
                .positiveText(android.R.string.ok)
                .build().show();
        //@formatter:on
    }
}
