// Stand-in for the TileView library (not served): only what this app calls, written from its callers.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A large picture shown as tiles from a BitmapProvider, scaled and scrolled by the user (drag,
 * fling, pinch), with marker views pinned to points of the picture. Children added by the caller
 * (such as a preview image at index 0) are laid out over the whole scaled picture, under the
 * tiles when added below them. Tiles are fetched on the UI thread for the visible part only and
 * drawn at once (no fade-in).
 */
public class TileView extends ViewGroup {

    public interface MarkerTapListener {
        void onMarkerTap(View view, int x, int y);
    }

    private static class Level {
        final DetailLevel detailLevel;
        final Object data;
        final int tileWidth;
        final int tileHeight;

        Level(float scale, Object data, int tileWidth, int tileHeight) {
            this.detailLevel = new DetailLevel(scale);
            this.data = data;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    private static class MarkerParams extends LayoutParams {
        final double x;
        final double y;
        final float anchorX;
        final float anchorY;

        MarkerParams(double x, double y, float anchorX, float anchorY) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private final List<Level> levels = new ArrayList<>();
    private Map<String, Bitmap> tiles = new HashMap<>();
    private final TileLayer tileLayer;
    private final MarkerLayer markerLayer;
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private BitmapProvider bitmapProvider;
    private MarkerTapListener markerTapListener;
    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 1f;
    private boolean shouldScaleToFit = true;
    private double[] bounds;
    private boolean paused;

    public TileView(Context context) {
        super(context);
        tileLayer = new TileLayer(context);
        markerLayer = new MarkerLayer(context);
        addView(tileLayer);
        addView(markerLayer);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollBy((int) dx, (int) dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                scroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
                return true;
            }

            // A double tap does nothing in this stub, since onDoubleTap is not overridden; the
            // library's ZoomPanLayout zooms in on a double tap.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return tapMarker((int) e.getX() + getScrollX(), (int) e.getY() + getScrollY());
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Keeps the picture point under the fingers' focus in place.
                float focusX = (getScrollX() + detector.getFocusX()) / scale;
                float focusY = (getScrollY() + detector.getFocusY()) / scale;
                setScale(scale * detector.getScaleFactor());
                scrollTo((int) (focusX * scale - detector.getFocusX()), (int) (focusY * scale - detector.getFocusY()));
                return true;
            }
        });
    }

    /** Tiles here are always drawn at once; there is no fade-in to switch on or off. */
    public void setTransitionsEnabled(boolean enabled) {
    }

