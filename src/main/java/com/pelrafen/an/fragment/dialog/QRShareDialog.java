/*
 * Shows one server's settings as a QR image: the server id passed to create travels in the
 * fragment arguments. Once the view is bound, ConfigImporter encodes that id to a bitmap on a
 * computation thread, and the bitmap is set on the image view on the main thread. The subscription
 * goes into the inherited compositeDisposable. A failed encoding is only logged, so the image
 * stays empty.
 */
package com.pelrafen.an.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.R;
import com.pelrafen.an.util.ConfigImporter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Shows a stored server's connection settings as a QR code, for another device's QR scanner to
 * import.
 */
public class QRShareDialog extends BaseDialogFragment {
    private static final String ARG_SERVER_ID = "ARG_SERVER_ID";

    @BindView(R.id.ivQrCode)
    ImageView ivQrCode;

    /**
     * serverId must not be null, because putLong unboxes it.
     */
    public static QRShareDialog create(Long serverId) {
        QRShareDialog dialog = new QRShareDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_SERVER_ID, serverId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_qr_share, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without the id argument, for example when the fragment is built without create, nothing
        // is encoded and the image stays blank.
        if (getArguments() == null || !getArguments().containsKey(ARG_SERVER_ID)) return;

        long serverId = getArguments().getLong(ARG_SERVER_ID);
        // Encoding a 1000 by 1000 code takes a while, so it is done off the main thread.
        Single.fromCallable(() -> ConfigImporter.encodeServerToQrCode(serverId))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(compositeDisposable::add)
                .subscribe(bitmap -> ivQrCode.setImageBitmap(bitmap),
                        e -> Timber.e(e, "cannot encode server %d to a QR code", serverId));
    }
}
