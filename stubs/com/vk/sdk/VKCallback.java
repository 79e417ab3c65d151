// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
