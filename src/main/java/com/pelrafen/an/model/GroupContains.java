/*
 * Gson model that maps the JSON "groups" array to a list of group ids, which is empty by default.
 */
package com.pelrafen.an.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GroupContains {

    @Expose @SerializedName("groups") public List<String> groupIds = new ArrayList<>();
}
