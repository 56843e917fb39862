/*
 * Exercises a one-to-one chat screen: messages and emoticons both ways, delivery and read
 * receipts, typing notices, sending while offline, and notification settings. Each test starts
 * from ChatPair, acts on ChatScr's views or sends packets from the peer connection, then waits
 * with p.until or p.received for the screen's data, the stored history line or a packet at the
 * peer. A sent message's stored state is looked up by its packet id, the same id the peer's
 * receipts carry back. The helpers at the end pull receipt, read and chat-state extensions out of
 * a message by namespace and return null when one is absent, so they double as filters.
 */
package com.privotra.thetachat.scr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.scr.R;
import com.privotra.xmpp.MessageRead;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.MessageReceipt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A one-to-one chat between the app and a second account, and the rules its states rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChatScrTest {
    /**
     * Set at the start of every test; all helpers read through it.
     */
    private ChatPair p;

    @Test
    public void textAndEmoticonsGoBothWaysWithReceiptsAndTyping() throws Exception {
        p = ChatPair.start();
        ChatScr chat = p.openFromChatList("hello :)");
        // Right after opening, the last row is the message the chat was opened with, and its pid
        // leads to the same stored history line.
        MsgInfo in = last(chat);
        assertEquals("hello :)", in.msgBody);
        assertEquals("hello :)", HistoryDAO.getLineByPid(p.host.service, in.pid).message);
        // asked for a receipt, the app tells the other side it got the message and, the chat being
        // on screen, that it read it
        Message ask = new Message(p.me.jid(), Message.Type.chat);
        ask.setBody("how are you?");
        ask.addExtension(new MessageReceipt());
        p.peer.sendPacket(ask);
        // The first packet carrying a receipt must answer the asked message's packet id, and a
        // read notice listing that id must follow.
        assertEquals(ask.getPacketID(), receipt(p.received(m -> receipt(m) != null)).getPacketID());
        p.received(m -> read(m) != null && read(m).listMsg.contains(ask.getPacketID()));

        // typing (told to a contact seen online), an emoticon from the grid, send
        p.until(() -> p.host.service.checkOnline(p.other.jid() + "/" + p.other.phone), 10000);
        EditText text = (EditText) chat.getView().findViewById(R.id.txt_msg);
        text.setText("hi");
        // The cursor goes after the two characters just set, as after typing them.
        text.setSelection(2);
        // The first chat-state packet the peer gets must be composing.
        assertEquals(ChatState.composing.name(), state(p.received(m -> state(m) != null)).getElementName());
        click(chat, R.id.btn_emoticon);
        GridView grid = (GridView) chat.getView().findViewById(R.id.emoti_box);
        // Position 0 of the emoticon grid must go into the field as an ImageSpan, not only as
        // text.
        grid.performItemClick(null, 0, 0);
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length > 0);
        // The field's text form, emoticon included, is what the peer must receive as the body.
        String sent = text.getText().toString();
        click(chat, R.id.btn_send);
        Message out = p.received(m -> sent.equals(m.getBody()));
        // Outgoing messages ask for a receipt.
        assertTrue(receipt(out).isRequest());
        // The newest row is tied to the sent packet by its packet id, which the receipts below
        // rely on.
        p.until(() -> last(chat).pid != null && last(chat).pid.equals(out.getPacketID()), 5000);

        // the other side's receipts move the message to delivered, then read
        answer(out, new MessageReceipt(out.getPacketID()));
        // The delivery receipt must give state 2 both in the stored history line and in the
        // screen's row.
        p.until(() -> stored(out) == 2 && last(chat).msgState == 2, 10000);
        answer(out, new MessageRead(out.getPacketID()));
        p.until(() -> stored(out) == 7 && last(chat).msgState == 7, 10000);

        // the other side types on its phone (the resource the app builds on this device), then its text with an emoticon arrives
        XMPPConnection phone = p.other.connect(p.host.service.getResource().replace(p.me.phone, p.other.phone));
        Message typing = new Message(p.me.jid(), Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        phone.sendPacket(typing);
        // The typing notice shows as an extra last row that holds the is_typing text.
        p.until(() -> last(chat).isTypingLine(), 10000);
        assertTrue(last(chat).msgBody.contains(chat.getString(R.string.is_typing)));
        p.say("see you ;)");
        // The incoming text then takes the place of the typing row as the last one.
        p.until(() -> "see you ;)".equals(last(chat).msgBody), 10000);
        // The row is rendered through the adapter to check that an emoticon in received text also
        // shows as an ImageSpan.
        TextView row = (TextView) ((ListView) chat.getView().findViewById(android.R.id.list))
                .getAdapter().getView(chat.getData().size() - 1, null, null).findViewById(R.id.tv_mesg);
        assertTrue(((Spanned) row.getText()).getSpans(0, row.length(), ImageSpan.class).length > 0);
    }

    @Test
    public void aMessageWrittenOfflineGoesOutOnceAfterTheReconnect() throws Exception {
        p = ChatPair.start();
        ChatScr chat = p.openFromChatList("still there?");
        p.drop();
        // Text is only entered once the service reports it is logged out, so the message is
        // written offline.
        p.until(() -> !p.host.service.isLoggedIn(), 5000);
        ((EditText) chat.getView().findViewById(R.id.txt_msg)).setText("written offline");
        click(chat, R.id.btn_send);
        p.until(() -> "written offline".equals(last(chat).msgBody), 5000);
        String pid = last(chat).pid;
        // The stored line holds state 6 while the connection is down, and the wait after the
        // reconnect requires it to change.
        assertEquals(6, HistoryDAO.getLineByPid(p.host.service, pid).packetState);
        p.until(() -> p.host.service.isLoggedIn(), 30000);
        // The peer gets it under the stored line's packet id, so the reconnect sends that line
        // again rather than a new message.
        assertEquals(pid, p.received(m -> "written offline".equals(m.getBody())).getPacketID());
        p.until(() -> HistoryDAO.getLineByPid(p.host.service, pid).packetState != 6, 5000);

        // a later drop and reconnect sends nothing again
        p.drop();
        p.until(() -> !p.host.service.isLoggedIn(), 5000);
        p.until(() -> p.host.service.isLoggedIn(), 30000);
        // Three seconds after the second reconnect give any repeat time to arrive before p.inbox
        // is searched for the body.
        p.host.run(3000);
        for (Message m : p.inbox)
            assertTrue(!"written offline".equals(m.getBody()));
    }

    @Test
    public void receiptsOnlyMoveForwardAndTheOtherSideReadingMineLeavesMyUnreadCount() throws Exception {
        p = ChatPair.start();
        ChatScr chat = p.openFromChatList("first");
        ((EditText) chat.getView().findViewById(R.id.txt_msg)).setText("mine");
        click(chat, R.id.btn_send);
        Message out = p.received(m -> "mine".equals(m.getBody()));
        // State 1 once the sent message is stored, before any receipt has come.
        p.until(() -> stored(out) == 1, 5000);
        // Leaving the chat makes the next two incoming messages count as unread on the first talk.
        chat.onBack();
        p.host.run(500);
        p.say("unread one");
        p.say("unread two");
        p.until(() -> TalkDAO.getTalks(p.host.service).get(0).count == 2, 10000);
        // read, then a late delivery receipt
        answer(out, new MessageRead(out.getPacketID()));
        p.until(() -> stored(out) == 7, 10000);
        answer(out, new MessageReceipt(out.getPacketID()));
        p.host.run(2000);
        // The late delivery receipt must not move state 7 back to 2, and the read notice for my
        // message must leave the unread count at 2.
        assertEquals(7, stored(out));
        assertEquals(2, TalkDAO.getTalks(p.host.service).get(0).count);
    }

    @Test
    public void aNewMessageRingsAndVibratesAsTheSettingsSay() throws Exception {
        p = ChatPair.start();
        p.say("ring");
        Notification n = notification("ring");
        assertNotNull(n.sound);
        assertNotNull(n.vibrate);
        // Both switches are turned off in the app's preferences and committed at once, before the
        // second message.
        Prefs.get(p.host.service).edit().putBoolean("notification_sound", false)
                .putBoolean("notification_vibrant", false).commit();
        p.host.run(5500);
        p.say("quiet");
        n = notification("quiet");
        // With both switches off, the next notification carries neither a sound nor a vibration
        // pattern.
        assertNull(n.sound);
        assertNull(n.vibrate);
    }

    /**
     * Waits up to 15 seconds for the first active notification to show the given text, then
     * returns it; only index 0 is read, so the newest message is expected there.
     */
    private Notification notification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        p.until(() -> nm.getActiveNotifications().length > 0 && text.equals(String.valueOf(shadowOf(
                nm.getActiveNotifications()[0].getNotification()).getContentText())), 15000);
        return nm.getActiveNotifications()[0].getNotification();
    }

    private int stored(Message out) {
        // The packet state of the history line stored under the sent packet's id.
        return HistoryDAO.getLineByPid(p.host.service, out.getPacketID()).packetState;
    }

    /** The other side answers a message the app sent, as the app's own ReceiptUtils does. */
    private void answer(Message to, PacketExtension ext) {
        // Addressed to the sent message's from field, the app's own address as the peer saw it,
        // and carrying the sent packet id so the app can find the line to update.
        Message m = new Message(to.getFrom(), Message.Type.chat);
        m.setPacketID(to.getPacketID());
        m.addExtension(ext);
        p.peer.sendPacket(m);
    }

    private void click(ChatScr chat, int id) throws Exception {
        chat.getView().findViewById(id).performClick();
        // 400 ms of host time let the click take effect before the test checks anything.
        p.host.run(400);
    }

    private static MsgInfo last(ChatScr chat) {
        // Last row of the chat's data; an empty chat makes get(-1) throw.
        List<MsgInfo> data = chat.getData();
        return data.get(data.size() - 1);
    }

    private static MessageReceipt receipt(Message m) {
        // Null when the message has no receipt extension, so it can serve as a predicate for
        // p.received.
        return (MessageReceipt) m.getExtension("urn:xmpp:receipts");
    }

    private static MessageRead read(Message m) {
        return (MessageRead) m.getExtension(MessageRead.XMLNS);
    }

    private static ChatStateExtension state(Message m) {
        return (ChatStateExtension) m.getExtension("http://jabber.org/protocol/chatstates");
    }
}
