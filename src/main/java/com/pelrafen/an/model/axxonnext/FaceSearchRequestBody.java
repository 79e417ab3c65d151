/*
 * Gson body for a face search, holding the source ids to search and the query image as Base64 text
 * under the image key.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaceSearchRequestBody {
    @Expose
    @SerializedName("sources")
    public List<String> sources;

    @Expose
    @SerializedName("image")
    public String imageEncodedBase64;
}
