/*
 * Plain intro slide that inflates a static layout with fixed background and button colours and
 * never stops the user from moving on.
 */
package com.pelrafen.an.fragment.intro;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrafen.an.R;

public class IntroSlide1 extends SlideFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_slide_1, container, false);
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
        // Always true, so the error message below is not needed to block progress.
        return true;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        // Falls back to the app name as the message text.
        return getString(R.string.app_name);
    }
}
