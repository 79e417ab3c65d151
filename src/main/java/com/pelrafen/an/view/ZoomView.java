/*
 * Zooms and pans all children of a frame by setting each child's pivot, scale and translation, so
 * layout and touch delivery to the children stay as they are. A pinch goes through the scale
 * detector, a double tap through the gesture detector, and a one-finger drag is tracked directly
 * in dispatchTouchEvent. All three feed setZoomAndFocus, the one place that clamps the focus,
 * applies the transform and reports zoom changes; the double-tap animation calls it once per
 * frame. Size and layout changes re-clamp the focus, and while zoomed dispatchDraw overlays a mini
 * map of the visible part.
 */
package com.pelrafen.an.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that zooms its children with a pinch or a double tap and pans them with a drag while
 * zoomed. While zoomed a mini map shows which part of the content is in view, with an optional
 * caption under it. Touches still reach the children and the listeners set on this view.
 * <p>
 * The zoom focus is the centre of the visible part, in content pixels (as laid out, unzoomed);
 * getZoomFocusX/Y give it multiplied by the zoom.
 */
public class ZoomView extends FrameLayout {

    /**
     * Zoom callbacks; x and y of the zoom calls are the zoom focus in content pixels. onDoubleTap
     * gets the tap in view pixels and returns true when it handled the tap, which then does not
     * zoom.
     */
    public static class SimpleZoomViewListener {
        public void onZoomStarted(float zoom, float x, float y) {
        }

        public void onZooming(float zoom, float x, float y) {
        }

        public boolean onDoubleTap(float x, float y) {
            return false;
        }
    }

    /**
     * Pinches clamp the zoom to 1..MAX_ZOOM; setZoomAndFocus does not clamp the zoom itself, so
     * animated targets are taken as given.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    /**
     * Length of the double-tap zoom animation in milliseconds.
     */
    private static final long DOUBLE_TAP_DURATION = 250;
    private static final int MINI_MAP_HEIGHT_DP = 64;
    private static final int MINI_MAP_MARGIN_DP = 8;

    private SimpleZoomViewListener listener;

    /**
     * A zoom of 1 shows the whole content; only above 1 do drags pan, the mini map appear and the
     * parent get asked not to intercept on touch down.
     */
    private float zoom = 1f;
    /**
     * Stays 0 until the first onSizeChanged centres it.
     */
    private float zoomX;
    private float zoomY;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    /**
     * Becomes true once a single finger has moved beyond touchSlop from the down point, and is
     * reset on every ACTION_DOWN.
     */
    private boolean panning = false;
    /**
     * Position at the previous event, used for pan deltas; downX/downY keep the gesture start for
     * the slop check.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private ValueAnimator zoomAnimator;

    private String miniMapCaption;
    /**
     * Top of the mini map in view pixels; it starts at the same margin as the left edge.
     */
    private int miniMapPosY;
    private final Paint miniMapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint miniMapFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint miniMapCaptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        miniMapPosY = dp(MINI_MAP_MARGIN_DP);

