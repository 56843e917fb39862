/*
 * Drives the More tab end to end under Robolectric against running chat and HTTP backends. Each
 * test registers a fresh account, installs it, starts the app at the splash screen through
 * AppHost, waits for login and switches to the More tab. Helpers find tab screens by a fragment
 * tag, pump the host loop with time budgets and read the newest alert dialog. Each test then works
 * a screen such as presence, profile, settings, password, logout or the share link. It checks the
 * results on a peer's XMPP connection, in shared prefs, in server replies, in the backend log and
 * in posted notifications.
 */
package com.privotra.thetachat.scr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.RegisterWelcome;
import com.privotra.thetachat.scr.SplashSrceen;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.widget.TabFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The More tab's jobs, driven through MoreScr and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreScrTest {
    /**
     * Holds the running activity in current and the chat service in service; JUnit builds a new
     * test instance per test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by startOnMoreTab to the installed account; contactOnline and the tests read its jid,
     * phone and user, so it is null until that call.
     */
    private TestAccounts me;

    /** A ready account started from the launcher, logged in, on the More tab. */
    private MoreScr startOnMoreTab(TestAccounts account) throws Exception {
        // A new process: nothing left of an earlier test's screens (the test JVM keeps statics).
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        // With the static instance nulled, the next LocalBroadcastManager.getInstance builds a new
        // manager, so receivers an earlier test registered never get this test's broadcasts.
        lbm.set(null, null);
        // The account is installed before host.start, so the splash screen already sees it on its
        // first run.
        me = account.install(RuntimeEnvironment.getApplication());
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        // Login is awaited on its own because the service can still be null when the tab activity
        // appears; the null check comes first so isLoggedIn is never called on null.
        waitFor(() -> host.service != null && host.service.isLoggedIn(), 20000);
        tabs().changeTab(MoreTab.TAG);
        // Gives the tab switch's fragment work time to finish, so more() finds the attached
        // MoreScr instead of null.
        host.run(300);
        return more();
    }

    private MyTabActivity tabs() {
        return (MyTabActivity) host.current;
    }

    private MoreScr more() {
        return screen(MoreScr.class, R.id.tab_more_container);
    }

    private <T extends TabFragment> T screen(Class<T> cls, int container) {
        // The tag is the container id followed by the class simple name, e.g.
        // R.id.tab_more_container then "MoreScr"; when no such fragment is attached,
        // findFragmentByTag gives null and cast passes it through.
        return cls.cast(tabs().getSupportFragmentManager().findFragmentByTag(container + cls.getSimpleName()));
    }

    private void waitFor(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Checks cond, pumps the host for 100 ms and checks again, until cond holds or ms has
        // passed.
        while (!cond.call() && System.currentTimeMillis() < end)
            host.run(100);
        // Calls cond once more, so a condition that turned true on the last pump still passes; a
        // failure reports host.describe().
        assertTrue(host.describe(), cond.call());
    }

    private void click(TabFragment f, int id) throws Exception {
        f.getView().findViewById(id).performClick();
        // Lets click handlers and the work they post run before the next step reads the screen.
        host.run(200);
    }

    /**
     * Sets the text without pumping the loop; the next click or wait runs the code that reads it.
     */
    private static void type(TabFragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    private static String text(TabFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // This is the newest alert Robolectric recorded, which may already be closed or be a
        // progress dialog, so callers check isShowing and type.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the alert on top (not a progress dialog) once it shows; closes it. */
    private String alert() throws Exception {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise a spinner
        // shown during a request would be read as the answer.
        waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog), 10000);
        // String.valueOf turns a null message into the text "null", so a missing message fails the
        // caller's assertEquals instead of throwing.
        String msg = String.valueOf(shadowOf(dialog()).getMessage());
        // Dismissing it lets a later alert() wait for the next dialog rather than return this one
        // again.
        dialog().dismiss();
        return msg;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private SharedPreferences prefs() {
        return Prefs.get(RuntimeEnvironment.getApplication());
    }

    private static String backendLog() throws Exception {
        // The server directory comes from the environment with a fixed fallback; the whole log is
        // read again on every call, so each waitFor poll sees new lines.
        String dir = System.getenv().getOrDefault("THETACHAT_SERVERS_DIR", "/tmp/thetachat-servers");
        return new String(Files.readAllBytes(new File(dir, "backend/backend.log").toPath()));
    }

    /** The user leaves the app for a while and comes back to the same screen. */
    private void toBackgroundAndBack() throws Exception {
        Instrumentation i = new Instrumentation();
        // Walks the activity through pause and stop, then restart, start and resume, as a real
        // trip to the background would.
        i.callActivityOnPause(tabs());
        i.callActivityOnStop(tabs());
        host.run(200);
        i.callActivityOnRestart(tabs());
        i.callActivityOnStart(tabs());
        i.callActivityOnResume(tabs());
        // The 2000 ms run lets work posted during resume finish before the test goes on.
        host.run(2000);
    }

    private XMPPConnection contactOnline(TestAccounts other) throws Exception {
        XMPPConnection peer = other.connect("test");
        // Subscription goes both ways: our service asks for the other's presence and the peer asks
        // for ours, which the peer's roster needs before it can show us as available.
        host.service.subscribe(other.jid());
        Presence sub = new Presence(Presence.Type.subscribe);
        sub.setTo(me.jid());
        peer.sendPacket(sub);
        // Returns only once the peer sees us online; the open connection is handed back so the
        // test can send more packets on it.
        waitFor(() -> peer.getRoster().getPresence(me.jid()).isAvailable(), 10000);
        return peer;
    }

    @Test
    public void presenceIsSeenByContactsAndTheirsShowsInChatListAndContactInfo() throws Exception {
        MoreScr more = startOnMoreTab(TestAccounts.register());
        TestAccounts other = TestAccounts.register();
        XMPPConnection peer = contactOnline(other);

        // The status text and the do-not-disturb box are set on the presence screen; done must
        // send both, which the peer's roster then shows.
        click(more, R.id.user_presence);
        PresenceScr presence = screen(PresenceScr.class, R.id.tab_more_container);
        type(presence, R.id.et_status, "At lunch");
        click(presence, R.id.cb_dnd);
        click(presence, R.id.btn_done);
        waitFor(() -> peer.getRoster().getPresence(me.jid()).getMode() == Presence.Mode.dnd, 10000);
        assertEquals("At lunch", peer.getRoster().getPresence(me.jid()).getStatus());
        // The More tab shows the mode's label and the status once the presence screen has closed.
        assertEquals(str(R.string.mode_dnd), text(more(), R.id.text_presence));
        assertEquals("At lunch", text(more(), R.id.user_status));
        // The server records a last-seen time above zero for this user after the presence change.
        JSONObject last = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.GetLastPresenceOfUser, me.user)));
        assertTrue(last.toString(), last.getLong("lastseen") > 0);

        // A message arrives first so the Chats tab has a row for the peer; the away presence with
        // status "Out" and priority 1 follows it.
        Message hello = new Message(me.jid(), Message.Type.chat);
        hello.setBody("hi");
        peer.sendPacket(hello);
        peer.sendPacket(new Presence(Presence.Type.available, "Out", 1, Presence.Mode.away));
        waitFor(() -> host.service.getPresence(other.jid()).getMode() == Presence.Mode.away, 10000);
        tabs().changeTab(ChatsTab.TAG);
        host.run(300);
        ListView list = (ListView) screen(ChatListScr.class, R.id.tab_chats_container).getView().findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1, 5000);
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.name);
        // While the peer's presence is away the row's name is green; once the peer goes
        // unavailable it turns white.
        assertEquals(Color.GREEN, name.getCurrentTextColor());

        Contact c = new Contact();
        c.setPhoneNo(other.phone);
        c.setUsername(other.user);
        c.setCCPing(true);
        // The peer is stored as a local contact flagged with setCCPing, and the first item of the
        // row's long-press menu opens InfoScr in the contacts container.
        ContactDAO.addContact(host.service, me.phone, c);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(dialog()).clickOnItem(0);
        host.run(500);
        InfoScr info = screen(InfoScr.class, R.id.tab_contacts_container);
        // The info screen shows the status with a leading space, " Out".
        waitFor(() -> " Out".equals(text(info, R.id.status)), 5000);

        peer.sendPacket(new Presence(Presence.Type.unavailable));
        // An unavailable presence shows as the offline string on the info screen.
        waitFor(() -> str(R.string.offline).equals(text(info, R.id.status)), 10000);
        assertEquals(Color.WHITE, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getCurrentTextColor());
    }

    @Test
    public void presenceAndProfileScreensStillHearTheConnectionAfterABackgroundTrip() throws Exception {
        click(startOnMoreTab(TestAccounts.register()), R.id.user_presence);
        PresenceScr presence = screen(PresenceScr.class, R.id.tab_more_container);
        toBackgroundAndBack();
        // sendBroadcastSync delivers before it returns, so the lost connection is already known
        // when done is pressed, provided the screen's receiver still works after the background
        // trip.
        LocalBroadcastManager.getInstance(tabs()).sendBroadcastSync(new Intent("ccping.lost_connection"));
        presence.getView().findViewById(R.id.btn_done).performClick();
        assertEquals(str(R.string.connect_server_fail), alert());
        // Cancel closes the presence screen, so the next click lands on the More tab again.
        click(presence, R.id.btn_cancel);

        click(more(), R.id.user_name);
        VCardScr vcard = screen(VCardScr.class, R.id.tab_more_container);
        toBackgroundAndBack();
        type(vcard, R.id.et_first_name, "Ann");
        type(vcard, R.id.et_last_name, "Lee");
        // The connect_fail broadcast must also block the profile save with the same alert.
        LocalBroadcastManager.getInstance(tabs()).sendBroadcastSync(new Intent("ccping.connect_fail"));
        vcard.getView().findViewById(R.id.btn_done).performClick();
        assertEquals(str(R.string.connect_server_fail), alert());
    }

    @Test
    public void profileSetsUserIdOnceInvitationCodeAndName() throws Exception {
        click(startOnMoreTab(TestAccounts.register()), R.id.user_name);
        VCardScr vcard = screen(VCardScr.class, R.id.tab_more_container);
        // Built from the account's phone, so the user id differs between runs.
        String userId = "tc(" + me.phone + ")";
        type(vcard, R.id.et_user_id, userId);
        type(vcard, R.id.et_invitation_code, "friend-7");
        type(vcard, R.id.et_first_name, "Ann");
        type(vcard, R.id.et_last_name, "Lee");
        vcard.getView().findViewById(R.id.btn_done).performClick();
        // the code is taken: the field holds the placeholder until the name is saved and the screen closes
        long end = System.currentTimeMillis() + 10000;
        // Uses only main-looper idles and 5 ms sleeps rather than host.run, and stops as soon as
        // user_id is stored, so the invitation field can still be read before the screen closes.
        while (!userId.equals(prefs().getString("user_id", null)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(userId, prefs().getString("user_id", null));
        assertEquals("***", text(vcard, R.id.et_invitation_code));
        // The screen has closed once its fragment is detached and getActivity returns null.
        waitFor(() -> vcard.getActivity() == null, 10000);

        JSONObject info = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.UserInfo, me.phone)));
        assertEquals(userId, info.getString("userid"));
        // The server reports the user id and an invitation code of "1" for this phone.
        assertEquals("1", info.getString("hasinvitecode"));
        // A second connection with its own resource loads the vCard, so the names are read back
        // from the server and not from app state.
        XMPPConnection probe = me.connect("probe");
        VCard card = new VCard();
        card.load(probe, me.jid());
        assertEquals("Ann", card.getFirstName());
        assertEquals("Lee", card.getLastName());

        click(more(), R.id.user_name);
        VCardScr again = screen(VCardScr.class, R.id.tab_more_container);
        host.run(500);
        // On reopening, the user id field is disabled and shows the saved id; the invitation field
        // still shows the placeholder.
        assertFalse(again.getView().findViewById(R.id.et_user_id).isEnabled());
        assertEquals(userId, text(again, R.id.et_user_id));
        assertEquals("***", text(again, R.id.et_invitation_code));
        type(again, R.id.et_last_name, "Li");
        click(again, R.id.btn_done);
        waitFor(() -> again.getActivity() == null, 10000);
        card.load(probe, me.jid());
        // Saving only a new last name updates the vCard.
        assertEquals("Li", card.getLastName());
        // The backend log holds no updateinvitecode request for this jid, in URL-encoded or raw
        // form.
        assertFalse(backendLog().contains("/account/updateinvitecode/" + URLEncoder.encode(me.jid(), "UTF-8")));
        assertFalse(backendLog().contains("/account/updateinvitecode/" + me.jid()));
    }

    @Test
    public void profileRefusesMissingNamesABadUserIdAndOneTaken() throws Exception {
        click(startOnMoreTab(TestAccounts.register()), R.id.user_name);
        VCardScr vcard = screen(VCardScr.class, R.id.tab_more_container);
        type(vcard, R.id.et_first_name, "Ann");
        // A first name with no last name stops the save with the fill-details alert.
        click(vcard, R.id.btn_done);
        assertEquals(str(R.string.please_fill_your_details), alert());

        type(vcard, R.id.et_last_name, "Lee");
        // An id with a space fails the id rule and shows the note about user ids.
        type(vcard, R.id.et_user_id, "Not Valid");
        click(vcard, R.id.btn_done);
        assertEquals(str(R.string.note_for_user_id), alert());

        // Another fresh account's user name counts as taken.
        type(vcard, R.id.et_user_id, TestAccounts.register().user);
        click(vcard, R.id.btn_done);
        assertEquals(str(R.string.userid_or_username_exists), alert());
        // None of the refused saves stored a user id.
        assertEquals("", prefs().getString("user_id", ""));
    }

    @Test
    public void settingsKeepTheirValuesAndTakeEffect() throws Exception {
        MoreScr more = startOnMoreTab(TestAccounts.register());
        TestAccounts other = TestAccounts.register();
        CheckBox sync = (CheckBox) more.getView().findViewById(R.id.settings_syzn);
        // Contact sync starts off for a new account.
        assertFalse(sync.isChecked());
        Contact c = new Contact();
        c.setPhoneNo(other.phone);
        c.setName("Bo");
        // A contact with only phone and name is listed by getPhoneNumberNotCCPing until sync has
        // run.
        ContactDAO.addContact(host.service, me.phone, c);
        click(more, R.id.settings_syzn);
        click(more, R.id.settings_sound);
        click(more, R.id.settings_vibrant);
        // Turning sync on must empty that list within 10 s; sound and vibration are switched off
        // by the two clicks before the wait.
        waitFor(() -> ContactDAO.getPhoneNumberNotCCPing(host.service, me.phone).isEmpty(), 10000);

        click(more, R.id.time_auto_lock_secure);
        shadowOf(dialog()).clickOnItem(2);
        host.run(200);
        // Choosing item 2 of the auto-lock list stores the int 2 under
        // option_time_auto_lock_secure_chat.
        assertEquals(2, prefs().getInt("option_time_auto_lock_secure_chat", 0));

        click(more, R.id.about);
        AboutScr about = screen(AboutScr.class, R.id.tab_more_container);
        assertEquals(str(R.string.version_name) + " 0.3.5", text(about, R.id.version_name));
        assertEquals(str(R.string.version_code) + " 35", text(about, R.id.version_code));
        // Back pops the about screen; more() is looked up again because the More fragment may be a
        // new instance.
        tabs().onBackPressed();
        host.run(300);
        more = more();
        assertTrue(((CheckBox) more.getView().findViewById(R.id.settings_syzn)).isChecked());
        assertFalse(((CheckBox) more.getView().findViewById(R.id.settings_sound)).isChecked());
        assertFalse(((CheckBox) more.getView().findViewById(R.id.settings_vibrant)).isChecked());
        // The auto-lock row shows the label for option 2, and each checkbox keeps its state.
        assertEquals(str(R.string.time_option_2), text(more, R.id.time_auto_lock_secure));

        Message m = new Message(me.jid(), Message.Type.chat);
        m.setBody("ping");
        other.connect("test").sendPacket(m);
        NotificationManager nm = (NotificationManager) tabs().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // With sound and vibration off, the posted notification has neither a sound nor a vibrate
        // pattern.
        assertNull(n.sound);
        assertNull(n.vibrate);

        click(more, R.id.contact_us);
        // Item 1 of the contact menu starts a chooser whose wrapped intent is a SENDTO with a
        // mailto URI.
        shadowOf(dialog()).clickOnItem(1);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:bugs@support.example", mail.getDataString());
    }

    @Test
    public void changePasswordWithTheCurrentOneAndTheNewOneLogsIn() throws Exception {
        TestAccounts account = TestAccounts.register();
        // The test treats the last code sent to this phone as the account's current password.
        String current = TestAccounts.lastCode(account.phone);
        click(startOnMoreTab(account), R.id.change_password);
        ChangePassword change = screen(ChangePassword.class, R.id.tab_more_container);
        // Both the current password and the confirmation are wrong here; the mismatch alert comes
        // first, so the confirmation is checked before the current password.
        type(change, R.id.et_current_password, current + "9");
        type(change, R.id.et_new_password, "n3w-pass");
        type(change, R.id.et_confirm_new_password, "n3w-pas");
        click(change, R.id.btn_done);
        assertEquals(str(R.string.confirm_pass_not_match), alert());
        type(change, R.id.et_confirm_new_password, "n3w-pass");
        click(change, R.id.btn_done);
        assertEquals(str(R.string.current_password_not_correct), alert());

        type(change, R.id.et_current_password, current);
        click(change, R.id.btn_done);
        // The success dialog is read in place and not through alert(), because its positive button
        // must still be clicked.
        waitFor(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing(), 10000);
        assertEquals(str(R.string.change_password_success), String.valueOf(shadowOf(dialog()).getMessage()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertTrue(more().isVisible());
        // The key pref holds the SHA-1 of the new password; me.key is updated so connect logs in
        // with it.
        assertEquals(CryptoUtils.toSHA1("n3w-pass"), prefs().getString("key", null));
        me.key = CryptoUtils.toSHA1("n3w-pass");
        assertTrue(me.connect("check").isAuthenticated());
    }

    @Test
    public void anAccountWithoutPasswordCreatesOneWithACode() throws Exception {
        // The account is built by hand: register request, confirm with the texted code and the
        // URL-encoded public key, then a login whose token is decrypted with the private key, so
        // no password is ever set.
        TestAccounts account = new TestAccounts();
        account.phone = TestAccounts.newPhone();
        CryptoUtils.Keys keys = CryptoUtils.createKeys();
        account.priKey = keys.pri;
        account.pubKey = URLEncoder.encode(keys.pub, "UTF-8");
        JSONObject req = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.RequestRegister, account.phone, "en")));
        account.user = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.ConfirmRegister,
                req.get("reqId"), "test-device", TestAccounts.lastCode(account.phone), account.pubKey))).getString("username");
        JSONObject login = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.LoginQuery, account.phone, account.pubKey)));
        account.key = CryptoUtils.decrypt(account.priKey, login.getString("token"));

        click(startOnMoreTab(account), R.id.change_password);
        ChangePassword change = screen(ChangePassword.class, R.id.tab_more_container);
        // Any current password will do, since the account has none.
        type(change, R.id.et_current_password, "anything");
        type(change, R.id.et_new_password, "made-1");
        type(change, R.id.et_confirm_new_password, "made-1");
        click(change, R.id.btn_done);
        waitFor(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing(), 10000);
        // The app asks whether to create a password, and the positive button opens the
        // verification-code step.
        assertEquals(str(R.string.pass_not_created_do_you_want_to_create_password), String.valueOf(shadowOf(dialog()).getMessage()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> change.getView().findViewById(R.id.btn_create).isShown(), 10000);
        // The newest code sent to the phone is entered as the verification code.
        type(change, R.id.et_verification_code, TestAccounts.lastCode(account.phone));
        click(change, R.id.btn_create);
        assertEquals(str(R.string.change_password_success), alert());
        account.key = CryptoUtils.toSHA1("made-1");
        // A created password is stored as its SHA-1 under key, the same as a changed one.
        assertEquals(account.key, prefs().getString("key", null));
        assertTrue(account.connect("check").isAuthenticated());
    }

    @Test
    public void logOutWipesTheAccountAndTheNextStartRegisters() throws Exception {
        MoreScr more = startOnMoreTab(TestAccounts.register());
        Message m = new Message(me.jid(), Message.Type.chat);
        m.setBody("keep?");
        TestAccounts other = TestAccounts.register();
        other.connect("test").sendPacket(m);
        // A stored talk and a registered device token exist before logout, so the wipe and the
        // token removal can be checked.
        waitFor(() -> TalkDAO.getTalkByTarget(host.service, other.jid()) != null, 10000);
        waitFor(() -> backendLog().contains("/account/update-devicetoken/" + me.phone), 10000);

        click(more, R.id.logout);
        // Logout asks first; the positive button confirms.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(RegisterWelcome.class, 10000);
        assertTrue(host.describe(), host.current instanceof RegisterWelcome);
        assertNull(host.service);
        assertFalse(prefs().getBoolean("ready", false));
        assertNull(prefs().getString("number", null));
        // After logout the service is gone, the ready flag and number are cleared, and the peer's
        // talk is deleted.
        assertNull(TalkDAO.getTalkByTarget(RuntimeEnvironment.getApplication(), other.jid()));
        waitFor(() -> backendLog().contains("/account/delete-devicetoken/" + me.phone), 10000);

        AppHost next = new AppHost();
        // A new host started at the splash screen lands on RegisterWelcome, because no ready
        // account is left.
        next.start(SplashSrceen.class);
        assertTrue(next.describe(), next.runUntil(RegisterWelcome.class, 15000) instanceof RegisterWelcome);
    }

    @Test
    public void twitterIsLinkedTweetsThroughTheShareIntentAndIsUnlinked() throws Exception {
        MoreScr more = startOnMoreTab(TestAccounts.register());
        click(more, R.id.link_twitter);
        // Switching away and back makes the button show the unlink label.
        tabs().changeTab(ChatsTab.TAG);
        tabs().changeTab(MoreTab.TAG);
        host.run(300);
        assertEquals(str(R.string.unlink_twitter), text(more, R.id.link_twitter));

        click(more, R.id.link_twitter);
        ((EditText) dialog().findViewById(R.id.et_status)).setText("Theta Chat here");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Theta Chat here", share.getStringExtra(Intent.EXTRA_TEXT));

        click(more, R.id.link_twitter);
        // The negative button unlinks, and after the tab round trip the link label is back.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tabs().changeTab(ChatsTab.TAG);
        tabs().changeTab(MoreTab.TAG);
        host.run(300);
        assertEquals(str(R.string.link_twitter), text(more, R.id.link_twitter));
    }
}
