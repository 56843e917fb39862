/*
 * Checks message timers with ChatPair. timer() picks an option in the chat's timer dialog. send()
 * types and sends a text and returns what the other side got. say() has the other side send a text
 * with a MessageExpiry and a receipt request. pass() moves the main looper's clock, after which
 * lines are looked up in the chat's data by their text. Lines of type 14 are skipped by row() and
 * counted by expired(); each test expects one such line for each message removed.
 */
package com.privotra.thetachat.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatListScr;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.xmpp.MessageExpiry;
import com.privotra.xmpp.MessageRead;
import com.privotra.xmpp.ReceiptUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The timer chosen with a chat's timer button goes out with each message, and the message is
 * removed on both sides when its time has passed. The app's clock (DateUtils) runs on the looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.privotra.thetachat.util.DateUtils")
public class ExpiryTest {
    /**
     * Set in each test: p by start(), chat once a chat screen is open.
     */
    ChatPair p;
    ChatScr chat;

    private void start() throws Exception {
        // Starts the Robolectric clock at the current wall time before anything is sent.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        p = ChatPair.start();
    }

    @Test
    public void aReadTimerGoesWithTheMessageWhichIsRemovedOnBothSidesAMinuteAfterReading() throws Exception {
        start();
        chat = p.openFromChatList("hello");
        timer(3); // 1 minute after reading
        Message out = send("soon gone");
        // Kind r and 60 seconds, written as kind/time.
        assertEquals("r/60", expiry(out));

        // the other side's message with the same timer is read here, and the other side is told
        Message in = say("me too", new MessageExpiry("r", "60"));
        // Waits for a read notice whose list holds the incoming message's packet ID.
        p.received(m -> m.getExtension(MessageRead.XMLNS) != null
                && ((MessageRead) m.getExtension(MessageRead.XMLNS)).listMsg.contains(in.getPacketID()));
        // the other side reads the app's message
        Message read = new Message(p.me.jid(), Message.Type.chat);
        read.addExtension(new MessageRead(out.getPacketID()));
        p.peer.sendPacket(read);
        // The app's message counts as read once its stored packetState is 7, and its 60 seconds
        // count from then.
        p.until(() -> HistoryDAO.getLineByPid(p.host.service, out.getPacketID()).packetState == 7, 5000);

        // 50 s after reading, both lines still show; at 65 s, past the 60, both must be gone.
        pass(50);
        assertNotNull(row("soon gone"));
        assertNotNull(row("me too"));
        pass(15);
        p.until(() -> row("soon gone") == null && row("me too") == null, 5000);
        // Each of the two removals leaves one line of type 14.
        assertEquals(2, expired());
    }

    @Test
    public void eachTimerOptionGivesItsKindAndTimeAndCountsFromSendingOrReading() throws Exception {
        start();
        chat = p.openFromChatList("hello");
        List<String> sent = new ArrayList<String>();
        // Options 0 to 6 in the dialog's order. The last one sends no expiry extension, which
        // expiry() turns into null.
        for (int option = 0; option <= 6; option++) {
            timer(option);
            sent.add(expiry(send("option " + option)));
        }
        assertEquals(Arrays.asList("s/60", "s/180", "s/300", "r/60", "r/180", "r/300", null), sent);

        // with the chat closed, a "sent" timer runs out unread; a "read" one waits for the reading
        p.host.current.onBackPressed();
        // With the chat closed, incoming messages arrive with nothing showing them, so neither is
        // read.
        p.host.run(500);
        Message s = say("sent timer", new MessageExpiry("s", "60"));
        Message r = say("read timer", new MessageExpiry("r", "60"));
        // The read-timer message must be stored before the clock moves.
        p.until(() -> HistoryDAO.getLineByPid(p.host.service, r.getPacketID()) != null, 5000);
        // 61 s is just past the sent timer's 60.
        pass(61);
        p.until(() -> HistoryDAO.getLineByPid(p.host.service, s.getPacketID()).type == 14, 5000);
        pass(300);
        // 300 s later the unread message with a read timer is still type 0, not removed.
        assertEquals(0, HistoryDAO.getLineByPid(p.host.service, r.getPacketID()).type);
        ListView talks = (ListView) screen(ChatListScr.TAG).findViewById(android.R.id.list);
        // Opening the chat reads the message, so only now does its 60 s start.
        talks.performItemClick(null, 0, 0);
        p.until(() -> (chat = p.chat()) != null && row("read timer") != null, 5000);
        p.until(() -> HistoryDAO.getLineByPid(p.host.service, r.getPacketID()).packetState == 7, 5000);
        // 50 s after reading it still shows; 15 s more, 65 in all, removes it.
        pass(50);
        assertNotNull(row("read timer"));
        pass(15);
        p.until(() -> row("read timer") == null, 5000);
    }

