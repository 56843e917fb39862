/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2), a cloud service that cannot be reached
 * here: the session type a DropboxAPI works with, and its access type.
 */
package com.dropbox.client2.session;

public interface Session {

    /** Which part of the account the app may use; the app asks for its own folder. */
    enum AccessType {
        APP_FOLDER
    }
}
