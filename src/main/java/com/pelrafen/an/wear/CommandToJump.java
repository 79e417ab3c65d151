/*
 * Plain data holder for a wear go-to command; every field carries Gson's @Expose mark for JSON
 * mapping.
 */
package com.pelrafen.an.wear;

import android.graphics.RectF;

import com.pelrafen.an.Constants;
import com.google.gson.annotations.Expose;

public class CommandToJump {
    @Expose public Constants.Wear.GotoCommand command;
    @Expose public long time;
    @Expose public String cameraId;
    @Expose public String serverStr;
    @Expose public Integer[] ints;
    @Expose public RectF rect;
}
