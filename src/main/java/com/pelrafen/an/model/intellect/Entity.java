/*
 * Gson model of one configured object, keyed by id and classified by a type string.
 */
package com.pelrafen.an.model.intellect;

import com.google.gson.annotations.Expose;

public class Entity {
	/**
	 * Candidate values for the type field.
	 */
	public static final String TYPE_CAM = "CAM";
	public static final String TYPE_RAY = "GRAY";
	public static final String TYPE_ORION_PRO = "ORION_PRO";
	public static final String TYPE_RELAY = "GRELE";
	public static final String TYPE_STREAMING_SERVER = "STREAMING_SERVER";
	
	@Expose
	public String id;
	@Expose
	public String type = "";
	
	@Expose
	public Metadata.Preset[] presets;
	@Expose
	public String name = "";
	@Expose
	public String extId;
	
	@Expose
	public String telemetryId;
	@Expose
	public String speakerId;
	@Expose
	public String micId;
	@Expose
	public String regionId;
	@Expose
	public Integer port;

	/**
	 * Prints only id and name, leaving out the other fields.
	 */
	@Override
	public String toString() {
		return "Entity{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				'}';
	}
}
