/*
 * Syncs the saved server list with the user's cloud storage, using a hash kept both locally and in
 * the cloud. When the cloud hash differs from the local one, the cloud list is imported and the
 * local list is written out again as JSON. Its hash is saved locally, then list and hash are both
 * put back to the cloud. A ConfigImportedEvent then carries the result of the last put.
 */
package com.pelrafen.an.util;

import com.pelrafen.an.App;
import com.pelrafen.an.api.axxonnext.AxxonCloudClient;
import com.pelrafen.an.events.ConfigImportedEvent;
import com.pelrafen.an.model.axxonnext.cloud.BaseResponse;

import io.reactivex.Single;

public class CloudSyncManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CloudSyncManager mInstance = null;

    private CloudSyncManager() {

    }

    public static CloudSyncManager getInstance() {
        if (mInstance == null)
            mInstance = new CloudSyncManager();
        return mInstance;
    }

    public Single<Boolean> syncServerList() {
        AxxonCloudClient client = App.getCloudClient();

        if (!client.isAuthorised()) {
            // Without a cloud login, no request is made and the Single fails at once.
            return Single.error(new Exception ("user not authentificated in AxxonNet"));
        }

        // If the cloud hash equals the local one, filter is empty and the sync completes
        // with true, so nothing syncs.
        return client.storage().get("prefAxxonCloudConfigHash1")
                .filter(it -> !it.equals(String.valueOf(getConfigHashFromPrefs())))
                .flatMap(it -> client.storage().get("prefAxxonCloudServerList1").toMaybe())
                .map(it -> {return ConfigImporter.readServersList(it);})
                .map(it -> {
                    String json = ConfigImporter.getServersListJson();
                    // The hash is taken from the re-exported JSON, not from the cloud value, so it
                    // matches the list uploaded next.
                    App.getInstance().getPreferences().save("prefAxxonCloudConfigHash1", json.hashCode());
                    return json;
                })
                .flatMap(it -> client.storage().put("prefAxxonCloudServerList1", it).toMaybe())
                .flatMap(it -> client.storage().put("prefAxxonCloudConfigHash1", getConfigHashFromPrefs()).toMaybe())
                .map(BaseResponse::isSuccess)
                .doOnSuccess(it -> App.getRxEventBus().post(new ConfigImportedEvent(it, false)))
                .toSingle(true);
    }

    private static int getConfigHashFromPrefs() {
        // Gives -1 when no hash has been stored yet.
        return App.getInstance().getPreferences().load("prefAxxonCloudConfigHash1", -1);
    }
}
