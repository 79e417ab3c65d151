// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk.api;

public class VKResponse {
    public final VKRequest request;
    public final Object parsedModel;

    VKResponse(VKRequest request, Object parsedModel) {
        this.request = request;
        this.parsedModel = parsedModel;
    }
}
