/*
 * RxEvent holding the given list of host strings by reference, so the getter returns that same
 * list.
 */
package com.pelrafen.an.events;

import com.pelrafen.an.rx.events.RxEvent;

import java.util.List;

public class HostsLoadedEvent implements RxEvent{
    private List<String> hosts;

    public HostsLoadedEvent(List<String> hosts) {
        this.hosts = hosts;
    }

    public List<String> getHosts() {
        return hosts;
    }
}
