/*
 * Shows one layer of a building floor plan as a zoomable tiled map with tappable point markers,
 * and runs server actions on the object behind a tapped marker. newInstance stores the map as JSON
 * in the arguments, and onCreate parses it back, picks the layer by id and turns an optional point
 * index into a target point id. onCreateView binds the views and calls loadLayer, which fetches
 * the layer image through Picasso. It keeps the image and a 512-pixel-wide preview in fields, then
 * hands both to showTileView once the frame has a size. showTileView builds the TileView, adds a
 * marker for each point through addPoint and frames the whole image; a marker tap leads through
 * onMarkerTap to one action or a choice dialog, then to executeAction. Image loading and marker
 * taps do nothing unless the app has a client whose server kind is Intellect.
 */
package com.pelrafen.an.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.amulyakhare.textdrawable.TextDrawable;
import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.api.intellect.IntellectClient;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.intellect.Entity;
import com.pelrafen.an.model.intellect.IntellectAction;
import com.pelrafen.an.model.intellect.map.BuildingMap;
import com.pelrafen.an.model.intellect.map.BuildingMapLayer;
import com.pelrafen.an.model.intellect.map.BuildingMapPoint;
import com.pelrafen.an.rx.ConditionWaiter;
import com.pelrafen.an.util.BitmapProviderFromLayerImage;
import com.pelrafen.an.util.StringUtils;
import com.qozix.tileview.TileView;
import com.squareup.phrase.Phrase;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import hugo.weaving.DebugLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

import timber.log.Timber;

public class FloorPlanLayerFragment extends BaseFragment {
    /**
     * Optional index into the layer's point list. newInstance never sets it, so callers put it
     * into the arguments themselves; onCreate reads it once.
     */
    public static final String ARG_TARGET_POINT_IND = "ARG_TARGET_POINT_IND";
    private static final String ARG_MAP = "MAP";
    private static final String ARG_MAP_ID = "MAP_ID";
    private static final String ARG_MAP_LAYER_ID = "MAP_LAYER_ID";
    private static final String ARG_IMAGE_MAIN = "ARG_IMAGE_MAIN";
    private static final String ARG_IMAGE_PREVIEW = "ARG_IMAGE_PREVIEW";

    private BuildingMap map;
    private BuildingMapLayer mapLayer;
    /**
     * Set by onMarkerTap and read by executeAction, so an action can only run after a marker tap
     * has filled it.
     */
    private IntellectClient realClient;
    /**
     * Id of the point to highlight. addPoint clears it after starting the animation, so the
     * highlight plays once.
     */
    private String targetPointId;
    TileView tileView;
    /**
     * The full layer image and its downscaled preview. They live on the fragment instance, so a
     * new view can be built from them without downloading again.
     */
    Bitmap layerImage, layerPreviewImage;

    @BindView(R.id.layerView)
    FrameLayout tileViewFrame;
    @BindView(R.id.loading_indicator)
    LinearLayout loading_indicator;

    @DebugLog
    public static FloorPlanLayerFragment newInstance(
            @NonNull BuildingMap map,
            @NonNull String mapId, @NonNull String mapLayerId) {
        FloorPlanLayerFragment fragment = new FloorPlanLayerFragment();
        Bundle args = new Bundle();
        // The map travels as a Gson JSON string and is parsed back in onCreate.
        args.putString(ARG_MAP, App.getGson().toJson(map));
        args.putString(ARG_MAP_ID, mapId);
        args.putString(ARG_MAP_LAYER_ID, mapLayerId);
        fragment.setArguments(args);
        return fragment;
    }

    @DebugLog
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @DebugLog
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @DebugLog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            map = App.getGson().fromJson(getArguments().getString(ARG_MAP), BuildingMap.class);
            String mapLayerId = getArguments().getString(ARG_MAP_LAYER_ID, null);

            // Picks the first layer whose id matches. If none matches, mapLayer stays null.
            for (BuildingMapLayer mapLayer : map.layers) {
                if (mapLayer.id.equals(mapLayerId)) {
                    this.mapLayer = mapLayer;
                    break;
                }
            }

