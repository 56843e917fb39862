/*
 * Starts a logged-in pair of accounts and checks that the tabs open on Chats and are bound to the
 * host's service. The test then sends the app to the background and brings it back. It connects a
 * second XMPP client with the same resource and expects the "logged in on another device" alert,
 * after which the service is logged out. Finally it reads the roster through that second client.
 */
package com.privotra.thetachat.scr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.scr.tab.ChatsTab;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tabs, the service they start and bind, and the alert when the account logs in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class MyTabActivityTest {
    @Test
    public void tabsOpenOnChatsAndTellWhenTheAccountLogsInElsewhere() throws Exception {
        ChatPair p = ChatPair.start();
        MyTabActivity tabs = (MyTabActivity) p.host.current;
        assertEquals(ChatsTab.TAG, tabs.getCurrentTabTag());
        assertTrue(MyTabActivity.onChatsTab);
        assertSame(p.host.service, tabs.getService());
        assertTrue(p.host.service.isLoggedIn());

        // after a trip to the background, another device logs in with this device's resource
        p.host.home();
        p.host.run(300);
        p.host.reopen();
        p.host.run(300);
        // The second client uses the same resource as the service, so its login takes the
        // service's place on the server.
        XMPPConnection elsewhere = p.me.connect(p.host.service.getResource());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.deactive_by_loggin_another_device),
                p.host.pressAlert(DialogInterface.BUTTON_POSITIVE, 10000));
        assertFalse(p.host.service.isLoggedIn());
        assertTrue(elsewhere.isAuthenticated());
        // the contacts the app put in the account's roster are plain accounts, not device addresses
        Roster roster = elsewhere.getRoster();
        assertTrue(roster.getEntries().size() > 0);
        for (RosterEntry e : roster.getEntries())
            assertFalse(e.getUser(), e.getUser().contains("/"));
    }
}
