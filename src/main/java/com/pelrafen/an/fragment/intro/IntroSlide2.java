/*
 * Intro slide that requests storage, microphone, camera and location permissions when its button
 * is tapped, and tints an icon green for each of those four groups that is granted. RxPermissions
 * is created in onActivityCreated, which runs after onViewCreated. The click handler only reads it
 * when tapped, so it is set by then. The button hides once all four checked permissions are
 * granted, and the slide never blocks moving on.
 */
package com.pelrafen.an.fragment.intro;

import agency.tango.materialintroscreen.SlideFragment;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrafen.an.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import timber.log.Timber;

public class IntroSlide2 extends SlideFragment {

    private RxPermissions rxPermissions;

    /**
     * Six permissions are requested, but only four are checked afterwards; READ_EXTERNAL_STORAGE
     * and ACCESS_COARSE_LOCATION do not affect any icon.
     */
    String[] neededPermissions = { Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.RECORD_AUDIO
            , Manifest.permission.CAMERA
            , Manifest.permission.ACCESS_FINE_LOCATION
            , Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rxPermissions = new RxPermissions(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_slide_2, container, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btn = view.findViewById(R.id.btnGrantPermissions);
        ImageView ivPermissionCamera = view.findViewById(R.id.ivPermissionCamera);
        ImageView ivPermissionLocation = view.findViewById(R.id.ivPermissionLocation);
        ImageView ivPermissionStorage = view.findViewById(R.id.ivPermissionStorage);
        ImageView ivPermissionMic = view.findViewById(R.id.ivPermissionMic);


        btn.setOnClickListener(v -> {

            // request emits one combined boolean that is true only when all six are granted. That
            // value is ignored, and each permission is rechecked one by one so a partial grant
            // still tints the matching icons.
            rxPermissions.request(neededPermissions).subscribe(granted -> {
                boolean cameraGranted = rxPermissions.isGranted(Manifest.permission.CAMERA);
                boolean locationGranted = rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean storageGranted =  rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean micGranted =  rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO);
                int color = getResources().getColor(R.color.green_300);

                if(cameraGranted) {
                    ivPermissionCamera.setColorFilter(color);
                }

                if(locationGranted) {
                    ivPermissionLocation.setColorFilter(color);
                }

                if(storageGranted) {
                    ivPermissionStorage.setColorFilter(color);
                }

                if(micGranted) {
                    ivPermissionMic.setColorFilter(color);
                }

                // For example, with camera and mic granted but location denied, two icons turn
                // green and the button stays visible for another attempt.
                if(!cameraGranted || !locationGranted || !storageGranted || !micGranted){
                    return;
                }
                // Hidden only when all four checked permissions are granted, since there is
                // nothing left to ask.
                btn.setVisibility(View.GONE);

            }, throwable -> {Timber.e(throwable);});
        });

    }

    @Override
    public int backgroundColor() {
        return R.color.grey_1000w;
    }

    @Override
    public int buttonsColor() {
        return R.color.intro_buttons;
    }

    @Override
    public boolean canMoveFurther() {
        return true;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return getString(R.string.app_name);
    }
}
