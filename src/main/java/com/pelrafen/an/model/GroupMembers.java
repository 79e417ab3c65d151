/*
 * Gson model that maps the JSON "members" array to camera ids, which is empty by default.
 */
package com.pelrafen.an.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GroupMembers {
    @Expose @SerializedName("members") public List<String> cameras = new ArrayList<>();
}
