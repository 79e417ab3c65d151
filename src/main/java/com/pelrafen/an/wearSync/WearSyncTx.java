/*
 * Sends phone-to-wear messages through sendData. The server list goes as a cloud string on its own
 * path. Each preference is wrapped in a one-entry map, turned into JSON with the app's Gson, and
 * sent on the preferences path.
 */
package com.pelrafen.an.wearSync;

import android.content.Context;

import com.pelrafen.an.App;
import com.pelrafen.an.util.ConfigImporter;
import com.pelrafen.an.wear.WearSyncTxBase;

import java.util.HashMap;
import java.util.Map;

public class WearSyncTx extends WearSyncTxBase {

    public WearSyncTx(Context context) {
        super(context);
    }

    public void sendServerConfig() {
        sendData("/ARG_WEAR_SERVERS_LIST", ConfigImporter.makeCloudString());
    }

    public void sendPrimaryColor(int color) {
        Map<String, String> params = new HashMap<>();
        // The color int is sent in decimal, so an opaque ARGB value such as 0xFF2196F3 becomes
        // "-14575885".
        params.put("ARG_WEAR_PREF_COLOR", String.valueOf(color));
        sendPreferences(params);
    }

    public void sendUseDemoServers() {
        Map<String, String> params = new HashMap<>();
        Boolean b = App.getInstance().getPreferences().load("prefShowDemoServers", true);
        params.put("ARG_WEAR_PREF_USE_DEMO_SERVERS", String.valueOf(b));
        sendPreferences(params);
    }

    private void sendPreferences(Map<String, String> preferences) {
        sendData("/ARG_WEAR_PREFERENCES", App.getGson().toJson(preferences));
    }
}
