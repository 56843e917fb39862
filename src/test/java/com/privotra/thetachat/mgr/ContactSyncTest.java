/*
 * Checks contact sync with the app running under Robolectric and a server reached through
 * TestAccounts. Accounts are registered with TestAccounts, address-book entries are written with
 * AddressBook, and the app is launched through AppHost. Results are read back from ContactDAO and
 * GuestDAO. Most checks are polls: until() runs the host's loopers in 100 ms steps between checks,
 * because uploads, server notices and lookups finish some time after the step that starts them.
 */
package com.privotra.thetachat.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.CheckBox;

import com.privotra.thetachat.AddressBook;
import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.GuestDAO;
import com.privotra.thetachat.scr.AddContactByUserId;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.RegisterSyncContact;
import com.privotra.thetachat.scr.SplashSrceen;
import com.privotra.thetachat.util.Mode;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contact sync: the address book uploaded and followed, app users marked, joiners and guests resolved. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    /**
     * The Robolectric application context, passed to the DAOs, the preferences and the
     * address-book calls.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test gets its own host.
     */
    private final AppHost host = new AppHost();

    /**
     * The condition is checked first, so one that already holds returns without running the host.
     * The deadline is wall-clock time, while each round runs the host for 100 ms. On timeout, the
     * failure message carries the host's description.
     */
    private void until(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue("timed out; " + host.describe(), System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /**
     * Looks the contact up by the exact phone string given, and returns null until sync has stored
     * it.
     */
    private Contact contact(String phone) {
        return ContactDAO.getContactByPhoneNo(ctx, phone);
    }

    /**
     * A number that is not stored yet counts as not an app user, rather than failing.
     */
    private boolean appUser(String phone) {
        return contact(phone) != null && contact(phone).isCCPing();
    }

    /** A ready account starts from the launcher, with sync on or off; returns once its connection listens to chats. */
    private TestAccounts start(boolean sync) throws Exception {
        // The account is installed into the app and the sync flag is saved into its preferences
        // before the launch, so both are in place when the launcher runs.
        TestAccounts me = TestAccounts.register().install(ctx);
        Prefs.saveSync(Prefs.get(ctx), sync);
        // Connections are announced on the app's threads while the test thread streams over the
        // list, hence a copy-on-write list.
        final List<Connection> made = new CopyOnWriteArrayList<Connection>();
        ConnectionCreationListener l = new ConnectionCreationListener() {
            public void connectionCreated(Connection c) {
                made.add(c);
            }
        };
        // The listener is registered on Connection itself, so it sees every connection created
        // until it is removed.
        Connection.addConnectionCreationListener(l);
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        // Reaching MyTabActivity is not enough: this waits for a connection whose user begins with
        // this account's user and '@', and which already has a chat listener.
        until(() -> made.stream().anyMatch(c -> c.getUser() != null && c.getUser().startsWith(me.user + "@")
                && !c.getChatManager().getChatListeners().isEmpty()), 20000);
        // Removed so the static listener does not keep collecting connections after this call
        // returns.
        Connection.removeConnectionCreationListener(l);
        return me;
    }

    @Test
    public void theAddressBookIsUploadedAtSignInAndFollowedAndItsAppUsersAndJoinersAreMarked() throws Exception {
        AddressBook.install();
        TestAccounts fred = TestAccounts.register();
        // Fred's user ID is set on the server before the app signs in, so the chat list fetched
        // later can bring it.
        fred.userId("fred" + fred.user);
        // Olga and Lena are not registered at this point, so neither may be marked. Leo's number
        // is stored in local form.
        String olgaNo = TestAccounts.newPhone(), lenaNo = TestAccounts.newPhone(), leoNo = TestAccounts.newPhone();
        AddressBook.add(ctx, "Fred", "Friend", "+" + fred.phone);
        AddressBook.add(ctx, "Olga", "Other", olgaNo);
        AddressBook.add(ctx, "Lena", "Later", lenaNo);
        // Leo is stored as '0' plus his number from the third character on; for a number 4912345
        // this gives 012345.
        AddressBook.add(ctx, "Leo", "Local", "0" + leoNo.substring(2));

        // the last registration screen, as the screens before it leave the account
        TestAccounts me = TestAccounts.register();
        // Writes what the earlier registration screens would leave, so RegisterSyncContact can be
        // launched directly as the last step.
        Prefs.get(ctx).edit().putString("host", Mode.SERVER).putString("number", me.phone).putString("user", me.user)
                .putString("pri_key", me.priKey).putString("pub_key", me.pubKey).commit();
        RegisterSyncContact sync = (RegisterSyncContact) host.launch(RegisterSyncContact.class,
                new Intent(ctx, RegisterSyncContact.class).putExtra("login", true));
        ((CheckBox) sync.findViewById(R.id.settings_syzn)).setChecked(true);
        // With the sync box checked, submitting starts the first upload, and the flow ends on
        // MyTabActivity.
        sync.findViewById(R.id.btn_submit).performClick();
        host.runUntil(MyTabActivity.class, 20000);
        // Fred's entry was stored with a leading '+', and he is still found and marked by his
        // plain number.
        assertTrue(appUser(fred.phone));
        assertFalse(appUser(olgaNo) || appUser(lenaNo));
        // the chat list brings the user IDs
        until(() -> ("fred" + fred.user).equals(contact(fred.phone).getUserId()), 20000);

        // Lena registers, then Leo, kept without the country code: the server's friend-joined
        // notices make them app users (Leo under his full number)
        TestAccounts.register(lenaNo);
        // Nothing is uploaded again here: Lena's mark has to come from the server after her
        // registration.
        until(() -> appUser(lenaNo), 20000);
        TestAccounts.register(leoNo);
        until(() -> appUser(leoNo), 20000);

        // a new entry in the address book is uploaded, and its app user marked
        TestAccounts nina = TestAccounts.register();
        // Nothing in the test asks the app to sync, so the app must notice this change to the
        // address book by itself.
        AddressBook.add(ctx, "Nina", "New", nina.phone);
        until(() -> appUser(nina.phone), 20000);
        // Olga is still unregistered, so the new upload must leave her unmarked.
        assertFalse(appUser(olgaNo));
    }

    @Test
    public void aChangedAddressBookIsSyncedIntoThePersonsItHolds() throws Exception {
        AddressBook.install();
        String olgaNo = TestAccounts.newPhone();
        long olga = AddressBook.add(ctx, "Olga", "Other", olgaNo);
        // With sync on, Olga is uploaded at login.
        start(true);
        until(() -> contact(olgaNo) != null, 10000);
        // personId groups the numbers of one address-book person; the second number must land in
        // this same person.
        int pid = contact(olgaNo).personId;

        // Olga is renamed and gets a second number, which is an app user's
        TestAccounts second = TestAccounts.register();
        ContentValues name = new ContentValues();
        name.put(StructuredName.FAMILY_NAME, "Renamed");
        // Only the family name of Olga's raw contact changes; the given name stays Olga.
        ctx.getContentResolver().update(Data.CONTENT_URI, name, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(olga), StructuredName.CONTENT_ITEM_TYPE });
        ContentValues phone = new ContentValues();
        // A new phone row under the same raw contact id makes the second number Olga's.
        phone.put(Data.RAW_CONTACT_ID, olga);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, second.phone);
        ctx.getContentResolver().insert(Data.CONTENT_URI, phone);

        until(() -> appUser(second.phone), 20000);
        assertEquals(pid, contact(second.phone).personId);
        // The stored person name combines the unchanged given name with the new family name.
        assertEquals("Olga Renamed", ContactDAO.getPerson(ctx, pid).name);
        assertEquals(2, ContactDAO.getContactsByPesonId(ctx, pid).size());
    }

    @Test
    public void peopleAddedByUserIdAndGuestsAreResolvedThroughTheBackend() throws Exception {
        // Una has a user ID before the app starts; Gus has none yet.
        TestAccounts una = TestAccounts.register(), gus = TestAccounts.register();
        una.userId("una" + una.user);
        // With sync off, neither of them reaches the app through an address book.
        TestAccounts me = start(false);

        // Gus, in no address book and without a user ID, writes: a guest; then he takes a user ID
        Message m = new Message(me.jid(), Message.Type.chat);
        m.setBody("hello");
        // Gus connects with a resource made of his number and '_1.0adr', as the app's own devices
        // name theirs.
        gus.connect(gus.phone + "_1.0adr").sendPacket(m);
        // A message from a sender the app has no contact for is expected to produce a GuestDAO
        // entry.
        until(() -> GuestDAO.getContactByUsername(ctx, gus.user) != null, 10000);
        // The user ID is given after Gus is already stored as a guest, so the guest entry has to
        // be updated later.
        gus.userId("gus" + gus.user);

        // Una is added by her user ID: the server resolves it, and the chat list that follows
        // brings her in (and has the guests looked up again)
        host.launch(AddContactByUserId.class, new Intent(ctx, AddContactByUserId.class).putExtra("userId", "una" + una.user));
        // The host runs before Done is clicked, so the screen has time to finish its lookup.
        host.run(500);
        host.current.findViewById(R.id.btn_done).performClick();
        host.runUntil(MyTabActivity.class, 10000);
        Contact c = ContactDAO.getContactByUserId(ctx, "una" + una.user);
        assertEquals(una.phone, c.getPhoneNo());
        // The contact added by user ID is flagged an app user and has getPriorityUserId() equal to
        // 1.
        assertTrue(c.isCCPing() && c.getPriorityUserId() == 1);
        // The guest's new user ID is found through the lookup that the chat list starts.
        until(() -> ("gus" + gus.user).equals(GuestDAO.getContactByUsername(ctx, gus.user).getUserId()), 10000);
    }
}
