/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2), a cloud service that cannot be reached
 * here: the app's key and secret. The local stand-in checks neither.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
