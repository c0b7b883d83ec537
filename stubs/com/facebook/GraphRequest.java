/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest (there is no Facebook sign-in here): the Graph API can't be reached, so the callback gets a response without data.
 */
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    /**
     * Calls back at once on the calling thread, unlike the SDK's background request.
     */
    public void executeAsync() {
        callback.onCompleted(new GraphResponse(null));
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