        miniMapPaint.setColor(Color.argb(96, 0, 0, 0));
        miniMapFramePaint.setColor(Color.WHITE);
        miniMapFramePaint.setStyle(Paint.Style.STROKE);
        miniMapFramePaint.setStrokeWidth(dp(1));
        miniMapCaptionPaint.setColor(Color.WHITE);
        // Caption size is in sp, so it follows the user's font scale.
        miniMapCaptionPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        miniMapCaptionPaint.setShadowLayer(2, 1, 1, Color.BLACK);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float lastFocusX;
            private float lastFocusY;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Stopping a running double-tap animation first keeps it and the pinch from both
                // writing the zoom; a long press on a child is cancelled so the pinch does not
                // also count as one.
                stopAnimation();
                cancelLongPress();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The focus is remembered so that the next onScale can tell how far the fingers
                // moved as well as how far they spread.
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                if (listener != null) {
                    listener.onZoomStarted(zoom, zoomX, zoomY);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float fx = detector.getFocusX();
                float fy = detector.getFocusY();
                // The content point under the fingers stays under them, and moving both fingers
                // pans.
                float contentX = toContentX(lastFocusX);
                float contentY = toContentY(lastFocusY);
                // At zoom 1 the clamp in setZoomAndFocus forces the focus back to the content
                // centre, so a pinch-in ends unpanned.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                setZoomAndFocus(newZoom,
                        contentX - (fx - getWidth() / 2f) / newZoom,
                        contentY - (fy - getHeight() / 2f) / newZoom);
                lastFocusX = fx;
                lastFocusY = fy;
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The listener sees the tap first; when it returns true the zoom is not changed.
                if (listener != null && listener.onDoubleTap(e.getX(), e.getY())) {
                    return true;
                }
                // Zooming in makes the tapped content point the new focus, so it moves to the view
                // centre unless the clamp stops it: a tap at (100,100) in a 1000x800 view ends at
                // zoom 2.5 with focus (200,160).
                if (zoom > 1f) {
                    animateZoomTo(1f, getWidth() / 2f, getHeight() / 2f);
                } else {
                    animateZoomTo(DOUBLE_TAP_ZOOM, toContentX(e.getX()), toContentY(e.getY()));
                }
                return true;
            }
        });
    }

    /**
     * Holds a single listener; each call replaces the previous one and null removes it.
     */
    public void setListner(SimpleZoomViewListener listener) {
        this.listener = listener;
    }

    public void setMiniMapCaption(String caption) {
        this.miniMapCaption = caption;
        invalidate();
    }

    public void setMiniMapPosY(int posY) {
        this.miniMapPosY = posY;
        invalidate();
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Size of the content, i.e. of this view, in pixels.
     */
    public PointF getContentSize() {
        return new PointF(getWidth(), getHeight());
    }

    /**
     * Focus in zoomed pixels, e.g. zoomX 550 at zoom 2 gives 1100.
     */
    public float getZoomFocusX() {
        return zoomX * zoom;
    }

    public float getZoomFocusY() {
        return zoomY * zoom;
    }

    /**
     * Inverse of applyTransform: the view centre shows zoomX, and each view pixel away from it
     * covers 1/zoom content pixels.
     */
    private float toContentX(float viewX) {
        return zoomX + (viewX - getWidth() / 2f) / zoom;
    }

    private float toContentY(float viewY) {
        return zoomY + (viewY - getHeight() / 2f) / zoom;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Both detectors see every event before the pan logic. super gets the event afterwards, so
        // children still receive it, and returning true keeps the rest of the gesture coming to
        // this view even when no child took the down event.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panning = false;
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                if (zoom > 1f && getParent() != null) {
                    // A zoomed image is dragged, not the pages around it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs exactly one pointer, no pinch in progress and a zoom above 1.
                if (ev.getPointerCount() == 1 && !scaleDetector.isInProgress() && zoom > 1f) {
                    if (!panning && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                        panning = true;
                        cancelLongPress();
                    }
                    if (panning) {
                        // The content follows the finger: moving 40 view pixels right at zoom 2
                        // lowers zoomX by 20.
                        setZoomAndFocus(zoom, zoomX - (ev.getX() - lastX) / zoom, zoomY - (ev.getY() - lastY) / zoom);
                    }
                }
                // Updated even before panning starts, so the first pan step uses only the movement
                // since the previous event and does not jump by the slop distance.
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the pan from where it is.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(remaining);
                lastY = ev.getY(remaining);
                break;
        }

        super.dispatchTouchEvent(ev);
        return true;
    }

    private void setZoomAndFocus(float newZoom, float focusX, float focusY) {
        // Compared before the assignment, so onZooming fires for zoom changes and not for pure
        // pans.
        boolean zoomChanged = newZoom != zoom;
        zoom = newZoom;
        // The visible part is kept inside the content.
        float halfW = getWidth() / (2f * zoom);
        float halfH = getHeight() / (2f * zoom);
        zoomX = Math.max(halfW, Math.min(getWidth() - halfW, focusX));
        zoomY = Math.max(halfH, Math.min(getHeight() - halfH, focusY));
        applyTransform();
        if (zoomChanged && listener != null) {
            listener.onZooming(zoom, zoomX, zoomY);
        }
    }

    /**
     * The start values are captured once and each frame moves zoom and focus by the animator's
     * fraction. Every frame passes through setZoomAndFocus, so it is clamped with that frame's
     * zoom and onZooming fires per frame, while onZoomStarted fires once before it.
     */
    private void animateZoomTo(float targetZoom, float targetX, float targetY) {
        stopAnimation();
        if (listener != null) {
            listener.onZoomStarted(zoom, zoomX, zoomY);
        }
        final float startZoom = zoom;
        final float startX = zoomX;
        final float startY = zoomY;
        zoomAnimator = ValueAnimator.ofFloat(0f, 1f);
        zoomAnimator.setDuration(DOUBLE_TAP_DURATION);
        zoomAnimator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            setZoomAndFocus(startZoom + (targetZoom - startZoom) * f,
                    startX + (targetX - startX) * f,
                    startY + (targetY - startY) * f);
        });
        zoomAnimator.start();
    }

    /**
     * The reference is dropped after cancelling; this runs when a pinch begins and before each new
     * animation.
     */
    private void stopAnimation() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
    }

    /**
     * Scales each child about its own top-left corner and shifts it so that the zoom focus lands
     * in the middle of this view.
     */
    private void applyTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            child.setTranslationX(getWidth() / 2f - zoomX * zoom + child.getLeft() * (zoom - 1));
            child.setTranslationY(getHeight() / 2f - zoomY * zoom + child.getTop() * (zoom - 1));
        }
        // Redraws this view so the mini map follows the new focus.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first real size centres the focus; later sizes scale it, e.g. width 1000 to 500
        // moves zoomX 600 to 300. The layout pass that follows then clamps and applies it through
        // onLayout.
        if (oldw == 0 || oldh == 0) {
            zoomX = w / 2f;
            zoomY = h / 2f;
        } else {
            // The same part stays in view.
            zoomX = zoomX * w / oldw;
            zoomY = zoomY * h / oldh;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children may have new left and top positions, which applyTransform uses, so the
        // transform is applied again after they are laid out.
        setZoomAndFocus(zoom, zoomX, zoomY);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Skipped at zoom 1 and before sizing, which also keeps drawMiniMap from dividing by a
        // zero height.
        if (zoom > 1f && getWidth() > 0 && getHeight() > 0) {
            drawMiniMap(canvas);
        }
    }

    private void drawMiniMap(Canvas canvas) {
        // Height is fixed in dp and width keeps the view's aspect ratio. At density 1 a 1000x800
        // view gives 80x64 and scale 0.08; at zoom 2 with focus (550,400) the frame spans 24..64
        // across and 16..48 down.
        float height = dp(MINI_MAP_HEIGHT_DP);
        float width = height * getWidth() / getHeight();
        float left = dp(MINI_MAP_MARGIN_DP);
        float top = miniMapPosY;
        canvas.drawRect(left, top, left + width, top + height, miniMapPaint);
        canvas.drawRect(left, top, left + width, top + height, miniMapFramePaint);

        float scale = width / getWidth();
        float halfW = getWidth() / (2f * zoom);
        float halfH = getHeight() / (2f * zoom);
        canvas.drawRect(left + (zoomX - halfW) * scale, top + (zoomY - halfH) * scale,
                left + (zoomX + halfW) * scale, top + (zoomY + halfH) * scale, miniMapFramePaint);

        if (miniMapCaption != null) {
            // ascent is negative, so subtracting it puts the top of the text just below the map,
            // with a 2dp gap.
            canvas.drawText(miniMapCaption, left, top + height - miniMapCaptionPaint.ascent() + dp(2), miniMapCaptionPaint);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
