/*
 * Covers the start-up path from the splash screen, and what the version check does to it. One test
 * follows a fresh install to the register screen. Two tests route the app's HTTP through a proxy
 * setting: one points it at a local server that always answers "upgrade", the other at a closed
 * port. Each checks the alert shown and where the app ends up, with no account and with an
 * installed one. The proxy properties are cleared after each test.
 */
package com.privotra.thetachat.scr;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallGoesFromSplashToRegisterWelcome() throws Exception {
        AppHost host = new AppHost();
        host.start(SplashSrceen.class);
        // Waits up to 15 s; on failure, describe() supplies the message naming the current screen.
        Activity a = host.runUntil(RegisterWelcome.class, 15000);
        assertTrue(host.describe(), a instanceof RegisterWelcome);

        Spinner countries = (Spinner) a.findViewById(R.id.countries);
        // The country picker must be filled with the full list, taken here as more than 100
        // entries.
        assertTrue(countries.getCount() > 100);
        assertNotNull((EditText) a.findViewById(R.id.et_phone_no));
        assertNotNull((EditText) a.findViewById(R.id.register_code_country));
        assertNotNull((Button) a.findViewById(R.id.btn_login));
        assertNotNull((Button) a.findViewById(R.id.btn_register_new));
        assertNotNull((TextView) a.findViewById(R.id.btn_forgot_your_password));
    }

    @Test
    public void anUpgradeAnswerStopsANewInstallAndOnlyWarnsAReadyAccount() throws Exception {
        TestAccounts account = TestAccounts.register();
        // Binds to a free loopback port; port 0 lets the system pick one.
        HttpServer upgrade = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets status 200 and the same JSON body, with its exact byte length sent as
        // the content length.
        upgrade.createContext("/", ex -> {
            byte[] body = "{\"result\":\"upgrade\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        upgrade.start();
        try {
            // With the proxy pointed here, the version check receives the "upgrade" answer.
            proxy(upgrade.getAddress().getPort());
            AppHost host = new AppHost();
            Activity splash = host.start(SplashSrceen.class);
            // With no account, the alert asks for an update; pressing its positive button returns
            // the alert text for comparison.
            assertEquals(splash.getString(R.string.pls_update_version), host.pressAlert(BUTTON_POSITIVE, 10000));
            host.run(2000);
            // The splash screen closes without starting any other activity.
            assertTrue(splash.isFinishing());
            assertSame(splash, host.current);

            account.install(RuntimeEnvironment.getApplication());
            host = new AppHost();
            splash = host.start(SplashSrceen.class);
            // With an account installed, only the offline-mode warning appears, and start-up goes
            // on to the tabs.
            assertEquals(splash.getString(R.string.pls_update_version_offline_mode), host.pressAlert(BUTTON_POSITIVE, 10000));
            assertTrue(host.describe(), host.runUntil(MyTabActivity.class, 10000) instanceof MyTabActivity);
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            upgrade.stop(0);
        }
    }

    @Test
    public void withNoAnswerFromTheVersionCheckTheAppGoesOn() throws Exception {
        TestAccounts account = TestAccounts.register();
        // Binding and then closing a socket gives a port that refuses connections, so the version
        // check gets no answer.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        proxy(closed.getLocalPort());
        AppHost host = new AppHost();
        host.start(SplashSrceen.class);
        Activity w = host.runUntil(RegisterWelcome.class, 15000);
        assertTrue(host.describe(), w instanceof RegisterWelcome);
        ((TextView) w.findViewById(R.id.register_code_country)).setText("84");
        ((TextView) w.findViewById(R.id.et_phone_no)).setText("123456789");
        // Registering a number needs the server, so it fails with the cannot-connect alert.
        w.findViewById(R.id.btn_register_new).performClick();
        assertEquals(w.getString(R.string.cannot_connect_server), host.pressAlert(BUTTON_POSITIVE, 10000));

        account.install(RuntimeEnvironment.getApplication());
        host = new AppHost();
        host.start(SplashSrceen.class);
        assertTrue(host.describe(), host.runUntil(MyTabActivity.class, 15000) instanceof MyTabActivity);
    }

    /** The app's HTTP requests go through a proxy on this port (the backend is on localhost, which is otherwise never proxied). */
    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Java's default non-proxy list includes localhost, so emptying it makes loopback requests
        // go through the proxy too.
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * Runs after every test, even a failed one, so that later tests make direct requests.
     */
    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }
}
