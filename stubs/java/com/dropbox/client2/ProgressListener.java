/*
 * Stand-in for the Dropbox SDK (com.dropbox.client2), a cloud service that cannot be reached
 * here: the listener that an upload reports its progress to.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

    /** Bytes done so far out of total. */
    public abstract void onProgress(long current, long total);

    /** Fewest milliseconds between two onProgress calls. */
    public long progressInterval() {
        return 500;
    }
}
