/*
 * Builds the ordered list of event groups shown for AxxonNext servers, each with a display name
 * and the event types it covers. The first five groups join several type constants under one
 * string resource. Each other type becomes a group of its own, titled through
 * StringUtils.translateAlarmEventTitle from the constant's name. Groups appear in the order they
 * are added, so the joined ones come first.
 */
package com.pelrafen.an.util;

import android.content.Context;

import com.pelrafen.an.R;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.axxonnext.AxxonNextEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AxxonNextEventSmartType {
    /**
     * Kept so addSingleEvent can look up titles after construction.
     */
    private Context context;
    /**
     * Public and mutable; callers read or change the list directly.
     */
    public List<Container> containers = new ArrayList<>();

    public AxxonNextEventSmartType(Context context) {
        this.context = context;
        // Each joined group lists constants that share one label, so picking the group covers all
        // of them.
        containers.add(new Container(context, R.string.event_null_audio_detection, AxxonNextEventType.AudioNull, AxxonNextEventType.NullAudio, AxxonNextEventType.NullAudioDetection));
        containers.add(new Container(context, R.string.event_signal_audio_detection, AxxonNextEventType.SignalAudio, AxxonNextEventType.AudioSignal, AxxonNextEventType.SignalAudioDetection));
        containers.add(new Container(context, R.string.event_audio_noise, AxxonNextEventType.AudioNoise, AxxonNextEventType.NoiseAudio));
        containers.add(new Container(context, R.string.event_cross_line, AxxonNextEventType.oneLine, AxxonNextEventType.CrossLine, AxxonNextEventType.CrossOneLine));
        containers.add(new Container(context, R.string.event_image_degradation, AxxonNextEventType.QualityDegraded, AxxonNextEventType.ImageDegradation));

        // single events init below
        addSingleEvent(AxxonNextEventType.alert);
        addSingleEvent(AxxonNextEventType.userAlert);
        addSingleEvent(AxxonNextEventType.SceneChange);
        addSingleEvent(AxxonNextEventType.Disconnected);
        addSingleEvent(AxxonNextEventType.MotionDetected);
        addSingleEvent(AxxonNextEventType.Ray);
        addSingleEvent(AxxonNextEventType.lostObject);
        addSingleEvent(AxxonNextEventType.comeInZone);
        addSingleEvent(AxxonNextEventType.outOfZone);
        addSingleEvent(AxxonNextEventType.longInZone);
        addSingleEvent(AxxonNextEventType.moveInZone);
        addSingleEvent(AxxonNextEventType.stopInZone);
        addSingleEvent(AxxonNextEventType.DisapearanceInZone);
        addSingleEvent(AxxonNextEventType.StoppingInZone);
        addSingleEvent(AxxonNextEventType.Motion);
        addSingleEvent(AxxonNextEventType.AbandonedObject);
        addSingleEvent(AxxonNextEventType.PositionChange);
        addSingleEvent(AxxonNextEventType.CameraBlindDetected);
        addSingleEvent(AxxonNextEventType.faceAppeared);
        addSingleEvent(AxxonNextEventType.SceneChangeDetected);
        addSingleEvent(AxxonNextEventType.Embedded);
        addSingleEvent(AxxonNextEventType.plateRecognized);
        addSingleEvent(AxxonNextEventType.SmokeDetected);
        addSingleEvent(AxxonNextEventType.FireDetected);
        addSingleEvent(AxxonNextEventType.BlurredDegradation);
        addSingleEvent(AxxonNextEventType.CompressedDegradation);
        addSingleEvent(AxxonNextEventType.listed_face_detected);
        addSingleEvent(AxxonNextEventType.listed_lpr_detected);
    }

    /**
     * The title comes from the enum constant's name, so renaming a constant changes which title is
     * looked up.
     */
    private void addSingleEvent(AxxonNextEventType eventType) {
        String eventTitle = StringUtils.translateAlarmEventTitle(ServerKind.AxxonNext, eventType.name(), context.getResources());
        containers.add(new Container(eventTitle, eventType));
    }

    /**
     * Inner class, not static, so each instance holds a reference to its AxxonNextEventSmartType.
     */
    public class Container {
        public String name;
        public List<AxxonNextEventType> eventTypes;
        public Container(String name, AxxonNextEventType... eventTypes){
            this.name = name;
            // Arrays.asList returns a fixed-size list backed by the varargs array; add and remove
            // throw UnsupportedOperationException.
            this.eventTypes = Arrays.asList(eventTypes);
        }
        /**
         * The string resource is resolved once, here, in the context's current locale.
         */
        public Container(Context context, int nameStirng, AxxonNextEventType... eventTypes){
            this.name = context.getString(nameStirng);
            this.eventTypes = Arrays.asList(eventTypes);
        }
    }
}
