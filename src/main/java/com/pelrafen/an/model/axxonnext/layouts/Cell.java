/*
 * Maps one layout cell entry from a "Key"/"Value" JSON pair using Gson annotations.
 */
package com.pelrafen.an.model.axxonnext.layouts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Cell {

	@Expose
	@SerializedName("Key")
	public Integer    key;

	@Expose
	@SerializedName("Value")
	public Value      value;

}
