/*
 * RxEvent carrying a URI; the field is package-private and not final.
 */
package com.pelrafen.an.events;

import com.pelrafen.an.rx.events.RxEvent;

import java.net.URI;

public class FileChoosedEvent implements RxEvent {
    URI uri;

    public FileChoosedEvent(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
