/*
 * Enumerates event type names as constants. valueOf and name() match these spellings exactly,
 * including mixed case and underscores, so renaming a constant changes which text maps to it.
 */
package com.pelrafen.an.model.axxonnext;

public enum AxxonNextEventType {
    alert,
    oneLine,
    SceneChange,
    QualityDegraded,
    Disconnected,
    MotionDetected,
    AudioNull,
    AudioNoise,
    AudioSignal,
    Ray,
    CrossLine,
    CrossOneLine,
    comeInZone,
    lostObject,
    outOfZone,
    longInZone,
    moveInZone,
    stopInZone,
    StoppingInZone,
    Motion,
    DisapearanceInZone,
    AbandonedObject,
    PositionChange,
    CameraBlindDetected,
    userAlert,
    faceAppeared,
    SceneChangeDetected,
    NullAudioDetection,
    SignalAudioDetection,
    NullAudio,
    SignalAudio,
    Embedded,
    NoiseAudio,
    plateRecognized,
    SmokeDetected,
    FireDetected,
    ImageDegradation,
    BlurredDegradation,
    CompressedDegradation,
    listed_face_detected,
    listed_lpr_detected
}
