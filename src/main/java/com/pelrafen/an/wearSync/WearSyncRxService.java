/*
 * Routes wear messages by exact path match. A go-to command opens MainActivity with the raw
 * payload. A config request makes the app's shared sender reply with the server list. Any other
 * path is ignored.
 */
package com.pelrafen.an.wearSync;

import android.content.Intent;

import com.pelrafen.an.App;
import com.pelrafen.an.MainActivity;
import com.pelrafen.an.wear.WearSyncRxBase;

import timber.log.Timber;

public class WearSyncRxService extends WearSyncRxBase {

    @Override
    protected void onMessageReceived(String path, String content) {

        if (path.equals("/ARG_WEAR_GOTO_COMMAND")) {
            handleGotoCommandMessage(content);
        } else if (path.equals("/ARG_WEAR_CONFIG_REQUEST_COMMAND")) {
            handleConfigRequestCommand();
        }
    }

    private void handleGotoCommandMessage(String content) {
        Timber.d("received %s", content);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.pelrafen.an.utils.actionWearGotoCommand");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A service has no activity task of its own, so NEW_TASK is required to start an activity
        // from here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The payload is passed unparsed, so the activity must decode the text under "data".
        intent.putExtra("data", content);
        startActivity(intent);
    }

    private void handleConfigRequestCommand() {
        App.getWearSync().sendServerConfig();
    }
}
