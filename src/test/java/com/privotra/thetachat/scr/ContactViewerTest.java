/*
 * Covers contact cards exchanged in a chat, from both sides. One side sends a card through the
 * media panel and the contact chooser, and the test checks the card extension the peer receives.
 * For the other side, the helper send makes the peer push a card, and open taps its line in the
 * chat and presses Save in the viewer. The tests then follow each save route: a new contact, a
 * number added to an existing contact, or an add by user ID.
 */
package com.privotra.thetachat.scr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.service.httpclient.HttpUtils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.ContactInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactViewerTest {
    /**
     * Set by chatWithAFriendInContacts; each test must call it first.
     */
    ChatPair p;
    /**
     * The open chat with the other side, whose service, layout and rows the helpers use.
     */
    ChatScr chat;
    /**
     * A registered account that is in my contact list, for use as the card subject.
     */
    TestAccounts friend;

    /** Me, with the other side and a friend among my contacts; the chat with the other side open. */
    private void chatWithAFriendInContacts() throws Exception {
        p = ChatPair.accounts();
        friend = TestAccounts.register();
        // Uploads my contact list to the server with two numbers joined by a comma, "<other
        // phone>,<friend phone>".
        HttpUtils.request(RemoteMethods.get(RemoteMethods.SendContactList, p.me.phone, p.other.phone + "," + friend.phone));
        p.launch();
        chat = p.openFromChatList("hi");
        // Waits up to 10 s for the sync to bring the friend into the local contact table.
        p.until(() -> ContactDAO.getContactByPhoneNo(chat.mService, friend.phone) != null, 10000);
    }

    @Test
    public void aContactCardIsSentAndTheReceiverSavesItAsANewContact() throws Exception {
        chatWithAFriendInContacts();

        // The media panel must be opened before its contact button exists to be clicked.
        chat.mLayout.findViewById(R.id.btn_media).performClick();
        chat.mLayout.findViewById(R.id.btn_contact).performClick();
        p.choose(friend.phone);
        // Waits until the peer receives a packet carrying a contact-card extension, then reads
        // that extension.
        ContactInfo card = (ContactInfo) p.received(m -> m.getExtension(ContactInfo.NAMESPACE) != null)
                .getExtension(ContactInfo.NAMESPACE);
        assertEquals(friend.phone, card.items.get(0).number);
        assertEquals(friend.jid(), card.items.get(0).jid);

        TestAccounts newbie = TestAccounts.register();
        // The card has the new account's number and no user ID, so Save offers to add a new
        // contact.
        open(send(newbie.phone, null));
        p.pick(0);   // add new contact
        p.host.runUntil(AddContact.class, 5000);
        // The add-contact form arrives with the card's number already filled in.
        assertEquals(newbie.phone, ((EditText) p.host.current.findViewById(R.id.et_phone_no)).getText().toString());
        p.host.current.findViewById(R.id.btn_done).performClick();
        p.host.runUntil(MyTabActivity.class, 10000);
        Contact saved = ContactDAO.getContactByPhoneNo(chat.mService, newbie.phone);
        assertNotNull(saved);
        // The saved contact is marked as an app user, and its name is the card's first and last
        // name joined, "Card Person".
        assertTrue(saved.isCCPing());
        assertEquals("Card Person", saved.getName());
    }

    @Test
    public void aCardIsAddedToAnExistingContactOrSavedByUserId() throws Exception {
        chatWithAFriendInContacts();
        // The friend's person id is kept so that the test can later check the number was attached
        // to the same person.
        int friendPerson = ContactDAO.getContactByPhoneNo(chat.mService, friend.phone).personId;

        // a number added to the friend chosen in the contact chooser
        String number = TestAccounts.newPhone();
        open(send(number, null));
        p.pick(1);   // add to existing
        p.choose(friend.phone);
        p.until(() -> ContactDAO.getContactByPhoneNo(chat.mService, number) != null, 10000);
        // The card's number is stored under the friend's person id rather than as a separate
        // person.
        assertEquals(friendPerson, ContactDAO.getContactByPhoneNo(chat.mService, number).personId);

        // a card with a user ID is added by that user ID
        p.host.current.finish();
        p.host.runUntil(MyTabActivity.class, 5000);
        // The user ID is "card_" plus the last five digits of the nano clock; for example,
        // 123456789 gives "card_56789".
        TestAccounts known = TestAccounts.register().userId("card_" + System.nanoTime() % 100000);
        // Asks the server which user ID it holds for that username, so the card carries the
        // server's exact value.
        String id = new org.json.JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.GetUserIDByUserName, known.user)))
                .getString("userid");
        // Because this card has a user ID, Save opens the add-by-user-ID form rather than the
        // add-contact form.
        open(send(known.phone, id));
        p.host.runUntil(AddContactByUserId.class, 5000);
        assertEquals(id, ((EditText) p.host.current.findViewById(R.id.et_user_id)).getText().toString());
        p.host.current.findViewById(R.id.btn_done).performClick();
        p.host.runUntil(MyTabActivity.class, 10000);
        assertEquals(known.user, ContactDAO.getContactByUserId(chat.mService, id).getUsername());
    }

    /** The other side sends a card of one number (and user ID); the line it makes here. */
    private MsgInfo send(String number, String userId) throws Exception {
        ContactInfo info = new ContactInfo();
        info.first = "Card";
        info.last = "Person";
        ContactInfo.Item item = new ContactInfo.Item();
        item.number = number;
        item.userid = userId;
        info.items.add(item);
        // Addressed to the app's full JID, so it arrives as a one-to-one chat message.
        Message m = new Message(p.host.service.getAccountUserFullJid(), Message.Type.chat);
        m.addExtension(info);
        p.peer.sendPacket(m);
        // Waits for the chat line whose packet id matches the sent message's id.
        return p.line(chat, l -> m.getPacketID().equals(l.pid));
    }

    /** Taps the card's line; the viewer shows it, and Save is pressed. */
    private void open(MsgInfo line) throws Exception {
        // A card line opens the viewer when its image is tapped.
        ChatPair.row(chat, line).findViewById(R.id.image_view).performClick();
        p.host.runUntil(ContactViewer.class, 5000);
        assertEquals("Card Person", ((TextView) p.host.current.findViewById(R.id.contact_title)).getText().toString());
        // Gives the viewer time to finish loading before Save is pressed.
        p.host.run(300);
        p.host.current.findViewById(R.id.btn_save).performClick();
        p.host.run(200);
    }
}
