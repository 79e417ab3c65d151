/*
 * Holds the settings of one layout cell as Gson maps them from JSON: neighbouring cell references,
 * position, camera adapter, dimensions and linked cells. Several fields are boxed Integers, so a
 * key missing from the JSON leaves null rather than zero, and callers must check before unboxing.
 */
package com.pelrafen.an.model.axxonnext.layouts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class Value {

	@Expose
	@SerializedName("top_sibling")
	public Integer          topSibling;
	@Expose
	@SerializedName("bottom_sibling")
	public Integer          bottomSibling;
	@Expose
	@SerializedName("left_sibling")
	public Integer          leftSibling;
	@Expose
	@SerializedName("right_sibling")
	public Integer          rightSibling;
	@Expose
	@SerializedName("position")
	public Integer          position;
	@Expose
	@SerializedName("camera_adapter")
	public String           cameraAdapter;
	/**
	 * The JSON key is matched exactly as spelled here.
	 */
	@Expose
	@SerializedName("dimenstions")
	public String           dimenstions;
	@Expose
	@SerializedName("version")
	public Integer          version;
	@Expose
	@SerializedName("full_board_settings")
	public Object           fullBoardSettings;
	/**
	 * Immutable empty default; only a "linked_cells" array in the input replaces it.
	 */
	@Expose
	@SerializedName("linked_cells")
	public List<Object>     linkedCells = Collections.emptyList();

}
