/*
 * Shows three intro slides only when the stored first-launch flag, the platform version and the
 * package check all allow it; otherwise the activity finishes at once. Either way, onFinish
 * records that the first launch is over and opens MainActivity with this activity's extras.
 */
package com.pelrafen.an;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.pelrafen.an.fragment.intro.IntroSlide1;
import com.pelrafen.an.fragment.intro.IntroSlide2;
import com.pelrafen.an.fragment.intro.IntroSlide3;

public class IntroActivity extends MaterialIntroActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Показываем интро только при первом запуске, на Lollipop и выше, для сборок axxon
        boolean firstLaunch = App.getInstance().getPreferences().load("prefFirstLaunch", true);
        boolean modernApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        boolean axxon = "com.pelrafen.an".toLowerCase().contains("axxon");
        if (!firstLaunch || !modernApi || !axxon) {
            onFinish();
            // Returning here skips slide setup, because onFinish has already started MainActivity.
            return;
        }

        setSkipButtonVisible();

        enableLastSlideAlphaExitTransition(true);

        setPageIndicatorSelectedColor(getResources().getColor(R.color.colorPrimaryLight));

        addSlide(new IntroSlide1());
        addSlide(new IntroSlide2());
        addSlide(new IntroSlide3());
    }

    @Override
    public void onFinish() {
        super.onFinish();

        App.getInstance().getPreferences().save("prefFirstLaunch", false);

        Intent main = new Intent(this, MainActivity.class);
        main.putExtras(getIntent());
        // CLEAR_TOP removes any activities above an existing MainActivity in the task instead of
        // stacking another copy on top.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
    }
}
