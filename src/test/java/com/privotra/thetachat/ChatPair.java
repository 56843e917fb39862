package com.privotra.thetachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.SplashSrceen;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.service.httpclient.HttpUtils;

import java.lang.reflect.Field;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A one-to-one chat between the app's account ("me", started from the launcher) and a second
 * account ("other", a plain Smack client whose resource is its phone number, as the app's are).
 * Each has the other among the numbers its contact sync uploaded, so each is the other's contact.
 */
public class ChatPair {
    public final AppHost host = new AppHost();
    public TestAccounts me, other;
    public XMPPConnection peer;
    /** Messages the other side received, in order. */
    public final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

    public static ChatPair start() throws Exception {
        return accounts().launch();
    }

    /** The two accounts, each among the other's contacts; the other side is online. */
    public static ChatPair accounts() throws Exception {
        // A new process: nothing left of an earlier test's screens (the test JVM keeps statics).
        ChatScr.active = false;
        // The app shares one LocalBroadcastManager; clearing it drops the receivers an earlier
        // test registered.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        final ChatPair p = new ChatPair();
        p.me = TestAccounts.register().install(RuntimeEnvironment.getApplication());
        p.other = TestAccounts.register();
        // Each account uploads the other's number as its contact list, so each is the other's
        // contact.
        HttpUtils.request(RemoteMethods.get(RemoteMethods.SendContactList, p.me.phone, p.other.phone));
        HttpUtils.request(RemoteMethods.get(RemoteMethods.SendContactList, p.other.phone, p.me.phone));
        p.peer = p.other.connect(p.other.phone + "_1.0adr");
        p.peer.addPacketListener(packet -> {
            Message m = (Message) packet;
            // Messages with neither body nor extension are not queued.
            if (m.getBody() != null || m.getExtensions().size() > 0)
                p.inbox.add(m);
        }, new PacketTypeFilter(Message.class));
        return p;
    }

    /** The app starts from the launcher and its service finishes setting up after login. */
    public ChatPair launch() throws Exception {
        // Registered before the app starts, so a broadcast sent early is not missed; the array
        // lets the receiver set the flag.
        final boolean[] setUp = new boolean[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setUp[0] = true;
            }
        }, new IntentFilter("ccping.setup_done"));
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        until(() -> setUp[0], 20000);
        return this;
    }

    /** The other side sends a text; the app's chat list shows the talk, and a tap opens it. */
    public ChatScr openFromChatList(String firstText) throws Exception {
        say(firstText);
        final ListView list = (ListView) host.current.findViewById(R.id.tab_chats_container)
                .findViewById(android.R.id.list);
        until(() -> list.getCount() > 0, 15000);
        // Clicks position 0 even when its row view is not laid out yet.
        list.performItemClick(list.getChildAt(0) != null ? list.getChildAt(0) : null, 0, 0);
        ChatScr[] chat = new ChatScr[1];
        // The chat counts as open only when its list exists and holds at least one line.
        until(() -> (chat[0] = chat()) != null && chat[0].msgList != null && chat[0].getData() != null
                && chat[0].getData().size() > 0, 10000);
        return chat[0];
    }

    /** The chat screen shown in the chats tab, or null. */
    public ChatScr chat() {
        if (!(host.current instanceof MyTabActivity))
            return null;
        return (ChatScr) ((FragmentActivity) host.current).getSupportFragmentManager()
                .findFragmentByTag(R.id.tab_chats_container + ChatScr.TAG);
    }

    /** The app's connection loses its stream, as when the network or the server drops it. */
    public void drop() throws Exception {
        // getDeclaredField looks only at the service's own class, so mConnection must be declared
        // there.
        Field conn = host.service.getClass().getDeclaredField("mConnection");
        Field socket = XMPPConnection.class.getDeclaredField("socket");
        conn.setAccessible(true);
        socket.setAccessible(true);
        ((java.net.Socket) socket.get(conn.get(host.service))).shutdownInput();
    }

    public Message say(String text) {
        // While the service runs, the text goes to its full JID, i.e. to its resource; before
        // that, to the bare JID.
        Message m = new Message(host.service != null ? host.service.getAccountUserFullJid() : me.jid(), Message.Type.chat);
        m.setBody(text);
        peer.sendPacket(m);
        return m;
    }

    /** The next message the other side receives that satisfies the test. */
    public Message received(java.util.function.Predicate<Message> test) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Messages that fail the test are taken from the inbox and not put back.
            Message m = inbox.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (m != null && test.test(m))
                return m;
            host.run(50);
        }
        throw new AssertionError("nothing received");
    }

    /** Lets the app run until the condition holds; fails after the given time. */
    public void until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is checked before the time, so one that already holds passes even with
            // no time given.
            assertTrue("timed out; " + host.describe(), System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /** Waits for the newest line of the chat that satisfies the test and for its row on screen. */
    public MsgInfo line(ChatScr chat, java.util.function.Predicate<MsgInfo> test) throws Exception {
        MsgInfo[] found = new MsgInfo[1];
        until(() -> {
            // Reset each round; the last match in list order wins.
            found[0] = null;
            for (MsgInfo m : chat.getData())
                if (test.test(m))
                    found[0] = m;
            return found[0] != null && row(chat, found[0]) != null;
        }, 10000);
        return found[0];
    }

    /** The row that shows the line, when it is on screen. */
    public static View row(ChatScr chat, MsgInfo m) {
        ListView list = (ListView) chat.mLayout.findViewById(android.R.id.list);
        // Header rows shift positions, and child views count from the first visible row, so a row
        // off screen gives null.
        int pos = chat.getData().indexOf(m) + list.getHeaderViewsCount();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Picks an item of the list dialog on top. */
    public void pick(int item) throws Exception {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        host.run(300);
    }

    /** Picks the entry that shows this number in the contact chooser the app opened. */
    public void choose(String number) throws Exception {
        host.runUntil(ContactChooser.class, 5000);
        ListView list = (ListView) host.current.findViewById(android.R.id.list);
        until(() -> list.getChildCount() > 0, 5000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.number)).getText().toString().contains(number))
                list.performItemClick(list.getChildAt(i), i, i);
        host.run(300);
    }

    /** The activity the app started last (e.g. a picker) answers RESULT_OK with data; its intent. */
    public Intent answer(String action, Intent data) throws Exception {
        // The newest started intent must have the expected action; the result goes to the activity
        // now on top.
        Intent asked = host.started.get(host.started.size() - 1);
        assertEquals(action, asked.getAction());
        shadowOf(host.current).receiveResult(asked, Activity.RESULT_OK, data);
        host.run(300);
        return asked;
    }
}
