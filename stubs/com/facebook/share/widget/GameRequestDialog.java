/*
 * Stand-in for the Facebook SDK's com.facebook.share.widget.GameRequestDialog (there is no Facebook sign-in here): it is never shown, so its callback is never called.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.List;

public class GameRequestDialog {
    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
    }

    public static final class Result {
        private String requestId;
        private List<String> requestRecipients;

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
