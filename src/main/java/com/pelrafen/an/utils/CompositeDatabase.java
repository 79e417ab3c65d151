/*
 * Combines two server stores behind one DBInterface: demo servers built from URI strings and user
 * servers kept in SQLite, with cloud servers told apart by a non-empty auth token. Reads merge or
 * search both stores, and writes are routed by whether the server is in the demo list. Every
 * non-server call (dewarp state, event lists, server settings) goes straight to the SQLite store.
 * setUseDemoServers only hides demo servers from the list getters; lookup by id and write routing
 * still see them.
 */
package com.pelrafen.an.utils;

import android.content.Context;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.pelrafen.an.Constants;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.DewarpState;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerSetting;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class CompositeDatabase implements DBInterface {

    /**
     * Both delegates are built in the constructor; the no-argument constructor leaves them null,
     * so only create() yields a usable instance.
     */
    private DBInterface dbDemoServers;
    private DBInterface dbSqLite;

    /**
     * Defaults to true, so demo servers are listed until switched off.
     */
    private boolean useDemoServers = true;

    private CompositeDatabase() {
    }

    private CompositeDatabase(Context context, String[] resources) {
        dbDemoServers = DB_DemoItems.create(context, resources);
        dbSqLite = DB_UserItems.create(context);
    }

    @DebugLog
    public static CompositeDatabase create(Context context, String[] resources) {
        return new CompositeDatabase(context, resources);
    }

    public void setUseDemoServers(boolean use) {
        useDemoServers = use;
    }

    /**
     * Uses List.contains, so the match follows Server.equals rather than the id.
     */
    public boolean isDemoServer(Server server) {
        return dbDemoServers.getServers().contains(server);
    }

    public boolean isCloudServer(@NotNull Server server) {
        return !StringUtils.isEmpty(server.getCloudAuthToken());
    }

    /**
     * SQLite servers come first, then demo servers when enabled; the result is an empty list, not
     * null, when both stores are empty.
     */
    public List<Server> getServers() {
        List<Server> list = new ArrayList<>();
        list.addAll(dbSqLite.getServers());
        list.addAll(getDemoServers());
        return list;
    }

    /**
     * Searches in order: demo store, SQLite by the given id, then SQLite by id plus
     * Constants.Cloud.idOffset, so a cloud server can be found by its unshifted id; null when all
     * three miss.
     */
    public Server getServerById(long id) {
        Server server;
        server = dbDemoServers.getServerById(id);
        if (server != null)
            return server;
        server = dbSqLite.getServerById(id);
        if (server != null)
            return server;
        server = dbSqLite.getServerById(id + Constants.Cloud.idOffset);
        if (server != null)
            return server;
        return null;
    }

    public List<Server> getLocalServers() {
        return Stream.of(dbSqLite.getServers()).filter(s -> !isCloudServer(s)).collect(Collectors.toList());
    }

    public List<Server> getDemoServers() {
        return useDemoServers ? dbDemoServers.getServers() : new ArrayList<>();
    }

    public List<Server> getCloudServers() {
        return Stream.of(dbSqLite.getServers()).filter(this::isCloudServer).collect(Collectors.toList());
    }

    /**
     * Makes the stored cloud servers match the given list: stored ones absent from it are deleted,
     * then each given server is saved.
     */
    public void setCloudServers(@NotNull List<Server> cloudServers) {
        // remove old servers
        for (Server s : getCloudServers()) {
            if (!cloudServers.contains(s)) {
                deleteServer(s.getId());
                Timber.d("removed deprecated cloud server %s", s.toString());
            }
        }

        Timber.d("setCloudServers:");
        for (Server server : cloudServers) {
            Timber.d("\t\t%s", server.toString());
            // Found through the same three-step lookup as getServerById, including the offset id.
            Server existing = getServerById(server.getId());

            if (existing != null) {
                Long existingLastSeen = existing.getLastSeen();
                // Only a record that has been seen (lastSeen above zero) passes its version,
                // active flag, last-seen time and connection failure count to the incoming server,
                // so a refreshed list keeps that state instead of resetting it.
                if (existingLastSeen != null && existingLastSeen > 0) {
                    server.setLastSeen(existing.getLastSeen());
                    server.setServerVersion(existing.getServerVersion());
                    server.setActive(existing.isActive());
                    server.setFailedToConnect(existing.getFailedToConnect());
                }
            }
            putServer(server);
        }
    }

    @DebugLog
    public long putServer(Server server) {
        // Demo servers go to the demo store, which persists only their version and last-seen time
        // in preferences.
        if (isDemoServer(server))
            return dbDemoServers.putServer(server);
        else
            return dbSqLite.putServer(server);
    }

    @DebugLog
    public void deleteServer(long id) {
        // Only SQLite is touched; the demo store throws on delete.
        dbSqLite.deleteServer(id);
    }

    @Override
    public void putDewarpState(DewarpState dewarpState) {
        dbSqLite.putDewarpState(dewarpState);
    }

    @Override
    public DewarpState getDewarpState(long id) {
        return dbSqLite.getDewarpState(id);
    }

    @Override
    public void addEventToList(AlarmEvent event, String tag) {
        dbSqLite.addEventToList(event, tag);
    }

    @Override
    public void removeEventFromList(AlarmEvent event, String tag) {
        dbSqLite.removeEventFromList(event, tag);
    }

    @Override
    public List<AlarmEvent> getEventsFromList(String tag) {
        return dbSqLite.getEventsFromList(tag);
    }

    @Override
    public List<String> getListsOfEvent(AlarmEvent event) {
        return dbSqLite.getListsOfEvent(event);
    }

    @Override
    public List<String> getEventsLists() {
        return dbSqLite.getEventsLists();
    }

    @Override
    public ServerSetting getServerSetting(long id) {
        return dbSqLite.getServerSetting(id);
    }

    @Override
    public void putServerSetting(ServerSetting setting) {
        dbSqLite.putServerSetting(setting);
    }
}
