package com.privotra.thetachat;

import com.privotra.thetachat.scr.SplashSrceen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: opens the app's launcher screen in Robolectric and prints what the app shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.start(SplashSrceen.class);
        host.run(Long.getLong("start.millis", 5000));
        System.out.println(host.describe());
    }
}
