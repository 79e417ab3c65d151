/*
 * Stores user-added and cloud servers, dewarp states, server settings and tagged alarm events in
 * SQLite through a Cupboard compartment over a writable database. putServer keeps at most one
 * server active and gives new local servers the next free id below the cloud id range. Event lists
 * are derived by scanning every stored event-tag pair.
 */
package com.pelrafen.an.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.annimon.stream.Stream;
import com.pelrafen.an.Constants;
import com.pelrafen.an.api.axxonnext.AxxonCloudClient;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.DewarpState;
import com.pelrafen.an.model.EventWithTag;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerSetting;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public class DB_UserItems implements DBInterface {

    private DatabaseCompartment compartment;

    private DB_UserItems() {
    }

    private DB_UserItems (Context context) {
        // Opening the writable database here runs DBHelper's onCreate or onUpgrade when needed.
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        this.compartment = CupboardFactory.getInstance().withDatabase(db);
    }

    static public DBInterface create(Context context) {
        return new DB_UserItems(context);
    }

    @DebugLog
    public void deleteServer(long id) {
        compartment.delete(Server.class, id);
    }

    @Override
    public void putDewarpState(DewarpState dewarpState) {
        compartment.put(dewarpState);
    }

    @Override
    public DewarpState getDewarpState(long id) {
        return compartment.get(DewarpState.class, id);
    }

    @DebugLog
    public List<Server> getServers() {
        compartment.query(Server.class).get();
        Cursor cursor = compartment.query(Server.class).getCursor();
        List<Server> servers = new ArrayList<>();
        try {
            // Rows are copied into the list before the cursor is closed in finally, so the
            // returned list stays usable.
            for (Server server : CupboardFactory.getInstance().withCursor(cursor).iterate(Server.class)) {
                servers.add(server);
            }
        } finally {
            cursor.close();
        }
        return servers;
    }

    @DebugLog
    public Server getServerById(long id) {
        // Null when no row has this id.
        return compartment.get(Server.class, id);
    }

    @DebugLog
    public long putServer(Server server) {
        // make active only 1 server
        if (server.isActive()) {
            // Clears isActive on every row before saving, so the saved server is the only active
            // one afterwards.
            ContentValues values = new ContentValues(1);
            values.put("isActive", false);
            compartment.update(Server.class, values);
        }

        // Ensuring that local server is always in limited id range
        boolean isNewItem = getServerById(server.getId()) == null;
        boolean isLocalServer = server.getId() < Constants.Cloud.idOffset;
        if (isNewItem && isLocalServer) {
            // Takes the largest id among stored servers below AxxonCloudClient.idOffset and adds
            // one, or 0 when there are none: stored local ids 0, 1 and 4 give 5.
            server.setId(
                    Stream.of(getServers()).filter(s -> s.getId() < AxxonCloudClient.idOffset)
                            .max((o1, o2) -> {
                                long id1 = o1.getId();
                                long id2 = o2.getId();
                                // Compares the two longs by hand, returning -1, 0 or 1.
                                return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
                            })
                            .map(s -> s.getId() + 1)
                            .orElse(0L));
        }

        // Cupboard inserts or updates by id and returns the row id.
        return compartment.put(server);
    }

    @Override
    public void addEventToList(AlarmEvent event, String tag) {
        // Each call stores one event-tag pair; the getters below drop repeats with distinct.
        compartment.put(new EventWithTag(event, tag));
    }

    @Override
    public void removeEventFromList(AlarmEvent event, String tag) {
        compartment.delete(new EventWithTag(event, tag));
    }

    @Override
    public List<AlarmEvent> getEventsFromList(String tag) {
        // Scans every stored pair, keeps those with the given tag and returns each event once.
        return Stream.of(getObjectsList2(EventWithTag.class))
                .filter(eventWithTag -> eventWithTag.getTag().equals(tag))
                .map(EventWithTag::getEvent)
                .distinct()
                .toList();
    }

    @Override
    public List<String> getListsOfEvent(AlarmEvent event) {
        // Returns each tag whose pair holds an equal event, once; an event in no list gives an
        // empty list.
        return Stream.of(getObjectsList2(EventWithTag.class))
                .filter(eventWithTag -> eventWithTag.getEvent().equals(event))
                .map(EventWithTag::getTag)
                .distinct()
                .toList();
    }

    @Override
    public List<String> getEventsLists() {
        // Every tag that has at least one stored event, each listed once.
        return Stream.of(getObjectsList2(EventWithTag.class))
                .map(EventWithTag::getTag)
                .distinct()
                .toList();
    }

    @Override
    public ServerSetting getServerSetting(long id) {
        return compartment.get(ServerSetting.class, id);
    }

    @Override
    public void putServerSetting(ServerSetting setting) {
        compartment.put(setting);
    }

    /**
     * Reads all rows of the class into a list and closes the cursor even if mapping fails.
     */
    private <T> List<T> getObjectsList2(Class<T> tClass) {
        compartment.query(tClass).get();
        Cursor cursor = compartment.query(tClass).getCursor();
        try {
            List<T> list = CupboardFactory.getInstance().withCursor(cursor).list(tClass);
            return list;
        } finally {
            cursor.close();
        }
    }
}
