/*
 * Shows one alarm event in a dialog: camera name, translated title and description, local time, a
 * snapshot taken at the event time with detector bounds drawn on it, navigation buttons and
 * editable list tags. The event travels as JSON in the fragment arguments. onViewCreated parses it
 * back, then runs widget, button and tag setup in that order. Button setup depends on the server
 * kind, and each button closes the dialog and posts a navigation event to the app event bus. The
 * snapshot download is cancelled on pause and restarted on resume.
 */
package com.pelrafen.an.fragment.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.TinyImageDownloader;
import com.pelrafen.an.api.intellect.IntellectClient;
import com.pelrafen.an.events.ServerEvtTagChangedEvent;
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
import com.pelrafen.an.util.BitmapUtils;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.view.TagGroup;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class EventDetailFragment extends BaseDialogFragment {

  /**
   * Serializes the event to JSON under the key event, because arguments must hold bundle types and
   * are kept across fragment recreation.
   */
  public static EventDetailFragment create(AlarmEvent event) {
    EventDetailFragment f = new EventDetailFragment();
    Bundle b = new Bundle();
    b.putString("event", App.getGson().toJson(event));
    f.setArguments(b);

    return f;
  }

  @BindView(R.id.ivImage)
  ImageView ivImage;
  @BindView(R.id.pbWaiter)
  ProgressBar pbWaiter;
  @BindView(R.id.tvTitle)
  TextView tvTitle;
  @BindView(R.id.tvSubtitle1)
  TextView tvSubtitle1;
  @BindView(R.id.tvSubtitle2)
  TextView tvSubtitle2;
  @BindView(R.id.tvTime)
  TextView tvTime;
  @BindView(R.id.btn_event_goto_live)
  ImageButton btnGotoLive;
  @BindView(R.id.btn_event_goto_archive)
  ImageButton btnGotoArchive;
  @BindView(R.id.btn_event_goto_plan)
  ImageButton btnGotoPlan;
  @BindView(R.id.btn_event_goto_map)
  ImageButton btnGotoMap;
  @BindView(R.id.btn_event_goto_face_search)
  ImageButton btnGotoFace;
  @BindView(R.id.layGotoButtons)
  ViewGroup layGotoButtons;
  @BindView(R.id.chips)
  TagGroup chips;

  private Camera camera;
  private AlarmEvent alarmEvent;

  /**
   * Created when the fragment object is constructed, using the client that is current at that
   * moment.
   */
  private TinyImageDownloader imageDownloader = new TinyImageDownloader(App.getClient());
  private Disposable imageDownloading;
  /**
   * Set when a pause interrupts a running snapshot download, so that onResume knows to start it
   * again.
   */
  private boolean reloadSnapshot;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.event_detail_view, container, false);
    unbinder = ButterKnife.bind(this, v);
    return v;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Without a client nothing is filled in, and the layout keeps its default content.
    if (!App.hasClient()) return;

    if (getArguments() != null) {
      String eventJson = getArguments().getString("event");
      if (eventJson != null && !eventJson.isEmpty()) {
        alarmEvent = App.getGson().fromJson(eventJson, new TypeToken<AlarmEvent>() {
        }.getType());
      }
    }

    // The event's entityId is looked up as a camera id; when no camera matches, camera stays null
    // and both setupWidgets and setupGotoButtons return at once.
    camera = App.getClient().cameraById(alarmEvent.entityId);
    setupWidgets();
    setupGotoButtons();
    setupChips();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reruns the whole widget setup, which resets the texts and starts a fresh snapshot download.
    if (reloadSnapshot) {
      reloadSnapshot = false;
      setupWidgets();
    }
  }


  @Override
  public void onPause() {
    super.onPause();
    // Only an unfinished download is cancelled and marked for reload; a finished one leaves
    // reloadSnapshot false.
    if (imageDownloading != null && !imageDownloading.isDisposed()) {
      imageDownloading.dispose();
      reloadSnapshot = true;
    }
  }

  private void setupWidgets() {
    if (camera == null) return;
    tvTitle.setText(camera.name);

    // An empty translated title hides its line instead of leaving a blank gap; the description
    // below follows the same rule.
    String title = StringUtils.translateAlarmEventTitle(App.getClient().serverKind(), alarmEvent.title, getResources());
    if (StringUtils.isEmpty(title))
      tvSubtitle1.setVisibility(View.GONE);
    else tvSubtitle1.setText(title);

    String decr = StringUtils.translateAlarmEventDecryption(App.getClient().serverKind(), alarmEvent, getResources());

    if (StringUtils.isEmpty(decr))
      tvSubtitle2.setVisibility(View.GONE);
    else tvSubtitle2.setText(decr);

    // Date and time are both shown in local time, built from the event's UTC timestamp.
    AxxonNextDateTime aDate = AxxonNextDateTime.from(alarmEvent.dateUtc);
    tvTime.setText(String.format("%s %s",
            aDate.toLocalDateString(),
            aDate.toLocalTimeWithSecString()));

    // wait until the image view is measured, then load a snapshot twice its width
    imageDownloading = Observable.interval(100, 100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map(l -> {
              // The width is polled on the main thread, where views may be read; before layout it
              // is 0. Widths of 0 or 1 are skipped. The first larger width ends the polling, and
              // single turns it into one request for a snapshot twice as wide, so 540 px gives
              // 1080 px.
              int w = ivImage.getMeasuredWidth();
              Timber.d("w = %d", w);
              return w;
            })
            .filter(w -> w > 1)
            .take(1)
            .single(0)
            .flatMap(w -> imageDownloader.start(camera.id, aDate.getDateUtc(), w * 2))
            .map(bitmap -> BitmapUtils.curveObjectBounds(bitmap, alarmEvent.getDetectorBounds()))
            .doOnEvent((b, e) -> pbWaiter.setVisibility(View.GONE))
            .doOnSubscribe(d -> {
              // Runs at subscription, before any polling: it shows the spinner and clears the old
              // image, and doOnEvent hides the spinner again on success or error.
              pbWaiter.setVisibility(View.VISIBLE);
              ivImage.setImageBitmap(null);
            })
            .subscribe(
                    (b) -> ivImage.setImageBitmap(b),
                    (e) -> {
                      // A failed download or failed bounds drawing leaves a warning icon in place
                      // of the snapshot.
                      Timber.e("error load snapshot for camera %s", camera.name);
                      ivImage.setImageResource(R.drawable.ic_warning_48dp);
                    }
            );
  }

  private void setupGotoButtons() {
    if (camera == null) return;

    // Only the Intellect and AxxonNext kinds are handled; for any other kind the buttons keep
    // their layout visibility.
    switch (App.getClient().serverKind()) {
      case Intellect:
        setupButtonsVisibilityForIntellect(alarmEvent);
        break;
      case AxxonNext:
        setupButtonsVisibilityForAxxonNext(alarmEvent);
        break;
    }
  }

  @SuppressLint("CheckResult")
  private void setupButtonsVisibilityForIntellect(AlarmEvent event) {
    // Events raised by macros carry a MACRO: prefix on the entity id; for them the live and
    // archive buttons stay hidden.
    boolean isMacro = event.entityId.startsWith("MACRO:");

    // Casts the underlying client to the Intellect client to list its objects.
    Observable<Entity> objects = ((IntellectClient) App.getClient().realClient()).objects();
    // blockingFirst waits on the calling thread, here the main thread. It returns the first CAM,
    // GRAY, GRELE or ORION_PRO object whose id equals either the event's entity id or its source
    // id. If the stream ends without one, it gives null.
    Entity orion = objects.filter(entity -> StringUtils.equals(entity.type, "CAM") ||
            StringUtils.equals(entity.type, "GRAY") ||
            StringUtils.equals(entity.type, "GRELE") ||
            StringUtils.equals(entity.type, "ORION_PRO"))
            .filter(entity -> StringUtils.equals(entity.id, event.entityId) || StringUtils.equals(entity.id, event.sourceId))
            .blockingFirst(null);

    boolean isVisible = orion != null;
    setGotoButtonsVisibility(isVisible);


    // With no matching object the whole button row is hidden and nothing else is set up.
    if (!isVisible) return;

    // If the matched object is not itself a camera, the first camera in the same region is used;
    // for example, a GRAY object in region 3 picks the first CAM with regionId 3.
    Entity camera = StringUtils.equals(orion.type, "CAM") ?
            orion :
            objects.filter(entity -> StringUtils.equals(entity.type, "CAM"))
                    .filter(entity -> StringUtils.equals(entity.regionId, orion.regionId))
                    .blockingFirst(null);

    isVisible = camera != null;
    btnGotoArchive.setVisibility(isVisible && !isMacro ? View.VISIBLE : View.GONE);    // goto archive button
    btnGotoLive.setVisibility(isVisible && !isMacro ? View.VISIBLE : View.GONE);       // goto live button

    if (isVisible) {
      btnGotoLive.setOnClickListener(ev -> {
        getDialog().cancel();
        // Navigation uses the event's sourceId and time; the dialog is cancelled before the event
        // is posted.
        ShowCameraEvent e = new ShowCameraEvent(event.sourceId, CameraViewState.Live, event.dateUtc);
        App.getEventBus().post(e);
      });

      btnGotoArchive.setOnClickListener(ev -> {
        getDialog().cancel();
        ShowCameraEvent e = new ShowCameraEvent(event.sourceId, CameraViewState.Archive, event.dateUtc);
        App.getEventBus().post(e);
      });
    }

    // determinate if camera place on plan
    FloorPlanFragment.getGoToPlanEvent(orion.id)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(sub -> compositeDisposable.add(sub))
            .subscribe(goToPlanEvent -> {
              btnGotoPlan.setVisibility(View.VISIBLE);
              btnGotoPlan.setOnClickListener(ev -> {
                getDialog().cancel();
                App.getEventBus().post(goToPlanEvent);
              });
            }, e -> {
              Timber.e(e.getMessage());
              btnGotoPlan.setVisibility(View.GONE);
            });

    // this.camera is the Camera field, not the local Entity of the same name; map visibility
    // depends on that camera's stored location.
    boolean hasLocation = this.camera.location.validate();
    btnGotoMap.setVisibility(hasLocation ? View.VISIBLE : View.GONE);    // goto map button
    if (hasLocation) {
      btnGotoMap.setOnClickListener(ev -> {
        getDialog().cancel();
        App.getEventBus().post(new ShowGeoMapEvent(event.entityId, true));
      });
    }

    // Face search is not offered for Intellect events.
    btnGotoFace.setVisibility(View.GONE);
  }

  private void setupButtonsVisibilityForAxxonNext(AlarmEvent event) {
    Camera camera = null;

    // AxxonNext events are not linked to a floor plan.
    btnGotoPlan.setVisibility(View.GONE);
    // Repeats the camera lookup from onViewCreated, so a missing camera hides the whole button
    // row.
    camera = App.getClient().cameraById(event.entityId);

    boolean isVisible = camera != null;
    setGotoButtonsVisibility(isVisible);

    if (!isVisible) return;

    final Camera finalCamera = camera;

    btnGotoLive.setVisibility(View.VISIBLE);
    btnGotoLive.setOnClickListener(ev -> {
      getDialog().cancel();
      ShowCameraEvent e = new ShowCameraEvent(finalCamera.id, CameraViewState.Live, event.dateUtc);
      App.getEventBus().post(e);
    });

    // Checked once, just after setupWidgets started the snapshot load, so it reflects only what
    // the image view holds at that moment, not the snapshot that arrives later.
    btnGotoArchive.setVisibility(ivImage.getDrawable() != null ? View.VISIBLE : View.GONE);
    btnGotoArchive.setOnClickListener(ev -> {
      getDialog().cancel();
      ShowCameraEvent e = new ShowCameraEvent(finalCamera.id, CameraViewState.Archive, event.dateUtc);
      App.getEventBus().post(e);
    });

    boolean hasLocation = camera.location.validate();
    btnGotoMap.setVisibility(hasLocation ? View.VISIBLE : View.GONE);    // goto map button
    if (hasLocation) {
      btnGotoMap.setOnClickListener(ev -> {
        getDialog().cancel();
        App.getEventBus().post(new ShowGeoMapEvent(event.entityId, true));
      });
    }

    Bounds faceBounds = null;
    // A null or empty bounds list throws here; the catch leaves faceBounds null, which hides the
    // face button.
    try {
      faceBounds = event.getDetectorBounds().get(0);
    } catch (Exception e) {
    }

    // Face search needs both a first detector box and the faceAppeared event type.
    isVisible = faceBounds != null && AxxonNextEventType.faceAppeared.toString().equals(event.type);
    btnGotoFace.setVisibility(isVisible ? View.VISIBLE : View.GONE);

    if (isVisible) {
      Bounds finalFaceBounds = faceBounds;
      btnGotoFace.setOnClickListener(ev -> {
        // dismiss closes the dialog without firing a cancel callback, unlike the other buttons,
        // which call cancel.
        dismiss();
        App.getEventBus().post(new ShowFaceSearchFragmentEvent(event.entityId, finalFaceBounds, event.dateUtc));
      });
    }
  }

  private void setGotoButtonsVisibility(boolean visible) {
    layGotoButtons.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void setupChips() {
    // Tags start as the lists that already contain this event; suggestions come from all known
    // lists.
    chips.setTags(App.getDB().getListsOfEvent(alarmEvent));

    chips.setSuggestions(App.getDB().getEventsLists());

    // Tapping a tag only shows a toast with the tag text.
    chips.setOnTagClickListener(tag -> Toast.makeText(getContext(), "clicked: " + tag, Toast.LENGTH_SHORT).show());
    chips.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
      @Override
      public void onAppend(TagGroup tagGroup, String tag) {
        // Writes the change to the database before announcing it; true marks an added tag.
        App.getDB().addEventToList(alarmEvent, tag);
        App.getRxEventBus().post(new ServerEvtTagChangedEvent(true, tag));
      }

      @Override
      public void onDelete(TagGroup tagGroup, String tag) {
        // Removal follows the same order and is posted with false.
        App.getDB().removeEventFromList(alarmEvent, tag);
        App.getRxEventBus().post(new ServerEvtTagChangedEvent(false, tag));
      }
    });
  }
}
