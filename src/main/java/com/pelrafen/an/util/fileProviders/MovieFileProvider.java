/*
 * Subclasses the support-library FileProvider under its own class name, adding no behaviour.
 */
package com.pelrafen.an.util.fileProviders;

import android.support.v4.content.FileProvider;

public class MovieFileProvider extends FileProvider {
}
