package com.privotra.thetachat;

import com.privotra.thetachat.scr.SplashSrceen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: opens the app's launcher screen in Robolectric and prints what the app shows.
 * With -Dstart.ready=true the device already holds a ready account, newly registered on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Only the value "true" (any case) enables it; registering needs the backend running.
        if (Boolean.getBoolean("start.ready"))
            TestAccounts.register().install(RuntimeEnvironment.getApplication());
        AppHost host = new AppHost();
        host.start(SplashSrceen.class);
        // The running time comes from -Dstart.millis, 5000 ms if unset.
        host.run(Long.getLong("start.millis", 5000));
        System.out.println(host.describe());
    }
}
