// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Told by VKSdk each time the current token changes, once tracking.
 */
public abstract class VKAccessTokenTracker {
    static final List<VKAccessTokenTracker> TRACKING = new CopyOnWriteArrayList<>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!TRACKING.contains(this)) TRACKING.add(this);
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }
}
