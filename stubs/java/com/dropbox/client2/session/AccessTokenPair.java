/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2), a cloud service that cannot be reached
 * here: the access token a finished sign-in gives, which the app stores and hands back later.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
