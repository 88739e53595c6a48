/* Stand-in for the Facebook SDK's AccessToken: the real SDK can't be had here; it holds the token
   string the stand-in sign-in screen returned. That screen gives no expiry, so the token is taken
   as never expiring. */
package com.facebook;

import java.util.Date;

public class AccessToken {

    private final String token;
    private final Date expires;

    public AccessToken(String token) {
        this.token = token;
        this.expires = new Date(Long.MAX_VALUE);
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }
}
