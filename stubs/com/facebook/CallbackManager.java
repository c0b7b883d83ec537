/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager (there is no Facebook sign-in here): no Facebook activity answers, so no result is handled.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
