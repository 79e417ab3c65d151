/*
 * Shows building floor plans from an Intellect server. onCreateView checks the client's server
 * kind and asks whether a floor plan exists; only then does it load the maps on an IO thread and
 * post a MapLoadedEvent. onMapLoadedEvent receives that event and fills a ViewPager with one page
 * per layer of the chosen map. The selected map and layer, and the server they were chosen on,
 * live in the static Config class, so they outlive any fragment instance and reset when the server
 * changes. getGoToPlanEvent searches all maps for a camera id so a caller can open the plan at
 * that camera.
 */
package com.pelrafen.an.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.intellect.MapPagerAdapter;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.api.intellect.IntellectClient;
import com.pelrafen.an.events.SetEventFilterEvent;
import com.pelrafen.an.events.ShowPlanEvent;
import com.pelrafen.an.events.SubtitleEvent;
import com.pelrafen.an.events.intellect.MapLoadedEvent;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.intellect.map.BuildingMap;
import com.pelrafen.an.model.intellect.map.BuildingMapLayer;
import com.pelrafen.an.model.intellect.map.BuildingMapPoint;
import com.pelrafen.an.util.DialogUtils;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class FloorPlanFragment extends BaseFragment {

	/**
	 * Argument keys read together by attemptToUseInitParams; all three must be present for any of
	 * them to be used.
	 */
	public static final String ARG_MAP_IND = "ARG_MAP_IND";
	public static final String ARG_LAYER_IND = "ARG_LAYER_IND";
	public static final String ARG_POINT_IND = "ARG_POINT_IND";

	/**
	 * Drives setLoadingState: at most one of the progress, error or empty overlays is shown, and
	 * the pager and indicator end up visible only in IDLE.
	 */
	private enum State {
		IDLE,
		LOADING,
		ERROR,
		EMPTY
	}

	/**
	 * Holds the maps from the last MapLoadedEvent; while null or empty, the map menu item does
	 * nothing.
	 */
	@Nullable
	private List<BuildingMap> maps;

	@BindView(R.id.progress_layout)
	FrameLayout progress_layout;

	@BindView(R.id.network_error_layout)
	FrameLayout network_error_layout;

	@BindView(R.id.empty_layout)
	FrameLayout empty_layout;

	@BindView(R.id.empty_message_text)
	TextView empty_message_text;

	@BindView(R.id.pager)
	ViewPager _pager;

	@BindView(R.id.indicator)
	CirclePageIndicator _indicator;

	MapPagerAdapter _adapter;

	IconicsDrawable zmdi_layers;

	int pointIndex = -1; // index of the point to highlight, -1 if none

	private final CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Sets no arguments, so the indices stored in Config decide what is shown; unlike the
	 * three-index overload, it also reports the screen to analytics.
	 */
	public static FloorPlanFragment create() {
		FloorPlanFragment fragment = new FloorPlanFragment();
		App.getAnalytics().screenShown(fragment);
		return fragment;
	}

	/**
	 * creates Fragment with highlighted Point
	 *
	 * @param mapIndex map index
	 * @param layerIndex layer index
	 * @param pointIndex - point index
	 * @return a new Fragment
	 */
	public static FloorPlanFragment create(int mapIndex, int layerIndex, int pointIndex) {
		FloorPlanFragment fragment = new FloorPlanFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_MAP_IND, mapIndex);
		args.putInt(ARG_LAYER_IND, layerIndex);
		args.putInt(ARG_POINT_IND, pointIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkHasClient fails, the layers icon stays null and no options menu is requested.
		if (!checkHasClient()) {
			return;
		}
		zmdi_layers = new IconicsDrawable(getContext())
			.icon(MaterialDesignIconic.Icon.gmi_layers).colorRes(android.R.color.white)
			.actionBar();
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_floor_plan, container, false);
		unbinder = ButterKnife.bind(this, view);
		empty_message_text.setMovementMethod(LinkMovementMethod.getInstance());

		// Without a client nothing is loaded and the layout stays as inflated.
		if (App.hasClient()) {
			if (App.getClient().serverKind() == ServerKind.Intellect) {
				setLoadingState(State.LOADING, "");
				// Loading runs in two steps: hasFloorPlan first, and only a true answer fetches
				// the maps. The maps are posted as an event and handled in onMapLoadedEvent rather
				// than here.
				disposables.add(App.getClient().hasFloorPlan().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(hasPlan -> {
						Timber.d("hasFloorPlan");
						if (hasPlan) {
							Timber.d("map is configured");
							// Checked again because the client can go away while the hasFloorPlan
							// answer is pending.
							if (App.hasClient()) {
								disposables.add(((IntellectClient)App.getClient().realClient()).maps().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
									.subscribe(mapLoadedEvent -> {
										Timber.d("map is loaded");
										postEvent(new MapLoadedEvent(mapLoadedEvent));
									}, error -> {
										Timber.e(error, "error on maps");
										setLoadingState(State.ERROR, error.getLocalizedMessage());
									}));
							}
						} else {
							Timber.d("map is not configured");
							setLoadingState(State.EMPTY, getActivity().getString(R.string.map_is_not_configured_text));
						}
					}, error -> {
						Timber.e(error, "error on hasFloorPlan");
						setLoadingState(State.ERROR, error.getLocalizedMessage());
					}));
			} else {
				Timber.d("map is not supported");
				setLoadingState(State.EMPTY, getActivity().getString(R.string.map_is_not_supported_text));
			}
		}

		// Each page is one layer, so the selected page is stored as Config.layerIndex, which
		// onMapLoadedEvent restores on the next load.
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				Config.layerIndex = position;
				checkpoint(String.format("layer=%d", position));
			}

			@Override
			public void onPageScrollStateChanged(int state) { }
		};
		_pager.addOnPageChangeListener(listener);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Drops the layer listener added in onCreateView before the view is torn down.
		_pager.clearOnPageChangeListeners();
		disposables.clear();
		super.onDestroyView();
	}

	/**
	 * Returns without doing anything once the views are unbound (unbind sets them to null),
	 * because the asynchronous load callbacks can arrive after the view is gone.
	 */
	private void setLoadingState(State state, String message) {
		if (_indicator == null ||
			_pager == null ||
			progress_layout == null ||
			network_error_layout == null ||
			empty_layout == null) {
			return;
		}
		if (State.LOADING == state) {
			_indicator.setVisibility(View.GONE);
			_pager.setVisibility(View.GONE);
		} else {
			_indicator.setVisibility(View.VISIBLE);
			_pager.setVisibility(View.VISIBLE);
		}
		progress_layout.setVisibility(State.LOADING == state ? View.VISIBLE : View.GONE);
		network_error_layout.setVisibility(State.ERROR == state ? View.VISIBLE : View.GONE);
		empty_layout.setVisibility(State.EMPTY == state ? View.VISIBLE : View.GONE);
		// This check sets the final visibility of the pager and indicator, overriding the block
		// above: they stay visible only in IDLE.
		if (State.IDLE == state) {
			_indicator.setVisibility(View.VISIBLE);
			_pager.setVisibility(View.VISIBLE);
		} else {
			_indicator.setVisibility(View.GONE);
			_pager.setVisibility(View.GONE);
		}
		if (State.EMPTY == state) {
			// The message is parsed as HTML, and the LinkMovementMethod set in onCreateView makes
			// any links in it clickable.
			empty_message_text.setText(Html.fromHtml(message));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
		menu.findItem(R.id.menu_maps).setIcon(zmdi_layers);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_maps:
				// Names are listed in maps order, so the index chosen in the dialog is a maps
				// index; Config.mapIndex is preselected.
				if (maps != null && maps.size() > 0) {
					final List<String> names = new ArrayList<>();
					for (int i = 0; i < maps.size(); i++) {
						names.add(maps.get(i).name);
					}
					DialogUtils.showList(getActivity(), getActivity().getString(R.string.choose_map_dialog_title),
						names.toArray(new String[names.size()]), Config.mapIndex,
						(index, sequence) -> setMap(index));
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		postEvent(new SetEventFilterEvent());

		setupArrowButton();
	}

	/**
	 * Switches to IDLE first and then to EMPTY if no maps arrived. Otherwise it applies any
	 * one-time arguments, rebuilds the pager for Config.mapIndex and selects the stored layer
	 * page.
	 */
	@Subscribe
	public void onMapLoadedEvent(final MapLoadedEvent evt) {
		setLoadingState(State.IDLE, "");
		maps = evt.getMaps();
		if (maps == null || maps.isEmpty()) {
			Timber.e("maps is null or empty");
			setLoadingState(State.EMPTY, getActivity().getString(R.string.map_is_not_configured));
			return;
		}
		attemptToUseInitParams();
		setMap(Config.mapIndex);
		// setMap may have reset layerIndex to 0 through Config.update, so this selects whatever
		// layer Config holds now.
		_pager.setCurrentItem(Config.layerIndex);
	}

	/**
	 * Copies the creation arguments into Config and then removes them, so they apply only once.
	 * Recording the current server string first stops Config.update from resetting these indices
	 * on the setMap call that follows.
	 */
	private void attemptToUseInitParams() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			return;
		}
		if (!(bundle.containsKey(ARG_MAP_IND) &&
			bundle.containsKey(ARG_LAYER_IND) &&
			bundle.containsKey(ARG_POINT_IND))) {
			return;
		}
		Config.serverString = App.getClient().serverInfo().toString();
		Config.mapIndex = bundle.getInt(ARG_MAP_IND);
		Config.layerIndex = bundle.getInt(ARG_LAYER_IND);
		pointIndex = bundle.getInt(ARG_POINT_IND);
		bundle.remove(ARG_MAP_IND);
		bundle.remove(ARG_LAYER_IND);
		bundle.remove(ARG_POINT_IND);
	}

	/**
	 * Config.update can override index. On a server change it forces map 0 and layer 0. On the
	 * same server it resets the layer only if index differs. Example: mapIndex 2 and layerIndex 3;
	 * setMap(2) keeps layer 3, while setMap(1) gives map 1, layer 0.
	 */
	private void setMap(final int index) {
		Config.update(index);
		final BuildingMap map = maps.get(Config.mapIndex);

		_adapter = new MapPagerAdapter(map, getChildFragmentManager());
		_adapter.setHighlightedPoint(Config.layerIndex, pointIndex);
		// Only this adapter gets the highlight, so choosing another map later shows no highlighted
		// point.
		pointIndex = -1;

		_pager.setAdapter(_adapter);

		// With a single layer the indicator is hidden because there is nothing to page between.
		if (!map.layers.isEmpty()) {
			postEvent(new SubtitleEvent(map.name + " / " + map.layers.get(Config.layerIndex).name));
			if (map.layers.size() == 1) {
				_indicator.setVisibility(View.GONE);
			} else {
				_indicator.setVisibility(View.VISIBLE);
				_indicator.setViewPager(_pager);
			}
		}
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Parses a map list from a bundled JSON asset; returns null on an I/O error.
	 */
	private List<BuildingMap> debugMap() {
		try {
			InputStream is;
			is = getActivity().getAssets().open("web2_secure_kartas3_ap.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			//noinspection ResultOfMethodCallIgnored
			is.read(buffer);
			is.close();
			String json = new String(buffer);
			return App.getGson().fromJson(json, new TypeToken<List<BuildingMap>>() {}.getType());
		} catch (IOException ex) {
			Timber.e(ex, "debugMap");
			return null;
		}
	}

	/**
	 * Static state shared by every instance of the fragment; the map and layer indices count only
	 * for the server string they were chosen on.
	 */
	private static class Config {

		@Nullable
		static String serverString;

		static int mapIndex;

		static int layerIndex;

		static void update(int index) {
			String newServerString = App.getClient().serverInfo().toString();
			if (!newServerString.equals(serverString)) {
				serverString = newServerString;
				mapIndex = 0;
				layerIndex = 0;
			} else {
				if (index != mapIndex) {
					mapIndex = index;
					layerIndex = 0;
				}
			}
		}
	}

	/**
	 * Searches maps in order, then layers, then points, and stops at the first point whose id
	 * equals cameraId. The indices match what create(map, layer, point) expects: a camera that is
	 * the second point of the first layer of the third map gives (2, 0, 1). No match or a
	 * non-Intellect client fails with NoSuchElementException; no client fails with
	 * IllegalStateException.
	 */
	public static Single<ShowPlanEvent> getGoToPlanEvent(@NotNull final String cameraId) {
		if (!App.hasClient()) {
			return Single.error(new IllegalStateException("has no client"));
		}
		AxxonClient realClient = App.getClient().realClient();
		if (realClient instanceof IntellectClient) {
			return ((IntellectClient)realClient).maps().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(buildingMaps -> {
				// search camera
				int mapIndex = 0;
				int layerIndex = -1;
				int pointIndex = -1;
				boolean found = false;
				for (BuildingMap tmp : buildingMaps) {
					int layerCounter = 0;
					for (BuildingMapLayer buildingMapLayer1 : tmp.layers) {
						int pointCounter = 0;
						for (BuildingMapPoint point : buildingMapLayer1.points) {
							if (point.id.equals(cameraId)) {
								found = true;
								pointIndex = pointCounter;
								break;
							}
							pointCounter++;
						}
						if (found) {
							layerIndex = layerCounter;
							break;
						}
						layerCounter++;
					}
					if (found) {
						break;
					}
					mapIndex++;
				}
				// After a full scan with no match, mapIndex equals the number of maps, so it is
				// set to -1 to mark the miss.
				if (!found) {
					mapIndex = -1;
				}
				if (mapIndex == -1 || layerIndex == -1) {
					throw new NoSuchElementException("camera not from plan");
				}
				return new ShowPlanEvent(mapIndex, layerIndex, pointIndex, true);
			});
		} else {
			return Single.error(new NoSuchElementException("it is not Intellect server kind"));
		}
	}
}
