/*
 * Robolectric tests that run the app from its splash screen to the tab screen, wait for its
 * service to log in, and then send chat traffic from a second account's own XMPP connection. The
 * first test checks that an incoming message is stored as a talk with exactly one history line.
 * The second test uses a chat pair to check three things: ping replies, reconnection after a
 * dropped link, and closing in the background with delivery once the app is reopened. Every wait
 * polls the host in small steps until a deadline.
 */
package com.privotra.thetachat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.SplashSrceen;

import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    @Test
    public void serviceLogsInAndReceivesAMessageIntoHistory() throws Exception {
        // Only this account is installed into the test application; the other one stays outside
        // and acts as the remote sender.
        TestAccounts me = TestAccounts.register().install(RuntimeEnvironment.getApplication());
        TestAccounts other = TestAccounts.register();
        AppHost host = new AppHost();
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        // This polls in 200 ms steps for up to 20 s, so a login that never happens fails at the
        // assertion below.
        long end = System.currentTimeMillis() + 20000;
        while (!host.service.isLoggedIn() && System.currentTimeMillis() < end)
            host.run(200);
        assertTrue(host.service.isLoggedIn());

        XMPPConnection peer = other.connect("test");
        Message m = new Message(me.jid(), Message.Type.chat);
        m.setBody("hello from the other side");
        peer.sendPacket(m);
        TalkLine talk = null;
        end = System.currentTimeMillis() + 15000;
        while (talk == null && System.currentTimeMillis() < end) {
            host.run(200);
            // The talk is looked up by the sender's bare jid, without a resource.
            talk = TalkDAO.getTalkByTarget(host.service, other.jid());
        }
        // This reads up to 20 lines from offset 0, and exactly one is expected, so a second stored
        // copy of the message fails the test.
        List<MsgInfo> lines = HistoryDAO.getChatByTalkId(host.service, talk.id, 0, 20);
        assertEquals(1, lines.size());
        assertEquals("hello from the other side", lines.get(0).msgBody);
    }

    /** The connection answers pings, comes back after a drop, and closes after a while in the background. */
    @Test
    public void connectionIsKeptReestablishedAfterADropAndClosedInTheBackground() throws Exception {
        ChatPair p = ChatPair.start();
        IQ ping = new PingManager.Ping();
        ping.setTo(p.host.service.getAccountUserFullJid());
        // The collector is created before sending and matches on packet id, so the reply cannot
        // arrive unobserved.
        PacketCollector pong = p.peer.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        p.peer.sendPacket(ping);
        assertEquals(IQ.Type.RESULT, ((IQ) pong.nextResult(5000)).getType());

        p.drop();
        // Waiting for the logout first makes the later login check prove a new session rather than
        // the old one.
        p.until(() -> !p.host.service.isLoggedIn(), 5000);
        p.until(() -> p.host.service.isLoggedIn(), 30000);
        p.say("after the drop");
        p.until(() -> lastText(p).equals("after the drop"), 10000);

        // left in the background, the app closes its connection after TIME_WAITING seconds
        p.host.home();
        // The limit is TIME_WAITING seconds plus a 15 s margin; with a TIME_WAITING of 60 it is
        // 75000 ms.
        p.until(() -> !p.host.service.isInited(), (p.host.service.TIME_WAITING + 15) * 1000L);
        // what comes meanwhile waits on the server until the app is opened again
        p.say("while you were away");
        p.host.reopen();
        p.until(() -> lastText(p).equals("while you were away"), 30000);
    }

    private static String lastText(ChatPair p) {
        // Unlike the first test, the target here carries a resource made from the other account's
        // phone.
        TalkLine talk = TalkDAO.getTalkByTarget(p.host.service, p.other.jid() + "/" + p.other.phone);
        // An empty string while no talk exists keeps the caller polling instead of failing.
        return talk == null ? "" : String.valueOf(HistoryDAO.getChatByTalkId(p.host.service, talk.id, 0, 1).get(0).msgBody);
    }
}
