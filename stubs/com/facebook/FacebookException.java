/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookException (there is no Facebook sign-in here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