    /** The full-size picture's width and height in pixels. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    public void setBitmapProvider(BitmapProvider provider) {
        bitmapProvider = provider;
        tiles.clear();
        tileLayer.invalidate();
    }

    /** Adds tiles of tileWidth x tileHeight cut at the given scale of the full-size picture. */
    public void addDetailLevel(float detailScale, Object data, int tileWidth, int tileHeight) {
        levels.add(new Level(detailScale, data, tileWidth, tileHeight));
        tiles.clear();
        tileLayer.invalidate();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    /** Whether the scale may not go below the one at which the picture covers the whole view. */
    public void setShouldScaleToFit(boolean shouldScaleToFit) {
        this.shouldScaleToFit = shouldScaleToFit;
        setScale(scale);
    }

    public void setScale(float newScale) {
        float clamped = clampScale(newScale, getWidth(), getHeight());
        if (clamped != scale) {
            scale = clamped;
            requestLayout();
            markerLayer.requestLayout();
            tileLayer.invalidate();
            scrollTo(getScrollX(), getScrollY());
        }
    }

    /** Makes marker and scroll coordinates run from left..right and top..bottom over the picture. */
    public void defineBounds(double left, double top, double right, double bottom) {
        bounds = new double[]{left, top, right, bottom};
        markerLayer.requestLayout();
    }

    public void setMarkerTapListener(MarkerTapListener listener) {
        markerTapListener = listener;
    }

    /** Pins the view at (x, y); the anchors shift it by fractions of its own size (-0.5 centres it). */
    public void addMarker(View view, double x, double y, float anchorX, float anchorY) {
        markerLayer.addView(view, new MarkerParams(x, y, anchorX, anchorY));
    }

    /** Scrolls so that the point (x, y) is at the centre of the view, as far as the picture allows. */
    public void scrollToAndCenter(double x, double y) {
        scrollTo((int) Math.round(pixelX(x) * scale - getWidth() / 2.0),
                (int) Math.round(pixelY(y) * scale - getHeight() / 2.0));
    }

    /** Stops fetching tiles; those already fetched are still drawn. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        tileLayer.invalidate();
    }

    /** Drops the tiles, the markers and the provider. */
    public void destroy() {
        paused = true;
        scroller.forceFinished(true);
        tiles.clear();
        markerLayer.removeAllViews();
        bitmapProvider = null;
    }

    private float clampScale(float value, int viewWidth, int viewHeight) {
        float lowest = minScale;
        if (shouldScaleToFit && baseWidth > 0 && baseHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            lowest = Math.max(lowest, Math.max((float) viewWidth / baseWidth, (float) viewHeight / baseHeight));
        }
        return Math.max(lowest, Math.min(maxScale, value));
    }

    private double pixelX(double x) {
        return bounds == null ? x : (x - bounds[0]) / (bounds[2] - bounds[0]) * baseWidth;
    }

    private double pixelY(double y) {
        return bounds == null ? y : (y - bounds[1]) / (bounds[3] - bounds[1]) * baseHeight;
    }

    private int scaledWidth() {
        return Math.round(baseWidth * scale);
    }

    private int scaledHeight() {
        return Math.round(baseHeight * scale);
    }

    private int maxScrollX() {
        return Math.max(0, scaledWidth() - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, scaledHeight() - getHeight());
    }

    private boolean tapMarker(int x, int y) {
        if (markerTapListener == null) {
            return false;
        }
        for (int i = markerLayer.getChildCount() - 1; i >= 0; i--) {
            View marker = markerLayer.getChildAt(i);
            if (marker.getVisibility() == VISIBLE && x >= marker.getLeft() && x < marker.getRight()
                    && y >= marker.getTop() && y < marker.getBottom()) {
                markerTapListener.onMarkerTap(marker, x, y);
                return true;
            }
        }
        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(maxScrollX(), x)), Math.max(0, Math.min(maxScrollY(), y)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        tileLayer.invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(scaledWidth(), widthMeasureSpec);
        int height = resolveSize(scaledHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        scale = clampScale(scale, width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(scaledWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(scaledHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, scaledWidth(), scaledHeight());
        }
        scrollTo(getScrollX(), getScrollY());
    }

    /** Draws the tiles of the visible part at the detail level that suits the scale. */
    private class TileLayer extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF destination = new RectF();

        TileLayer(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (levels.isEmpty() || scale <= 0 || baseWidth <= 0 || baseHeight <= 0) {
                return;
            }
            // The smallest level at least as fine as the scale, else the finest there is.
            int index = 0;
            for (int i = 1; i < levels.size(); i++) {
                float candidate = levels.get(i).detailLevel.getScale();
                float best = levels.get(index).detailLevel.getScale();
                boolean candidateFits = candidate >= scale;
                boolean bestFits = best >= scale;
                if (candidateFits && (!bestFits || candidate < best) || !candidateFits && !bestFits && candidate > best) {
                    index = i;
                }
            }
            Level level = levels.get(index);
            float factor = scale / level.detailLevel.getScale();
            float tileWidth = level.tileWidth * factor;
            float tileHeight = level.tileHeight * factor;
            int columns = (int) Math.ceil(baseWidth * level.detailLevel.getScale() / level.tileWidth);
            int rows = (int) Math.ceil(baseHeight * level.detailLevel.getScale() / level.tileHeight);
            int firstColumn = Math.max(0, (int) (TileView.this.getScrollX() / tileWidth));
            int lastColumn = Math.min(columns - 1, (int) ((TileView.this.getScrollX() + TileView.this.getWidth()) / tileWidth));
            int firstRow = Math.max(0, (int) (TileView.this.getScrollY() / tileHeight));
            int lastRow = Math.min(rows - 1, (int) ((TileView.this.getScrollY() + TileView.this.getHeight()) / tileHeight));

            Map<String, Bitmap> shown = new HashMap<>();
            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    String key = index + ":" + column + ":" + row;
                    Bitmap bitmap = tiles.get(key);
                    if (bitmap == null && !paused && bitmapProvider != null) {
                        // The provider is called right here inside onDraw, whereas the library
                        // calls it from worker threads and draws each tile once it has been
                        // decoded.
                        bitmap = bitmapProvider.getBitmap(new Tile(column, row, level.tileWidth, level.tileHeight,
                                level.data, level.detailLevel), getContext());
                    }
                    if (bitmap != null) {
                        shown.put(key, bitmap);
                        destination.set(column * tileWidth, row * tileHeight, (column + 1) * tileWidth, (row + 1) * tileHeight);
                        canvas.drawBitmap(bitmap, null, destination, paint);
                    }
                }
            }
            tiles = shown;
        }
    }

    /** Places each marker at its point of the scaled picture, shifted by its anchors. */
    private class MarkerLayer extends ViewGroup {
        MarkerLayer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View marker = getChildAt(i);
                MarkerParams params = (MarkerParams) marker.getLayoutParams();
                int left = (int) Math.round(pixelX(params.x) * scale + params.anchorX * marker.getMeasuredWidth());
                int top = (int) Math.round(pixelY(params.y) * scale + params.anchorY * marker.getMeasuredHeight());
                marker.layout(left, top, left + marker.getMeasuredWidth(), top + marker.getMeasuredHeight());
            }
        }
    }
}
