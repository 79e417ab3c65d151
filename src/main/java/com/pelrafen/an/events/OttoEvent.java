package com.pelrafen.an.events;

/**
 * Parent for event object.
 */
public class OttoEvent{


	public OttoEvent(){}

}
