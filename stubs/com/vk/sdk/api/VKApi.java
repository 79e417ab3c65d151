// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk.api;

public final class VKApi {
    private VKApi() {
    }

    public static Users users() {
        return new Users();
    }

    public static final class Users {
        Users() {
        }

        public VKRequest get(VKParameters parameters) {
            return new VKRequest("users.get", parameters);
        }
    }
}
