// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in stand-in account, carrying its
// Graph profile.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;
    final JSONObject profile;

    /** Stand-in only: a token for the account with this Graph profile ("id", "email", "first_name", ...). */
    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return profile.optString("id");
    }
}
