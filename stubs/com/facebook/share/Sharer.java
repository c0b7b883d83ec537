/*
 * Stand-in for the Facebook SDK's com.facebook.share.Sharer (there is no Facebook sign-in here).
 */
package com.facebook.share;

public interface Sharer {
    class Result {
        private String postId;

        public String getPostId() {
            return postId;
        }
    }
}
