// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk;

public class VKAccessToken {
    public final String accessToken;
    public final String userId;
    public final String email;

    public VKAccessToken(String accessToken, String userId, String email) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
    }

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + userId + "}";
    }
}
