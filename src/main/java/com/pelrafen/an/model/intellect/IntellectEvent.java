/*
 * Plain event record with a timestamp, object id, description and four parameter slots.
 */
package com.pelrafen.an.model.intellect;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class IntellectEvent {

	/**
	 * Wraps events under the Gson-exposed key "events".
	 */
	static public class List {

		@Expose
		public ArrayList<IntellectEvent> events = new ArrayList<>();
	}

	public String ts;
	public String objectId;
	public String description;
	public String params0, params1, params2, params3;

	public String id;

	public IntellectEvent() {

	}

}
