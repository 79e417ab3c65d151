/*
 * Builds the app's settings screens on top of a list-based settings base class that reads and
 * writes through the app's shared preferences store. One activity class serves every page: an
 * intent extra carries the ordinal of a Page value, and onCreate dispatches to the matching
 * builder, which adds header, divider, switch and text items in order. Most pickers save two keys:
 * the shown label under a key ending in "_item", which feeds the subtitle, and the real value
 * under the plain key. Theme changes restart the activity, and some switches on the video page
 * change each other's stored values.
 */
package com.pelrafen.an;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelrafen.an.fragment.dialog.AboutFragment;
import com.pelrafen.an.maps.MapSource;
import com.pelrafen.an.model.Sorting;
import com.pelrafen.an.storage.SingleCameraFps;
import com.pelrafen.an.util.DialogUtils;
import com.pelrafen.an.util.Preconditions;
import com.pelrafen.an.util.PreferredVideoStream;
import com.pelrafen.an.util.Prefs;
import com.pelrafen.an.util.StringUtils;
import com.pelrafen.an.view.Joystick;
import com.kenumir.materialsettings.MaterialSettings;
import com.kenumir.materialsettings.items.DividerItem;
import com.kenumir.materialsettings.items.HeaderItem;
import com.kenumir.materialsettings.items.SwitcherItem;
import com.kenumir.materialsettings.items.TextItem;
import com.kenumir.materialsettings.storage.StorageInterface;
import com.squareup.phrase.Phrase;

import java.util.Arrays;
import java.util.HashMap;

import okhttp3.HttpUrl;

import timber.log.Timber;

/**
 * Settings activity whose content depends on the page ordinal in its launch intent. It tracks the
 * theme it was created with, so it can restart itself when that theme preference changes while it
 * is in the background.
 */
public class SettingsActivity extends MaterialSettings {
	
	/**
	 * Intent extra key whose int value is a Page ordinal. makePreferencesList reads it, and both
	 * showPage methods write it.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";

	/**
	 * Opens a settings page from any context. The page is passed as its enum ordinal, so the Page
	 * order must stay the same for the reader in makePreferencesList.
	 */
	public static void showPage(Context context, Page page) {
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra(ARG_PAGE, page.ordinal());
		context.startActivity(intent);
	}
    /**
     * Light-theme flag read in onCreate. onResume compares it with the stored preference to detect
     * a theme change made on another page.
     */
    private boolean lastTheme;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defaults to false (dark). This matches the dark label used as the default on the
        // interface page.
        lastTheme = App.getInstance().getPreferences().load("prefUseLightTheme", false);
        // setTheme has to run before super.onCreate, or the base class would inflate its views
        // with the manifest theme.
        setTheme(lastTheme ? R.style.Theme_Light : R.style.Theme_Dark);
        super.onCreate(savedInstanceState);
        App.getAnalytics().screenShown(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Item building comes last because it calls getSupportActionBar and getStorageInterface,
        // which need the base class to be set up first.
        makePreferencesList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here pairs with the unregister in onPause, so the activity only receives bus
        // events while it is in the foreground.
        App.getEventBus().register(this);
        // The theme can be changed on the interface page, which is a separate instance of this
        // activity. When the user comes back, this instance detects the mismatch and rebuilds
        // itself.
        boolean currentTheme = App.getInstance().getPreferences().load("prefUseLightTheme", false);
        if (lastTheme != currentTheme){
            // Restarting with the same intent keeps the ARG_PAGE extra, so the same page comes
            // back with the new theme. The zero transitions hide the restart.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause to mirror the register done after super.onResume.
        App.getEventBus().unregister(this);
        super.onPause();
    }


    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like back. Each page is its own activity on the stack,
		// so this returns to the previous page.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public StorageInterface initStorageInterface() {
		return App.getInstance().getPreferences();
	}

	private void makePreferencesList() {
		// A missing extra falls back to COMMON, so launching without a page shows the top-level
		// list.
		final int pageId = getIntent().getIntExtra(ARG_PAGE,
				Page.COMMON.ordinal());
		// The ordinal indexes Page.values() directly. A value outside the enum range would throw
		// here instead of falling through to default.
		switch (Page.values()[pageId]) {
		case CONNECTION:
			makeConnectionPage();
			break;
		case VIDEO:
			makeVideoPage();
			break;
		case INTERFACE:
			makeUiPage();
			break;
		case PTZ:
			makePtzPage();
			break;
		case MAPS:
			makeMapsPage();
			break;
		case EVENTS:
			makeEventsPage();
			break;
		// The debug page also carries the cloud URL items, which makeCloudPage appends after the
		// debug items.
		case DEBUG:
			makeDebugPage();
			makeCloudPage();
			break;
		case COMMON:
		// COMMON and any unmatched value both build the top-level menu.
		default:
			makeCommonPage();
			break;
		}
	}

	/**
	 * Builds the top-level menu. Each TextItem opens a sub-page as a new activity through the
	 * private showPage, and its subtitle lists two of that page's settings as a hint.
	 */
	private void makeCommonPage() {
		addItem(new TextItem(this, Page.CONNECTION.name())
				.setTitle(getString(R.string.connection))
				.setSubtitle(
						String.format("%s, %s...",
								getString(R.string.connection_speed),
								getString(R.string.autoconnect)))
				.setOnclick(i -> showPage(Page.CONNECTION)));
		addItem(new TextItem(this, Page.VIDEO.name())
				.setTitle(getString(R.string.video_parameters))
				.setSubtitle(
						String.format("%s, %s...",
								getString(R.string.play_method),
								getString(R.string.quality_resolution)))
				.setOnclick(i -> showPage(Page.VIDEO)));
		addItem(new TextItem(this, Page.INTERFACE.name())
				.setTitle(getString(R.string.ui))
				.setSubtitle(
						String.format("%s, %s...",
								getString(R.string.theme),
								getString(R.string.show_all_groups)))
				.setOnclick(i -> showPage(Page.INTERFACE)));
		addItem(new TextItem(this, Page.PTZ.name())
				.setTitle(getString(R.string.ptz))
				.setSubtitle(
						String.format("%s, %s",
								getString(R.string.ptz_moving_speed),
								getString(R.string.ptz_controlls_type)))
				.setOnclick(i -> showPage(Page.PTZ)));
		addItem(new TextItem(this, Page.MAPS.name())
				.setTitle(getString(R.string.drawer_item_geomap))
				.setSubtitle(
						String.format("%s, %s",
								getString(R.string.maps_source),
								getString(R.string.show_live_video_on_map)))
				.setOnclick(i -> showPage(Page.MAPS)));
		addItem(new TextItem(this, Page.EVENTS.name())
				.setTitle(getString(R.string.menu_events))
				.setSubtitle(getString(R.string.menu_events))
				.setOnclick(i -> showPage(Page.EVENTS)));
		addItem(new TextItem(this, Page.DEBUG.name())
				.setTitle(getString(R.string.debug))
				.setSubtitle(String.format("%s, %s...", "fps",
						getString(R.string.analytics_enabled)))
				.setOnclick(i -> showPage(Page.DEBUG)));
		// The divider separates the page links from the about entry. That entry shows a dialog
		// fragment instead of starting a new page.
		addItem(new DividerItem(this));
		addItem(new TextItem(this, "about")
                .setTitle(getString(R.string.about))
                .setSubtitle("2.17.0.2415-577f2c0")
                .setOnclick(i -> new AboutFragment().show(getSupportFragmentManager(), "aboutFragment")));
	}

