/* Stand-in for the Facebook SDK's Sharer: the real SDK can't be had here; only its Result, the
   outcome of a successful share, is needed. */
package com.facebook.share;

public final class Sharer {

    private Sharer() {
    }

    public static class Result {

        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        /** The id of the new post, or null when the share screen gave none. */
        public String getPostId() {
            return postId;
        }
    }
}
