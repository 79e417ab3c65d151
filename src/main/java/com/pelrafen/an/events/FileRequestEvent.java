/*
 * RxEvent carrying an extension string, read through getExrension.
 */
package com.pelrafen.an.events;

import com.pelrafen.an.rx.events.RxEvent;

public class FileRequestEvent implements RxEvent {
    String exrension;

    public FileRequestEvent(String exrension) {
        this.exrension = exrension;
    }

    public String getExrension() {
        return exrension;
    }
}
