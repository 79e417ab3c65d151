/*
 * Shows a photo in a dialog and lays a clickable selector over each face rectangle; a tap crops
 * that face and hands the crop to a listener. create stores the bitmap as JPEG bytes and the
 * rectangles in the arguments. onViewCreated decodes them, shows the image, and polls until the
 * ImageView has a width. setupFaceChooser then scales every rectangle into view coordinates and
 * adds the selectors. The listener is kept in a plain field rather than in the arguments, which is
 * why the tap handler checks it for null.
 */
package com.pelrafen.an.fragment.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class FaceChooserFragment extends BaseDialogFragment {
    private Bitmap btmFace;
    private OnFaceSelectedListeer onFaceSelectedListeer;

    public static final String ARG_IMAGE = "ARG_IMAGE";
    public static final String ARG_FACES = "ARG_FACES";

    public interface OnFaceSelectedListeer {
        void onFaceSelected(Bitmap bitmap);
    }

    @BindView(R.id.ivFace)
    ImageView ivFace;
    @BindView(R.id.image_container)
    ViewGroup image_container;

    /**
     * Face rectangles in the bitmap's pixel coordinates, as the crop in the tap handler uses them
     * directly on btmFace.
     */
    private List<RectF> faceRects;
    /**
     * Subscription for the width polling, kept so onDestroyView can stop it if the view goes away
     * before layout.
     */
    private Disposable faceChooserDisposable;

    public static FaceChooserFragment create(@NotNull Bitmap bmp, ArrayList<RectF> faceRectsList,
                                             @NotNull OnFaceSelectedListeer listeer) {
        FaceChooserFragment fragment = new FaceChooserFragment();
        Bundle args = new Bundle();
        fragment.onFaceSelectedListeer = listeer;

        // The bitmap travels through the arguments as JPEG bytes at quality 90, so the image shown
        // is a lossy re-encoding of the one passed in.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        args.putByteArray(ARG_IMAGE, stream.toByteArray());

        args.putParcelableArrayList(ARG_FACES, faceRectsList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_face_cooser, container, false);
        unbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a client nothing is decoded or shown and no selectors are added.
        if(!App.hasClient()){
            return;
        }

        if(getArguments() != null){
            faceRects = getArguments().getParcelableArrayList(ARG_FACES);

            byte[] imageBtm = getArguments().getByteArray(ARG_IMAGE);
            if(imageBtm != null) {
                btmFace = BitmapFactory.decodeByteArray(imageBtm, 0, imageBtm.length);
            }
        }

        // If either the rectangles or the decodable image is missing, the dialog stays with an
        // empty image view.
        if((faceRects == null) || (btmFace == null)){
            return;
        }

        ivFace.setImageBitmap(btmFace);

        // Sizes are zero until layout, so a tick every 100 ms checks the width and the first
        // positive one triggers setup once; interval runs on RxJava's computation scheduler, so
        // setupFaceChooser runs off the main thread.
        faceChooserDisposable = Observable.interval(100, 100, TimeUnit.MILLISECONDS)
                .filter(value -> ivFace.getWidth() > 0)
                .firstOrError()
                .subscribe(
                        value -> setupFaceChooser(),
                        exc -> Timber.e(exc)
                );

    }

    @Override
    public void onDestroyView() {
        if (faceChooserDisposable != null) {
            faceChooserDisposable.dispose();
        }
        super.onDestroyView();
    }

    private void setupFaceChooser() {
        // One factor scales both axes, based on the shorter side of each; for a 1080x1440 view and
        // a 720x960 bitmap it is 1080/720 = 1.5, so a rect with left 100 lands at x 150.
        final float koef = (float) Math.min(ivFace.getWidth(), ivFace.getHeight()) / Math.min(btmFace.getWidth(), btmFace.getHeight());

        for(RectF rect : faceRects) {
            // Null entries in the list are skipped without adding a selector.
            if(rect == null){ continue; }

            final View view = new View(getContext());
            view.setBackgroundResource(R.drawable.face_selector);
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Math.round(rect.width() * koef), Math.round(rect.height() * koef));

            view.setX(rect.left * koef);
            view.setY(rect.top * koef);
            view.setOnClickListener(view1 -> {
                Bitmap image;
                // Negative edges are clamped in place on the shared RectF, which also shrinks its
                // width; left -10 with right 90 becomes left 0, width 90.
                rect.left = Math.max(0, rect.left);
                rect.top  = Math.max(0, rect.top);

                // createBitmap throws when the rectangle reaches past the bitmap's edges; in that
                // case the whole photo is delivered instead of a crop.
                try {
                    image = Bitmap.createBitmap(btmFace, Math.round(rect.left), Math.round(rect.top), Math.round(rect.width()), Math.round(rect.height()));
                } catch (Exception e) {
                    image = btmFace;
                }
                if (onFaceSelectedListeer != null) {
                    onFaceSelectedListeer.onFaceSelected(image);
                }
                dismiss();
            });


            // Views may only be added on the main thread, and this method is called from the
            // interval's background thread.
            getActivity().runOnUiThread(() -> {
                image_container.addView(view, params);
            });
        }

    }
}
