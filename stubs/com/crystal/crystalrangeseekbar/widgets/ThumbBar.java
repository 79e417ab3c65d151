// Stand-in for the crystal range seekbar library (not served): the base of its two bars, written from the app's callers.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with one or two thumbs that can be dragged between a minimum and a maximum
 * value. Values are whole numbers; two thumbs keep at least the gap between them. Start values
 * take effect on apply().
 */
abstract class ThumbBar extends View {

    /**
     * Draws a bar with one or two round thumbs and maps touches along it to values kept in values,
     * which setValue clamps to the range and rounds; the subclasses report those values to their
     * listeners. In this stub the custom XML attributes are not read, so colours, sizes and the
     * value range are fixed here until set by code, unlike the library, which takes them from its
     * layout attributes.
     */
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private float minValue = 0;
    private float maxValue = 100;
    private float minStartValue = Float.NaN;
    float maxStartValue = Float.NaN;
    float gap;
    final float[] values;
    private int dragged = -1;

    ThumbBar(Context context, AttributeSet attrs, int thumbs) {
        super(context, attrs);
        values = new float[thumbs];
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        barPaint.setColor(0xffbdbdbd);
        barPaint.setStrokeWidth(4 * density);
        fillPaint.setColor(0xff2196f3);
        fillPaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(0xff1565c0);
    }

    /** Tells the listener the current values. */
    abstract void notifyListener();

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinStartValue(float value) {
        minStartValue = value;
    }

    /** Puts the thumbs at their start values (or the ends) and tells the listener. */
    public void apply() {
        values[0] = minValue;
        if (values.length > 1) values[1] = maxValue;
        setValue(0, Float.isNaN(minStartValue) ? minValue : minStartValue);
        if (values.length > 1) setValue(1, Float.isNaN(maxStartValue) ? maxValue : maxStartValue);
        invalidate();
        notifyListener();
    }

    void setValue(int thumb, float value) {
        float low = thumb == 1 ? values[0] + gap : minValue;
        float high = thumb == 0 && values.length > 1 ? values[1] - gap : maxValue;
        values[thumb] = Math.round(Math.max(low, Math.min(high, value)));
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toX(float value) {
        float span = maxValue - minValue;
        return left() + (span == 0 ? 0 : (value - minValue) / span * (right() - left()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(left(), y, right(), y, barPaint);
        float fillFrom = values.length > 1 ? toX(values[0]) : left();
        canvas.drawLine(fillFrom, y, toX(values[values.length - 1]), y, fillPaint);
        for (float value : values) {
            canvas.drawCircle(toX(value), y, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = 0;
                for (int i = 1; i < values.length; i++) {
                    if (Math.abs(x - toX(values[i])) < Math.abs(x - toX(values[dragged]))) dragged = i;
                }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the press moves the thumb too
            case MotionEvent.ACTION_MOVE:
                if (dragged == -1 || right() <= left()) break;
                float old = values[dragged];
                setValue(dragged, minValue + (x - left()) / (right() - left()) * (maxValue - minValue));
                if (values[dragged] != old) {
                    invalidate();
                    notifyListener();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                break;
            default:
                break;
        }
        return true;
    }
}
