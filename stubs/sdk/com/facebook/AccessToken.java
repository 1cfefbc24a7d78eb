// Stand-in for the Facebook Android SDK (an outside sign-in, app-events and like service that can't be had here).
// A token here carries the signed-in user's profile; only a test's own call signs a user in.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;

    private final JSONObject user;

    public AccessToken(JSONObject user) {
        this.user = user;
    }

    JSONObject getUser() {
        return user;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
