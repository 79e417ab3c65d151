// Stand-in for the view pager indicator library (served only as apklib): only what this app calls, written from its callers.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A row of dots, one for each page of a ViewPager, the current page's dot filled. */
public class CirclePageIndicator extends View {

    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager pager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Redraws only when a page is selected, so the filled dot jumps, whereas the real
            // indicator also follows the pager while it scrolls.
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius and colors are fixed here and the layout's attributes are ignored, while the real
        // indicator reads them from its styled attributes.
        radius = 3 * getResources().getDisplayMetrics().density;
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeWidth(radius / 3);
        emptyPaint.setColor(0xff9e9e9e);
        filledPaint.setColor(0xffffffff);
    }

    public void setViewPager(ViewPager pager) {
        if (this.pager != null) this.pager.removeOnPageChangeListener(pageListener);
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        requestLayout();
        invalidate();
    }

    private int count() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(count() * 4 * radius) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(4 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count == 0) return;
        float step = 4 * radius;
        float x = (getWidth() - count * step) / 2 + step / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += step) {
            canvas.drawCircle(x, y, radius, i == pager.getCurrentItem() ? filledPaint : emptyPaint);
        }
    }
}