    @Test
    public void inAGroupTheDeliveryTimerRemovesTheMessageOnBothSides() throws Exception {
        start();
        // A group named Timers with the other account as its one member; a null result would mean
        // no room was made.
        String room = p.host.service.startRoom(new ArrayList<JidUtils.Jid>(Arrays.asList(
                new JidUtils.Jid(p.other.user, p.other.phone))), "Timers");
        assertNotNull(room);
        MultiUserChat theirs = new MultiUserChat(p.peer, room);
        // Joining with no history, so no earlier messages of the room are replayed to the other
        // side.
        DiscussionHistory none = new DiscussionHistory();
        none.setMaxStanzas(0);
        // The nick is the peer's JID, a slash, and a resource built like the app's device
        // resource.
        theirs.join(p.other.jid() + "/" + p.other.phone + "_1.0adr", null, none, 10000);
        ListView talks = (ListView) screen(ChatListScr.TAG).findViewById(android.R.id.list);
        p.until(() -> talks.getCount() > 0, 10000);
        talks.performItemClick(null, 0, 0);
        // inGroup and a loaded msgList show that the room's chat is open.
        p.until(() -> (chat = p.chat()) != null && chat.inGroup && chat.msgList != null, 5000);

        timer(0); // 1 minute after delivery
        Message out = send("group secret");
        // In a group, option 0 gives kind d, where a one-to-one chat gives s/60.
        assertEquals("d/60", expiry(out));
        Message in = theirs.createMessage();
        in.setBody("group reply");
        in.addExtension(new MessageExpiry("d", "60"));
        theirs.sendMessage(in);
        p.until(() -> row("group reply") != null, 5000);

        pass(50);
        assertNotNull(row("group secret"));
        pass(15);
        p.until(() -> row("group secret") == null && row("group reply") == null, 5000);
        assertEquals(2, expired());
    }

    /** Picks the item of the timer dialog. */
    private void timer(int item) throws Exception {
        chat.mLayout.findViewById(R.id.btn_timer).performClick();
        // Clicks by index in the latest dialog, which is the timer dialog just opened.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        p.host.run(200);
    }

    /** Types and sends a text; the message the other side gets. */
    private Message send(String text) throws Exception {
        ((EditText) chat.mLayout.findViewById(R.id.txt_msg)).setText(text);
        chat.mLayout.findViewById(R.id.btn_send).performClick();
        // Matched by body, so each text within a test must be different.
        return p.received(m -> text.equals(m.getBody()));
    }

    private Message say(String text, MessageExpiry timer) {
        Message m = new Message(p.me.jid(), Message.Type.chat);
        m.setBody(text);
        m.addExtension(timer);
        // Adds a receipt request to the message.
        ReceiptUtils.addRequest(m);
        p.peer.sendPacket(m);
        return m;
    }

    private static String expiry(Message m) {
        MessageExpiry e = (MessageExpiry) m.getExtension(MessageExpiry.XMLNS);
        // Gives kind/time; for example type r with time 60 gives r/60, and no extension gives
        // null.
        return e == null ? null : e.type + "/" + e.time;
    }

    /** The app's clock moves on by the given seconds. */
    private void pass(int seconds) throws Exception {
        // Moves the main looper's clock on by the seconds and runs the tasks that fall due. The 2
        // s host run then lets the work they started finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        p.host.run(2000);
    }

    /**
     * The first line with the text whose type is not 14; null once no such line is left.
     */
    private MsgInfo row(String text) {
        for (MsgInfo m : chat.getData())
            if (text.equals(m.msgBody) && m.type != 14)
                return m;
        return null;
    }

    private int expired() {
        int n = 0;
        for (MsgInfo m : chat.getData())
            if (m.type == 14)
                n++;
        return n;
    }

    private android.view.View screen(String tag) {
        // R.id.tab_chats_container + tag adds an int to a String, so the fragment tag is the
        // container id's digits followed by the name.
        return ((FragmentActivity) p.host.current).getSupportFragmentManager()
                .findFragmentByTag(R.id.tab_chats_container + tag).getView();
    }
}
