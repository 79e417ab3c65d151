package com.pelrafen.an.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrafen.an.R;
import com.pelrafen.an.util.ViewUtil;

/**
 * On-screen stick for PTZ control. While held it reports the direction as degrees counter-clockwise
 * from the right (90 = up, 180 = left, 270 = down) and the offset as the distance from the stick's
 * centre in radii, 0..1. How the centre is chosen is the ControlsType; a MotionConstraint can bind
 * the stick to the axes.
 */
public class Joystick extends View {

    public interface JoystickListener {
        void onDown();

        /**
         * @param degrees direction, 0..360, counter-clockwise from the right
         * @param offset  distance from the centre, 0..1
         */
        void onDrag(float degrees, float offset);

        void onUp();
    }

    /**
     * The order is that of the labels in R.array.ptz_controlls_type, and the ordinal is what the
     * settings store.
     */
    public enum ControlsType {
        /** The stick rests in the middle of the view; a press anywhere moves it there at once. */
        JOYSTICK,
        /** The stick appears where the finger goes down, and the drag is measured from there. */
        TOUCHPAD
    }

    public enum MotionConstraint {
        /** Any direction. */
        NONE,
        /** Horizontal or vertical only: the stronger of the two axes wins. */
        BOTH
    }

    private static final float BASE_ALPHA = 0.25f;
    private static final float HANDLE_ALPHA = 0.7f;

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private JoystickListener listener;
    private ControlsType controlsType = ControlsType.JOYSTICK;
    private MotionConstraint motionConstraint = MotionConstraint.NONE;

    private boolean pressed = false;
    private float centerX;
    private float centerY;
    private float handleX;
    private float handleY;

    public Joystick(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = ViewUtil.getThemeColorByAttr(context, R.attr.colorPrimary);
        basePaint.setColor(color);
        basePaint.setAlpha(Math.round(255 * BASE_ALPHA));
        handlePaint.setColor(color);
        handlePaint.setAlpha(Math.round(255 * HANDLE_ALPHA));
    }

    public void setJoystickListener(JoystickListener listener) {
        this.listener = listener;
    }

    public void setControllsType(ControlsType controlsType) {
        this.controlsType = controlsType;
        invalidate();
    }

    public void setMotionConstraint(MotionConstraint motionConstraint) {
        this.motionConstraint = motionConstraint;
    }

    /**
     * Radius of the stick's travel: a third of the view's shorter side in the touchpad mode, half
     * of it otherwise.
     */
    private float getRadius() {
        float half = Math.min(getWidth(), getHeight()) / 2f;
        return controlsType == ControlsType.TOUCHPAD ? half * 2 / 3 : half;
    }

    private float getHandleRadius() {
        return getRadius() / 3;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                if (controlsType == ControlsType.TOUCHPAD) {
                    centerX = event.getX();
                    centerY = event.getY();
                } else {
                    centerX = getWidth() / 2f;
                    centerY = getHeight() / 2f;
                }
                handleX = centerX;
                handleY = centerY;
                // The stick keeps the gesture: no pager or sheet takes it away while it is held.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onDown();
                }
                moveHandle(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    moveHandle(event.getX(), event.getY());
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                    invalidate();
                    if (listener != null) {
                        listener.onUp();
                    }
                }
                return true;
        }
        return true;
    }

    /**
     * Puts the stick under the finger, held within its radius and to the axes as constrained, and
     * reports it when it has left the centre and has moved.
     */
    private void moveHandle(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        if (motionConstraint == MotionConstraint.BOTH) {
            if (Math.abs(dx) > Math.abs(dy)) {
                dy = 0;
            } else {
                dx = 0;
            }
        }
        float radius = getRadius();
        float distance = (float) Math.hypot(dx, dy);
        if (distance > radius && distance > 0) {
            dx = dx * radius / distance;
            dy = dy * radius / distance;
            distance = radius;
        }
        float newHandleX = centerX + dx;
        float newHandleY = centerY + dy;
        boolean moved = newHandleX != handleX || newHandleY != handleY;
        handleX = newHandleX;
        handleY = newHandleY;
        invalidate();

        if (listener != null && moved && distance > 0 && radius > 0) {
            // Screen y grows downwards, so it is negated for a counter-clockwise angle.
            float degrees = (float) Math.toDegrees(Math.atan2(-dy, dx));
            if (degrees < 0) {
                degrees += 360;
            }
            listener.onDrag(degrees, distance / radius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getRadius();
        if (controlsType == ControlsType.JOYSTICK) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            canvas.drawCircle(cx, cy, radius, basePaint);
            canvas.drawCircle(pressed ? handleX : cx, pressed ? handleY : cy, getHandleRadius(), handlePaint);
        } else if (pressed) {
            canvas.drawCircle(centerX, centerY, radius, basePaint);
            canvas.drawCircle(handleX, handleY, getHandleRadius(), handlePaint);
        } else {
            // At rest the touchpad shows only a faint stick in its middle.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getHandleRadius(), basePaint);
        }
    }
}
