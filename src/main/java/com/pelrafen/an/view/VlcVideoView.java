/*
 * A SurfaceView that paints straight onto its surface: either a solid fill of the theme's
 * colorBackground, or a still bitmap scaled to fit and centred over that fill. Each constructor
 * reads the color and then calls init, which clears the surface. All painting goes through draw,
 * which locks the holder's canvas, runs the supplied action while synchronized on the holder, and
 * then unlocks and posts. Exceptions are printed rather than thrown.
 */
package com.pelrafen.an.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelrafen.an.util.ViewUtil;

import timber.log.Timber;

public class VlcVideoView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Read from the theme in every constructor, and used both by hideMiniature and for the bars
     * around a miniature.
     */
    int backgroundColor;

    public VlcVideoView(Context context) {
        super(context, null);
        backgroundColor = ViewUtil.getThemeColorByAttr(getContext(), android.R.attr.colorBackground);
        init(context);
    }

    public VlcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        backgroundColor = ViewUtil.getThemeColorByAttr(getContext(), android.R.attr.colorBackground);
        init(context);
    }

    @TargetApi(21)
    public VlcVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        backgroundColor = ViewUtil.getThemeColorByAttr(getContext(), android.R.attr.colorBackground);
        init(context);
    }

    public void init(Context context) {
        hideMiniature();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.d("surfaceCreated");
        hideMiniature();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.d("surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Timber.d("surfaceDestroyed");
    }

    public void setMiniature(final Bitmap bitmap) {
        if (null == bitmap)
            return;
        Matrix M = new Matrix();
        float bw = (float) bitmap.getWidth();
        float bh = (float) bitmap.getHeight();
        float vw = (float) getWidth();
        float vh = (float) getHeight();
        // This is a fit-inside scale. A 320x240 bitmap in a 1080x1920 view gives min(3.375, 8) =
        // 3.375, so it draws at 1080x810 with dx 0 and dy 555. Before layout the view size is 0,
        // so the scale is 0 and only the background shows.
        float degree = Math.min(vw / bw, vh / bh);
        float dx = (vw - bw * degree) * 0.5f;
        float dy = (vh - bh * degree) * 0.5f;
        // Rounded so the scaled bitmap lands on whole pixels.
        dx = Math.round(dx);
        dy = Math.round(dy);
        M.setScale(degree, degree);
        // postTranslate applies after the scale, so dx and dy are in view pixels, not bitmap
        // pixels.
        M.postTranslate(dx, dy);
        draw((canvas) -> {
            canvas.concat(M);
            // drawColor fills the whole clip whatever the matrix is, which paints the bars beside
            // or above the scaled bitmap.
            canvas.drawColor(backgroundColor);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.concat(new Matrix());
        });
    }

    public void hideMiniature() {
        draw((canvas) -> canvas.drawColor(backgroundColor));
    }

    private void draw(Function<Canvas> execute) {
        try {
            // lockCanvas returns null when the surface does not exist, for example before it has
            // been created.
            Canvas canvas = getHolder().lockCanvas(null);
            if (null != canvas) {
                try {
                    synchronized (getHolder()) {
                        execute.execute(canvas);
                    }
                } finally {
                    // The canvas is unlocked and posted even if execute throws.
                    getHolder().unlockCanvasAndPost(canvas);
                }
            } else {
                // The surface is not available, so nothing can be drawn.
                System.err.println("error set snapshot");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the drawing lambdas throw checked exceptions, which draw's outer catch absorbs.
     */
    private interface Function<T> {
        void execute(T t) throws Exception;
    }
}
