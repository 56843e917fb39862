/*
 * Checks, with no login, how ServerService stores incoming chat messages. Two messages from the
 * same peer on different device resources land in one talk, and a repeated packet id is refused.
 * The state and delivery time set through updateMessage show up in the history read back by talk
 * id.
 */
package com.privotra.thetachat.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.service.ServerService;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The talk and history tables as ServerService fills them for incoming messages (no login needed). */
@RunWith(RobolectricTestRunner.class)
public class TalkHistoryTest {
    private static final String ME = "84900000001";

    @Test
    public void incomingMessagesFillOneTalkAndItsHistory() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds the account's number and user; the talks are later listed under the user "alice".
        Prefs.get(app).edit().putString("number", ME).putString("user", "alice").commit();
        // AppHost creates the service directly, without starting any activity.
        ServerService service = new AppHost().serverService();

        long first = service.handleSaveMessage(incoming("bob@localhost/84911111111_1.0adrA", "p-1", "hi"), true);
        // the same peer from another device goes to the same talk
        long second = service.handleSaveMessage(incoming("bob@localhost/84911111111_2.0iphB", "p-2", "again"), true);
        assertTrue(first > 0 && second > first);
        // The talk target is the bare JID plus the number before the '_' suffix, so both resources
        // above map to 84911111111.
        TalkLine talk = TalkDAO.getTalkByTarget(service, "bob@localhost/84911111111");
        assertEquals("84911111111", talk.name);
        assertEquals(2, talk.count);
        assertEquals("p-2", talk.lastMsgId);
        assertEquals("again", talk.lastMsg);
        assertEquals(1, TalkDAO.getTalks(service, "alice").size());

        // a packet already stored is refused with -1, as the callers expect
        assertEquals(-1, service.handleSaveMessage(incoming("bob@localhost/84911111111_1.0adrA", "p-1", "hi"), true));

        // Passed this way, the call gives the first message state 2 and delivery time 5000, which
        // the asserts below read back.
        service.updateMessage(first, talk.id, 2, 5000, 0, false);
        List<MsgInfo> chat = HistoryDAO.getChatByTalkId(service, talk.id, 0, 20);
        assertEquals(2, chat.size());
        // The test does not rely on the order of the returned rows, so it finds the line by its
        // packet id.
        MsgInfo hi = "p-1".equals(chat.get(0).pid) ? chat.get(0) : chat.get(1);
        assertEquals("hi", hi.msgBody);
        assertEquals("84911111111", hi.contactNo);
        assertEquals("bob@localhost", hi.bareJid);
        assertEquals(2, hi.msgState);
        assertEquals(5000, hi.timeDeliver);
    }

    private static HistoryLine incoming(String from, String packetId, String body) {
        Message m = new Message("alice@localhost/" + ME, Message.Type.chat);
        m.setFrom(from);
        m.setPacketID(packetId);
        m.setBody(body);
        return HistoryLine.buildSingle(RuntimeEnvironment.getApplication(), m, false, ME);
    }
}
