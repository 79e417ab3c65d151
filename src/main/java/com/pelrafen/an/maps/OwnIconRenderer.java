/*
 * Draws the marker bitmaps for single camera items and for clusters. The constructor reads sizes
 * and colours from resources and sets up Paint objects that both render methods share; pArc gets a
 * new colour before every draw. A camera icon is a ring coloured by the camera's OnlineState
 * around a camera glyph turned to the camera's angle; the state is looked up by camera id in the
 * map given to setCameraStates. A cluster icon is a pie of the online and lost shares of its
 * items, with the item count in the middle.
 */
package com.pelrafen.an.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.annimon.stream.Stream;
import com.pelrafen.an.R;
import com.pelrafen.an.model.OnlineState;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OwnIconRenderer extends DefaultClusterRenderer<MyClusterItem> {

    private Context context;

    /**
     * Pixel sizes, truncated from dimension resources: the side of the cluster bitmap, the side of
     * the single-icon bitmap, the count text size, the shadow width that also sets each ring's
     * inset, and the side of the square camera glyph.
     */
    private int sizeCluster;
    private int sizeCircle;
    private int sizeText;
    private int sizeShadow;
    private int sizeCamGlyph;

    private int cBody;

    private int cArcOnline;
    private int cArcOffline;
    private int cArcLost;

    private int cCircle;
    private int cText;
    private int сCamera;
    private int cShadow;

    public OwnIconRenderer(Context context, GoogleMap map, ClusterManager<MyClusterItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        sizeCluster = (int) context.getResources().getDimension(R.dimen.size_ms);
        sizeCircle = (int) context.getResources().getDimension(R.dimen.size_s);
        sizeText = (int) context.getResources().getDimension(R.dimen.map_cluster_text_size);
        sizeShadow = (int) context.getResources().getDimension(R.dimen.margin_tiny);
        sizeCamGlyph = (int) context.getResources().getDimension(R.dimen.margin_m);

        cBody = context.getResources().getColor(R.color.grey_200);
        cArcOnline = context.getResources().getColor(R.color.green_A400);
        cArcOffline = context.getResources().getColor(R.color.grey_400);
        cArcLost = context.getResources().getColor(R.color.red_500);
        cCircle = context.getResources().getColor(android.R.color.white);
        cText = context.getResources().getColor(android.R.color.black);
        сCamera = context.getResources().getColor(R.color.grey_800);
        cShadow = 0x15000000;


        // Field initializers, including these Paints declared further down, run before this body,
        // so the Paints can be set up here once and reused for every icon; after this only pArc's
        // colour changes, once per draw.
        pBody.setAntiAlias(true);
        pArc.setAntiAlias(true);
        pCircle.setAntiAlias(true);
        pShadow.setAntiAlias(true);
        pText.setAntiAlias(true);

        pBody.setColor(cBody);
        pCircle.setColor(cCircle);
        pShadow.setColor(cShadow);

        pShadow.setStrokeWidth(sizeShadow);

        pText.setTextAlign(Paint.Align.CENTER);
        pText.setColor(cText);
        pText.setFakeBoldText(true);
        pText.setTextSize(sizeText);
        pText.setStrokeWidth(1);


    }

    /**
     * Keeps the given map itself, keyed by camera id. Icons rendered after this call read it, and
     * a camera that has no entry in it is drawn with no known state.
     */
    public void setCameraStates(Map<String, OnlineState> cameraStateItems) {
        this.cameraStateItems = cameraStateItems;
    }

    private Map<String, OnlineState> cameraStateItems = Collections.emptyMap();
    private Paint pBody = new Paint();
    private Paint pArc = new Paint();
    private Paint pCircle = new Paint();
    private Paint pShadow = new Paint();
    private Paint pText = new Paint();

    @Override
    protected void onBeforeClusterItemRendered(MyClusterItem item, MarkerOptions markerOptions) {
        Resources resources = context.getResources();

        // Each camera icon gets its own square bitmap of side sizeCircle, which is handed to the
        // marker as its icon at the end.
        Bitmap bmp = Bitmap.createBitmap(sizeCircle, sizeCircle, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Drawable drawable = resources.getDrawable(R.drawable.ic_videocam_white_48dp);

        // setTint is called only from Lollipop on; on older systems the glyph keeps the drawable's
        // own colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawable.setTint(сCamera);

        // pArc is shared, so a camera with no known state gets the body colour, as in clusters.
        if (cameraStateItems.containsKey(item.camera.id)) {
            OnlineState state = cameraStateItems.get(item.camera.id);
            switch (state) {
                case Lost:
                    pArc.setColor(cArcLost);
                    break;
                case Offline:
                    pArc.setColor(cArcOffline);
                    break;
                case Online:
                    pArc.setColor(cArcOnline);
                    break;
                default:
                    pArc.setColor(cText);
                    break;
            }
        } else {
            pArc.setColor(cBody);
        }

        // Rotates around the centre before anything is drawn, so the round layers look the same
        // and only the glyph turns. The 90 degree offset leaves the glyph upright for an angle of
        // 90, while an angle of 0 turns it a quarter turn anticlockwise.
        if (item.camera.location.hasAngle())
            canvas.rotate((float) item.getAngle() - 90, sizeCircle / 2, sizeCircle / 2);

        // Each layer is inset by one more sizeShadow. With sizeCircle 48 and sizeShadow 4, the
        // shadow spans 0 to 48, the state ring 4 to 44 and the body 8 to 40, which leaves two 4 px
        // rings visible. The glyph square is centred the same way.
        RectF outer = new RectF(0, 0, sizeCircle, sizeCircle);
        RectF outerArc = new RectF(sizeShadow, sizeShadow, (sizeCircle - sizeShadow), (sizeCircle - sizeShadow));
        RectF internalCircle = new RectF(sizeShadow * 2, sizeShadow * 2, (sizeCircle - sizeShadow * 2), (sizeCircle - sizeShadow * 2));
        Rect camGlyphRect = new Rect((sizeCircle - sizeCamGlyph) / 2, (sizeCircle - sizeCamGlyph) / 2, (sizeCircle + sizeCamGlyph) / 2, (sizeCircle + sizeCamGlyph) / 2);

        // The order matters because each oval covers the middle of the one drawn before it.
        canvas.drawOval(outer, pShadow);
        canvas.drawOval(outerArc, pArc);
        canvas.drawOval(internalCircle, pBody);
        drawable.setBounds(camGlyphRect);
        drawable.draw(canvas);

        markerOptions.title(item.getCamera().name);
        // Centres the icon on the camera position instead of the default bottom-centre anchor.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
    }


    @Override
    protected void onBeforeClusterRendered(Cluster<MyClusterItem> cluster, MarkerOptions markerOptions) {

        // Cluster geometry: the shadow covers the whole bitmap, the pie area is inset by
        // sizeShadow, and a disc with the single-icon diameter sits in the centre to hold the
        // count.
        RectF outer = new RectF(0, 0, sizeCluster, sizeCluster);
        RectF outerArc = new RectF(sizeShadow, sizeShadow, (sizeCluster - sizeShadow), (sizeCluster - sizeShadow));
        RectF internalCircle = new RectF((sizeCluster - sizeCircle) / 2, (sizeCluster - sizeCircle) / 2, (sizeCluster + sizeCircle) / 2, (sizeCluster + sizeCircle) / 2);
        RectF shadowInternalCircle = new RectF(internalCircle.left - sizeShadow, internalCircle.top - sizeShadow, internalCircle.right + sizeShadow, internalCircle.bottom + sizeShadow);

        Bitmap bmp = Bitmap.createBitmap(sizeCluster, sizeCluster, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.TRANSPARENT);

        canvas.drawOval(outer, pShadow);
        // The whole pie area starts in the body colour, so any part the online and lost sectors
        // don't cover stands for offline and unknown cameras.
        canvas.drawOval(outerArc, pBody);

        // Kept as floats so the sector angles below are not cut short by integer division.
        float allItems = cluster.getSize();
        // Only cameras that have an entry in the state map add a state. allItems still counts
        // every item, so unknown cameras make both coloured sectors smaller.
        List<OnlineState> states = Stream.of(cluster.getItems())
                .map(cameraFromList -> cameraFromList.camera)
                .filter(camera -> cameraStateItems.containsKey(camera.id))
                .map(camera -> cameraStateItems.get(camera.id))
                .toList();

        float onlineCount = Stream.of(states)
                .filter(onlineState -> onlineState.equals(OnlineState.Online))
                .count();

        if (onlineCount > 0) {
            pArc.setColor(cArcOnline);
            // Starts at the top (-90 degrees) and runs clockwise. For example, 2 online out of 4
            // gives a sweep of 180 degrees, which fills the right half.
            float sweepAngle = (360 * onlineCount / allItems);
            canvas.drawArc(outerArc, -90, sweepAngle, true, pArc);
        }

        float lostCount = Stream.of(states)
                .filter(onlineState -> onlineState.equals(OnlineState.Lost))
                .count();
        if (lostCount > 0) {
            pArc.setColor(cArcLost);
            // lost sector ends at the top of the circle
            float startAngle = 360 * (allItems - lostCount) / allItems - 90;
            // With 4 items and 1 lost, startAngle is 360 * 3 / 4 - 90 = 180 and the sweep is 270 -
            // 180 = 90, so red fills the quarter just before the top. Together with 2 online this
            // leaves grey only from 90 to 180.
            float sweepAngle = 270 - startAngle;
            canvas.drawArc(outerArc, startAngle, sweepAngle, true, pArc);
        }

        canvas.drawOval(internalCircle, pCircle);
        // drawText puts the baseline at y, so moving it down by a third of the text size places
        // the digits roughly in the middle of the disc.
        canvas.drawText(String.valueOf(cluster.getSize()), outerArc.centerX(), (outerArc.centerY() + sizeText * (0.33f)), pText);

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));

    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MyClusterItem> cluster) {
        // One or two items are drawn as separate camera markers, and three or more as one cluster.
        return cluster.getSize() > 2;
    }
}
