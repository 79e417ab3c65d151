/*
 * Shows group names in the inherited tag list: each position holds a group id that is looked up
 * under the client's root group, and a click posts a group drawer selection and logs it to
 * analytics.
 */
package com.pelrafen.an.adapter;

import com.pelrafen.an.App;
import com.pelrafen.an.Constants;
import com.pelrafen.an.events.DrawerItemSelectedEvent;
import com.pelrafen.an.model.Group;

public class CameraGroupsAdapter extends CameraTagsAdapter {

    public CameraGroupsAdapter(int count, String prefix) {
        super(count, prefix);
    }

    @Override public void onBindViewHolder(TagViewHolder holder, final int position) {

        if (!App.hasClient())
            return;

        // Blocks the binding thread until the root group stream emits; an id with no matching
        // child shows an empty name.
        final Group group = App.getClient().grouping().rootGroup().blockingFirst().findChildById(tagList.get(position));
        if (group != null) {
            holder.name.setText(group.getName());
            holder.name.setOnClickListener(view -> {
                App.getEventBus().post(new DrawerItemSelectedEvent(tagList.get(position), Constants.DrawerItemType.GROUP));
                App.getAnalytics().groupItemSelected(holder.name.getText().toString(), "camera");
            });
        }
        else
            holder.name.setText("");
    }

}
