package com.privotra.thetachat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.SplashSrceen;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    @Test
    public void serviceLogsInAndReceivesAMessageIntoHistory() throws Exception {
        TestAccounts me = TestAccounts.register().install(RuntimeEnvironment.getApplication());
        TestAccounts other = TestAccounts.register();
        AppHost host = new AppHost();
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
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
            talk = TalkDAO.getTalkByTarget(host.service, other.jid());
        }
        List<MsgInfo> lines = HistoryDAO.getChatByTalkId(host.service, talk.id, 0, 20);
        assertEquals(1, lines.size());
        assertEquals("hello from the other side", lines.get(0).msgBody);
    }
}
