/*
 * Holds only constants: key strings for stored settings and the fallback values that go with them.
 */
package com.pelrafen.an.util;

import com.pelrafen.an.model.Sorting;

public final class Prefs {

    /**
     * The stored key is the string value, not the field name. Changing a string changes the key,
     * while renaming a field leaves the key as it is.
     */
    public static final String prefPushToken = "push_token";
    public static final String prefHttpLogging = "prefHttpLogging";
    public static final String prefConfigAutoupdate = "prefConfigAutoupdate";
    public static final String prefConfigAutoupdateInterval = "prefConfigAutoupdateInterval";
    public static final String prefEventsAutoupdate = "prefEventsAutoupdate";
    public static final String prefEventsAutoupdateInterval = "prefEventsAutoupdateInterval";
    public static final String prefUseOldConnectMethod = "prefUseOldConnectMethod";
    public static final String prefSuppressOldServerWarning = "prefSuppressOldServerWarning";
    public static final String prefNewsLastShownVersionCode = "prefNewsLastShownVersionCode";
    public static final String prefPushPeriod = "prefPushPeriod";
    public static final String prefReceivePushes = "prefReceivePushes";
    public static final String prefShowImageInNotification = "prefShowImageInNotification";
    public static final String prefCloudUrl = "prefCloudUrl";
    public static final String prefAxxonCloudLoginProvider = "prefAxxonCloudLoginProvider";
    public static final String prefAxxonCloudRefreshToken = "prefAxxonCloudRefreshToken";
    public static final String prefAxxonCloudUsername = "prefAxxonCloudUsername";
    public static final String prefAxxonCloudAvatar = "prefAxxonCloudAvatar";
    /**
     * These two keys end in 1, and prefVideoStreamVariant ends in 2. The digit is part of the key,
     * so a value saved under the name without it is a separate entry.
     */
    public static final String prefAxxonCloudConfigHash = "prefAxxonCloudConfigHash1";
    public static final String prefAxxonCloudServerList = "prefAxxonCloudServerList1";
    public static final String prefAxxonCloudConfigSync = "prefAxxonCloudConfigSync";
    public static final String prefUseVlcPlayer = "prefUseVlcPlayer";
    public static final String prefUseRTSP = "prefUseRTSP";
    public static final String prefLiveStream = "prefLiveStream";
    public static final String prefIntellectRtspPort = "prefIntellectRtspPort";
    public static final String prefUseLightTheme = "prefUseLightTheme";
    public static final String prefEventsAppearance = "prefEventsAppearance";
    public static final String prefUpdateNever = "prefUpdateNever";
    public static final String prefUpdateAdviceShownTime = "prefUpdateAdviceShownTime";
    public static final String prefAutoDewarp = "prefAutoDewarp";
    public static final String prefDewarpAutoAdjust = "prefDewarpAutoAdjust";
    public static final String prefCountFps = "prefCountFps";
    public static final String prefAutoconnect = "prefAutoconnect";
    public static final String prefMapSourceIndex = "prefMapSourceIndex";
    /**
     * This key does not follow its field name: the setting is stored under "defaultShowLiveOnMap".
     */
    public static final String prefShowLiveOnMap = "defaultShowLiveOnMap";
    public static final String prefVideoStreamVariant = "prefVideoStreamVariant2";
    public static final String prefNotAskForScreenshotFate = "prefNotAskForScreenshotFate";
    public static final String prefFingerprints = "prefFingerprints";
    public static final String prefAnalyticsEnabled = "prefAnalyticsEnabled";
    public static final String prefVideoScaleType = "prefVideoScaleType";
    public static final String prefAutoRedirectHttpToHttps = "prefAutoRedirectHttpToHttps";
    public static final String prefPlayMethodIndex = "prefPlayMethodIndex";
    public static final String prefMulticamRows = "prefMulticamRows";
    public static final String prefMulticamColumns = "prefMulticamColumns";
    public static final String prefFirstLaunch = "prefFirstLaunch";
    public static final String prefPtzControllsType = "prefPtzControllsType";
    public static final String prefPtzSessionPriority = "prefPtzSessionPriority";
    public static final String prefPtzMovingSpeed = "prefPtzMovingSpeed";
    public static final String prefShowDemoServers = "prefShowDemoServers";
    public static final String prefShowAllGroups = "prefShowAllGroups";
    public static final String prefHideCameraId = "prefHideCameraId";
    public static final String prefCamerasSortingMode = "prefCamerasSortingMode";
    /**
     * The picture-size keys are resolution_multycam_width for small and resolution_width for
     * large. They pair with defaultSmallPicSize 240 and defaultLargePicSize 480.
     */
    public static final String prefSmallPicSize = "resolution_multycam_width";
    public static final String prefLargePicSize = "resolution_width";
    /**
     * defaultTimelineControl holds the same text as this key.
     */
    public static final String prefTimelineControl = "timelineControl";
    /**
     * The fps setting holds text; its default is "cellular_fps", not a number.
     */
    public static final String prefFps = "video_fps";

    /**
     * name() gives the enum constant's declared name, so this default is the text "ByName".
     */
    public static final String defaultCamerasSortingMode = Sorting.Cameras.ByName.name();
    /**
     * The large default is twice the small one.
     */
    public static final int defaultLargePicSize = 480;
    public static final int defaultSmallPicSize = 240;
    /**
     * One row and one column by default, which makes a grid of a single cell.
     */
    public static final int defaultMulticamRows = 1;
    public static final int defaultMulticamColumns = 1;
    public static final int defaultEventsAutoupdateInterval = 10;
    public static final String defaultVideoScaleType = "FIT_CENTER";
    public static final String defaultTimelineControl = "timelineControl";
    public static final String defaultFps = "cellular_fps";
    /**
     * Boolean defaults: light theme, hidden camera id, pushes, config autoupdate, RTSP and
     * autoconnect start off. VLC player, live stream, HTTPS redirect, all groups, demo servers,
     * analytics and live on map start on.
     */
    public static final boolean defaultUseLightTheme = false;
    public static final boolean defaultHideCameraId = false;
    public static final boolean defaultReceivePushes = false;
    public static final boolean defaultConfigAutoupdate = false;
    public static final boolean defaultUseVlcPlayer = true;
    public static final boolean defaultUseRTSP = false;
    public static final boolean defaultLiveStream = true;
    public static final boolean defaultAutoRedirectHttpToHttps = true;
    public static final boolean defaultShowAllGroups = true;
    public static final boolean defaultShowDemoServers = true;
    /**
     * This one uses the def prefix rather than default.
     */
    public static final boolean defAnalyticsEnabled = true;
    /**
     * 554 is the standard RTSP port.
     */
    public static final int defaultIntellectRtspPort = 554;
    public static final boolean defaultAutoconnect = false;
    public static final boolean defaultShowLiveOnMap = true;
    public static final int defaultMapSourceIndex = 0;
    /**
     * Stored as an ordinal: SPEED is 0, so reordering the PreferredVideoStream constants changes
     * which option this default picks.
     */
    public static final int defaultVideoStreamVariant = PreferredVideoStream.SPEED.ordinal();
    /**
     * Settings whose names end in Index or Ind hold positions, not text. The play method default
     * is position 1, while map source and PTZ controls type start at position 0.
     */
    public static final int defaultPlayMethodIndex = 1;
    public static final int defaultPtzControllsTypeInd = 0;
    public static final int defaultPtzMovingSpeed = 25;
}