            // -1 means no target, and the index must also fall inside the point list. Removing the
            // argument means the highlight happens only on the first creation and not when the
            // fragment is recreated from its saved arguments.
            int targetPointInd = getArguments().getInt(ARG_TARGET_POINT_IND, -1);
            if (targetPointInd != -1 && mapLayer != null && targetPointInd < mapLayer.points.size()) {
                targetPointId = mapLayer.points.get(targetPointInd).id;
                getArguments().remove(ARG_TARGET_POINT_IND);
            }
        }
        setHasOptionsMenu(true);
    }

    @DebugLog
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_layer, container, false);
        unbinder = ButterKnife.bind(this, view);
        // loadLayer touches tileViewFrame, so it must run after ButterKnife has bound the views.
        loadLayer();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (map != null && mapLayer != null) {
            Timber.d("isVisibleToUser: " + isVisibleToUser + " for map:" + map.id + "/" + mapLayer.id);
        }
    }

    @Override
    protected String getSubtitle() {
        // For example, a map named Main with a layer named Floor 2 gives "Main / Floor 2".
        return map.name + " / " + mapLayer.name;
    }

    private void loadLayer() {
        // Without an Intellect client there is no image URL to load, so the frame stays empty.
        if (!App.hasClient() || App.getClient().serverKind() != ServerKind.Intellect) {
            return;
        }


        // The image is downloaded only the first time; a later view reuses the cached bitmaps
        // directly.
        if (layerImage == null) {
            Target layerImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    FloorPlanLayerFragment.this.layerImage = bitmap;
                    FloorPlanLayerFragment.this.layerPreviewImage = downscaleForPreview(layerImage);
                    // Picasso may deliver after the view has been destroyed and unbound, and then
                    // tileViewFrame is null.
                    if (tileViewFrame == null) return;
                    if (tileViewFrame.getMeasuredHeight() == 0 && tileViewFrame.getMeasuredWidth() == 0) {
                        // frame not measured yet: wait for the first layout before building the tile view
                        ViewTreeObserver viewTreeObserver = tileViewFrame.getViewTreeObserver();
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (tileViewFrame == null) return;
                                Timber.d("tileViewFrame Height = %d Width = %d", tileViewFrame.getMeasuredHeight(), tileViewFrame.getMeasuredWidth());
                                // A single non-zero side is enough; the listener removes itself
                                // before building, so it builds only once.
                                if (tileViewFrame.getMeasuredHeight() != 0 || tileViewFrame.getMeasuredWidth() != 0) {
                                    tileViewFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    showTileView(layerPreviewImage, layerImage);
                                    showLoading(false);
                                }
                            }
                        });
                    } else {
                        showTileView(layerPreviewImage, layerImage);
                        showLoading(false);
                    }
                    // Clearing the tag releases the target now that loading has finished.
                    tileViewFrame.setTag(null);
                }


                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // Failure only hides the spinner, and no tile view is built.
                    if (tileViewFrame == null) return;
                    tileViewFrame.setTag(null);
                    showLoading(false);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    showLoading(true);
                }
            };
            // The URL is built from the layer's own map id and layer id.
            String mapLayerImageUrl = ((IntellectClient) App.getClient().realClient()).mediaUrl()
                    .mapLayerImage(mapLayer.mapId, mapLayer.id);

            Timber.d(mapLayerImageUrl);

            // the view tag keeps the target strongly reachable while Picasso loads
            tileViewFrame.setTag(layerImageTarget);
            WeakReference<Target> attachedTarget = new WeakReference<>(layerImageTarget);
            App.getInstance().getPicasso().load(mapLayerImageUrl).into(attachedTarget.get());
        } else {
            showTileView(layerPreviewImage, layerImage);
        }
    }

    private Bitmap downscaleForPreview(Bitmap bitmap) {
        int targetWidth = 512;
        // Keeps the aspect ratio. For example, a 2048x1024 image gives a ratio of 512/2048 = 0.25
        // and a preview of 512x256.
        int targetHeight = (int) (bitmap.getHeight() * ((double) targetWidth / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    private void showLoading(boolean isShow) {
        loading_indicator.setVisibility(isShow ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    private void showTileView(Bitmap previewImage, Bitmap layerImage) {
        // The previous tile view is destroyed before a new one is built.
        if (tileView != null) tileView.destroy();
        tileView = new TileView(getContext());
        int mapWidth = (int) mapLayer.width;
        int mapHeight = (int) mapLayer.height;

        // A size mismatch only shows an error. The view is still built with the layer's declared
        // width and height, which the bitmap provider also uses.
        if (layerImage.getWidth() != mapWidth || layerImage.getHeight() != mapHeight) {
            showError(getString(R.string.map_pic_wrong_size));
        }

        tileView.setTransitionsEnabled(false);


        tileView.setSize(mapWidth, mapHeight);
        tileView.setBitmapProvider(new BitmapProviderFromLayerImage(layerImage, mapWidth, mapHeight, 256, 256));
        // There is one detail level at scale 1, cut into 256x256 tiles by the bitmap provider.
        tileView.addDetailLevel(1, "1-%d-%d", 256, 256);
        tileView.setScale(0);
        tileView.setScaleLimits(mapLayer.zoomMin, mapLayer.zoomMax);
        // The unit bounds make every marker coordinate a fraction of the layer, as used by
        // addPoint.
        tileView.defineBounds(0, 0, 1, 1);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(previewImage);
        // The preview goes in at index 0, beneath the other children.
        tileView.addView(imageView, 0);
        // Each marker's tag is the BuildingMapPoint set in addPoint, and views without a tag are
        // ignored.
        tileView.setMarkerTapListener((view, x, y) -> {
            BuildingMapPoint point = (BuildingMapPoint) view.getTag();
            if (point != null) {
                onMarkerTap(point.id);
            }
        });


        for (BuildingMapPoint point : mapLayer.points) {
            addPoint(point);
        }


        tileViewFrame.addView(tileView);
        // The frame is centred only after the frame has a width, because frameTo divides by the
        // measured size. The subscription goes into compositeDisposable so it can be disposed with
        // the fragment's other subscriptions.
        ConditionWaiter.waitFor(input -> tileViewFrame.getMeasuredWidth() > 0)
                .doOnSubscribe(disposable -> compositeDisposable.add(disposable))
                .subscribe((complete) -> {
                            frameTo(0.5, 0.5);
                        },
                        throwable -> {
                            Timber.e(throwable);
                        });


    }

    @SuppressWarnings("unchecked")
    private void onMarkerTap(String pointId) {
        if (!App.hasClient() || App.getClient().serverKind() != ServerKind.Intellect) {
            return;
        }
        realClient = (IntellectClient) App.getClient().realClient();
        // blockingFirst waits on the calling thread for the first entity with this id. It returns
        // null if the stream completes without one, and then the tap is ignored.
        Entity entity = realClient.objects()
                .filter(entity1 -> entity1.id.equals(pointId))
                .blockingFirst(null);
        if (entity == null) {
            Timber.d("forbidden point %s", pointId);
            return;
        }

        // Actions are fetched on the io scheduler and their names translated, then collected into
        // one list. More than one opens a chooser, exactly one runs at once, and none does
        // nothing.
        realClient
                .objectActions(pointId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(action -> action.create(action.id(), StringUtils.translateMacroActionName(action.getName(), getResources())))
                .toList()
                .subscribe(actions -> {
                    if (actions.size() > 1) {
                        showSelectCommandDialog(actions, entity);
                    } else if (actions.size() == 1) {
                        executeAction(actions.get(0), entity);
                    }
                }, e -> showNetworkError(e));
    }


    private void executeAction(IntellectAction action, Entity entity) {
        String successMessage;
        // For the "RUN" action the message describes the entity's translated name instead of the
        // action name.
        if (action.id().equals("RUN")) {
            successMessage = Phrase.from(getActivity().getString(R.string.macro_action_executed_success_message))
                    .put("action_description", StringUtils.translateMacroActionName(entity.name, getResources()))
                    .format().toString();
        } else {
            successMessage = Phrase.from(getActivity().getString(R.string.object_action_executed_success_message))
                    .put("object_name", entity.name)
                    .put("action_description", action.getName())
                    .format().toString();
        }
        realClient.actionsApi().executeAction(entity.id, action.id, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> showInfo(successMessage), e -> {
                    if (e instanceof HttpException) {
                        // a 2xx code reported as an error still means the action was executed
                        if (((HttpException) e).response().code() / 100 != 2) {
                            showNetworkError(e);
                        } else {
                            showInfo(successMessage);
                        }
                    } else {
                        // Non-HTTP errors are logged and reported to the user.
                        Timber.e(e, "error on executeAction");
                        showError(e);
                    }
                });
    }

    private void showSelectCommandDialog(List<IntellectAction> actions, Entity entity) {
        // Each row is tagged with its action id, and the click looks the action up again by that
        // id. The tags come from the same list, so a match is found, and with duplicate ids the
        // first one wins.
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
            String actionId = item.getTag().toString();
            IntellectAction action = Stream.of(actions)
                    .filter(item1 -> item1.id.equals(actionId))
                    .findFirst().get();
            executeAction(action, entity);
            dialog.dismiss();
        });

        Stream.of(actions)
                .forEach(item -> adapter.add(new MaterialSimpleListItem.Builder(getContext())
                        .content(item.getName())
                        .tag(item.id)
                        .backgroundColor(Color.WHITE)
                        .build()));

        new MaterialDialog.Builder(getContext())
                .title(String.format("%s %s", getContext().getString(R.string.actions_for), entity.name))
                .adapter(adapter, new LinearLayoutManager(getContext()))
                .show();
    }

    @DebugLog
    private void addPoint(BuildingMapPoint point) {
        // Markers can only be added once showTileView has created the tile view.
        if (tileView == null) return;
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View mapPointView = inflater.inflate(R.layout.map_point_item, null, false);
        ImageView pointImage = (ImageView) mapPointView.findViewById(R.id.pointImage);
        TextView pointName = (TextView) mapPointView.findViewById(R.id.pointName);
        View animatedBackground = mapPointView.findViewById(R.id.animated_background);
        // The placeholder badge is a red circle with the first character of the point id, so the
        // id must be non-empty or substring throws.
        pointImage.setImageDrawable(TextDrawable.builder()
                .beginConfig()
                .withBorder(1)
                .endConfig()
                .buildRound(point.id.substring(0, 1), Color.RED));


        if (App.hasClient() && App.getClient().serverKind() == ServerKind.Intellect) {
            IntellectClient clientReal = (IntellectClient) App.getClient().realClient();
            // The label gets the translated object name. Lookup errors are swallowed, so the label
            // keeps its inflated text.
            clientReal.objects().filter(obj -> obj.id.equals(point.id))
                    .firstOrError()
                    .subscribe((obj) -> {
                                pointName.setText(StringUtils.translateMacroActionName(obj.name, getResources()));
                            },
                            throwable -> {
                            });

            String imageUrl = clientReal.mediaUrl().objectStateImage(point.id);
            // The state image falls back to the launcher icon when loading fails.
            App.getInstance().getPicasso().load(imageUrl).error(R.mipmap.ic_launcher).into(pointImage);

            // reload the object state image every 5 seconds
            Disposable refreshImageSubscription =
                    Observable.interval(5, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .retry()
                            .subscribe((tick) -> {
                                        // Invalidating the cached entry makes each tick fetch a
                                        // fresh state image instead of reusing the cached one.
                                        App.getInstance().getPicasso().invalidate(imageUrl);
                                        App.getInstance().getPicasso()
                                                .load(imageUrl)
                                                .noPlaceholder()
                                                .noFade()
                                                .error(R.mipmap.ic_launcher)
                                                .into(pointImage);
                                    }
                                    , (error) -> showError(error));
            // The timer keeps running until compositeDisposable is disposed.
            compositeDisposable.add(refreshImageSubscription);

        } else {
            pointName.setText(point.id);
        }
        // onMarkerTap reads this tag through the tile view's tap listener.
        mapPointView.setTag(point);
        // The position is a fraction of the layer, and the -0.5 anchors centre the marker on it.
        // For example, x=500 on a 2000-wide layer gives 0.25.
        tileView.addMarker(mapPointView, point.x / mapLayer.width, point.y / mapLayer.height, -0.5f, -0.5f);
        if (point.id.equals(targetPointId)) {
            targetPointId = null;
            Animation pointAlertAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.map_point_highlight);
            pointAlertAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animatedBackground.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animatedBackground.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animatedBackground.startAnimation(pointAlertAnimation);
        } else {
            animatedBackground.setVisibility(View.GONE);
        }
    }


    @DebugLog
    @Override
    public void onPause() {
        super.onPause();
        // The tile view's rendering is paused and resumed with the fragment.
        if (tileView != null) {
            tileView.pause();
        }
    }

    @DebugLog
    @Override
    public void onResume() {
        super.onResume();
        if (tileView != null) {
            tileView.resume();
        }
    }

    @DebugLog
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tile view is destroyed and the field cleared, so the posted frameTo task and
        // addPoint see null and stop.
        if (tileView != null) {
            tileView.destroy();
            tileView = null;
        }
    }

    public TileView getTileView() {
        return tileView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // This listener only logs the root view's size, and it removes itself once either side is
        // non-zero.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getView() == null) return;
                Timber.d("getView() height = %d width = %d", getView().getMeasuredHeight(), getView().getMeasuredWidth());
                if (getView().getMeasuredHeight() != 0 || getView().getMeasuredWidth() != 0) {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @DebugLog
    private void frameTo(double atX, double atY) {
        // Posting defers the work until after pending layout. The guard covers a fragment that was
        // destroyed or unbound in the meantime.
        tileView.post(() -> {
            if (tileView == null || tileViewFrame == null) return;
            tileView.setShouldScaleToFit(false);

            // The smaller ratio fits the whole image. For example, a 1080x1920 frame and a
            // 2000x1000 image give 0.54 and 1.92, so the scale is 0.54.
            float minScaleForWidthSide = (float) tileViewFrame.getMeasuredWidth() / (float) layerImage.getWidth();
            float minScaleForHeightSide = (float) tileViewFrame.getMeasuredHeight() / (float) layerImage.getHeight();
            float minScale = Math.min(minScaleForWidthSide, minScaleForHeightSide);

            float scale = minScale;

            // The lower zoom limit is raised to the fit scale, so the user cannot zoom out past
            // the whole image or below the layer's zoomMin.
            tileView.setScaleLimits(Math.max(scale, mapLayer.zoomMin), mapLayer.zoomMax);
            tileView.setScale(scale);
            tileView.scrollToAndCenter(atX, atY);
        });
    }

    @Override
    protected boolean isMacroActionsMenuAvailable() {
        return false;
    }
}
