/*
 * Builds a horizontal row entirely in code: an icon slot, then a vertical column with a bold title
 * above the value text, the column taking all width the icon leaves. Both constructors run init
 * first, so the child views exist before setTitle or setIcon touch them. The icon and the title
 * start GONE and become visible only when given a value, so a bare item shows just its value text.
 * Fading is done through the alpha of the value text alone, set by markObsolete and undone by
 * setContent.
 */
package com.pelrafen.an.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrafen.an.R;
import com.pelrafen.an.util.ViewUtil;
import com.mikepenz.iconics.IconicsDrawable;

/**
 * One statistics entry: an icon on the left, a title and the value text beneath it. A value can
 * be marked obsolete while a new one is loading; it is shown faded until the next setContent.
 * In a layout the title and the icon name come from app:statTitle and app:statIcon.
 */
public class StatisticsItem extends LinearLayout {
    /**
     * Alpha of the value text while it is marked obsolete; setContent puts it back to 1.
     */
    private static final float OBSOLETE_ALPHA = 0.4f;

    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvContent;

    public StatisticsItem(Context context) {
        super(context);
        init(context);
    }

    /**
     * The attribute constructor must call init before reading the attributes, because setTitle and
     * setIcon write into the views init creates.
     */
    public StatisticsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatisticsItem);
        try {
            // A missing attribute yields null here, and setTitle then keeps the title row GONE.
            setTitle(a.getString(R.styleable.StatisticsItem_statTitle));
            String icon = a.getString(R.styleable.StatisticsItem_statIcon);
            // A missing or empty icon name leaves the icon slot GONE and no drawable is built.
            if (!TextUtils.isEmpty(icon)) {
                setIcon(icon);
            }
        } finally {
            a.recycle();
        }
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ivIcon = new AppCompatImageView(context);
        // The 32dp slot matches the sizeDp(32) drawable made in setIcon.
        LayoutParams iconParams = new LayoutParams(dp(32), dp(32));
        iconParams.rightMargin = dp(16);
        ivIcon.setVisibility(GONE);
        addView(ivIcon, iconParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 gives the text column all the width left after the icon and its
        // 16dp margin.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        tvTitle = new AppCompatTextView(context);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitle.setVisibility(GONE);
        texts.addView(tvTitle);

        tvContent = new AppCompatTextView(context);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        texts.addView(tvContent);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
        // A null or empty title hides the row, so the value text sits alone beside the icon.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    /**
     * @param icon Iconics icon name, e.g. "gmd_computer"
     */
    public void setIcon(String icon) {
        ivIcon.setImageDrawable(new IconicsDrawable(getContext(), icon)
                .color(ViewUtil.getThemeColorByAttr(getContext(), R.attr.colorPrimary))
                .sizeDp(32));
        ivIcon.setVisibility(VISIBLE);
    }

    public void setContent(String content) {
        tvContent.setText(content);
        // Clears any fading left by markObsolete, so each new value shows at full strength.
        tvContent.setAlpha(1f);
    }

    public void markObsolete() {
        tvContent.setAlpha(OBSOLETE_ALPHA);
    }

    private int dp(int value) {
        // Converts dp to whole pixels, e.g. dp(8) at density 2.0 gives 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
