/*
 * Checks that a chat message sent from another connection of the signed-in account shows up in the
 * app as the user's own sent message. The test starts the app from the splash screen and waits for
 * the service to log in. It then sends the message outside the app and polls the database until a
 * conversation with the recipient appears. Last, it checks both the stored history line and the
 * first row of the chats tab.
 */
package com.privotra.thetachat.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.SplashSrceen;

import java.lang.reflect.Field;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarbonHandlerTest {
    @Test
    public void aMessageSentFromAnotherDeviceOfTheAccountShowsAsSent() throws Exception {
        // LocalBroadcastManager keeps a static singleton bound to the first context it saw, so
        // clearing it makes the app build a fresh one for this test's application.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // Only "me" is installed on the device; "other" exists only on the server as the
        // recipient.
        TestAccounts me = TestAccounts.register().install(RuntimeEnvironment.getApplication());
        TestAccounts other = TestAccounts.register();
        AppHost host = new AppHost();
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        long end = System.currentTimeMillis() + 20000;
        while (!(host.service != null && host.service.isLoggedIn()) && System.currentTimeMillis() < end)
            host.run(200);
        host.run(1000);

        Message m = new Message(other.jid(), Message.Type.chat);
        m.setBody("sent from my desk");
        // The message goes out over a separate connection of the same account, so the app can only
        // learn of it from the server.
        me.connect("desk").sendPacket(m);
        TalkLine talk = null;
        end = System.currentTimeMillis() + 15000;
        while (talk == null && System.currentTimeMillis() < end) {
            host.run(200);
            // Polls every 200 ms for up to 15 s; the conversation is keyed by the recipient's JID.
            talk = TalkDAO.getTalkByTarget(host.service, other.jid());
        }
        assertNotNull(talk);
        List<MsgInfo> lines = HistoryDAO.getChatByTalkId(host.service, talk.id, 0, 20);
        assertEquals(1, lines.size());
        assertEquals("sent from my desk", lines.get(0).msgBody);
        // The line must be flagged as outgoing, not as one received from the recipient.
        assertTrue(lines.get(0).sendOut);
        host.run(500);
        // The chats tab's list is found inside its container, and row 0 is expected to show the
        // new message.
        ListView list = (ListView) host.current.findViewById(R.id.tab_chats_container).findViewById(android.R.id.list);
        assertEquals("sent from my desk", ((TextView) list.getChildAt(0).findViewById(R.id.mesg)).getText().toString());
    }
}
