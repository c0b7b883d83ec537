/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager (there is no Facebook sign-in here): a login attempt reports an error to the registered callback, and logout clears the token.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Ignores the callback manager, unlike the SDK, which registers the callback through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn() {
        if (callback != null) {
            callback.onError(new FacebookException("Facebook sign-in is not available here"));
        }
    }
}
