/*
 * OttoEvent subclass pairing a non-null string tag with a DrawerItemType, both final and set by
 * the constructor.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

import com.pelrafen.an.Constants.DrawerItemType;

public class DrawerItemSelectedEvent extends OttoEvent {

    @NonNull
	private final String tag;

	private final DrawerItemType type;

	public DrawerItemSelectedEvent(@NonNull String tag, DrawerItemType type) {
		this.tag = tag;
		this.type = type;
	}

    @NonNull
	public String getTag() {
		return tag;
	}

	public DrawerItemType getType() {
		return type;
	}
}
