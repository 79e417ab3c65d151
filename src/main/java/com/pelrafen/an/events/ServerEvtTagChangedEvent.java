/*
 * RxEvent carrying a tag string and a flag for whether it was added.
 */
package com.pelrafen.an.events;

import com.pelrafen.an.rx.events.RxEvent;

public class ServerEvtTagChangedEvent implements RxEvent {
    private final String value;
    private final boolean added;

    /**
     * The flag comes first in the argument order, ahead of the tag.
     */
    public ServerEvtTagChangedEvent(boolean added, String value) {
        this.value = value;
        this.added = added;
    }

    public String getTag() {
        return value;
    }

    public boolean isAdded() {
        return added;
    }
}
