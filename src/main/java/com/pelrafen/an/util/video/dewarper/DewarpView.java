/*
 * Shows a bitmap mapped onto a sphere through MyRenderer, and lets the user turn it by dragging
 * and zoom it by pinching. The GL surface comes up asynchronously, so the camera-position sign and
 * the radius corrector are cached in fields and replayed by the renderer's ready callback. Until
 * then setImage drops bitmaps and setState waits through ConditionWaiter. Rendering is on demand,
 * so setImage, setRadiusCorrector, the state subscriber and the gesture handlers call
 * requestRender to get a new frame.
 */
package com.pelrafen.an.util.video.dewarper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.pelrafen.an.model.DewarpState;
import com.pelrafen.an.rx.ConditionWaiter;

import timber.log.Timber;

public class DewarpView extends GLSurfaceView {

    public enum CameraPosition {FLOOR, CEILING}

    private MyRenderer mRenderer;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetectorCompat commonGestureDetector;
    /**
     * Sign that is 1 for CEILING and -1 for FLOOR; it flips drag direction here and the lon
     * rotation in the renderer.
     */
    private int positionKoef = 1;
    private float mRadiusCorrector = 1;
    /**
     * Set on the GL thread by the ready callback and read on the UI thread, hence volatile.
     */
    private volatile boolean rendererIsReady = false;
    private OnClickListener mOnReadyListener;

    public DewarpView(Context context) {
        super(context);
        init();
    }

    public DewarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        commonGestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
        setEGLContextClientVersion(2);
        mRenderer = new MyRenderer(getContext());
        setRenderer(mRenderer);
        // Runs on the GL thread from onSurfaceCreated, which also runs again when the surface is
        // recreated with a fresh Sphere, so the cached settings are pushed again each time.
        mRenderer.setOnReadyListener(view -> {
            rendererIsReady = true;
            setCameraPositionKoef(positionKoef);
            setRadiusCorrector(mRadiusCorrector);
            if (mOnReadyListener != null)
                mOnReadyListener.onClick(null);
        });
        // Frames are drawn only after requestRender, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setImage(Bitmap bitmap) {
        // Before the renderer is ready the bitmap is dropped, not queued.
        if (rendererIsReady) {
            mRenderer.setImage(bitmap);
        }
        requestRender();
    }

    public void setCameraPosition(CameraPosition pos) {
        switch (pos) {
            case FLOOR:
                setCameraPositionKoef(-1);
                break;
            case CEILING:
                setCameraPositionKoef(1);
                break;
        }
    }

    private void setCameraPositionKoef(int koef) {
        this.positionKoef = koef;
        if (rendererIsReady) {
            mRenderer.setPositionKoef(koef);
        }
    }

    public void setRadiusCorrector(float rc) {
        Timber.d("setRadiusCorrector = %.2f", rc);
        this.mRadiusCorrector = rc;
        if (rendererIsReady) {
            // Vertical texture padding grows with the corrector: rc 1.5 gives (1.5 - 1) / 500 =
            // 0.001, and rc 1 gives none.
            final float paddingStep = 500f;
            mRenderer.setRadiusCorrector(rc);
            mRenderer.setTexturePadding(0, (rc - 1) / paddingStep);
        }
        requestRender();
    }

    public void setOnReadyListener(OnClickListener listener) {
        mOnReadyListener = listener;
    }

    public DewarpState getState() {
        return mRenderer.getState();
    }

    public void setState(DewarpState state) {
        // The renderer's sphere must exist before a state can be applied, so the readiness check
        // is handed to ConditionWaiter and the state is applied in its subscriber.
        ConditionWaiter.waitFor(cond -> rendererIsReady)
                .subscribe(cond -> {
                    mRenderer.setState(state);
                    requestRender();
                }, err -> {
                });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming
        // after ACTION_DOWN.
        scaleGestureDetector.onTouchEvent(ev);
        commonGestureDetector.onTouchEvent(ev);
        return true;
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag across the full view width or height turns by 180 degrees: 108 px on a 1080
            // px wide view gives 18, negated and then signed by positionKoef. Horizontal drags
            // feed the alt angle, vertical ones the lon angle.
            float ta = 180.0f;
            mRenderer.addAngle(-positionKoef * distanceX * ta / getWidth(), -positionKoef * distanceY * ta / getHeight());
            requestRender();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Spreading fingers gives a factor above 1, and the renderer divides its scale by it,
            // narrowing the frustum to zoom in.
            mRenderer.addScale(detector.getScaleFactor());
            requestRender();
            return true;
        }
    }
}
