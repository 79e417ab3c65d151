/*
 * Picks and inflates the item holder for the chosen events appearance. TABLE, LIST and TILE each
 * map to their own layout and holder class. Any other value throws IllegalArgumentException.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrafen.an.R;
import com.pelrafen.an.adapter.EventsAdapter;

public class EventsViewHolderBuilder {
    public static EventsViewHolderBase create(EventsAdapter.Appearance appearance, ViewGroup parent){
        switch (appearance){
            case TABLE:
                return  new EventViewHolderTable(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.event_table_item, parent, false));
            case LIST:
                return new EventViewHolderList(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, parent, false));
            case TILE:
                return new EventViewHolderTile(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.event_tile_item, parent, false));
            default:
                throw new IllegalArgumentException();
        }
    }
}
