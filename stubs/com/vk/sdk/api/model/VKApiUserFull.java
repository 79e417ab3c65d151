// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk.api.model;

public class VKApiUserFull {
    public String first_name = "";
    public String last_name = "";
    public String photo_200;

    /** The user's full name. */
    @Override
    public String toString() {
        return (first_name + " " + last_name).trim();
    }
}
