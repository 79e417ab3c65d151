// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

/**
 * An API request, answered from the signed-in account: "users.get" gives a list holding the
 * signed-in user; without a sign-in (or for another method) the listener gets an error.
 */
public class VKRequest {
    public final String methodName;
    public final VKParameters parameters;

    VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    /** Answers on the main thread's queue. */
    public void executeWithListener(VKRequestListener listener) {
        VKApiUserFull user = VKSdk.getCurrentUser();
        new Handler(Looper.getMainLooper()).post(() -> {
            if ("users.get".equals(methodName) && user != null) {
                VKList<VKApiUserFull> users = new VKList<>();
                users.add(user);
                listener.onComplete(new VKResponse(this, users));
            } else {
                listener.onError(new VKError(VKError.VK_API_ERROR));
            }
        });
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
