/*
 * Plain holder pairing a screenshot file with its time and selection flag.
 */
package com.pelrafen.an.model;

import java.io.File;

public class Screenshot {
    public File imageFile;
    public long time = 0;
    public boolean isSelected = false;
}
