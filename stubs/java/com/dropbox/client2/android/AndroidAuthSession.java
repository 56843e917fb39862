/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2), a cloud service and sign-in that cannot be
 * reached here: the Android session. startAuthentication signs in at once (see AuthActivity), so
 * authenticationSuccessful is true when the caller comes back, and finishAuthentication links
 * this session with the new token pair.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this(appKeyPair, accessType, null);
    }

    /** The app key and access type are not checked: there is one local folder for the app. */
    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public boolean isLinked() {
        return accessTokenPair != null;
    }

    public void unlink() {
        accessTokenPair = null;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    /** Signs in and shows the sign-in screen, which closes at once. */
    public void startAuthentication(Context context) {
        // The token is made before the screen opens, so sign-in succeeds here without the user
        // approving anything, unlike the SDK.
        AuthActivity.signIn();
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Whether a sign-in has finished and waits for finishAuthentication. */
    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    /** Links this session with the token of the finished sign-in. */
    public void finishAuthentication() {
        AccessTokenPair result = AuthActivity.result;
        if (result == null) {
            throw new IllegalStateException("No Dropbox sign-in to finish");
        }
        AuthActivity.result = null;
        accessTokenPair = result;
    }
}
