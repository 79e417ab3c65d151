// Stand-in for the Facebook SDK (a sign-in service): hands back the account a test or a run gives it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "me" request, answered from the token and the current Profile: the fields asked for among
 * id and name (email and the rest are not known here). A token that is not the current one gets
 * an error response with a null object.
 */
public final class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) callback.onCompleted(response.getJSONObject(), response);
        return response;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::executeAndWait);
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken())
            return new GraphResponse(null, new FacebookException("invalid access token"));
        String fields = parameters.getString("fields", "id,name");
        Profile profile = Profile.getCurrentProfile();
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                if (field.trim().equals("id")) me.put("id", accessToken.getUserId());
                if (field.trim().equals("name") && profile != null) me.put("name", profile.getName());
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
        return new GraphResponse(me, null);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
