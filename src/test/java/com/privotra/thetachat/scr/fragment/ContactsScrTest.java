/*
 * Tests the contacts tab with the device address book filled by AddressBook, against real accounts
 * from TestAccounts: grouping and search, the contact info screen and its actions, blocking, and
 * adding a guest who wrote. Unlike the chat tests it drives AppHost itself: start registers an
 * account, syncs the address book, launches from the splash screen and waits for the login, and
 * each test then taps views and polls with its own until. Fragments are found by container id plus
 * tag and rows by the text of their name view, so the tests read what is on screen. Whether
 * messages did or did not arrive is checked in the stored history through got.
 */
package com.privotra.thetachat.scr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.privotra.thetachat.AddressBook;
import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.SecuredTalkDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.mgr.ContactManager;
import com.privotra.thetachat.scr.AddContact;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.SplashSrceen;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The contacts tab and blocking, with the device's address book filled. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScrTest {
    /**
     * The application context, used for the app's databases, preferences, strings and content
     * resolver.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Runs the app's activities; current is the activity on screen and started holds the intents
     * it launched.
     */
    private final AppHost host = new AppHost();

    /**
     * The condition is checked first, so one already true returns without running the app;
     * otherwise the host runs in 100 ms steps until it holds or the wall-clock limit passes, then
     * the test fails with the screen's description or a note that the app had not opened.
     */
    private void until(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            if (System.currentTimeMillis() >= end)
                fail("timed out; " + (host.current == null ? "before the app opened" : host.describe()));
            host.run(100);
        }
    }

    private boolean appUser(String phone) {
        // A contact counts as an app user only if it is stored and its isCCPing flag is set.
        Contact c = ContactDAO.getContactByPhoneNo(ctx, phone);
        return c != null && c.isCCPing();
    }

    /**
     * A ready account whose sync is on and whose address book was uploaded before its first login,
     * as registration does (so that the login subscribes to the given app users), starts from the
     * launcher; once its connection listens to chats, the contacts tab is opened.
     */
    private TestAccounts start(String... users) throws Exception {
        TestAccounts me = TestAccounts.register().install(ctx);
        Prefs.saveSync(Prefs.get(ctx), true);
        ContactManager.sys2Local(ctx, me.phone, true);
        // Waits up to 20 seconds for each given number to be stored as an app user before the app
        // is launched.
        for (String u : users)
            until(() -> appUser(u), 20000);
        // Copy-on-write because the listener may add a connection from another thread while the
        // poll below streams over the list.
        final List<Connection> made = new CopyOnWriteArrayList<Connection>();
        ConnectionCreationListener l = new ConnectionCreationListener() {
            public void connectionCreated(Connection c) {
                made.add(c);
            }
        };
        // Registered before the launch so that the connection the app makes is caught.
        Connection.addConnectionCreationListener(l);
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        // The user name is matched with the @ after it, so a longer user name that merely starts
        // the same way does not count.
        until(() -> made.stream().anyMatch(c -> c.getUser() != null && c.getUser().startsWith(me.user + "@")
                && !c.getChatManager().getChatListeners().isEmpty()), 20000);
        // Removed so that later connections are not collected.
        Connection.removeConnectionCreationListener(l);
        // Tab 0 is the contacts tab.
        tab(0);
        return me;
    }

    private void tab(int i) throws Exception {
        ((TabHost) host.current.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(i).performClick();
        host.run(300);
    }

    private View screen(String tag, int container) {
        Fragment f = ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentByTag(container + tag);
        // Null while the fragment is missing, not added or detached, so polls can test for the
        // screen without throwing.
        return f == null || !f.isAdded() || f.isDetached() ? null : f.getView();
    }

    private ListView contacts() {
        // Throws a NullPointerException if the contacts screen is not showing.
        return (ListView) screen(ContactsScr.TAG, R.id.tab_contacts_container).findViewById(android.R.id.list);
    }

    /** Taps the row showing the name, once it is there; the info screen opens. */
    private View open(String name) throws Exception {
        until(() -> row(name) >= 0, 10000);
        ListView list = contacts();
        int i = row(name);
        // The click passes the laid-out child for the adapter position, hence the subtraction of
        // the first visible position.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        // The info screen counts as open only once the name is in place and the number field
        // exists.
        until(() -> screen(InfoScr.TAG, R.id.tab_contacts_container) != null
                && name.equals(text(screen(InfoScr.TAG, R.id.tab_contacts_container), R.id.name_contact_info))
                && screen(InfoScr.TAG, R.id.tab_contacts_container).findViewById(R.id.mobile_to) != null, 5000);
        return screen(InfoScr.TAG, R.id.tab_contacts_container);
    }

    private void back() throws Exception {
        host.current.onBackPressed();
        host.run(300);
    }

    private int row(String name) {
        ListView list = contacts();
        // Only laid-out children are searched, so a name scrolled out of view gives -1.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString().trim()))
                return i + list.getFirstVisiblePosition();
        }
        return -1;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() {
        // The latest dialog shown, cast to AlertDialog; each call reads it afresh.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsSearchesRefreshesAndShowsAContactWithItsActions() throws Exception {
        AddressBook.install();
        TestAccounts fred = TestAccounts.register();
        String olgaNo = TestAccounts.newPhone(), fredHome = TestAccounts.newPhone();
        AddressBook.add(ctx, "Olga", "Other", olgaNo);
        // Fred's entry has two numbers: his app number with a leading plus, and a home number no
        // account uses.
        AddressBook.add(ctx, "Fred", "Friend", "+" + fred.phone, fredHome);
        // Fred logs in so that his presence can reach the app.
        XMPPConnection peer = fred.connect(fred.phone + "_1.0adr");
        start(fred.phone);

        // app users first (a person with one app user's number among them), then the others,
        // each under its title
        until(() -> host.describe().contains("\"Theta Chat users\""), 5000);
        String shown = host.describe();
        // Titles and names are compared by their position in the screen description, which is also
        // the assertion message, so a failure prints it.
        int users = shown.indexOf("\"Theta Chat users\""), others = shown.indexOf("\"Other contacts\"");
        assertTrue(shown, users >= 0 && users < shown.indexOf("\"Fred Friend\"")
                && shown.indexOf("\"Fred Friend\"") < others && others < shown.indexOf("\"Olga Other\""));

        // search by name, then by number
        EditText search = (EditText) screen(ContactsScr.TAG, R.id.tab_contacts_container).findViewById(R.id.search);
        search.setText("olg");
        until(() -> row("Olga Other") >= 0 && row("Fred Friend") < 0, 5000);
        // Searching by the number without its first three characters must still find Fred.
        search.setText(fred.phone.substring(3));
        until(() -> row("Fred Friend") >= 0 && row("Olga Other") < 0, 5000);
        search.setText("");

        // Fred takes a user ID and a status; a pull on the list asks the server again
        fred.userId("fred" + fred.user);
        // Away, with a status text and priority 0; the info screen must later show the text.
        peer.sendPacket(new Presence(Presence.Type.available, "At the gym", 0, Presence.Mode.away));
        ListView list = contacts();
        // A drag at x 50 from y 10 down to y 400, 390 pixels, is the pull that asks the server
        // again.
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
        // The pull counts as done once the stored contact holds Fred's new user ID.
        until(() -> ("fred" + fred.user).equals(ContactDAO.getContactByPhoneNo(ctx, fred.phone).getUserId()), 10000);

        View info = open("Fred Friend");
        assertEquals("Fred Friend", text(info, R.id.name_contact_info));
        // The first number field shows Fred's number without the plus it was stored with; the home
        // number appears in a second mobile_to field.
        assertEquals(fred.phone, text(info, R.id.mobile_to));
        assertTrue(host.describe().contains("mobile_to \"" + fredHome + "\""));
        assertEquals("fred" + fred.user, text(info, R.id.userId));
        until(() -> text(info, R.id.status).contains("At the gym"), 10000);
        // An app user's main button reads new_message, while a non-user's reads invite_contact and
        // a guest's add_contact, as checked below.
        assertEquals(ctx.getString(R.string.new_message), text(info, R.id.btn_msg_to));

        // Message opens the chat in the chats tab
        info.findViewById(R.id.btn_msg_to).performClick();
        until(() -> screen(ChatScr.TAG, R.id.tab_chats_container) != null, 5000);

        // Secure: a new secured chat with a title and a password
        tab(0);
        info.findViewById(R.id.btn_msg_secure_to).performClick();
        host.run(300);
        // The first dialog is confirmed, then the options dialog with the title and password
        // fields is awaited.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> dialog().findViewById(R.id.et_title) != null, 10000);
        AlertDialog options = dialog();
        ((EditText) options.findViewById(R.id.et_title)).setText("Plans");
        ((EditText) options.findViewById(R.id.et_password)).setText("s3cret");
        ((EditText) options.findViewById(R.id.et_passconfirm)).setText("s3cret");
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The secured talk is looked up by Fred's user and must hold the title given.
        until(() -> SecuredTalkDAO.getActiveTalkByUser(ctx, fred.user) != null, 15000);
        assertEquals("Plans", SecuredTalkDAO.getActiveTalkByUser(ctx, fred.user).title);

        // Invite: an SMS to a contact who does not use the app, with the app's text
        tab(0);
        // Back from the info screen to the list.
        back();
        View olga = open("Olga Other");
        assertEquals(ctx.getString(R.string.invite_contact), text(olga, R.id.btn_msg_to));
        olga.findViewById(R.id.btn_msg_to).performClick();
        host.run(300);
        // The SMS intent is the last one the host recorded as started.
        Intent sms = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + olgaNo, sms.getDataString());
        assertEquals(ctx.getString(R.string.sms_body), sms.getStringExtra("sms_body"));
    }

    private boolean got(TestAccounts from, String body) {
        // Looks in the talk whose target is the sender's JID; no such talk means nothing was
        // stored.
        TalkLine talk = TalkDAO.getTalkByTarget(ctx, from.jid());
        if (talk != null)
            for (MsgInfo m : HistoryDAO.getChatByTalkId(ctx, talk.id, 0, 50))
                if (body.equals(m.msgBody))
                    return true;
        return false;
    }

    private void say(XMPPConnection from, TestAccounts to, String body) {
        Message m = new Message(to.jid(), Message.Type.chat);
        m.setBody(body);
        from.sendPacket(m);
    }

    @Test
    public void blockKeepsAContactsMessagesOutUntilUnblockAndASecondContactIsBlockedToo() throws Exception {
        AddressBook.install();
        TestAccounts ann = TestAccounts.register(), bob = TestAccounts.register(), cat = TestAccounts.register();
        AddressBook.add(ctx, "Ann", "A", ann.phone);
        // Duo's entry carries two numbers, Bob's and Cat's, to test blocking a person with several
        // accounts.
        AddressBook.add(ctx, "Duo", "D", bob.phone, cat.phone);
        // Cat never logs in; only Ann and Bob send messages.
        XMPPConnection a = ann.connect(ann.phone + "_1.0adr"), b = bob.connect(bob.phone + "_1.0adr");
        TestAccounts me = start(ann.phone, bob.phone, cat.phone);

        View info = open("Ann A");
        View block = info.findViewById(R.id.btn_block), unblock = info.findViewById(R.id.btn_unblock);
        // Block and Unblock are always enabled as opposites.
        assertTrue(block.isEnabled() && !unblock.isEnabled());
        block.performClick();
        // The block shows on the service at once, with no waiting.
        assertTrue(host.service.isBlocked(ann.jid()));
        assertTrue(!block.isEnabled() && unblock.isEnabled());
        // Sent while blocked; the end of the test checks that it was never stored.
        say(a, me, "while blocked");

        // a person with two numbers: the first Block asks which, the second takes the one left
        back();
        View duo = open("Duo D");
        duo.findViewById(R.id.btn_block).performClick();
        AlertDialog which = dialog();
        assertEquals(2, which.getListView().getCount());
        // Item 0 is Bob's number, the first one added.
        shadowOf(which).clickOnItem(0);
        assertTrue(host.service.isBlocked(bob.jid()) && !host.service.isBlocked(cat.jid()));
        duo.findViewById(R.id.btn_block).performClick();
        // No new dialog opens: with one number left, Block blocks Cat directly, and with every
        // number blocked the button is then disabled.
        assertTrue(dialog() == which && host.service.isBlocked(cat.jid()));
        assertFalse(duo.findViewById(R.id.btn_block).isEnabled());
        say(b, me, "bob blocked");

        back();
        info = open("Ann A");
        info.findViewById(R.id.btn_unblock).performClick();
        // Unblocking Ann leaves Cat blocked.
        assertTrue(!host.service.isBlocked(ann.jid()) && host.service.isBlocked(cat.jid()));
        assertTrue(info.findViewById(R.id.btn_block).isEnabled());
        say(a, me, "after unblock");
        // The wait for the later message comes first, so the checks for the blocked messages run
        // only after it has arrived.
        until(() -> got(ann, "after unblock"), 10000);
        assertFalse(got(ann, "while blocked"));
        assertFalse(got(bob, "bob blocked"));
    }

    @Test
    public void aGuestWhoWroteIsAddedAsAContact() throws Exception {
        AddressBook.install();
        TestAccounts sam = TestAccounts.register();
        XMPPConnection s = sam.connect(sam.phone + "_1.0adr");
        // No app users to wait for, since Sam is not in the address book.
        TestAccounts me = start();
        // A message from someone not in the address book still makes a talk in the chat list.
        say(s, me, "hi, it is Sam");

        // the chat list: a long press on the talk, then "View contact info"
        tab(1);
        ListView chats = (ListView) screen(ChatListScr.TAG, R.id.tab_chats_container).findViewById(android.R.id.list);
        until(() -> chats.getCount() > 0, 10000);
        // The long press goes straight to the list's listener, on the first row.
        chats.getOnItemLongClickListener().onItemLongClick(chats, chats.getChildAt(0), 0, 0);
        shadowOf(dialog()).clickOnItem(0);
        until(() -> screen(InfoScr.TAG, R.id.tab_contacts_container) != null, 5000);
        View info = screen(InfoScr.TAG, R.id.tab_contacts_container);
        // For a guest the main button offers add_contact.
        assertEquals(ctx.getString(R.string.add_contact), text(info, R.id.btn_msg_to));

        info.findViewById(R.id.btn_msg_to).performClick();
        host.runUntil(AddContact.class, 5000);
        // The add screen opens with Sam's number already filled in.
        assertEquals(sam.phone, ((EditText) host.current.findViewById(R.id.et_phone_no)).getText().toString());
        ((EditText) host.current.findViewById(R.id.et_first_name)).setText("Sam");
        host.current.findViewById(R.id.btn_done).performClick();
        host.runUntil(MyTabActivity.class, 10000);
        // Back in the tabs, the same info view updates: the button becomes new_message and the
        // name becomes the one entered.
        until(() -> ctx.getString(R.string.new_message).equals(text(info, R.id.btn_msg_to)), 10000);
        assertEquals("Sam", text(info, R.id.name_contact_info).trim());

        // in the address book, and among the app users after the address book's own sync
        try (Cursor c = ctx.getContentResolver().query(Phone.CONTENT_URI, null, Phone.NUMBER + "=?", new String[] { sam.phone }, null)) {
            assertEquals(1, c.getCount());
        }
        back();
        until(() -> row("Sam") >= 0, 5000);
        // The new contact shows in the list and is stored as an app user.
        assertTrue(appUser(sam.phone));
    }
}
