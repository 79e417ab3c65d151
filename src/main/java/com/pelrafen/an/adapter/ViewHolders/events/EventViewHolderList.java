/*
 * Shows one alarm event as a swipeable list row. bind fills the time, seconds, title, source name
 * and description, then sets up navigation buttons according to the server kind. Each button posts
 * an event on the app event bus (live or archive camera, floor plan, geo map, face search) rather
 * than navigating itself. For Intellect servers the matching object is found by blocking on the
 * client's object stream, and the plan button is set up only once an asynchronous lookup answers.
 * A tap on the row toggles the swipe layout open or closed, and a long press on a button shows a
 * hint toast.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.api.intellect.IntellectClient;
import com.pelrafen.an.events.ShowCameraEvent;
import com.pelrafen.an.events.ShowGeoMapEvent;
import com.pelrafen.an.events.axxonnext.ShowFaceSearchFragmentEvent;
import com.pelrafen.an.fragment.FloorPlanFragment;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.axxonnext.AxxonNextEventType;
import com.pelrafen.an.model.axxonnext.Bounds;
import com.pelrafen.an.model.intellect.Entity;
import com.pelrafen.an.states.CameraViewState;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.view.SwipeLayout;

import io.reactivex.Observable;

import timber.log.Timber;

public class EventViewHolderList extends EventsViewHolderBase {

    @BindView(R.id.root)       View layout;
    @BindView(R.id.swipe_layout)        SwipeLayout swipeLayout;
    @BindView(R.id.time)                TextView  time;
    @BindView(R.id.time_sec)            TextView  timeSec;
    @BindView(R.id.title)               TextView  title;
    @BindView(R.id.entityName)          TextView  entityName;
    @BindView(R.id.description)         TextView  tvDescription;
    @BindView(R.id.btn_event_goto_archive)   ImageButton btn_event_goto_archive;
    @BindView(R.id.btn_event_goto_plan)      ImageButton btn_event_goto_plan;
    @BindView(R.id.btn_event_goto_map)       ImageButton btn_event_goto_map;
    @BindView(R.id.btn_event_goto_face_search)       ImageButton btn_event_goto_face_search;
    @BindView(R.id.bottom_view)         View buttons;
    @BindView(R.id.btn_event_goto_live)      ImageButton btn_event_goto_live;
    @BindView(R.id.btn_event_info)      ImageButton btn_event_info;

    @BindView(R.id.ivImage)       ImageView ivImage;

    public EventViewHolderList(View v) {
        super(v);
        unbinder = ButterKnife.bind(this, v);
    }

    @Override
    public void bind(AlarmEvent event) {
        // The base bind runs first. item, loading and unbinder used in this class are not declared
        // here and come from the base class.
        super.bind(event);

        // Made visible on every bind, whatever state a recycled holder carried.
        swipeLayout.setVisibility(View.VISIBLE);
        time.setText(AxxonNextDateTime.from(event.dateUtc).toLocalTimeString());
        // Seconds get a leading colon, so a seconds string of 07 shows as :07 next to the time.
        timeSec.setText(String.format(":%s",AxxonNextDateTime.from(event.dateUtc).toLocalSecondsString()));
        // Title, source name and description are translated for the current server kind, using
        // each view's own resources.
        title.setText(StringUtils.translateAlarmEventTitle(
                App.getClient().serverKind()
                , event.title
                , title.getResources()
        ));
        entityName.setText(StringUtils.translateAlarmEventEntityName(
                App.getClient().serverKind()
                , event.entityName
                , entityName.getResources()
        ));
        tvDescription.setText(StringUtils.translateAlarmEventDecryption(
                App.getClient().serverKind()
                , event
                , tvDescription.getResources()
        ));

        // Each text view goes through correctTextViewVisibility only after its text is set.
        correctTextViewVisibility(title);
        correctTextViewVisibility(entityName);
        correctTextViewVisibility(tvDescription);

        // Any server kind other than Intellect or AxxonNext gets no button setup, and its row
        // cannot be swiped open.
        switch (App.getClient().serverKind()) {
            case Intellect:
                setupButtonsVisibilityForIntellect(event);
                break;
            case AxxonNext:
                setupButtonsVisibilityForAxxonNext(event);
                break;
            default:
                swipeLayout.setSwipeEnabled(false);
        }
    }

    /**
     * For Intellect, the buttons depend on an object of type CAM, GRAY, GRELE or ORION_PRO whose
     * id equals the event's entityId or sourceId. blockingFirst waits on the calling thread for
     * the first match and returns null if the stream ends with none.
     */
    private void setupButtonsVisibilityForIntellect(AlarmEvent event) {
        // Macro events keep the button bar but never show the live or archive buttons.
        final boolean isMacro = event.entityId.startsWith("MACRO:");

        Observable<Entity> objects = ((IntellectClient) App.getClient().realClient()).objects();
        Entity cam = objects.filter(entity -> StringUtils.equals(entity.type, "CAM")
                        || StringUtils.equals(entity.type, "GRAY")
                        || StringUtils.equals(entity.type, "GRELE")
                        || StringUtils.equals(entity.type, "ORION_PRO")
        )
                .filter(entity -> StringUtils.equals(entity.id, event.entityId) || StringUtils.equals(entity.id, event.sourceId))
                .blockingFirst(null);


        // With no matching object the whole button bar is hidden and nothing else is set up.
        final boolean exists = cam != null;
        setButtonsVisibility(exists);
        if(!exists) return;

        Entity finalCam = cam;
        // A match that is itself a CAM is used directly. Otherwise objects is subscribed again to
        // find a CAM with the same regionId. Example: a GRELE object in region 5 leads to the
        // first CAM in region 5, or to null if there is none.
        Entity camera2 = StringUtils.equals(cam.type, "CAM")
                ? cam
                : objects.filter(entity -> StringUtils.equals(entity.type, "CAM"))
                .filter(entity -> StringUtils.equals(entity.regionId, finalCam.regionId))
                .blockingFirst(null);
        final boolean hasCamera = camera2 != null;
        // Both buttons show only when a camera was found and the event is not a macro. Their
        // listeners open the event's sourceId at the event time, not the id of the camera that was
        // found.
        btn_event_goto_archive.setVisibility(hasCamera && !isMacro ? View.VISIBLE : View.GONE);
        btn_event_goto_live.setVisibility(hasCamera && !isMacro ? View.VISIBLE : View.GONE);
        if (hasCamera) {
            btn_event_goto_live.setOnClickListener(v -> {
                ShowCameraEvent e = new ShowCameraEvent(event.sourceId, CameraViewState.Live, event.dateUtc);
                App.getEventBus().post(e);
            });

            btn_event_goto_archive.setOnClickListener(v -> {
                ShowCameraEvent e = new ShowCameraEvent(event.sourceId, CameraViewState.Archive, event.dateUtc);
                App.getEventBus().post(e);
            });
        }

        // plan
        FloorPlanFragment.getGoToPlanEvent(cam.id)
                .doOnSubscribe(d -> loading.add(d))
                .subscribe(goToPlanEvent -> {
                    // The plan button appears only when the lookup for the matched object's id
                    // emits. The subscription is handed to loading when it starts, and an error
                    // logs its message and hides the button.
                    btn_event_goto_plan.setVisibility(View.VISIBLE);
                    btn_event_goto_plan.setOnClickListener(v -> {
                        App.getEventBus().post(goToPlanEvent);
                    });
                }, e -> {
                    Timber.e(e.getMessage());
                    btn_event_goto_plan.setVisibility(View.GONE);
                });

        // map
        Camera cam1 = App.getClient().cameraById(event.entityId);
        // Without a camera under event.entityId the map button is hidden,
        // but face search is not hidden.
        btn_event_goto_map.setVisibility(View.GONE);
        if (cam1 == null) return;
        // The map button shows only when the camera's location passes validate, and its listener
        // asks for the geo map of entityId.
        boolean _exists = cam1.location.validate();
        btn_event_goto_map.setVisibility(_exists ? View.VISIBLE : View.GONE);
        if (_exists) {
            btn_event_goto_map.setOnClickListener(v -> {
                App.getEventBus().post(new ShowGeoMapEvent(event.entityId, true));
            });
        }
        // Face search is never offered for Intellect events that reach this line.
        btn_event_goto_face_search.setVisibility(View.GONE);

    }

    /**
     * For AxxonNext the plan button is always hidden, and every other button depends on a camera
     * registered under entityId. Live and archive open that camera's id at the event time.
     */
    private void setupButtonsVisibilityForAxxonNext(AlarmEvent event) {
        btn_event_goto_plan.setVisibility(View.GONE);

        Camera cam = App.getClient().cameraById(event.entityId);
        boolean exists = cam != null;
        setButtonsVisibility(exists);
        if(!exists) return;

        btn_event_goto_live.setOnClickListener(v -> {
            ShowCameraEvent e = new ShowCameraEvent(cam.id, CameraViewState.Live, event.dateUtc);
            App.getEventBus().post(e);
        });

        btn_event_goto_archive.setOnClickListener(v -> {
            ShowCameraEvent e = new ShowCameraEvent(cam.id, CameraViewState.Archive, event.dateUtc);
            App.getEventBus().post(e);
        });

        // map

        boolean _exists = cam.location.validate();
        btn_event_goto_map.setVisibility(_exists ? View.VISIBLE : View.GONE);
        if (_exists) {
            btn_event_goto_map.setOnClickListener(v -> {
                App.getEventBus().post(new ShowGeoMapEvent(event.entityId, true));
            });
        }

        Bounds detectionBound = null;
        try {
            // Only the first detector bound is used. An empty or absent list, or any exception
            // while reading it, leaves the bound null.
            detectionBound = event.getDetectorBounds().get(0);
        } catch (Exception ex) {
            // no detector bounds available
        }
        // Face search needs both a bound and an event type equal to faceAppeared. The bound is
        // copied to a final local so the listener can capture it.
        boolean showFaceSearchButton = detectionBound != null
                && AxxonNextEventType.faceAppeared.toString().equals(event.type);
        btn_event_goto_face_search.setVisibility(showFaceSearchButton ? View.VISIBLE : View.GONE);
        if (showFaceSearchButton) {
            Bounds finalDetectionBound = detectionBound;
            btn_event_goto_face_search.setOnClickListener(v -> {
                App.getEventBus().post(new ShowFaceSearchFragmentEvent(event.entityId, finalDetectionBound, event.dateUtc));
            });
        }

    }


    /**
     * Shows or hides the whole bottom bar at once; the callers set the individual buttons inside
     * it separately.
     */
    private void setButtonsVisibility(boolean exists) {
        buttons.setVisibility(exists ? View.VISIBLE : View.GONE);
    }


    /**
     * Long presses show the button's label as a short toast and return true, so Android treats the
     * press as handled and does not also fire a click.
     */
    @OnLongClick(R.id.btn_event_goto_archive)
    boolean onBtnGotoArchiveLongClick(View v) {
        Toast.makeText(v.getContext(), R.string.goto_archive, Toast.LENGTH_SHORT).show();

        return true;
    }

    @OnLongClick(R.id.btn_event_goto_live)
    boolean onBtnGotoLiveLongClick(View v) {
        Toast.makeText(v.getContext(), R.string.goto_live_video, Toast.LENGTH_SHORT).show();

        return true;
    }

    @OnLongClick(R.id.btn_event_goto_plan)
    boolean onBtnGotoPlanLongClick(View v) {
        Toast.makeText(v.getContext(), R.string.goto_plan, Toast.LENGTH_SHORT).show();

        return true;
    }

    @OnLongClick(R.id.btn_event_goto_map)
    boolean onBtnGotoMapsLongClick(View v) {
        Toast.makeText(v.getContext(), R.string.goto_map, Toast.LENGTH_SHORT).show();

        return true;
    }

    @OnLongClick(R.id.btn_event_goto_face_search)
    boolean onBtnGotoFaceSearchClick(View v) {
        // The face search long press shows the face search drawer label.
        Toast.makeText(v.getContext(), R.string.drawer_item_face_search, Toast.LENGTH_SHORT).show();

        return true;
    }

    @OnClick(R.id.top_view)
    void onItemClick(View view) {
        // Logs the bound item, then toggles the swipe layout between open and closed with
        // animation.
        Timber.d(item.toString());

        if (swipeLayout.isOpened()) {
            swipeLayout.animatedClose();
        } else {
            swipeLayout.animatedOpen();
        }
    }

    @Override
    public View getInfoClickableView() {
        // In the list row only the info button is the info-clickable view, whereas the table row
        // uses its whole root.
        return btn_event_info;
    }

    @Override
    public int getImageSize() {
        // Image size is the size_mx dimension converted to whole pixels for the current screen
        // density.
        return ivImage.getContext().getResources().getDimensionPixelSize(R.dimen.size_mx);
    }

    @Override
    public void setImage(Bitmap bitmap) {
        ivImage.setImageBitmap(bitmap);
    }

    @Override
    public void setImage(int drawable) {
        ivImage.setImageResource(drawable);
    }
}
