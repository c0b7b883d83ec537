/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginResult (there is no Facebook sign-in here).
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private AccessToken accessToken;
    private Set<String> recentlyGrantedPermissions;

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }
}
