/*
 * Storage contract shared by the demo, SQLite and composite stores: servers by id, dewarp state,
 * per-server settings, and named lists of alarm events in which a tag names the list.
 */
package com.pelrafen.an.utils;

import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.DewarpState;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerSetting;

import java.util.List;

public interface DBInterface {

    List<Server> getServers();

    Server getServerById(long id);

    /**
     * Returns the id the server ends up stored under.
     */
    long putServer(Server server);

    void deleteServer(long id);

    void putDewarpState(DewarpState dewarpState);

    DewarpState getDewarpState(long id);

    void addEventToList(AlarmEvent event, String tag);

    void removeEventFromList(AlarmEvent event, String tag);

    List<AlarmEvent> getEventsFromList(String tag);

    List<String> getListsOfEvent(AlarmEvent event);

    List<String> getEventsLists();

    ServerSetting getServerSetting(long id);

    void putServerSetting(ServerSetting setting);
}
