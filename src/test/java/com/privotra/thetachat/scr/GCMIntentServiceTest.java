/*
 * Checks push messaging against the running backend through the app's screens and service. The
 * first test registers with GCM, compares the registration id with the token the backend holds,
 * then logs out and watches the backend log for the token's removal. The second test sends two
 * simulated pushes: one to a stopped service and one to a running service. Both tests share one
 * AppHost, and newProcess runs before each.
 */
package com.privotra.thetachat.scr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMRegistrar;
import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.service.httpclient.HttpUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push: the registration id as the backend's device token, a push waking the service, unregistering. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // LocalBroadcastManager keeps its singleton in a static field, so an instance left by an
        // earlier test would still hold that test's application; clearing it makes the next call
        // build one for this test.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    /**
     * Runs the host 100 ms at a time until the condition holds or the deadline passes, then
     * asserts once more, so a timeout fails the test instead of returning quietly.
     */
    private void waitFor(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call() && System.currentTimeMillis() < end)
            host.run(100);
        assertTrue(cond.call());
    }

    /**
     * Sends the token to the backend as the account's device token and returns its "result"; the
     * asserts below expect "success:no-update" when the backend already holds that token and
     * "success" when it does not.
     */
    private String deviceToken(TestAccounts a, String token) throws Exception {
        return new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.UpdateDeviceToken, a.phone, a.pubKey, token)))
                .getString("result");
    }

    /** A push as the device delivers it: a broadcast to the manifest's GCM receiver, from a sender holding GCM's SEND permission. */
    private void push() {
        // The broadcast is only delivered once the app holds this permission, as it is when the
        // system's push service is the sender.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "wake up"));
    }

    @Test
    public void theRegistrationIdIsTheDeviceTokenUntilLogOutUnregisters() throws Exception {
        TestAccounts me = TestAccounts.register().install(app);
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        // The test reads a false allowUpdateGCM as registration having finished and its id having
        // been stored.
        waitFor(() -> !Prefs.allowUpdateGCM(app), 20000);
        String regId = GCMRegistrar.getRegistrationId(app);
        assertFalse(regId.isEmpty());
        assertEquals(regId, Prefs.getGCMRegId(app));
        // The backend already holds this id, which shows the app sent it as the device token.
        assertEquals("success:no-update", deviceToken(me, regId));

        MyTabActivity tabs = (MyTabActivity) host.current;
        tabs.changeTab(MoreTab.TAG);
        host.run(300);
        tabs.findViewById(R.id.logout).performClick();
        // Log out asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(RegisterWelcome.class, 10000);
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        // The backend's log lies under THETACHAT_SERVERS_DIR, or under /tmp/thetachat-servers when
        // that variable is unset; the wait ends when a request to delete this phone's device token
        // shows up in it.
        waitFor(() -> Files.readAllLines(new File(System.getenv().getOrDefault("THETACHAT_SERVERS_DIR", "/tmp/thetachat-servers"),
                "backend/backend.log").toPath()).stream().anyMatch(l -> l.contains("/account/delete-devicetoken/" + me.phone)), 10000);
        // After the delete, sending the same id is a real update again, so the answer is plain
        // "success".
        assertEquals("success", deviceToken(me, regId));
    }

    @Test
    public void aPushStartsTheServiceOrAsksTheRunningOneToLogIn() throws Exception {
        TestAccounts.register().install(app);
        Prefs.setAllowStartService(Prefs.get(app), true);
        push();
        // With no service running, the first push has to start the service, and the service then
        // logs in.
        waitFor(() -> host.service != null && host.service.isLoggedIn(), 20000);

        // The service is now running, so the second push is expected to send the
        // "ccping.start_service_login" broadcast instead of starting a new service.
        push();
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "ccping.start_service_login".equals(i.getAction())), 10000);
        waitFor(() -> host.service.isLoggedIn(), 20000);
    }
}
