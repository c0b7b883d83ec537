/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookSdk (there is no Facebook sign-in here).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Does nothing here, unlike the SDK, which sets itself up.
     */
    public static void sdkInitialize(Context context) {
    }
}