	/**
	 * Builds the connection page: the frame-rate picker, auto-connect, config auto-update with its
	 * interval, and the HTTP-to-HTTPS redirect switch.
	 */
	private void makeConnectionPage() {
		getSupportActionBar().setSubtitle(R.string.connection);

		// The labels are matched to SingleCameraFps by position: slow, normal, max. The check
		// below requires the enum to have exactly that many values.
		final SingleCameraFps[] connectionSpeedValues = SingleCameraFps
				.values();
		final String[] connectionSpeedValueLabels = new String[] {
				getString(R.string.connection_speed_value_slow),
				getString(R.string.connection_speed_value_normal),
				getString(R.string.connection_speed_value_max) };
		Preconditions
				.checkIsTrue(
						connectionSpeedValues.length == connectionSpeedValueLabels.length,
						"connectionSpeedValues.length == connectionSpeedValueLabels.length");
		// The stored fps value is mapped back to its enum constant, and the constant's ordinal
		// picks the label. With nothing stored, the default is the second constant's Value, so the
		// subtitle shows the "normal" label.
		String currentSpeed = connectionSpeedValueLabels[SingleCameraFps
				.from(
						getStorageInterface().load("video_fps",
								connectionSpeedValues[1].Value)).ordinal()];
		TextItem connectionSpeed = new TextItem(this, "video_fps")
				.setTitle(getString(R.string.connection_speed))
				.setSubtitle(currentSpeed).setOnclick(i -> {
					// The selection is reloaded on every click instead of being captured once, so
					// the dialog reflects saves made earlier in this session.
					int selectedIndex = SingleCameraFps.from(
							getStorageInterface().load("video_fps",
									connectionSpeedValues[1].Value)).ordinal();
					DialogUtils.showList(this,
							getString(R.string.connection_speed),
							connectionSpeedValueLabels, selectedIndex,
							(index, data) -> {
								// An index of -1 means no choice was made, so nothing is saved or
								// logged.
								if (index != -1) {
									SingleCameraFps selectedFps = SingleCameraFps
											.fromOrdinal(index);
									String label = connectionSpeedValueLabels[index];
									Timber.d("fps %s", label);
									((TextItem) getItem("video_fps"))
											.updateSubTitle(label);
									// The enum's Value is stored, not the index. The subtitle is
									// recomputed from that Value through SingleCameraFps.from when
									// the page is rebuilt.
									getStorageInterface().save("video_fps",
											selectedFps.Value);
									App.getAnalytics().preferenceChanged(
											"video_fps", label);
								}
							});
				});
		addItem(connectionSpeed);
		addItem(new DividerItem(this));
		// SwitcherItem saves its own checked state under its key through the storage interface.
		// The listener only reports the change to analytics.
		addItem(new SwitcherItem(this, "prefAutoconnect")
				.setTitle(getString(R.string.autoconnect))
				.setSubtitle(getString(R.string.autoconnect_subtitle))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged(
									"prefAutoconnect", String.valueOf(checked));
						}).setDefaultValue(false));
		addItem(new DividerItem(this));
		addItem(new SwitcherItem(this, "prefConfigAutoupdate")
				.setTitle(getString(R.string.config_autoupdate))
				.setSubtitle(getString(R.string.config_autoupdate_subtitle))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged(
									"prefConfigAutoupdate",
									String.valueOf(checked));
						}).setDefaultValue(false));

		// Names and values come from two parallel resource arrays paired by position. The check
		// below fails fast if they differ in length.
		final String[] configAutoupdateIntervalNames = getResources()
				.getStringArray(R.array.config_autoupdate_interval_names);
		final int[] configAutoupdateIntervalValues = getResources()
				.getIntArray(R.array.config_autoupdate_interval);
		Preconditions
        .checkIsTrue(configAutoupdateIntervalNames.length == configAutoupdateIntervalValues.length,
                "config_autoupdate_interval_name.length == config_autoupdate_interval.length");
		// The subtitle shows the stored label, falling back to the second name in the array when
		// nothing has been saved yet.
		addItem(new TextItem(this, "prefConfigAutoupdateInterval_item")
				.setTitle(getString(R.string.config_autoupdate_interval))
				.setSubtitle(
						getStorageInterface().load(
								"prefConfigAutoupdateInterval_item",
								configAutoupdateIntervalNames[1]))
				.setOnclick(i -> {
					// The selection is found by looking up the stored label, not the numeric
					// value.
					String selectedIntervalLabel = getStorageInterface().load("prefConfigAutoupdateInterval_item", configAutoupdateIntervalNames[1]);
					// indexOf gives -1 when the stored label is not in the current array, for
					// example after a resource change. That -1 is passed to the dialog as the
					// selection.
					final int index = Arrays.asList(configAutoupdateIntervalNames).indexOf(selectedIntervalLabel);
					DialogUtils.showList(this, getString(R.string.time_interval),
							configAutoupdateIntervalNames, index,
							(which, data) -> {
								// A choice saves both keys. The label goes to the "_item" key for
								// the subtitle, and the interval number goes to the plain key for
								// the code that reads it.
								if (which != -1) {
									String name = configAutoupdateIntervalNames[which];
									int value = configAutoupdateIntervalValues[which];

									((TextItem) getItem("prefConfigAutoupdateInterval_item"))
											.updateSubTitle(name);
									getStorageInterface().save(
											"prefConfigAutoupdateInterval_item",
											name);
									// The numeric interval is whatever the
									// config_autoupdate_interval resource holds at the chosen
									// position.
									getStorageInterface().save(
											"prefConfigAutoupdateInterval",
											value);
									App.getAnalytics().preferenceChanged(
											"prefConfigAutoupdateInterval",
											name);
								}
							});
				}));

		// Defaults to on, unlike the other two switches on this page.
		addItem(new SwitcherItem(this, "prefAutoRedirectHttpToHttps")
				.setTitle(getString(R.string.redirect_http_https))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged(
									"prefAutoRedirectHttpToHttps",
									String.valueOf(checked));
						}).setDefaultValue(true));
	}

	/**
	 * Builds the video page: play method, an RTSP port entry, scale type, live snapshots,
	 * preferred stream, the large and multi-camera resolutions, and the two dewarp switches.
	 */
	private void makeVideoPage() {
		getSupportActionBar().setSubtitle(R.string.video_parameters);

		// The play-method labels are indexed by the stored prefPlayMethodIndex. Index 0 is also
		// the method that the dewarp switch forces later on this page.
		final String[] playMethodLabels = getResources().getStringArray(
				R.array.play_method_labels);
		TextItem playMethod = new TextItem(this, "prefPlayMethodIndex")
				.setTitle(getString(R.string.play_method));
		// The stored index (default 1) indexes the label array directly, so it must stay within
		// the play_method_labels range.
		playMethod
				.setSubtitle(
						playMethodLabels[getStorageInterface().load(
								"prefPlayMethodIndex", 1)])
				.setOnclick(
						i -> {
							// The current index is read on each click, because the dewarp switch
							// can rewrite it without reopening the page.
							int selectedIndex = getStorageInterface().load(
									"prefPlayMethodIndex", 1);
							DialogUtils
									.showList(this,
											getString(R.string.play_method),
											playMethodLabels, selectedIndex,
											(index, data) -> {
												if (index != -1) {
                                                    // Both flags start false, so index 0 saves VLC off
                                                    // and RTSP off.
                                                    boolean newUseRTSPSetting = false;
                                                    boolean newUseVLCSetting = false;
                                                    switch (index) {
                                                        case 0:
                                                            newUseVLCSetting = false;
                                                            break;
                                                        // Case 2 has no break, so it falls through into case
                                                        // 1. Index 2 therefore saves RTSP on and VLC on, and
                                                        // index 1 saves only VLC on.
                                                        case 2:
                                                            newUseRTSPSetting = true;
                                                        case 1:
                                                            newUseVLCSetting = true;
                                                            break;
												    }
													String label = playMethodLabels[index];
													Timber.d("play_method %s",
															label);
													((TextItem) getItem("prefPlayMethodIndex"))
															.updateSubTitle(label);
													// The index and the two derived flags are saved
													// together, so readers of prefUseVlcPlayer and
													// prefUseRTSP stay consistent with the label shown.
													getStorageInterface().save(
															"prefPlayMethodIndex",
															index);
													getStorageInterface().save(
															"prefUseVlcPlayer",
															newUseVLCSetting);
                                                    getStorageInterface().save(
                                                            "prefUseRTSP",
                                                            newUseRTSPSetting);
													App.getAnalytics()
															.preferenceChanged(
																	"prefPlayMethodIndex",
																	label);
													// Any method other than index 0 turns both dewarp
													// switches off. This mirrors the dewarp listener,
													// which forces index 0 when dewarp is turned on. The
													// switches exist by click time, even though they are
													// added further down this method.
													if (index != 0) {
														((SwitcherItem) getItem("prefAutoDewarp"))
																.updateChecked(false);
														((SwitcherItem) getItem("prefDewarpAutoAdjust"))
																.updateChecked(false);
													}

                                                    // Only index 2 sets the RTSP flag, so only that
                                                    // choice shows the short toast.
                                                    if (newUseRTSPSetting)
                                                    {
                                                        Toast.makeText(getApplicationContext(), R.string.use_rtsp_subtitle, Toast.LENGTH_SHORT).show();
                                                    }
												}
											});
						});
		addItem(playMethod);

        if ("com.pelrafen.an".contains("pelrafen"))
        {
            // The port is stored as an int and turned into text for the subtitle.
            // Prefs.defaultIntellectRtspPort is used when nothing is saved.
            String intellectRtspPort = String.valueOf(getStorageInterface().load("prefIntellectRtspPort", Prefs.defaultIntellectRtspPort));
            TextItem intellectRtspPortItem = new TextItem(this, "prefIntellectRtspPort_item")
                    .setTitle(Phrase.from(getString(R.string.intellect_rtsp_port)).put("server_name", BuildConfig.SERVER_NAME_INTELLECT[0]).format().toString());
            intellectRtspPortItem
                    .setSubtitle(intellectRtspPort)
                    .setOnclick(
                            i -> {
                                int rtspPort = getStorageInterface().load("prefIntellectRtspPort", Prefs.defaultIntellectRtspPort);
                                new MaterialDialog.Builder(this)
                                        .title(Phrase.from(getString(R.string.intellect_rtsp_port)).put("server_name", BuildConfig.SERVER_NAME_INTELLECT[0]).format().toString())
                                        .inputType(InputType.TYPE_CLASS_NUMBER)
                                        .input(
                                                getString(R.string.type_port_number),
                                                String.valueOf(rtspPort),
                                                false,
                                                (dialog, input) -> {
                                                    // If the input does not parse, for example "abc" or
                                                    // a number too large for an int, the default port is
                                                    // kept and saved.
                                                    int newRtspPort = Prefs.defaultIntellectRtspPort;
                                                    try {
                                                        // The dialog allows only numeric input and forbids
                                                        // empty text, so parsing here normally gets digits.
                                                        newRtspPort = Integer.parseInt(input.toString());
                                                    } catch (Exception e) {
                                                    }
                                                    // The final copy exists only so the saved value and
                                                    // the subtitle use the same number.
                                                    final int finalResult = newRtspPort;
                                                    ((TextItem) getItem("prefIntellectRtspPort_item"))
                                                            .updateSubTitle(String.valueOf(
                                                                    finalResult));
                                                    getStorageInterface().save(
                                                            "prefIntellectRtspPort", finalResult);
                                                    App.getAnalytics().preferenceChanged("prefIntellectRtspPort", String.valueOf(finalResult));
                                                })
                                        .show();
                            });
            addItem(intellectRtspPortItem);
        }

		// The labels must line up by position with the three ScaleType names below, from
		// FIT_CENTER to FIT_XY.
		String scaleTypeLabels[] = getResources().getStringArray(
				R.array.video_scale_type_labels);
		// Enum names are stored as strings, so the reader of prefVideoScaleType can turn them back
		// with ScaleType.valueOf.
		String scaleTypeValues[] = new String[] { ImageView.ScaleType.FIT_CENTER.name(),
				ImageView.ScaleType.CENTER_CROP.name(), ImageView.ScaleType.FIT_XY.name() };
		Preconditions
				.checkIsTrue(
						scaleTypeLabels.length == scaleTypeValues.length,
						"aspectRatioLabels.length == aspectRatioEnumValues.length");
		// The subtitle comes from the label key and defaults to the first label, which pairs with
		// FIT_CENTER.
		addItem(new TextItem(this, "prefVideoScaleType_item")
				.setTitle(getString(R.string.video_aspect_ratio))
				.setSubtitle(
						getStorageInterface().load("prefVideoScaleType_item",
								scaleTypeLabels[0]))
				.setOnclick(i -> {
					// The selection comes from the stored enum name, not the label. With nothing
					// saved it is "FIT_CENTER", which is index 0.
					String selectedTypeLabel = getStorageInterface().load(
							"prefVideoScaleType", "FIT_CENTER");
					// indexOf gives -1 if the stored name is not one of the three listed here.
					final int index = Arrays.asList(scaleTypeValues).indexOf(
							selectedTypeLabel);
					DialogUtils.showList(this,
							getString(R.string.video_aspect_ratio),
							scaleTypeLabels, index, (which, data) -> {
								if (which != -1) {
									String label = scaleTypeLabels[which];
									Timber.d("video_aspect_ratio %s", label);
									((TextItem) getItem("prefVideoScaleType_item"))
											.updateSubTitle(label);
									getStorageInterface().save(
											"prefVideoScaleType_item", label);
									// The label key and the enum-name key are written together, so
									// the subtitle and the stored value stay paired.
									getStorageInterface().save(
											"prefVideoScaleType",
											scaleTypeValues[which]);
									App.getAnalytics().preferenceChanged(
											"prefVideoScaleType", label);
								}
							});
				}));
		// Defaults to on. The listener only logs, because the item saves its own state.
		addItem(new SwitcherItem(this, "prefLiveStream")
				.setTitle(getString(R.string.live_stream_for_snapshots))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged("prefLiveStream",
									String.valueOf(checked));
						}).setDefaultValue(true));

		// Labels are matched to PreferredVideoStream by ordinal. Only the index is stored, with no
		// label key, so the subtitle is always looked up from this array.
		final String[] streamLabels = getResources().getStringArray(R.array.video_stream_labels);
        Preconditions.checkIsTrue(streamLabels.length == PreferredVideoStream.values().length, "streamLabels.length == streamValues length");
        // The stored index (or Prefs.defaultVideoStreamVariant) must be a valid position in
        // video_stream_labels.
        final String currentStreamLabels = streamLabels[getStorageInterface().load("prefVideoStreamVariant2", Prefs.defaultVideoStreamVariant)];
        TextItem videoStreamVariant2 = new TextItem(this, "prefVideoStreamVariant2_item")
				.setTitle(getString(R.string.preferred_live_stream))
				.setSubtitle(currentStreamLabels)
				.setOnclick(i -> {
                    // The current index is reloaded on each click, so a choice made earlier in
                    // this session stays selected.
                    int selectedIndex = getStorageInterface().load("prefVideoStreamVariant2", Prefs.defaultVideoStreamVariant);
                    DialogUtils.showList(this, getString(R.string.preferred_live_stream), streamLabels, selectedIndex, (index, data) -> {
                        // Cancelling returns before anything is saved.
                        if (index == -1) return;
                        String label = streamLabels[index];
                        getStorageInterface().save("prefVideoStreamVariant2", index);
                        Timber.d("%s %s", "prefVideoStreamVariant2", label);
                        ((TextItem) getItem("prefVideoStreamVariant2_item")).updateSubTitle(label);
                        // Analytics gets the enum constant's name for this index instead of the
                        // localized label.
                        App.getAnalytics().preferenceChanged("prefVideoStreamVariant2", PreferredVideoStream.values()[index].name());
                    });
        });
		addItem(videoStreamVariant2);

		addItem(new HeaderItem(this)
				.setTitle(getString(R.string.quality_resolution)));
		// The first label is replaced at runtime with one built from Prefs.defaultLargePicSize.
		// The first value is replaced to match, so entry 0 always means the app default.
		final String[] largePicSizeLabels = getResources()
				.getStringArray(R.array.resolution_labels_image_large);
		// The label is built from the default size, so it follows that default even if the
		// resource text for entry 0 differs.
		largePicSizeLabels[0] = StringUtils
				.makeLabelForDefaultImageResolution(getApplicationContext(),
						Prefs.defaultLargePicSize);
		final int[] largePicSizeValues = getResources().getIntArray(
				R.array.resolution_values_image_large);
		// This keeps value 0 and label 0 referring to the same default size.
		largePicSizeValues[0] = Prefs.defaultLargePicSize;
		Preconditions
				.checkIsTrue(
						largePicSizeLabels.length == largePicSizeValues.length,
						"largePicSizeLabels.length == largePicSizeValues.length");
		addItem(new TextItem(this, "resolution_width_item")
				.setTitle(getString(R.string.preferences_one_cam_subtitle))
				.setSubtitle(
						getStorageInterface().load("resolution_width_item",
								largePicSizeLabels[0]))
				.setOnclick(i -> {
					// The selection is found by label. A label saved before the default label text
					// changed would give -1.
					String selectedQualityLabel = getStorageInterface().load(
							"resolution_width_item", largePicSizeLabels[0]);
					// indexOf compares strings with equals, so the stored label must match the
					// current array entry exactly.
					final int index = Arrays.asList(largePicSizeLabels)
							.indexOf(selectedQualityLabel);
					DialogUtils.showList(this,
							getString(R.string.quality_resolution),
							largePicSizeLabels, index, (which, data) -> {
								if (which != -1) {
									String name = largePicSizeLabels[which];
									int value = largePicSizeValues[which];
									Timber.d("quality_resolution %s", name);
									((TextItem) getItem("resolution_width_item"))
											.updateSubTitle(name);
									getStorageInterface().save(
											"resolution_width_item", name);
									// resolution_width gets the int from the same position as the
									// chosen label.
									getStorageInterface().save(
											"resolution_width", value);
									App.getAnalytics().preferenceChanged(
											"resolution_width", name);
								}
							});
				}));
		// Same label and value pairing as the large resolution above. Entry 0 is rebuilt from
		// Prefs.defaultSmallPicSize, and the results go to the multi-camera keys.
		final String[] smallPicSizeLabels = getResources().getStringArray(
				R.array.resolution_labels_image_small);
		smallPicSizeLabels[0] = StringUtils
				.makeLabelForDefaultImageResolution(getApplicationContext(),
						Prefs.defaultSmallPicSize);
		final int[] smallPicSizeValues = getResources().getIntArray(
				R.array.resolution_values_image_small);
		smallPicSizeValues[0] = Prefs.defaultSmallPicSize;
		Preconditions
				.checkIsTrue(
						smallPicSizeLabels.length == smallPicSizeValues.length,
						"smallPicSizeLabels.length == smallPicSizeValues.length");
		addItem(new TextItem(this, "resolution_multycam_width_item")
				.setTitle(
						getString(R.string.quality_resolution_multycam))
				.setSubtitle(
						getStorageInterface().load(
								"resolution_multycam_width_item",
								smallPicSizeLabels[0]))
				.setOnclick(i -> {
					// The stored label is looked up in the small-size labels, defaulting to the
					// rebuilt entry 0.
					String selectedQualityLabel = getStorageInterface().load(
							"resolution_multycam_width_item",
							smallPicSizeLabels[0]);
					final int index = Arrays.asList(smallPicSizeLabels)
							.indexOf(selectedQualityLabel);
					DialogUtils.showList(
							this,
							getString(R.string.quality_resolution_multycam),
							smallPicSizeLabels, index, (which, data) -> {
								if (which != -1) {
									String name = smallPicSizeLabels[which];
									int value = smallPicSizeValues[which];
									Timber.d("quality_resolution_multycam %s",
											name);
									((TextItem) getItem("resolution_multycam_width_item"))
											.updateSubTitle(name);
									getStorageInterface().save(
											"resolution_multycam_width_item",
											name);
									getStorageInterface().save(
											"resolution_multycam_width", value);
									App.getAnalytics()
											.preferenceChanged(
													"resolution_multycam_width",
													name);
								}
							});
				}));
		// The dewarp header groups the two switches that the play-method picker above can turn
		// off.
		addItem(new HeaderItem(this).setTitle(getString(R.string.dewarp)));
		addItem(new SwitcherItem(this, "prefAutoDewarp")
				.setTitle(getString(R.string.dewarp))
				.setSubtitle(getString(R.string.dewarp_subtitle))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged("prefAutoDewarp",
									String.valueOf(checked));
							// The play-method index is read fresh (default 1), since the picker on
							// this page may have changed it.
							final int playMethodIndex = getStorageInterface().load(
									"prefPlayMethodIndex", 1);
							// Turning dewarp on with a method other than index 0 switches to index
							// 0 and clears both player flags, as the picker does for index 0. A
							// dialog then tells the user. Turning it off changes nothing else.
							if (checked && (playMethodIndex != 0)) {
								getStorageInterface().save("prefPlayMethodIndex",
										0);
								getStorageInterface().save("prefUseVlcPlayer",
										false);
								getStorageInterface().save("prefUseRTSP",
										false);
								((TextItem) getItem("prefPlayMethodIndex"))
										.updateSubTitle(playMethodLabels[0]);
								// The dialog only informs the user. The preferences are already
								// saved before it shows.
								new MaterialDialog.Builder(this)
										.content(
												R.string.dewarp_switched_to_old_method)
										.positiveText(android.R.string.ok)
										.build().show();
							}
						}).setDefaultValue(false));
		// This switch only logs. The play-method picker turns it off together with prefAutoDewarp.
		addItem(new SwitcherItem(this, "prefDewarpAutoAdjust")
				.setTitle(getString(R.string.dewarp_autoadjust))
				.setSubtitle(getString(R.string.dewarp_adjust_subtitle))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged(
									"prefDewarpAutoAdjust",
									String.valueOf(checked));
						}).setDefaultValue(false));
	}

	/**
	 * Builds the interface page: theme, camera sorting, group and demo-server visibility,
	 * fingerprint lock, and hiding camera IDs.
	 */
	private void makeUiPage() {
		getSupportActionBar().setSubtitle(R.string.ui);

		// Position 0 is light and position 1 is dark, matching the booleans below.
		final String[] themeLabels = { getString(R.string.light_theme),
				getString(R.string.dark_theme) };
		// Light maps to true and dark to false. onCreate reads this boolean as prefUseLightTheme.
		final boolean[] themeValues = { true, /* isLightTheme = */false };
		Preconditions.checkIsTrue(themeLabels.length == themeValues.length,
				"themeLabels.length == themeValues.length");
		// The subtitle defaults to the dark label, which matches the false default that onCreate
		// uses.
		addItem(new TextItem(this, "prefUseLightTheme_item")
				.setTitle(getString(R.string.theme))
				.setSubtitle(
						getStorageInterface().load("prefUseLightTheme_item",
								themeLabels[1]))
				.setOnclick(i -> {
					String selectedTheme = getStorageInterface().load(
							"prefUseLightTheme_item", themeLabels[1]);
					// The dialog selection is found by matching the stored label against the
					// current labels.
					final int index = Arrays.asList(themeLabels).indexOf(
							selectedTheme);
					DialogUtils.showList(this, getString(R.string.theme),
							themeLabels, index, (which, data) -> {
								if (which != -1) {
									String name = themeLabels[which];
									boolean value = themeValues[which];
									Timber.d("%s %s", "prefUseLightTheme_item", name);
									((TextItem) getItem("prefUseLightTheme_item"))
											.updateSubTitle(name);
									getStorageInterface().save(
											"prefUseLightTheme_item", name);
									// This boolean is the value onCreate and onResume compare.
									// Saving it before the restart below makes the new instance
									// pick up the new theme.
									getStorageInterface().save(
											"prefUseLightTheme", value);
									App.getAnalytics().preferenceChanged(
											"prefUseLightTheme", name);
                                    // Restarting right away applies the theme on this page.
                                    // Earlier pages on the back stack notice the change in their
                                    // own onResume.
                                    Intent intent = getIntent();
                                    finish();
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
								}
							});
				}));

		// The four labels are matched by position to Sorting.Cameras.values(). The check below
		// requires the enum to have the same count.
		final String[] camerasSortingModes = { getString(R.string.sort_by_id),
				getString(R.string.sort_by_name),
				getString(R.string.sort_by_server),
				getString(R.string.sort_manual), };
		// The enum array is used only for the length check. The listener calls values() again by
		// index.
		Sorting.Cameras[] camerasSortingModesEnumValues = Sorting.Cameras
				.values();
		Preconditions
				.checkIsTrue(
						camerasSortingModes.length == camerasSortingModesEnumValues.length,
						"camerasSortingModes.length == camerasSortingModesEnumValues.length");
		addItem(new TextItem(this, "prefCamerasSortingMode_item")
				.setTitle(getString(R.string.camera_sorting_mode))
				.setSubtitle(
						getStorageInterface().load(
								"prefCamerasSortingMode_item",
								camerasSortingModes[1]))
				.setOnclick(i -> {
					String selectedSorting = getStorageInterface().load(
							"prefCamerasSortingMode_item",
							camerasSortingModes[1]);
					final int index = Arrays.asList(camerasSortingModes)
							.indexOf(selectedSorting);
					DialogUtils
							.showList(
									this,
									getString(R.string.camera_sorting_mode),
									camerasSortingModes,
									index,
									(which, data) -> {
										if (which != -1) {
											String label = camerasSortingModes[which];
											// The chosen position picks the enum constant, so
											// label order and enum declaration order must agree.
											Sorting.Cameras mode = Sorting.Cameras
													.values()[which];
											Timber.d("camerasSortingMode %s",
													label);
											((TextItem) getItem("prefCamerasSortingMode_item"))
													.updateSubTitle(label);
											getStorageInterface().save(
													"prefCamerasSortingMode_item",
													label);
											// The mode is stored by enum name, so reordering the
											// enum does not change stored values, but the label
											// order must still follow it.
											getStorageInterface()
													.save("prefCamerasSortingMode",
															mode.name());
											App.getAnalytics()
													.preferenceChanged(
															"prefCamerasSortingMode",
															mode.name());
										}
									});
				}));
		addItem(new SwitcherItem(this, "prefShowAllGroups")
				.setTitle(getString(R.string.show_all_groups))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged(
									"prefShowAllGroups", String.valueOf(checked));
						}).setDefaultValue(true));

		// The switch appears only when the demo_servers resource has at least one entry.
		if (getResources().getStringArray(R.array.demo_servers).length > 0) {
			addItem(new SwitcherItem(this, "prefShowDemoServers")
					.setTitle(getString(R.string.show_demo_servers))
					.setOnCheckedChangeListener(
							(i, checked) -> {
								App.getAnalytics().preferenceChanged(
										"prefShowDemoServers",
										String.valueOf(checked));
								// The change is pushed to the database and the wear sync right
								// away, besides the value the item saves itself.
								App.getDB().setUseDemoServers(checked);
								HashMap<String, String> dataMap = new HashMap<>();
								dataMap.put(
										"ARG_WEAR_PREF_USE_DEMO_SERVERS",
										String.valueOf(checked));
								App.getWearSync().sendUseDemoServers();
							}).setDefaultValue(true));
		}

		// Defaults to off, and the listener only logs.
		addItem(new SwitcherItem(this, "prefFingerprints")
				.setTitle(getString(R.string.fingerprint_lock))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged(
									"prefFingerprints", String.valueOf(checked));
						}).setDefaultValue(false));

		// No default is set here, so the base item's own default applies.
		addItem(new SwitcherItem(this, "prefHideCameraId")
				.setTitle(getString(R.string.hide_camera_id))
				.setSubtitle(getString(R.string.hide_camera_id_subtitle))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							App.getAnalytics().preferenceChanged(
									"prefHideCameraId", String.valueOf(checked));
						}));
	}

	/**
	 * Builds the PTZ page: a moving-speed picker and a picker for the control style.
	 */
	private void makePtzPage() {
		getSupportActionBar().setSubtitle(R.string.ptz);

		final String[] ptzMovingSpeedLabels = getResources().getStringArray(
				R.array.ptz_speed_labels);
		// The speeds are boxed Integers, so Arrays.asList produces a list of them and indexOf can
		// find a stored value by equals.
		final Integer[] ptzMovingSpeedValues = { 10, 25, 50, 100 };
		Preconditions
				.checkIsTrue(
						ptzMovingSpeedValues.length == ptzMovingSpeedLabels.length,
						"ptzMovingSpeedValues.length == ptzMovingSpeedLabels.length");

		TextItem movingSpeedItem = new TextItem(this, "prefPtzMovingSpeed_item")
				.setTitle(getString(R.string.ptz_moving_speed));
		// The "_item" key holds the chosen index (default 1) and drives the label, separately from
		// the speed value itself.
		movingSpeedItem
				.setSubtitle(
						ptzMovingSpeedLabels[getStorageInterface().load(
								"prefPtzMovingSpeed_item", 1)])
				.setOnclick(
						i -> {
							// The stored speed defaults to 25, the second entry.
							Integer selectedValue = getStorageInterface()
									.load("prefPtzMovingSpeed",
											ptzMovingSpeedValues[1]);
							// The stored speed is mapped back to its position. For example, 50
							// gives index 2, and a speed not in the list gives -1.
							int selectedIndex = Arrays.asList(
									ptzMovingSpeedValues).indexOf(selectedValue);

							DialogUtils.showList(this,
									getString(R.string.ptz_moving_speed),
									ptzMovingSpeedLabels, selectedIndex,
									(which, data) -> {
										if (which == -1)
											return;

										// The chosen position gives both the speed and its label.
										int value = ptzMovingSpeedValues[which];
										Timber.d("archive_switch_control %s",
												value);
										((TextItem) getItem("prefPtzMovingSpeed_item"))
												.updateSubTitle(String
														.format("%s\n%s",
																ptzMovingSpeedLabels[which],
																getString(R.string.presets_ptz_recommendation)));
										// Both keys are written: the index for the subtitle and
										// the speed for the PTZ code.
										getStorageInterface().save(
												"prefPtzMovingSpeed_item",
												which);
										getStorageInterface().save(
												"prefPtzMovingSpeed",
												value);
										App.getAnalytics().preferenceChanged(
												"prefPtzMovingSpeed",
												ptzMovingSpeedLabels[which]);
									});
						});
		addItem(movingSpeedItem);

		// Labels are matched by ordinal to Joystick.ControlsType. The check below keeps their
		// counts equal.
		final String[] ptzControllsTypeLabels = getResources()
				.getStringArray(R.array.ptz_controlls_type);
		Preconditions
				.checkIsTrue(
						Joystick.ControlsType.values().length == ptzControllsTypeLabels.length,
						"ptzControllsTypeValues.length == ptzControllsTypeLabels.length");
		// The stored index (default 0) picks the subtitle label directly.
		addItem(new TextItem(this, "prefPtzControllsType_item")
				.setTitle(getString(R.string.ptz_controlls_type))
				.setSubtitle(
						ptzControllsTypeLabels[getStorageInterface().load(
								"prefPtzControllsType_item", 0)])
				.setOnclick(i -> {
					// The selection comes from prefPtzControllsType. The listener writes the same
					// index to both keys, so either key gives the same result.
					final int selectedValue = getStorageInterface().load(
							"prefPtzControllsType", 0);
					DialogUtils.showList(this,
							getString(R.string.ptz_controlls_type),
							ptzControllsTypeLabels, selectedValue,
							(which, data) -> {
								if (which == -1)
									return;
								Timber.d("ptz_controlls_type %s", which);
								String label = ptzControllsTypeLabels[which];
								((TextItem) getItem("prefPtzControllsType_item"))
										.updateSubTitle(label);
								getStorageInterface().save(
										"prefPtzControllsType_item", which);
								getStorageInterface().save(
										"prefPtzControllsType", which);
								App.getAnalytics().preferenceChanged(
										"prefPtzControllsType", label);
							});
				}));
	}

	/**
	 * Builds the maps page with a map-source picker and a switch for live video on the map.
	 */
	private void makeMapsPage() {
		getSupportActionBar().setSubtitle(R.string.drawer_item_geomap);

		final String[] mapSourceLabels = getResources().getStringArray(
				R.array.map_sources);
		// The values come from MapSource in the same order as the map_sources labels: Google
		// first, then OSM.
		final Integer[] mapSourceValues = { MapSource.Google.getValue(),
				MapSource.OSM.getValue() };
		Preconditions.checkIsTrue(
				mapSourceValues.length == mapSourceLabels.length,
				"mapSourceValues.length == mapSourceLabels.length");
		// The stored source value is used directly as the label index, with a default of 0.
		addItem(new TextItem(this, "prefMapSourceIndex_item")
				.setTitle(getString(R.string.maps_source))
				.setSubtitle(
						mapSourceLabels[getStorageInterface().load(
								"prefMapSourceIndex", 0)])
				.setOnclick(i -> {
					// The same stored value is used as the dialog's selected index.
					final int selectedValue = getStorageInterface().load(
							"prefMapSourceIndex", 0);
					DialogUtils.showList(this,
							getString(R.string.maps_source), mapSourceLabels,
							selectedValue, (which, data) -> {
								if (which == -1)
									return;
								// Only the MapSource value is stored. No separate label key exists
								// for this picker.
								int value = mapSourceValues[which];
								String label = mapSourceLabels[which];
								Timber.d("prefMapSourceIndex %s", value);
								((TextItem) getItem("prefMapSourceIndex_item"))
										.updateSubTitle(label);
								getStorageInterface().save("prefMapSourceIndex",
										value);
								App.getAnalytics().preferenceChanged(
										"prefMapSourceIndex", label);
							});
				}));

		// The default is set before the listener. The listener also saves the state itself,
		// besides what the item stores.
		addItem(new SwitcherItem(this, "defaultShowLiveOnMap")
				.setTitle(getString(R.string.show_live_video_on_map))
				.setDefaultValue(true).setOnCheckedChangeListener(
						(i, checked) -> {
							// This save writes the same key that the switch item was created with.
							getStorageInterface().save(
									"defaultShowLiveOnMap", checked);
							App.getAnalytics().preferenceChanged(
									"defaultShowLiveOnMap",
									String.valueOf(checked));
						}));
	}

	/**
	 * Builds the events page: an auto-update switch with its interval, then push notification
	 * image and period settings.
	 */
	private void makeEventsPage() {
		getSupportActionBar().setSubtitle(R.string.menu_events);

		addItem(new HeaderItem(this)
				.setTitle(getString(R.string.events_autoupdate)));
		// The listener saves the checked state explicitly, as well as reporting it to analytics.
		addItem(new SwitcherItem(this, "prefEventsAutoupdate")
				.setTitle(getString(R.string.events_autoupdate))
				.setSubtitle(
						getString(R.string.events_autoupdate_subtitle))
				.setDefaultValue(true)
				.setOnCheckedChangeListener(
						(i, checked) -> {
							getStorageInterface().save(
									"prefEventsAutoupdate", checked);
                            App.getAnalytics().preferenceChanged(
                                    "prefEventsAutoupdate", String.valueOf(checked));
						}));

		// These reuse the config-interval variable names but read the events interval arrays,
		// paired by position.
		final String[] configAutoupdateIntervalNames = getResources()
				.getStringArray(
						R.array.events_autoupdate_interval_name);
		final int[] configAutoupdateIntervalValues = getResources()
				.getIntArray(R.array.events_autoupdate_interval);
		Preconditions
				.checkIsTrue(
						configAutoupdateIntervalNames.length == configAutoupdateIntervalValues.length,
						"events_autoupdate_interval_names.length == events_autoupdate_intervals.length");
		// The subtitle defaults to the second interval name when no label has been saved.
		addItem(new TextItem(this, "prefEventsAutoupdateInterval_item")
				.setTitle(
						getString(R.string.events_autoupdate_interval))
				.setSubtitle(
						getStorageInterface().load(
								"prefEventsAutoupdateInterval_item",
								configAutoupdateIntervalNames[1]))
				.setOnclick(
						i -> {
							String selectedIntervalLabel = getStorageInterface()
									.load("prefEventsAutoupdateInterval_item",
											configAutoupdateIntervalNames[1]);
							final int index = Arrays.asList(
									configAutoupdateIntervalNames).indexOf(
									selectedIntervalLabel);
							DialogUtils
									.showList(
											this,
											getString(R.string.time_interval),
											configAutoupdateIntervalNames,
											index,
											(which, data) -> {
												// A choice saves the name for the subtitle and the
												// numeric interval for the event updater.
												if (which != -1) {
													String name = configAutoupdateIntervalNames[which];
													int value = configAutoupdateIntervalValues[which];
													((TextItem) getItem("prefEventsAutoupdateInterval_item"))
															.updateSubTitle(name);
													getStorageInterface()
															.save("prefEventsAutoupdateInterval_item",
																	name);
													getStorageInterface()
															.save("prefEventsAutoupdateInterval",
																	value);
													App.getAnalytics().preferenceChanged("prefEventsAutoupdateInterval", name);
												}
											});
						}));

		// The push section starts with a header, followed by the image switch and the period
		// picker.
		addItem(new HeaderItem(this)
				.setTitle(getString(R.string.push_notifications)));
		addItem(new SwitcherItem(this, "prefShowImageInNotification")
				.setTitle(
						getString(R.string.events_show_image_in_notification))
				.setSubtitle(
						getString(R.string.events_show_image_in_notification_subtitle))
				.setDefaultValue(true)
				.setOnCheckedChangeListener(
						(i, checked) -> {
							getStorageInterface().save(
									"prefShowImageInNotification", checked);
                            App.getAnalytics().preferenceChanged(
                                    "prefShowImageInNotification", String.valueOf(checked));
						}));

		// Period names and values are paired by position. The check below enforces equal lengths.
		final String[] pushPeriodNames = getResources().getStringArray(
				R.array.push_period_names);
		final int[] pushPeriod = getResources()
				.getIntArray(R.array.push_period);
		Preconditions.checkIsTrue(pushPeriodNames.length == pushPeriod.length,
				"push_period_names.length == push_period.length");
		addItem(new TextItem(this, "prefPushPeriod_item").setTitle(
				getString(R.string.push_period)).setSubtitle(
				getStorageInterface().load("prefPushPeriod_item",
						pushPeriodNames[1])).setOnclick(i -> {
			// The selection is looked up by the stored name, which defaults to the second name.
			final String selectedName = getStorageInterface().load(
					"prefPushPeriod_item", pushPeriodNames[1]);
			final int index = Arrays.asList(pushPeriodNames).indexOf(
					selectedName);
			DialogUtils.showList(this, getString(R.string.time_interval),
					pushPeriodNames, index, (which, data) -> {
						if (which == -1)
							return;
						String name = pushPeriodNames[which];
						int value = pushPeriod[which];
						((TextItem) getItem("prefPushPeriod_item"))
								.updateSubTitle(name);
						getStorageInterface().save("prefPushPeriod_item",
								name);
						getStorageInterface().save("prefPushPeriod", value);

						// The dialog says a restart is needed. The new period is already saved,
						// but per the message it applies only after the restart.
						DialogUtils
								.showOneChoice(
										this,
										getString(R.string.restart_required),
										getString(R.string.setting_apply_restart_required));
						App.getAnalytics().preferenceChanged("prefPushPeriod", name);
					});
		}));
	}

	/**
	 * Builds the debug page: FPS display, analytics, the old-server warning, the old connect
	 * method, and copying the push token.
	 */
	private void makeDebugPage() {
		getSupportActionBar().setSubtitle(R.string.debug);

		addItem(new SwitcherItem(this, "prefCountFps")
				.setTitle(getString(R.string.show_fps)).setOnCheckedChangeListener((i, checked) -> {
					App.getAnalytics().preferenceChanged("prefCountFps", String.valueOf(checked));
				}));

		// Defaults to on. Any toggle shows the restart notice, because the setting applies only
		// after a restart.
		addItem(new SwitcherItem(this, "prefAnalyticsEnabled")
				.setTitle(getString(R.string.analytics_enabled))
				.setDefaultValue(true).setOnCheckedChangeListener((i, checked) -> {
					Timber.d("analytics_enabled " + String.valueOf(checked));
					// The dialog is only a notice. The switch has already stored its new state.
					DialogUtils.showOneChoice(this,
							getString(R.string.restart_required),
							getString(R.string.setting_apply_restart_required));
					App.getAnalytics().preferenceChanged("prefAnalyticsEnabled",
							String.valueOf(checked));
				}));

		// Turning the switch on asks for confirmation. Turning it off needs none.
		addItem(new SwitcherItem(this, "prefSuppressOldServerWarning")
				.setTitle(getString(R.string.suppress_old_server_warning_title))
				.setSubtitle(
						getString(R.string.suppress_old_server_warning_subtitle))
				.setOnCheckedChangeListener(
						(i, checked) -> {
							// Unchecking returns early, so nothing is logged for it.
							if (!checked) {
								return;
							}
							// The negative button sets the switch back to unchecked. onAny
							// dismisses the dialog for every button.
							new MaterialDialog.Builder(this)
									.title(R.string.suppress_old_server_warning_subtitle)
									.content(
											R.string.suppress_old_server_warning_descryption)
									.onAny((dialog, which) -> dialog.dismiss())
									.onNegative(
											(dialog, which) -> i
													.updateChecked(false))
									.positiveText(android.R.string.yes)
									.negativeText(android.R.string.cancel)
									.build().show();
							App.getAnalytics().preferenceChanged("prefSuppressOldServerWarning", String.valueOf(checked));
						}).setDefaultValue(false));
        // This switch only logs, with off as the default.
        addItem(new SwitcherItem(this, "prefUseOldConnectMethod")
                .setTitle(getString(R.string.useOldConnectMethod))
                .setSubtitle(getString(R.string.useOldConnectMethodDesc))
                .setDefaultValue(false)
                .setOnCheckedChangeListener((i, checked) -> {
                    Timber.d("prefUseOldConnectMethod " + String.valueOf(checked));
                    App.getAnalytics()
                            .preferenceChanged("prefUseOldConnectMethod",
                                    String.valueOf(checked));
                }));
        // The token is read once when the page is built, with an empty string if none is saved. A
        // token saved later shows up only after the page is reopened.
        String pushToken = getStorageInterface().load("push_token", "");
        // When a token exists, the copy text is the token. Otherwise it is the failure message,
        // but that branch never copies anything.
        String textToClipboard = (pushToken!= null && pushToken.length()!=0) ? pushToken : getString(R.string.text_copy_token_failure);
        addItem(new TextItem(this, "push_token")
                .setTitle(getString(R.string.push_token))
                .setSubtitle(getString(R.string.copy_to_clipboard))
                .setOnclick(i -> {
                    // An empty token shows the failure snackbar and leaves the clipboard
                    // untouched.
                    if (pushToken!= null && pushToken.length()!=0) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("GCM token", textToClipboard);
                        clipboard.setPrimaryClip(clip);
                        Snackbar.make(findViewById(android.R.id.content), R.string.text_copy_token_success, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), R.string.text_copy_token_failure, Snackbar.LENGTH_LONG).show();
                    }
                }));

	}

	/**
	 * Adds the cloud server URL item to the debug page.
	 */
	private void makeCloudPage() {
		if (!"axxon2".toLowerCase().contains("axxon2")) {
			return;
		}

		addItem(new DividerItem(this));
		// A divider and a header separate the cloud section from the debug items above.
		addItem(new HeaderItem(this).setTitle(getString(R.string.cloud_name)));
		// The subtitle shows the stored URL, or App.getCloudUrl when none is saved.
		addItem(new TextItem(this, "prefCloudUrl_item")
				.setTitle(getString(R.string.title_cloud_server_url))
				.setSubtitle(getStorageInterface().load("prefCloudUrl", App.getCloudUrl()))
				.setOnclick(new TextItem.OnClickListener() {
					// Reports a rejected URL. Pressing OK reopens the editor with the rejected
					// text, so the user can correct it instead of starting over.
					private void showErrorMessageDialog(String oldUrl) {
						new MaterialDialog.Builder(SettingsActivity.this).content(R.string.wrong_cloud_url).positiveText(android.R.string.ok)
								.onPositive((dialog2, which2) -> {
									showUrlEditorDialog(oldUrl);
								})
								.negativeText(android.R.string.cancel).build()
								.show();
					}

					// Opens a text input prefilled with oldUrl. Invalid input leads to the error
					// dialog, and valid, changed input is saved.
					private void showUrlEditorDialog(final String oldUrl) {
						new MaterialDialog.Builder(SettingsActivity.this)
								.title(getString(R.string.title_cloud_server_url))
								.inputType(InputType.TYPE_CLASS_TEXT)
								.negativeText(android.R.string.cancel)
								.content(getString(R.string.for_example) + getString(R.string.cloud_server_url))
								.input("url", oldUrl, false, (dialog, input) -> {
									// If reading the input fails, the example URL from resources
									// is used instead.
									String url;
									try {
										url = input.toString();
									} catch (Exception e) {
										url = getString(R.string.cloud_server_url);
									}
									if ((HttpUrl.parse(url) == null) || !url.endsWith("/")) {
										showErrorMessageDialog(url);
									} else if (!url.equals(oldUrl)) {
										// The cloud client is invalidated before the new URL is
										// saved. Unchanged input skips this whole block.
										App.invalidateCloudClient();
										((TextItem) getItem("prefCloudUrl_item")).updateSubTitle(url);
										getStorageInterface().save("prefCloudUrl", url);
										App.getAnalytics().preferenceChanged("prefCloudUrl", url);
									}
								}).show();
					}

					// Each click starts from the stored URL, or App.getCloudUrl when none is
					// saved.
					@Override
					public void onClick(TextItem item) {
						showUrlEditorDialog(getStorageInterface().load("prefCloudUrl", App.getCloudUrl()));
					}
				}));
	}

	/**
	 * Opens a sub-page as a new instance of this activity on top of the current one, so back
	 * returns to the previous list.
	 */
	private void showPage(Page page) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra(ARG_PAGE, page.ordinal());
		startActivity(intent);
	}

	/**
	 * Every settings page. The ordinal is the ARG_PAGE value, so the constant order must stay
	 * fixed while intents carry ordinals.
	 */
	public enum Page {
		COMMON, CONNECTION, VIDEO, INTERFACE, PTZ, MAPS, EVENTS, DEBUG
	}
}
