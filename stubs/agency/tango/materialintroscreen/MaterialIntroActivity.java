// Stand-in for the MaterialIntroScreen library (not served): only what this app calls, written from its callers.
package agency.tango.materialintroscreen;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides in a ViewPager over a bar with a skip button, page dots and a next button that turns
 * into a done button on the last slide. A slide that can't move further keeps the user on it and
 * shows its message; done calls onFinish(). Built in code.
 */
public abstract class MaterialIntroActivity extends AppCompatActivity {

    /** Fixed, so that the pager's fragments find their page again after a restart. */
    private static final int PAGER_ID = 0x00ff1001;

    private final List<SlideFragment> slides = new ArrayList<>();
    private final SparseArray<SlideFragment> shownSlides = new SparseArray<>();
    private LinearLayout root;
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private LinearLayout indicator;
    private Button skipButton;
    private Button nextButton;
    private int currentPosition;
    private int indicatorSelectedColor = Color.WHITE;
    private boolean lastSlideAlphaExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a restart the pager hands back the restored fragment, not the new one.
                Object slide = super.instantiateItem(container, position);
                shownSlides.put(position, (SlideFragment) slide);
                return slide;
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position > currentPosition && !slide(currentPosition).canMoveFurther()) {
                    showCantMoveFurther(currentPosition);
                    pager.setCurrentItem(currentPosition);
                    return;
                }
                currentPosition = position;
                updateControls();
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(16);
        bar.setPadding(padding, padding / 2, padding, padding);
        skipButton = new AppCompatButton(this);
        skipButton.setText("Skip");
        skipButton.setVisibility(View.INVISIBLE);
        skipButton.setOnClickListener(v -> skip());
        bar.addView(skipButton);
        indicator = new LinearLayout(this);
        indicator.setGravity(Gravity.CENTER);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        nextButton = new AppCompatButton(this);
        nextButton.setOnClickListener(v -> next());
        bar.addView(nextButton);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        updateControls();
    }

    public void setSkipButtonVisible() {
        skipButton.setVisibility(View.VISIBLE);
    }

    /** When on, done fades the screen out before onFinish(). */
    public void enableLastSlideAlphaExitTransition(boolean enable) {
        lastSlideAlphaExit = enable;
    }

    public void setPageIndicatorSelectedColor(int color) {
        indicatorSelectedColor = color;
        updateControls();
    }

    /** Called when the user is done with the last slide; closes this screen. */
    public void onFinish() {
        finish();
    }

    private SlideFragment slide(int position) {
        SlideFragment shown = shownSlides.get(position);
        return shown != null ? shown : slides.get(position);
    }

    private void showCantMoveFurther(int position) {
        Toast.makeText(this, slide(position).cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    private void next() {
        if (slides.isEmpty()) {
            return;
        }
        if (!slide(currentPosition).canMoveFurther()) {
            showCantMoveFurther(currentPosition);
        } else if (currentPosition < slides.size() - 1) {
            pager.setCurrentItem(currentPosition + 1);
        } else if (lastSlideAlphaExit) {
            root.animate().alpha(0f).setDuration(300).withEndAction(this::onFinish);
        } else {
            onFinish();
        }
    }

    /** Goes on to the last slide, stopping at a slide that can't move further. */
    private void skip() {
        int target = currentPosition;
        while (target < slides.size() - 1 && slide(target).canMoveFurther()) {
            target++;
        }
        if (target < slides.size() - 1) {
            showCantMoveFurther(target);
        }
        pager.setCurrentItem(target);
    }

    private void updateControls() {
        if (slides.isEmpty()) {
            return;
        }
        SlideFragment slide = slide(currentPosition);
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        ColorStateList buttonsColor = ColorStateList.valueOf(ContextCompat.getColor(this, slide.buttonsColor()));
        ViewCompat.setBackgroundTintList(skipButton, buttonsColor);
        ViewCompat.setBackgroundTintList(nextButton, buttonsColor);
        // Next and Done are text buttons in this stub, while the library's next and done controls
        // are image buttons with icons.
        nextButton.setText(currentPosition == slides.size() - 1 ? "Done" : "Next");

        indicator.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            int color = i == currentPosition ? indicatorSelectedColor : (indicatorSelectedColor & 0x00ffffff) | 0x55000000;
            dot.setColor(color);
            View dotView = new View(this);
            dotView.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.leftMargin = params.rightMargin = dp(4);
            indicator.addView(dotView, params);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
