/*
 * Gson-mapped description of one layout: its names, id, version and cells. Every field carries
 * @Expose with an explicit JSON key.
 */
package com.pelrafen.an.model.axxonnext.layouts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class Layouts {

	@Expose
	@SerializedName("display_name")
	public String       displayName;
	@Expose
	@SerializedName("layout_id")
	public String       layoutId;
	@Expose
	@SerializedName("name")
	public String       name;
	@Expose
	@SerializedName("version")
	public Integer      version;
	/**
	 * Starts as an immutable empty list, so adding to it throws UnsupportedOperationException
	 * unless Gson has replaced it with the parsed "cells" array.
	 */
	@Expose
	@SerializedName("cells")
	public List<Cell>   cells = Collections.emptyList();

}
