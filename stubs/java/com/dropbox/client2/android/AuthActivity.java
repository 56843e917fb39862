/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2), a cloud service and sign-in that cannot be
 * reached here: the sign-in screen. There is no account to sign in to: the sign-in succeeds with
 * a new local token as soon as AndroidAuthSession.startAuthentication opens this screen, and the
 * screen closes at once, which brings the caller back to its onResume, where
 * AndroidAuthSession.finishAuthentication takes the token.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

import java.util.UUID;

public class AuthActivity extends Activity {

    /** Token of the last finished sign-in, until a session takes it. */
    static AccessTokenPair result;

    static synchronized void signIn() {
        if (result == null) {
            result = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
