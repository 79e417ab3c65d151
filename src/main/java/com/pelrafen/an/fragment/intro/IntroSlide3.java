/*
 * Intro slide that lets the user pick a playback method, "mp4" or "mjpeg", from a spinner and
 * stores the choice in two preferences at once. The choice is saved as soon as the spinner reports
 * a selection, and the slide never blocks moving on.
 */
package com.pelrafen.an.fragment.intro;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelrafen.an.App;
import com.pelrafen.an.R;

public class IntroSlide3 extends SlideFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

       View view = inflater.inflate(R.layout.intro_slide_3, container, false);
       Spinner spnPlayMethod = view.findViewById(R.id.spnPlayMethod);
       // Order matters: the listener maps by position, so position 0 is mp4 and 1 is mjpeg.
       String[] methods = { "mp4", "mjpeg" };

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_spinner_item, methods);

        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

        spnPlayMethod.setAdapter(adapter);
        // A spinner reports its initial selection after layout, so the default choice is saved
        // even if the user never touches it.
        spnPlayMethod.setSelection(0);
        spnPlayMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The stored index is the inverse of the position: mp4 (0) saves prefUseVlcPlayer
                // true and prefPlayMethodIndex 1, while mjpeg (1) saves false and 0.
                App.getInstance().getPreferences().save("prefUseVlcPlayer", Boolean.valueOf(position == 0));
                App.getInstance().getPreferences().save("prefPlayMethodIndex", Integer.valueOf(position == 0 ? 1 : 0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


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
        // Always true, so the playback choice is optional on this slide.
        return true;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return getString(R.string.app_name);
    }
}
