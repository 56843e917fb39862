/*
 * Opens the registration screens that no other screen in the app starts: RegisterConfirm, and
 * RegisterAttach with RegisterAttachConfirm. Each screen is launched with the intent extras it
 * reads, and the tests use the running servers. Before each test the app starts normally and
 * reaches RegisterWelcome, which produces the public key the later screens send. The backend
 * requests the screens would otherwise follow (register request, confirm) are made directly
 * through HttpUtils. Each test reads the result alert, checks Prefs and the backend's user info,
 * then finishes through contact sync to a logged-in service.
 */
package com.privotra.thetachat.scr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.thetachat.util.CryptoUtils;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The registration screens nothing in the app opens, started here, against the servers. */
@RunWith(RobolectricTestRunner.class)
public class UnopenedRegisterScreensTest {
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new install: the app starts at registration (and takes this machine's servers as its host). */
    @Before
    public void startTheApp() throws Exception {
        host.start(SplashSrceen.class);
        // A new install always starts at RegisterWelcome; reaching it also takes this machine's
        // servers as the app's host.
        assertTrue(host.describe(), host.runUntil(RegisterWelcome.class, 10000) instanceof RegisterWelcome);
        // as a person reads the welcome, the screen makes the device's key pair, which the next screens send
        waitFor(() -> Prefs.get(app).getString("pub_key", null) != null, 10000);
    }

    private void waitFor(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call() && System.currentTimeMillis() < end)
            host.run(100);
        // The final assert carries host.describe(), so a timeout reports where the app stopped.
        assertTrue(host.describe(), cond.call());
    }

    private void type(int id, String text) {
        ((EditText) host.current.findViewById(id)).setText(text);
    }

    /** The alert the screen shows once a request is answered. */
    private AlertDialog answer() throws Exception {
        // A ProgressDialog counts as an AlertDialog here, so it is skipped; the wait only ends on
        // the alert that carries the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The user presses OK on the screen's welcome, submits the contact sync, and the app opens its tabs and logs in. */
    private void syncAndLogIn(AlertDialog welcome) throws Exception {
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK on that alert leads to RegisterSyncContact, and its submit opens the tabs.
        assertTrue(host.describe(), host.runUntil(RegisterSyncContact.class, 5000) instanceof RegisterSyncContact);
        host.current.findViewById(R.id.btn_submit).performClick();
        assertTrue(host.describe(), host.runUntil(MyTabActivity.class, 30000) instanceof MyTabActivity);
        waitFor(() -> host.service.isLoggedIn(), 20000);
    }

    private static JSONObject info(String phone) throws Exception {
        // Asks the backend about a phone; the tests read "result" ("success" or "p:not-exist") and
        // "username".
        return new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.UserInfo, phone)));
    }

    @Test
    public void registerConfirmActivatesANumberWithItsCode() throws Exception {
        String phone = TestAccounts.newPhone();
        // The register request is made directly, so the screen gets the reqId it would have
        // received from the screen before it.
        String reqId = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.RequestRegister, phone, "en"))).getString("reqId");
        host.launch(RegisterConfirm.class, new Intent(app, RegisterConfirm.class).putExtra("phone", phone).putExtra("reqId", reqId));
        // The launched screen creates or reads its own key, and the wait holds until "pub_key" is
        // set.
        waitFor(() -> Prefs.get(app).getString("pub_key", null) != null, 10000);
        type(R.id.register_confirm_enter_code, TestAccounts.lastCode(phone));
        host.current.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.activated_ccping_successfully), String.valueOf(shadowOf(answer()).getMessage()));
        assertEquals(phone, Prefs.get(app).getString("number", null));
        assertEquals("success", info(phone).getString("result"));
        // The activation alert is still the latest one showing, so its OK starts the sync.
        syncAndLogIn(answer());
    }

    @Test
    public void registerConfirmLogsInWithThePasswordOfTheNumber() throws Exception {
        TestAccounts a = TestAccounts.register();
        // With "login" and "byPass" set, the screen takes the typed code as the number's password
        // and offers btn_login.
        host.launch(RegisterConfirm.class, new Intent(app, RegisterConfirm.class).putExtra("phone", a.phone)
                .putExtra("login", true).putExtra("byPass", true));
        waitFor(() -> Prefs.get(app).getString("pub_key", null) != null, 10000);
        type(R.id.register_confirm_enter_code, TestAccounts.lastCode(a.phone));
        host.current.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.welcome_back_to_ccping), String.valueOf(shadowOf(answer()).getMessage()));
        syncAndLogIn(answer());
        assertEquals(a.user, Prefs.get(app).getString("user", null));
    }

    @Test
    public void registerAttachRequestsCodesAndRegisterAttachConfirmMovesTheAccountToTheNewNumber() throws Exception {
        TestAccounts reg = new TestAccounts();
        reg.phone = TestAccounts.newPhone();
        // The new public key is URL-encoded because it travels in the request as the device token.
        String token = URLEncoder.encode(CryptoUtils.createKeys().pub, "UTF-8");
        JSONObject req = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.RequestRegister, reg.phone, "en")));
        // Registers reg.phone as if from another device and keeps the username the backend gives.
        reg.user = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.ConfirmRegister,
                req.get("reqId"), "old-device", TestAccounts.lastCode(reg.phone), token))).getString("username");
        String newPhone = TestAccounts.newPhone();

        host.launch(RegisterAttach.class, new Intent(app, RegisterAttach.class)
                .putExtra("code", newPhone.substring(0, 2)).putExtra("number", newPhone.substring(2)));
        type(R.id.register_attach_regPhoneCode, reg.phone.substring(0, 2));
        type(R.id.register_attach_regPhone, reg.phone.substring(2));
        host.current.findViewById(R.id.btn_next).performClick();
        assertTrue(host.describe(), host.runUntil(RegisterAttachConfirm.class, 10000) instanceof RegisterAttachConfirm);
        waitFor(() -> Prefs.get(app).getString("pub_key", null) != null, 10000);
        type(R.id.register_attach_smsNew, TestAccounts.lastCode(newPhone));
        // Both numbers must prove ownership: the new one and the registered one each get their own
        // code.
        type(R.id.register_attach_smsReg, TestAccounts.lastCode(reg.phone));
        host.current.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.activated_ccping_successfully), String.valueOf(shadowOf(answer()).getMessage()));
        assertEquals(newPhone, Prefs.get(app).getString("number", null));
        assertEquals(reg.user, info(newPhone).getString("username"));
        // Moving the account away leaves the old number unknown to the backend.
        assertEquals("p:not-exist", info(reg.phone).getString("result"));
        syncAndLogIn(answer());
    }
}
