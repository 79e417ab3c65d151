/*
 * Adjusts server and group names for display, using app-wide replacement strings and the kind of
 * server the client is connected to.
 */
package com.pelrafen.an.util;

import android.content.Context;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.model.ServerKind;

public final class NameHelper {

    public static String translateServerName(String name) {
        // When the flag is set, the name comes back unchanged; otherwise both words are replaced.
        // replaceAll reads its first argument as a regular expression and its replacement as a
        // template in which $ and backslash are special.
        if (App.isServerNameTranslated) {
            return name;
        }

        name = name.replaceAll("AxxonNext", App.serverNameAxxonNextReplace)
                   .replaceAll("Intellect", App.serverNameIntellectReplace);
        return name;

    }

    public static String translateGroupName(Context context, String groupName) {
        ServerKind serverKind = App.getClient().serverKind();
        // Only Intellect servers get a prefix, and other kinds return groupName as given, null
        // included. A one-character name such as "5" gets the area prefix plus " 5"; longer or
        // empty names get the region prefix.
        if (serverKind == ServerKind.Intellect) {
            if (groupName == null) {
                return "";
            }
            StringBuilder res = new StringBuilder();
            if (groupName.length() == 1) {
                res.append(context.getString(R.string.intellect_group_prefix_area));
            } else {
                res.append(context.getString(R.string.intellect_group_prefix_region));
            }
            res.append(" ").append(groupName);
            groupName = res.toString();
        }
        return groupName;
    }

}
