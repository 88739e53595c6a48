/* Stand-in for the Facebook SDK's FacebookException: the real SDK can't be had here; it is the
   error handed to FacebookCallback.onError. */
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
