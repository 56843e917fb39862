/*
 * Drives the tab screens the way the app reaches them, by starting from the splash screen and
 * waiting with readyTabs until the service is ready. Each tab's fragment is found by screen(),
 * which looks it up by a tag made of the container id and the screen name. The tests cover
 * choosing a chat recipient from the contact chooser, deleting ticked conversations in edit mode,
 * and saving a received card that names a user ID. Messages can also be stored straight through
 * the service, before the UI starts, with the incoming() helper.
 */
package com.privotra.thetachat.scr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.mgr.ContactManager;
import com.privotra.thetachat.scr.fragment.ChatListEditScr;
import com.privotra.thetachat.scr.fragment.ChatListScr;
import com.privotra.thetachat.scr.fragment.ContactsScr;
import com.privotra.thetachat.scr.fragment.MoreScr;
import com.privotra.thetachat.scr.fragment.StartNewChatSrc;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.thetachat.util.JsonUtils;

import java.util.Arrays;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.ContactInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens of the tabs, opened from where the app opens them, and what they hand back. */
@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {
    /**
     * The single application context that this class's code uses for the database and for intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The tabs host their root screens; a contact picked in the chooser becomes a recipient of a new chat. */
    @Test
    public void contactPickedInTheChooserBecomesARecipient() throws Exception {
        TestAccounts.register().install(app);
        TestAccounts bob = TestAccounts.register();
        AppHost host = readyTabs(new AppHost());
        // The three arrays match up by index: each container id pairs with the tag of the root
        // screen it hosts.
        int[] containers = { R.id.tab_chats_container, R.id.tab_contacts_container, R.id.tab_more_container };
        String[] roots = { ChatListScr.TAG, ContactsScr.TAG, MoreScr.TAG };
        for (int i = 0; i < 3; i++)
            assertEquals(containers[i], ((View) screen(host, containers[i], roots[i]).getView().getParent()).getId());

        // Bob is added to the local contact table; the loop then polls every 100 ms for up to 10 s
        // until the row is there.
        ContactManager.addToContactDB(host.service, "Bob", "", Arrays.asList(bob.phone));
        Contact contact = null;
        for (long end = System.currentTimeMillis() + 10000; contact == null && System.currentTimeMillis() < end; host.run(100))
            contact = ContactDAO.getContactByPhoneNo(app, bob.phone);

        screen(host, R.id.tab_chats_container, ChatListScr.TAG).getView().findViewById(R.id.btn_multi_chat).performClick();
        host.run(300);
        // The new-chat screen is looked up by the literal name "StartNewChatSrc" inside the chats
        // container.
        screen(host, R.id.tab_chats_container, "StartNewChatSrc").getView().findViewById(R.id.btn_add_contact).performClick();
        Activity chooser = host.runUntil(ContactChooser.class, 5000);
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        host.run(300);
        // Bob is the only contact, so the chooser lists exactly one row.
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(host.describe(), host.runUntil(MyTabActivity.class, 5000) instanceof MyTabActivity);
        host.run(300);
        // The chosen contact is put in a static map keyed by the contact id as a string.
        assertEquals(contact.getUsername(), StartNewChatSrc.mapSelectedListContact.get(String.valueOf(contact.id)).getUsername());
    }

    @Test
    public void editModeDeletesTheTickedConversations() throws Exception {
        TestAccounts me = TestAccounts.register().install(app);
        AppHost host = new AppHost();
        ServerService service = host.serverService();
        // Both messages are saved through the service before the tabs start, so the chat list
        // opens with two conversations.
        service.handleSaveMessage(incoming(me, "bob@localhost/84911111111_1.0adrA", "hi"), true);
        service.handleSaveMessage(incoming(me, "carol@localhost/84922222222_1.0adrB", "hello"), true);
        // The conversation is keyed by the JID with its device suffix removed,
        // "bob@localhost/84911111111".
        TalkLine bobTalk = TalkDAO.getTalkByTarget(app, "bob@localhost/84911111111");
        readyTabs(host);

        screen(host, R.id.tab_chats_container, ChatListScr.TAG).getView().findViewById(R.id.btn_edit).performClick();
        host.run(300);
        View edit = screen(host, R.id.tab_chats_container, ChatListEditScr.TAG).getView();
        ListView list = (ListView) edit.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Rows are matched by conversation id rather than by position, so the list order does not
        // matter.
        for (int i = 0; i < 2; i++)
            if (((TalkLine) list.getItemAtPosition(i)).id == bobTalk.id)
                list.performItemClick(null, i, 0);
        edit.findViewById(R.id.btn_delete).performClick();
        host.run(1000);
        assertNull(TalkDAO.getTalkById(app, bobTalk.id));
        assertNotNull(TalkDAO.getTalkByTarget(app, "carol@localhost/84922222222"));
        // After deleting, the edit screen is removed from the chats container.
        assertNull(screen(host, R.id.tab_chats_container, ChatListEditScr.TAG));
    }

    /** A contact card received in a chat names a user ID: saving it adds the contact by that ID. */
    @Test
    public void receivedCardWithAUserIdIsAddedByIt() throws Exception {
        TestAccounts.register().install(app);
        TestAccounts bob = TestAccounts.register();
        // The user ID is "bob_" followed by Bob's phone number, which keeps it unique for each
        // registered account.
        String userId = "bob_" + bob.phone;
        // Registers the user ID on the server, so that adding the contact by that ID can find Bob.
        HttpUtils.request(RemoteMethods.get(RemoteMethods.AddUserIdWithoutInviteCode, bob.jid(), userId, bob.key));
        AppHost host = readyTabs(new AppHost());
        ContactInfo card = new ContactInfo();
        card.first = "Bob";
        ContactInfo.Item item = new ContactInfo.Item();
        item.jid = bob.jid();
        item.number = bob.phone;
        item.userid = userId;
        card.items.add(item);
        // as MediaHandler opens it from the chat
        host.current.startActivityForResult(new Intent(app, ContactViewer.class)
                .putExtra("data", JsonUtils.buildContact(card)).putExtra("save_en", true), 2);
        Activity viewer = host.runUntil(ContactViewer.class, 5000);
        host.run(200);
        viewer.findViewById(R.id.btn_save).performClick();
        Activity add = host.runUntil(AddContactByUserId.class, 5000);
        assertEquals(userId, ((EditText) add.findViewById(R.id.et_user_id)).getText().toString());
        add.findViewById(R.id.btn_done).performClick();
        assertTrue(host.describe(), host.runUntil(MyTabActivity.class, 10000) instanceof MyTabActivity);
        assertEquals(bob.user, ContactDAO.getContactByUserId(app, userId).getUsername());
    }

    /**
     * Waits up to 15 s for the tabs, then polls every 200 ms for up to 20 s until the service is
     * ready, and fails the test if it never is.
     */
    private static AppHost readyTabs(AppHost host) throws Exception {
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        for (long end = System.currentTimeMillis() + 20000; !host.service.isReady() && System.currentTimeMillis() < end;)
            host.run(200);
        assertTrue(host.describe(), host.service.isReady());
        return host;
    }

    private static Fragment screen(AppHost host, int container, String name) {
        // The tag is the container id in decimal followed by the screen name; the lookup returns
        // null when no such fragment is attached.
        return ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentByTag(container + name);
    }

    private static HistoryLine incoming(TestAccounts me, String from, String body) {
        // The packet id is the body, a hyphen, then the sender, which keeps it distinct for each
        // test message.
        Message m = new Message(me.jid(), Message.Type.chat);
        m.setFrom(from);
        m.setPacketID(body + "-" + from);
        m.setBody(body);
        return HistoryLine.buildSingle(RuntimeEnvironment.getApplication(), m, false, me.phone);
    }
}
