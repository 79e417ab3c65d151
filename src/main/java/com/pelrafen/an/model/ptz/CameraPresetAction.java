/*
 * Empty type with no fields or methods.
 */
package com.pelrafen.an.model.ptz;

public class CameraPresetAction {
}
