/*
 * Turns strings that come from video servers into localized display text drawn from Android
 * resources, and adds a few number and duration formatters. It extends the commons-lang3
 * StringUtils, so helpers such as equalsIgnoreCase are called here unqualified and stay reachable
 * through this class. Most translators pick a branch by ServerKind, look the input up as an enum
 * constant, a fixed phrase or a prefix, and return the input unchanged when nothing matches.
 * translateCameraName is the only method that reads app state: the prefHideCameraId preference
 * through the App singleton. The other methods depend only on their arguments and the resources
 * they are given.
 */
package com.pelrafen.an.util;

import android.content.Context;
import android.content.res.Resources;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.axxonnext.AxxonNextEventType;
import com.pelrafen.an.model.intellect.IntellectEventType;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Name prefix the server gives to generic IP devices; it is swapped for the localized
     * ip_device string.
     */
    private static final String ipDeviceDefaultNameFromServer = "IP устройство";
    /**
     * Matches one or more digits, a dot, then at least one more character. For example
     * "12.Entrance" matches, but "12." and "Lobby.2" do not.
     */
    private static final String rxpCameraNameWithId = "^\\d+\\..+";
    private static final Pattern patternCameraNameWithId = Pattern.compile(rxpCameraNameWithId);

    /**
     * Null gives an empty string. The id is stripped only when the prefHideCameraId preference is
     * on, which defaults to false when it is unset.
     */
    public static String translateCameraName(String origName, Resources resources) {
        if (origName == null)
        {
            return "";
        }

        // The default server name is translated and never has its numeric id hidden
        if( origName.startsWith(ipDeviceDefaultNameFromServer) ) {
            // String.replace swaps every occurrence of the default name, not only the leading one.
            // Any suffix such as a device number is kept.
            return origName.replace(ipDeviceDefaultNameFromServer, resources.getString(R.string.ip_device));
        } else if (App.getInstance().getPreferences().load("prefHideCameraId", false)) {
            Matcher match = patternCameraNameWithId.matcher(origName);
            if (match.matches()) {
                // The regex guarantees a dot after the leading digits, so cutting after the first
                // dot removes only the id. For example "12.Entrance" becomes "Entrance", and
                // "3.Gate.North" becomes "Gate.North".
                return origName.substring(origName.indexOf(".") + 1);
            } else {
                return origName;
            }
        } else {
            return origName;
        }
    }

    /**
     * Returns the title unchanged when the server kind is neither AxxonNext nor Intellect,
     * including null, since only == checks are made.
     */
    public static String translateAlarmEventTitle(ServerKind serverKind, @NotNull String title, Resources resources) {

        if (serverKind == ServerKind.AxxonNext) {
            AxxonNextEventType eventType;
            try {
                // Enum valueOf is an exact, case-sensitive match on the constant name, so
                // "motiondetected" would not map to MotionDetected and falls back to the raw
                // title.
                eventType = AxxonNextEventType.valueOf(title);
            } catch (IllegalArgumentException e) {
                return title;
            }

            switch (eventType) {
                case alert:
                    return resources.getString(R.string.event_alert);
                case SceneChange:
                    return resources.getString(R.string.event_scene_change);
                case QualityDegraded:
                    return resources.getString(R.string.event_quality_degraded);
                case Disconnected:
                    return resources.getString(R.string.event_disconnected);
                case MotionDetected:
                    return resources.getString(R.string.event_motion_detected);
                case AudioNull:
                    return resources.getString(R.string.event_audio_null);
                case AudioNoise:
                    return resources.getString(R.string.event_audio_noise);
                case AudioSignal:
                    return resources.getString(R.string.event_audio_signal);
                case Ray:
                    return resources.getString(R.string.event_ray);
                case CrossLine:
                    return resources.getString(R.string.event_cross_line);
                case oneLine:
                    return resources.getString(R.string.event_line);
                case CrossOneLine:
                    return resources.getString(R.string.event_cross_one_line);
                case comeInZone:
                    return resources.getString(R.string.event_come_in_zone);
                case lostObject:
                    return resources.getString(R.string.event_lost_object);
                case outOfZone:
                    return resources.getString(R.string.event_out_of_zone);
                case longInZone:
                    return resources.getString(R.string.event_long_in_zone);
                case moveInZone:
                    return resources.getString(R.string.event_move_in_zone);
                case stopInZone:
                    return resources.getString(R.string.event_stop_in_zone);
                case StoppingInZone:
                    return resources.getString(R.string.event_stopping_in_zone);
                case Motion:
                    return resources.getString(R.string.event_motion);
                case DisapearanceInZone:
                    return resources.getString(R.string.event_disapearance_in_zone);
                case AbandonedObject:
                    return resources.getString(R.string.event_abandoned_object);
                case PositionChange:
                    return resources.getString(R.string.event_position_change);
                case CameraBlindDetected:
                    return resources.getString(R.string.event_camera_blind_detected);
                case userAlert:
                    return resources.getString(R.string.event_user_alert);
                case faceAppeared:
                    return resources.getString(R.string.event_face_appeared);
                case SceneChangeDetected:
                    return resources.getString(R.string.event_scene_change_detected);
                case NullAudioDetection:
                    return resources.getString(R.string.event_null_audio_detection);
                case SignalAudioDetection:
                    return resources.getString(R.string.event_signal_audio_detection);
                case SignalAudio:
                    return resources.getString(R.string.event_signal_audio);
                case NullAudio:
                    return resources.getString(R.string.event_null_audio);
                case Embedded:
                    return resources.getString(R.string.event_embedded);
                case NoiseAudio:
                    return resources.getString(R.string.event_noise_audio);
                case plateRecognized:
                    return resources.getString(R.string.event_plate_recognized);
                case SmokeDetected:
                    return resources.getString(R.string.event_smoke_detected);
                case FireDetected:
                    return resources.getString(R.string.event_fire_detected);
                case ImageDegradation:
                    return resources.getString(R.string.event_image_degradation);
                case BlurredDegradation:
                    return resources.getString(R.string.event_blurred_degradation);
                case CompressedDegradation:
                    return resources.getString(R.string.event_compressed_degradation);

                case listed_face_detected:
                    return resources.getString(R.string.event_listed_face_detected);
                case listed_lpr_detected:
                    return resources.getString(R.string.event_listed_lpr_detected);

                // Reached by enum constants that have no localized string, so their raw title is
                // shown.
                default:

                    return title;
            }
        }

        if (serverKind == ServerKind.Intellect) {
            IntellectEventType eventType;
            try {
                eventType = IntellectEventType.valueOf(title);
            } catch (IllegalArgumentException e) {
                try {
                    // A second lookup for titles that are not constant names. If it also throws
                    // IllegalArgumentException, the raw title is shown.
                    eventType = IntellectEventType.valueByName(title);
                } catch (IllegalArgumentException e2) {
                    return title;
                }
            }

            switch (eventType) {
                case ActionExecuted:
                    return resources.getString(R.string.action_executed);
                case Armed:
                    return resources.getString(R.string.armed);
                case Disarmed:
                    return resources.getString(R.string.disarmed);
                case Alarm:
                    return resources.getString(R.string.alarm);
                case AlarmEnd:
                    return resources.getString(R.string.alarm_end);
                case AlarmStart:
                    return resources.getString(R.string.alarm_start);
                case RecordOnDiskStopped:
                    return resources.getString(R.string.record_on_disk_stopped);
                case RecordOnDiskStarted:
                    return resources.getString(R.string.record_on_disk_started);
                case RecordOn:
                    return resources.getString(R.string.record_on);
                case RecordOff:
                    return resources.getString(R.string.record_off);
                case HarddiskRec:
                    return resources.getString(R.string.harddisk_rec);
                default:
                    return title;
            }
        }

        return title;
    }

    public static String makeLabelForDefaultImageResolution(Context context, int size) {
        // The label shows three quarters of the given size, rounded. For example 1280 gives "960p"
        // and 1920 gives "1440p", after the localized default-quality word.
        int sizeInPixels = Math.round(size * 0.75f);
        return String.format("%s %dp", context.getString(R.string.quality_value_default), sizeInPixels);
    }

    /**
     * For AxxonNext, a non-null description takes priority over the duration. For any other server
     * kind the description is passed through as is, which may be null.
     */
    public static String translateAlarmEventDecryption(ServerKind serverKind, AlarmEvent alarmEvent, Resources resources) {

        if (serverKind == ServerKind.AxxonNext) {

            if (alarmEvent.description != null) {
                String alarmEventDecryption = alarmEvent.description;

                // The match is case-insensitive, so "Began" and "BEGAN" both map to the same
                // localized word. Other descriptions are returned verbatim.
                if (equalsIgnoreCase(alarmEventDecryption,"began")) {
                    return resources.getString(R.string.began);
                }
                else if (equalsIgnoreCase(alarmEventDecryption, "ended")) {
                    return resources.getString(R.string.ended);
                }
                else if (equalsIgnoreCase(alarmEventDecryption, "happened")) {
                    return resources.getString(R.string.happened);
                }

                return alarmEventDecryption;
            }

            if (alarmEvent.duration > 0) {

                String startTime = AxxonNextDateTime.from(alarmEvent.dateUtc).toLocalTimeWithSecString();
                // The duration is multiplied by 1000 before it is added to dateUtc, so a duration
                // of 5 puts the end 5000 units after the start. The text then reads "<start> -
                // <end> / 5" followed by the short seconds label.
                String endTime = AxxonNextDateTime.from(alarmEvent.dateUtc + (alarmEvent.duration * 1000)).toLocalTimeWithSecString();
                String seconds = resources.getString(R.string.seconds_short);
                return String.format("%s - %s / %d%s", startTime, endTime, alarmEvent.duration, seconds);
            }

            // A null description with no positive duration gives an empty string rather than null.
            return "";
        }

        return alarmEvent.description;
    }

    /**
     * Each phrase must match the whole title, ignoring case. commons-lang equalsIgnoreCase is
     * null-safe, so a null title matches nothing and is returned as null.
     */
    public static String translateMacroActionName(String macroActionTitle, Resources resources) {

        if (equalsIgnoreCase(macroActionTitle, "Start Recording")) {
            return resources.getString(R.string.action_start_recording);
        }
        else if (equalsIgnoreCase(macroActionTitle,"Stop Recording")) {
            return resources.getString(R.string.action_stop_recording);
        }
        else if (equalsIgnoreCase(macroActionTitle, "Arm")) {
            return resources.getString(R.string.action_arm);
        }
        else if (equalsIgnoreCase(macroActionTitle, "Disarm")) {
            return resources.getString(R.string.action_disarm);
        }
        else if (equalsIgnoreCase(macroActionTitle, "Arm All")) {
            return resources.getString(R.string.action_arm_all);
        }
        else if (equalsIgnoreCase(macroActionTitle, "Disarm All")) {
            return resources.getString(R.string.action_disarm_all);
        }
        else if (equalsIgnoreCase(macroActionTitle, "Video out")) {
            return resources.getString(R.string.action_video_out);
        }
        else if (equalsIgnoreCase(macroActionTitle, "Classify alarm")) {
            return resources.getString(R.string.classify_alarm);
        }
        else if (equalsIgnoreCase(macroActionTitle, "Enable")) {
            return resources.getString(R.string.action_enable);
        }
        else if (equalsIgnoreCase(macroActionTitle, "Disable")) {
            return resources.getString(R.string.action_disable);
        }

        return macroActionTitle;
    }

    /**
     * Picks the largest power of 1024 not above the size and prints one optional decimal place
     * with grouping in the default locale. For example 1536 gives log ratio 1.06, so group 1 and
     * "1.5 kB". 1048576 gives "1 MB", and 1000 stays in group 0 as "1,000 B". Zero or negative
     * sizes give "0".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Only Intellect names are translated. Other server kinds get the original back, even when it
     * is null.
     */
    public static String translateAlarmEventEntityName(ServerKind serverKind, String origName, Resources resources) {

        if (ServerKind.Intellect.equals(serverKind)) {

            if (origName == null) {
                origName = "";
            }

            // The map is rebuilt on every call. HashMap iteration order is unspecified, but the
            // order does not matter here because no key is a prefix of another: "CAM:" does not
            // prefix "CAM_IP_DETECTOR:", since ':' differs from '_'. At most one key can match.
            Map<String, Integer> translatesMap = new HashMap<>();

            translatesMap.put("GRAY:", R.string.intellect_entity_gray);
            translatesMap.put("GRELE:", R.string.intellect_entity_grele);
            translatesMap.put("GRABBER:", R.string.intellect_entity_grabber);
            translatesMap.put("SLAVE:", R.string.intellect_entity_slave);

            translatesMap.put("PERSON:", R.string.intellect_entity_person);

            translatesMap.put("OLXA_LINE:", R.string.intellect_entity_olxa_line);

            translatesMap.put("CAM_IP_DETECTOR:", R.string.intellect_entity_cam_ip_detector);

            translatesMap.put("CAM:", R.string.intellect_entity_cam);

            translatesMap.put("MACRO:", R.string.intellect_entity_macro);

            translatesMap.put("DISPLAY:", R.string.intellect_entity_display);

            for (Map.Entry<String, Integer> item : translatesMap.entrySet()){

                if (origName.startsWith(item.getKey())) {

                    // replaceFirst treats the key as a regex, but the keys hold only letters,
                    // underscores and colons, so they match literally. For example "CAM:5" becomes
                    // the localized camera word, a space, then "5".
                    return origName.replaceFirst(item.getKey(),
                            resources.getString(item.getValue()) + " ");
                }
            }

            return origName;
        }

        return origName;
    }

    /**
     * Parts are joined with ", ". A unit appears as soon as the total reaches its size, even when
     * its own count is zero, so 3600 gives "1 hours, 0 minutes, 0 seconds". A zero or negative
     * total gives an empty string.
     */
    public static String formatSecondsToHHMMSS(Context context, Long timeDuration){
        // Each unit is computed from the seconds; a year counts 365 days and a month 30.
        StringBuilder result = new StringBuilder();

        if(timeDuration>=365*24*60*60){ //Если больше года
            result.append(timeDuration / (365*24*60*60)).append(" ");
            result.append(context.getString(R.string.years));
        }

        if(timeDuration>=30*24*60*60){ //Если больше месяца
            if(result.length() > 0){
                result.append(", ");
            }
            // Months are counted within the leftover part of a year. For example 400 days gives 1
            // year, then 35 days % 30-day months = 1 month.
            result.append(timeDuration % (365*24*60*60) / (30*24*60*60)).append(" ");
            result.append(context.getString(R.string.months));
        }

        if(timeDuration>=24*60*60){ //Если больше суток
            if(result.length() > 0){
                result.append(", ");
            }
            // The remainder is taken by year and then by month, so the days fall below 30. For
            // 90061 seconds this gives 1 day.
            result.append(timeDuration % (365*24*60*60) % (30*24*60*60) / (24*60*60)).append(" ");
            result.append(context.getString(R.string.days));
        }

        if(timeDuration>=60*60){ //Если больше часа
            if(result.length() > 0){
                result.append(", ");
            }

            // A year and a month are both whole numbers of days, so taking the remainder by one
            // day alone is enough. For 90061 seconds, 3661 remains, which is 1 hour.
            result.append(timeDuration % (24*60*60) / (60*60)).append(" ");
            result.append(context.getString(R.string.hours));
        }

        if(timeDuration>=60){ //Если больше минуты
            if(result.length() > 0){
                result.append(", ");
            }

            // Continuing the 90061-second example, 90061 % 3600 = 61 gives 1 minute, and the
            // seconds line then gives 1. The full result is "1 days, 1 hours, 1 minutes, 1
            // seconds", using the localized unit words.
            result.append(timeDuration % (60*60) / 60).append(" ");
            result.append(context.getString(R.string.minutes));
        }

        if(timeDuration>0){
            if(result.length() > 0){
                result.append(", ");
            }

            result.append(timeDuration % 60).append(" ");
            result.append(context.getString(R.string.seconds));
        }

        return result.toString();
    }

    /**
     * A null-tolerant ordering: null sorts before any string, two nulls or the same reference
     * compare equal, and otherwise the natural case-sensitive String order applies.
     */
    public static int compare(String a, String b) {
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        return a.compareTo(b);
    }
}
