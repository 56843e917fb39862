/*
 * Drives the registration screens from SplashSrceen against the running backend. The flows covered
 * are registering a new number, logging in with a password, the forgot-password code (typed or
 * read from an SMS), each screen's input checks, and the backend's error answers. Every flow goes
 * through one AppHost: the helpers start or wait for an activity, fill text fields, click, and
 * press the alert that follows, returning its text. The backend's access log shows which input
 * checks stopped a request before it was sent. newProcess clears LoginHandler's static counter
 * where a test stands for a fresh start.
 */
package com.privotra.thetachat.scr;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.mgr.LoginHandler;
import com.privotra.thetachat.util.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Register, log in with a password, forgot password; each screen's checks and the backend's error answers. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registerANewAccountThroughTheScreens() throws Exception {
        Activity w = welcome();
        // The country field gets a real down/up touch pair instead of a click.
        tap(w.findViewById(R.id.countries));
        Activity search = until(RegisterSearchCountry.class, 5000);
        type(search, R.id.search, "vietnam");
        ListView list = (ListView) search.findViewById(android.R.id.list);
        // The search leaves Vietnam as the first row, and picking it closes the search and puts
        // its code, 84, on the welcome screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        until(RegisterWelcome.class, 5000);
        assertEquals("84", text(w, R.id.register_code_country));

        // TestAccounts phones begin with a two-digit country code, so the part after the first two
        // characters goes in the number field.
        String phone = TestAccounts.newPhone();
        type(w, R.id.et_phone_no, phone.substring(2));
        w.findViewById(R.id.btn_register_new).performClick();
        Activity v = until(RegisterVerificationCode.class, 10000);
        // For phone "84123456789" the user id is "t(123456789)".
        String userId = "t(" + phone.substring(2) + ")";
        // The code the backend sent for this phone; the done screen below shows the same code as
        // the account's first password.
        String code = TestAccounts.lastCode(phone);
        type(v, R.id.et_userId, userId);
        type(v, R.id.register_confirm_enter_code, code);
        v.findViewById(R.id.btn_submit).performClick();
        Activity done = until(RegisterDone.class, 15000);
        assertEquals("+" + phone, text(done, R.id.tv_phone));
        assertEquals(code, text(done, R.id.tv_password));

        done.findViewById(R.id.btn_change_pass).performClick();
        Activity change = until(RegisterChangePassword.class, 5000);
        type(change, R.id.et_new_password, "secret1");
        type(change, R.id.et_confirm_new_password, "secret1");
        change.findViewById(R.id.btn_done).performClick();
        // Changing the password shows an alert, and pressing OK moves on to the contact sync
        // screen.
        assertEquals(change.getString(R.string.change_password_success), host.pressAlert(BUTTON_POSITIVE, 10000));
        Activity sync = until(RegisterSyncContact.class, 5000);
        // The sync screen is filled in with the user id chosen on the verification screen.
        assertEquals(userId, text(sync, R.id.et_userId));
        type(sync, R.id.et_invitation_code, "friend");
        type(sync, R.id.et_fName, "Ann");
        type(sync, R.id.et_lName, "Lee");
        sync.findViewById(R.id.btn_submit).performClick();

        loggedIn();
        SharedPreferences prefs = Prefs.get(app);
        assertEquals(userId, prefs.getString("user_id", null));
        assertTrue(prefs.getBoolean("have_invite_code", false));
        // The app stores the SHA-1 of the new password as "key", not the password itself.
        assertEquals(CryptoUtils.toSHA1("secret1"), prefs.getString("key", null));
    }

    @Test
    public void logInWithNumberAndPasswordOnANewInstall() throws Exception {
        TestAccounts a = TestAccounts.register();
        Activity w = welcome();
        number(w, a.phone);
        // The last code sent to a registered phone is its password until it is changed.
        type(w, R.id.et_password, TestAccounts.lastCode(a.phone));
        w.findViewById(R.id.btn_login).performClick();
        assertEquals(w.getString(R.string.welcome_back_to_ccping), host.pressAlert(BUTTON_POSITIVE, 10000));
        Activity sync = until(RegisterSyncContact.class, 5000);
        // An account that logs in already has a user id, so the sync screen hides that field.
        assertFalse(sync.findViewById(R.id.et_userId).isShown());
        sync.findViewById(R.id.btn_submit).performClick();

        loggedIn();
        assertEquals(a.user, Prefs.get(app).getString("user", null));
    }

    @Test
    public void forgotPasswordWithTheTypedCodeGivesANewPasswordThatLogsIn() throws Exception {
        TestAccounts a = TestAccounts.register();
        String first = TestAccounts.lastCode(a.phone);
        Activity v = forgot(a.phone);
        assertFalse(v.findViewById(R.id.layout_user_id).isShown());
        String code = TestAccounts.lastCode(a.phone);
        // Forgot password makes the backend send a new code, so the last code differs from the one
        // sent at registration.
        assertFalse(code.equals(first));
        type(v, R.id.register_confirm_enter_code, code);
        v.findViewById(R.id.btn_submit).performClick();
        Activity done = until(RegisterDone.class, 15000);
        assertEquals(done.getString(R.string.congratulation_create_new_password_successfully), text(done, R.id.tv_title));
        assertEquals(code, text(done, R.id.tv_password));
        done.findViewById(R.id.btn_login).performClick();
        Activity sync = until(RegisterSyncContact.class, 5000);
        sync.findViewById(R.id.btn_submit).performClick();

        loggedIn();
        // The forgot code became the password, so the stored key is its SHA-1.
        assertEquals(CryptoUtils.toSHA1(code), Prefs.get(app).getString("key", null));
    }

    @Test
    public void anSmsWithTheCodeFillsItInAndSubmits() throws Exception {
        // Telephony is declared present on the device, as on a phone that receives SMS.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TestAccounts a = TestAccounts.register();
        Activity v = forgot(a.phone);
        String code = TestAccounts.lastCode(a.phone);
        // A system-style SMS broadcast whose text holds the code; the screen is expected to copy
        // the code into its field and submit without any click.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu(a.phone + " ccPing code: " + code) }).putExtra("format", "3gpp"));
        host.run(200);
        assertEquals(code, text(v, R.id.register_confirm_enter_code));
        Activity done = until(RegisterDone.class, 15000);
        assertEquals(code, text(done, R.id.tv_password));
    }

    @Test
    public void eachScreenStopsBadInputWithItsMessageAndSendsNothing() throws Exception {
        Activity w = welcome();
        // Each check below changes one field and expects that field's message; the other fields
        // keep their earlier values.
        type(w, R.id.register_code_country, "");
        assertEquals(w.getString(R.string.country_code_not_null), press(w, R.id.btn_register_new));
        type(w, R.id.register_code_country, "999");
        assertEquals(w.getString(R.string.invalid_country_code), press(w, R.id.btn_register_new));
        type(w, R.id.register_code_country, "84");
        type(w, R.id.et_phone_no, "");
        assertEquals(w.getString(R.string.please_enter_your_phone_number), press(w, R.id.btn_register_new));
        type(w, R.id.et_phone_no, "1234567");
        // The number is still 1234567 here, and the forgot button is expected to reject its
        // length.
        assertEquals(w.getString(R.string.invalid_phone_number_length), press(w, R.id.btn_forgot_your_password));
        String phone = TestAccounts.newPhone();
        number(w, phone);
        // No password has been typed, so login stops with password_incorrect before anything is
        // sent.
        assertEquals(w.getString(R.string.password_incorrect), press(w, R.id.btn_login));
        host.run(500);
        // "/841234567?" is the path that country code 84 and number 1234567 would have produced;
        // finding neither path in the log proves the checks stopped every request.
        assertFalse(requested("/841234567?") || requested("/" + phone + "?"));

        w.findViewById(R.id.btn_register_new).performClick();
        Activity v = until(RegisterVerificationCode.class, 10000);
        // "Bad" followed by the phone is refused as a user id before any lookup.
        type(v, R.id.et_userId, "Bad" + phone);
        type(v, R.id.register_confirm_enter_code, TestAccounts.lastCode(phone));
        assertEquals(v.getString(R.string.alert_invalid_user_id), press(v, R.id.btn_submit));
        // "a" followed by the phone passes the id check, so the empty code is the input that gets
        // rejected.
        type(v, R.id.et_userId, "a" + phone);
        type(v, R.id.register_confirm_enter_code, "");
        assertEquals(v.getString(R.string.vc_invalid), press(v, R.id.btn_submit));
        host.run(500);
        // Neither user id was looked up by the backend.
        assertFalse(requested("get-byuserid/Bad" + phone) || requested("get-byuserid/a" + phone));
    }

    @Test
    public void backendErrorsShowTheScreensMessages() throws Exception {
        TestAccounts other = TestAccounts.register();
        String takenId = "t" + other.phone;
        // Gives the other account this id, so a new registration that picks it collides.
        other.userId(takenId);
        Activity w = welcome();
        number(w, other.phone);
        type(w, R.id.et_password, "not-the-password");
        // This time the password is checked by the backend, not by the screen.
        assertEquals(w.getString(R.string.password_incorrect), press(w, R.id.btn_login));

        String phone = TestAccounts.newPhone();
        number(w, phone);
        w.findViewById(R.id.btn_register_new).performClick();
        Activity v = until(RegisterVerificationCode.class, 10000);
        String code = TestAccounts.lastCode(phone);
        type(v, R.id.et_userId, takenId);
        type(v, R.id.register_confirm_enter_code, code);
        assertEquals(v.getString(R.string.userid_or_username_exists), press(v, R.id.btn_submit));
        type(v, R.id.et_userId, "f" + phone);
        // Picks a code that cannot match: "11111" when the sent code is "11111" becomes "22222",
        // and any other code becomes "11111".
        type(v, R.id.register_confirm_enter_code, code.equals("11111") ? "22222" : "11111");
        assertEquals(v.getString(R.string.vc_not_match), press(v, R.id.btn_submit));
        // A rejected code keeps the user on the verification screen.
        assertTrue(host.current instanceof RegisterVerificationCode);
    }

    /** A ready account whose number the backend no longer knows: the refused login wipes it and registration starts again. */
    @Test
    public void aReadyAccountTheBackendNoLongerKnowsIsWipedAndRegistersAgain() throws Exception {
        TestAccounts gone = new TestAccounts();
        gone.phone = TestAccounts.newPhone();
        gone.user = "u" + gone.phone;
        gone.key = gone.priKey = gone.pubKey = "made-up";
        // Installs a ready account whose phone was never registered and whose keys are invented.
        gone.install(app);
        newProcess();
        host.start(SplashSrceen.class);
        // SplashSrceen's login is refused, and the app clears "number" and "ready" and lands on
        // RegisterSetup.
        Activity setup = until(RegisterSetup.class, 30000);
        assertNull(Prefs.get(app).getString("number", null));
        assertFalse(Prefs.get(app).getBoolean("ready", false));
        assertEquals(setup.getString(R.string.phone_change_another_device), host.pressAlert(BUTTON_POSITIVE, 5000));
        until(RegisterWelcome.class, 5000);
    }

    /** The stored key no longer opens the XMPP account: the login query gives the current one, which is saved and logs in. */
    @Test
    public void aRefusedKeyIsRenewedThroughTheLoginQueryAndLogsIn() throws Exception {
        TestAccounts a = TestAccounts.register();
        String key = a.key;
        a.key = "stale";
        a.install(app);
        newProcess();
        host.start(SplashSrceen.class);
        // The stale key is refused, LoginHandler fetches the current key, stores it and logs in.
        loggedIn();
        assertEquals(key, Prefs.get(app).getString("key", null));
    }

    /** LoginHandler renews the key once per process; each test here stands for a new start of the app. */
    private static void newProcess() throws Exception {
        // "attemps" is a static int, so a value left by another test in this JVM would otherwise
        // carry over.
        Field f = LoginHandler.class.getDeclaredField("attemps");
        f.setAccessible(true);
        f.setInt(null, 0);
    }

    private Activity welcome() throws Exception {
        host.start(SplashSrceen.class);
        return until(RegisterWelcome.class, 15000);
    }

    private Activity forgot(String phone) throws Exception {
        Activity w = welcome();
        number(w, phone);
        w.findViewById(R.id.btn_forgot_your_password).performClick();
        return until(RegisterVerificationCode.class, 10000);
    }

    /** The tabs open and the service logs in with the account the screens made ready. */
    private void loggedIn() throws Exception {
        until(MyTabActivity.class, 30000);
        // After the tabs open, the service may take up to 20 s to log in; the host is run 200 ms
        // at a time.
        long end = System.currentTimeMillis() + 20000;
        while (!host.service.isLoggedIn() && System.currentTimeMillis() < end)
            host.run(200);
        assertTrue(host.service.isLoggedIn());
    }

    private Activity until(Class<? extends Activity> cls, long millis) throws Exception {
        Activity a = host.runUntil(cls, millis);
        // On a mismatch, host.describe() goes into the failure message.
        assertTrue(host.describe(), cls.isInstance(a));
        return a;
    }

    private void number(Activity w, String phone) {
        // The first two characters are the country code and the rest is the number: "84123456789"
        // becomes "84" and "123456789".
        type(w, R.id.register_code_country, phone.substring(0, 2));
        type(w, R.id.et_phone_no, phone.substring(2));
    }

    /**
     * Clicks the button and returns the text of the alert it raises after pressing that alert's
     * OK.
     */
    private String press(Activity a, int button) throws Exception {
        a.findViewById(button).performClick();
        return host.pressAlert(BUTTON_POSITIVE, 10000);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (1,1) and an ACTION_UP 50 ms later make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Whether the backend was asked for a path containing part (its access log). */
    private static boolean requested(String part) throws Exception {
        String dir = System.getenv().getOrDefault("THETACHAT_SERVERS_DIR", "/tmp/thetachat-servers");
        // Only lines holding a GET request are counted, so other log lines that mention the part
        // do not match.
        for (String l : Files.readAllLines(new File(dir, "backend/backend.log").toPath()))
            if (l.contains("\"GET ") && l.contains(part))
                return true;
        return false;
    }

    /** A GSM SMS-DELIVER PDU with the text in UCS-2, as a phone's radio hands it to Android. */
    private static byte[] pdu(String text) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // UTF-16BE uses two bytes per character, so "ab" gives a body of 4 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        p.write(0x00); // no service centre address
        p.write(0x04); // SMS-DELIVER, no more messages
        p.write(4);    // sender: 4 digits, international, "1234"
        p.write(0x91);
        p.write(0x21);
        p.write(0x43);
        p.write(0x00); // protocol identifier
        p.write(0x08); // UCS-2
        p.write(new byte[] { 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 }, 0, 7); // time stamp
        // The user data length is one byte holding the body's byte count, so the text must stay
        // short enough for that count to fit.
        p.write(body.length);
        p.write(body, 0, body.length);
        return p.toByteArray();
    }
}
