/*
 * Holds demo servers in memory, built once from URI strings, and persists only their version and
 * last-seen time in a private SharedPreferences file keyed by each server's host, path, port and
 * user info. Lookups by id refresh those two fields from preferences and saves write them back.
 * Servers can't be deleted, and every non-server operation throws.
 */
package com.pelrafen.an.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.DewarpState;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerSetting;

import hugo.weaving.DebugLog;

import io.reactivex.Observable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

import timber.log.Timber;

public class DB_DemoItems implements DBInterface {

    private static final String SERVER_META_DATA = "SERVER_META_DATA";
    private static final String SERVER_VERSION = "VERSION";
    private static final String SERVER_LAST_SEEN = "LAST_SEEN";

    private List<Server> demoServers = new ArrayList<>();
    private SharedPreferences preferences;

    private DB_DemoItems() {
    }

    private DB_DemoItems(Context context, final String[] uris) {
        preferences = context.getSharedPreferences(SERVER_META_DATA, Context.MODE_PRIVATE);

        // Ids count up from Integer.MAX_VALUE minus the number of URIs, keeping them at the top of
        // the int range: with three URIs they are MAX-3, MAX-2 and MAX-1.
        long id = Integer.MAX_VALUE - uris.length;
        for (String resource : uris) {
            // A URI that fails to parse is logged and skipped; since the id only advances after
            // create succeeds, the next server takes the skipped id.
            try {
                Server server = Server.create(URI.create(resource));
                server.setId(id++);
                fillMetaData(server);
                demoServers.add(server);
            } catch (Exception e) {
                Timber.e(e, "Error when creating demo server from resources. Its uri was: %s", resource);
            }
        }
    }

    static public DBInterface create(Context context, final String[] resources) {
        return new DB_DemoItems(context, resources);
    }

    @DebugLog
    public List<Server> getServers() {
        // Returns the live list, which putServer also changes.
        return demoServers;
    }

    @DebugLog
    public Server getServerById(long id) {
        // Yields null when no demo server has the id; a match gets its stored metadata refreshed
        // first.
        return Observable.fromIterable(demoServers).filter(item -> item.getId() == id)
                .map(this::fillMetaData).blockingFirst(null);
    }

    @DebugLog
    public long putServer(Server server) {
        // Remove then add replaces an equal server and moves it to the end of the list.
        writeMetaData(server);
        demoServers.remove(server);
        demoServers.add(server);
        return server.getId();
    }

    @Override
    @DebugLog
    public void deleteServer(long id) {
        throw new UnsupportedOperationException("impossible do delete demo server");
    }

    @Override
    public void putDewarpState(DewarpState dewarpState) {
        throw new NotImplementedException("not here");
    }

    @Override
    public DewarpState getDewarpState(long id) {
        throw new NotImplementedException("not here");
    }

    private String makeServerMetaName(Server server) {
        // Concatenated with no separator; the result prefixes both preference keys.
        return server.getHost() + server.getPath() + server.getPort() + server.getUserInfo();
    }

    private Server fillMetaData(Server server) {
        if (preferences != null) {
            // Fields are overwritten only when a key exists, so a server never saved keeps the
            // values it was built with.
            if (preferences.contains(makeServerMetaName(server) + SERVER_VERSION))
                server.setServerVersion(preferences.getString(makeServerMetaName(server) + SERVER_VERSION, null));
            if (preferences.contains(makeServerMetaName(server) + SERVER_LAST_SEEN))
                server.setLastSeen(preferences.getLong(makeServerMetaName(server) + SERVER_LAST_SEEN, 0));
        }
        return server;
    }

    private void writeMetaData(Server server) {
        // Nothing is written until the server has a version; a missing last-seen time is stored as
        // 0.
        if (preferences != null && server != null && server.getServerVersion() != null) {
            preferences.edit().putString(makeServerMetaName(server) + SERVER_VERSION,
                    server.getServerVersion())
                    .putLong(makeServerMetaName(server) + SERVER_LAST_SEEN,
                            (server.getLastSeen() == null ? 0 :
                                    server.getLastSeen()))
                    .apply();
        }
    }

    @Override
    public void addEventToList(AlarmEvent event, String tag) {
        throw new NotImplementedException("not here");
    }

    @Override
    public void removeEventFromList(AlarmEvent event, String tag) {
        throw new NotImplementedException("not here");
    }

    @Override
    public List<AlarmEvent> getEventsFromList(String tag) {
        throw new NotImplementedException("not here");
    }

    @Override
    public List<String> getListsOfEvent(AlarmEvent event) {
        throw new NotImplementedException("not here");
    }

    @Override
    public List<String> getEventsLists() {
        throw new NotImplementedException("not here");
    }

    @Override
    public ServerSetting getServerSetting(long id) {
        throw new NotImplementedException("not here");
    }

    @Override
    public void putServerSetting(ServerSetting setting) {
        throw new NotImplementedException("not here");
    }
}
