/*
 * Shows a list or grid of cameras in a RecyclerView and staggers video start across the visible
 * cells. setItems loads the first list with a full refresh and later lists with a DiffUtil diff.
 * Binding a cell fills the camera, looks up its group names asynchronously and asks the shared
 * telemetry object whether that camera has telemetry. setIsVideoEnabled and setCameraStates find
 * holders through the layout manager, so setLayoutManager must be called before either of them.
 */
package com.pelrafen.an.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.adapter.ViewHolders.CameraViewHolder;
import com.pelrafen.an.api.common.Grouping;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.Group;
import com.pelrafen.an.model.OnlineState;
import com.pelrafen.an.telemetry.TelemetryControlBase;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class MulticamAdapter extends RecyclerView.Adapter<CameraViewHolder> {

	private final int resourceItem;
	/**
	 * When columns or rows exceeds 1, each cell's height is the parent's measured height divided
	 * by rows; for example, a 600 px parent with 3 rows gives 200 px cells.
	 */
	private int columns;
	private int rows;
	private TelemetryControlBase telemetry;

	private boolean startVideoOnShow;

	/**
	 * Holds the pending staggered start so that a later call can cancel it; it begins disposed so
	 * that the first dispose() does nothing.
	 */
	private Disposable delayedStartDisposable = Disposables.disposed();

	private List<Camera> cameras = new ArrayList<>();
	private LinearLayoutManager layoutManager;
	/**
	 * The last map passed to setCameraStates, keyed by camera id; its values are compared by
	 * reference against the next map.
	 */
	Map<String, OnlineState> states = new HashMap<>();

	public MulticamAdapter(
			int resourceItem,
			int columns,
			int rows
	) {
		this.resourceItem = resourceItem;
		this.columns = columns;
		this.rows = rows;

		// A single telemetry object serves every cell and is re-initialised with each bound
		// camera's id.
		telemetry = TelemetryControlBase.make();
	}

	@NotNull
	@Override
	public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View v = LayoutInflater.from(parent.getContext()).inflate(resourceItem, parent, false);
		if (columns > 1 || rows > 1) {
			// The cast requires a GridLayoutManager as the parent's layout manager whenever the
			// grid has more than one column or row.
			GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) v.getLayoutParams();
			lp.height = parent.getMeasuredHeight() / rows;
			v.setLayoutParams(lp);
		}
		return new CameraViewHolder(v);
	}

	@Override
	public void onBindViewHolder(CameraViewHolder holder, int position) {
		Camera item = cameras.get(position);
		if (item == null) {
			return;
		}
		holder.bind(item);
		fillGroupsOrTags(holder);
		if (telemetry != null ) {
			// init must run before checkHasTelemetry so that the answer refers to the camera just
			// bound and not to the previous one.
			telemetry.init(item.id);
			holder.checkHasTelemetry(telemetry.checkHasTelemetry());
		}
	}

	@Override
	public void onViewAttachedToWindow(CameraViewHolder holder) {
		holder.onAttachedToWindow();
		// Cells attached while this flag is set start at once, without the 500 ms stagger that
		// setIsVideoEnabled uses.
		if (startVideoOnShow) {
			holder.setIsVideoEnabled(true, "onViewAttachedToWindow");
		}
	}

	@Override
	public void onViewDetachedFromWindow(CameraViewHolder holder) {
	}

	@Override
	public void onViewRecycled(CameraViewHolder holder) {
		super.onViewRecycled(holder);
		holder.recycled();
	}

	@Override
	public int getItemCount() {
		return cameras.size();
	}

	/**
	 * The holder comes from the view's tag; any exception, such as a null view for a position that
	 * is not laid out, yields null.
	 */
	private CameraViewHolder getViewHolderAtPosition(int position) {
		try {
			View view = layoutManager.findViewByPosition(position);
			return (CameraViewHolder) view.getTag();
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressLint("CheckResult")
	public void setIsVideoEnabled(boolean isStart, String reason) {
		Timber.d("video %s (%s)", isStart ? "enabled" : "disabled", reason);

		// Cancels any pending staggered start first, so that a stop is not followed by late starts
		// from an earlier call.
		delayedStartDisposable.dispose();

		int firstVisible = layoutManager.findFirstVisibleItemPosition();
		int lastVisible = layoutManager.findLastVisibleItemPosition();

		// The layout manager reports -1 when no item is visible, and then there is nothing to
		// start or stop.
		if (firstVisible == -1 || lastVisible == -1) {
			return;
		}

		// zip pairs each position with one tick; with visible positions 2 to 5, positions 2, 3, 4
		// and 5 are emitted at 500, 1000, 1500 and 2000 ms. Each holder is looked up on the main
		// thread when its tick arrives, so a cell that has scrolled away by then is filtered out.
		if (isStart) {
			// start the visible holders one by one, 500 ms apart
			delayedStartDisposable =
					Observable.zip(
							Observable.range(firstVisible, lastVisible - firstVisible + 1),
							Observable.interval(500, TimeUnit.MILLISECONDS),
							(x, y) -> x)
							.observeOn(AndroidSchedulers.mainThread())
							.filter((x) -> getViewHolderAtPosition(x) != null)
							.map((x) -> getViewHolderAtPosition(x))
							.subscribe(
									(x) -> x.setIsVideoEnabled(true, "delayedStart"),
									Timber::e
							);
		} else {
			Timber.d("cancel delayed starts");
			// Stopping is applied at once to every visible position, with no delay.
			for (int x = firstVisible; x <= lastVisible; x++) {
				getViewHolderAtPosition(x).setIsVideoEnabled(false, "parent setIsVideoEnabled");
			}
		}
	}

	/**
	 * Two cameras are the same item when their ids are equal and have the same content when equals
	 * holds; the default payload of null makes a changed cell rebind fully.
	 */
	public class MyDiffCallback extends DiffUtil.Callback {

		List<Camera> oldList;
		List<Camera> newList;

		public MyDiffCallback(List<Camera> oldList, List<Camera> newList) {
			this.newList = newList;
			this.oldList = oldList;
		}

		@Override
		public int getOldListSize() {
			return oldList.size();
		}

		@Override
		public int getNewListSize() {
			return newList.size();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			return oldList.get(oldItemPosition).id.equals(newList.get(newItemPosition).id);
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
		}
		@Nullable
		@Override
		public Object getChangePayload(int oldItemPosition, int newItemPosition) {
			return super.getChangePayload(oldItemPosition, newItemPosition);
		}
	}

	public void setItems(List<Camera> items) {

		// The diff is computed before cameras is cleared because the callback holds a reference to
		// this same list; clearing first would leave the old list empty.
		if (cameras.isEmpty()) {
			cameras.addAll(items);
			notifyDataSetChanged();
		} else {

			final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MyDiffCallback(cameras, items));
			cameras.clear();
			cameras.addAll(items);
			diffResult.dispatchUpdatesTo(this);
		}
	}

	public Camera getItem(int index) {
		return cameras.get(index);
	}

	/**
	 * Takes the first root group, asks which groups contain the camera, drops the root's own id,
	 * maps the remaining ids to child names and joins them. Two groups "A" and "B" give
	 * "{faw-folder} A, B". An empty result leaves the description unchanged, and errors are
	 * ignored.
	 */
	private void fillGroupsOrTags(CameraViewHolder holder){

		if(  App.getClient() != null) {
			Grouping gr = App.getClient().grouping();
			// The id is captured at bind time so that the result can be discarded if the holder
			// has been rebound to another camera before the lookup completes.
			final String cameraId = holder.getCameraId();
			gr.rootGroup()
					.take(1)
					.filter( x -> x != null)
					.flatMap(x -> gr.containsCamera(holder.getCameraId()))
					.filter(x -> ! gr.rootGroup().blockingFirst().id().equals(x))
					.map(x -> gr.rootGroup().blockingFirst().findChildById(x).getName())
					.toList()
					.map(x -> Stream.of(x).reduce((a, b) -> String.format("%s, %s", a, b)).orElse(""))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe( s -> {
						if( s.length() > 0 && cameraId.equals(holder.getCameraId()))
							holder.description.setText(String.format("{faw-folder} %s", s));
					     }, (e) -> {

					});
		}
	}

	public void setStartVideoOnShow(boolean startVideoOnShow) {
		this.startVideoOnShow = startVideoOnShow;
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public void setCameraStates(Map<String, OnlineState> states){
		// Only keys present in the new map are checked; a camera missing from it triggers no
		// callback. The new map then replaces the old one.
		Stream.of(states.keySet())
				.forEach(cameraId -> {
					OnlineState oldState = this.states.get(cameraId);
					OnlineState newState = states.get(cameraId);
					if (newState != oldState) {
						onCameraStateChanged(cameraId, newState);
					}
				});
		this.states = states;
	}

	private void onCameraStateChanged(String cameraId, OnlineState onlineState) {

		// The position is the index of the camera's id in the current list, or -1 if the id is
		// absent.
		int position = Stream.of(cameras)
				.map(x -> x.id)
				.toList()
				.indexOf(cameraId);

		int firstVisible = layoutManager.findFirstVisibleItemPosition();
		int lastVisible = layoutManager.findLastVisibleItemPosition();

		// Only visible cells are updated; cameras off screen are skipped.
		if (!(firstVisible <= position && position <= lastVisible)) {
			return;
		}

		CameraViewHolder item = getViewHolderAtPosition(position);
		if (item == null) {
			return;
		}

		item.setOnlineState(onlineState);
    }

}
