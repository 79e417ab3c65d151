/*
 * Export request parameters, with "avi" and "comment" as defaults.
 */
package com.pelrafen.an.model.axxonnext;

public class MediaExportParams {
    public String format = "avi";
    public String comment = "comment";

    public MediaExportParams() {
    }
}
