/*
 * OttoEvent subclass with no fields; its type alone carries the meaning.
 */
package com.pelrafen.an.events;

public class OpenCloudSiteEvent extends OttoEvent {
    public OpenCloudSiteEvent() {
    }
}
