/*
 * Tests group chats between the app's account and bob and carol, two Smack clients connected as pb
 * and pc. start() registers the three accounts and uploads each one's list of the other two
 * numbers. It also connects the peers, counts the app's ccping.hide_loading and
 * ccping.room_created broadcasts into roomsJoined and roomsCreated, and logs in from the launcher.
 * Tests drive the app's screens through AppHost. Results are checked against the app's DAOs and
 * against the server: room occupants, the invitations that peer() notes, and affiliation lists
 * read by reasons(). Every wait goes through until(), which runs the host between polls.
 */
package com.privotra.thetachat.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.RoomDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.SplashSrceen;
import com.privotra.thetachat.scr.fragment.ChatListScr;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.scr.fragment.InfoScr;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.thetachat.util.JidUtils.Jid;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Group chats between the app's account and two others (plain Smack clients acting as the app does). */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Not final, because the rejoin test replaces it with a fresh host for the second login.
     */
    AppHost host = new AppHost();
    /**
     * Set by start() for each test.
     */
    TestAccounts me, bob, carol;
    /**
     * Bob's and carol's connections, made by peer() in start().
     */
    XMPPConnection pb, pc;
    /** Times the service has (re)joined its rooms after a login, and joined a room it was invited to. */
    int roomsJoined, roomsCreated;
    /** Invitations each peer received: room to reason. */
    final Map<String, String> bobInvites = new ConcurrentHashMap<String, String>(), carolInvites = new ConcurrentHashMap<String, String>();

    @Test
    public void contactsChosenWithANameMakeAMembersOnlyRoomTheyAreInvitedTo() throws Exception {
        start();
        // The chat list's multi-chat button opens the new-chat screen, which is tagged
        // StartNewChatSrc.
        view(R.id.tab_chats_container, ChatListScr.TAG).findViewById(R.id.btn_multi_chat).performClick();
        host.run(300);
        // Each pick opens the contact chooser, chooses, and returns to the tab activity.
        pick(bob);
        pick(carol);
        view(R.id.tab_chats_container, "StartNewChatSrc").findViewById(R.id.btn_done).performClick();
        // The name dialog is taken before the host runs, so it is the dialog that Done just
        // opened.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        host.run(300);
        ((EditText) ask.findViewById(R.id.et_room_name)).setText("Team");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chat opens as a group once the room exists, and its target is the room's JID.
        until(() -> chat() != null && chat().inGroup && chat().mTalk != null, 20000);
        String room = chat().mTalk.target;

        until(() -> bobInvites.containsKey(room) && carolInvites.containsKey(room), 10000);
        // Each invitation's reason is the invited member's phone number.
        assertEquals(bob.phone, bobInvites.get(room));
        assertEquals(carol.phone, carolInvites.get(room));
        // Bob enters only after the room was made.
        MultiUserChat muc = join(pb, room);
        // the room's history brings the join notices to a member who enters later
        next(muc, m -> (bob.jid() + "/" + bob.phone).equals(m.getProperty("notifyValue")));
        // Room info as bob reads it: members-only and persistent, with the room's name as its
        // description.
        assertTrue(MultiUserChat.getRoomInfo(pb, room).isMembersOnly());
        assertTrue(MultiUserChat.getRoomInfo(pb, room).isPersistent());
        assertEquals("Team", MultiUserChat.getRoomInfo(pb, room).getDescription());
        // Carol's member entry, as bob reads the list, carries her number as its reason.
        assertEquals(carol.phone, reasons(pb, room, "member").get(carol.jid()));
        // The first JID of the owner list is the app's JID.
        assertEquals(me.jid(), reasons(pb, room, "owner").keySet().iterator().next());

        RoomLine rl = RoomDAO.getRoomByJid(app, room);
        assertEquals("Team", rl.name);
        // The stored owner is the app's JID followed by '/' and its phone number.
        assertEquals(me.jid() + "/" + me.phone, rl.owner);
        // Three members: the app and the two people it invited.
        assertEquals(3, rl.getMembers().size());
        assertEquals(0, roomsCreated); // the app's invitation to itself is not taken up
    }

    @Test
    public void invitationToAPeersRoomJoinsItAndListsIt() throws Exception {
        start();
        // Bob makes the room and invites only the app.
        MultiUserChat muc = peerRoom("Weekend", me);
        String room = muc.getRoom();
        until(() -> TalkDAO.getTalkByTarget(app, room) != null, 15000);
        RoomLine rl = RoomDAO.getRoomByJid(app, room);
        assertEquals("Weekend", rl.name);
        // The owner is stored as bob's JID followed by '/' and his phone number.
        assertEquals(bob.jid() + "/" + bob.phone, rl.owner);
        // Bob and the app.
        assertEquals(2, rl.getMembers().size());
        ListView chats = (ListView) view(R.id.tab_chats_container, ChatListScr.TAG).findViewById(android.R.id.list);
        until(() -> chats.getCount() > 0, 10000);
        // The app shows among the room's occupants.
        until(() -> in(muc, me), 10000);
        // Exactly one ccping.room_created broadcast: the invitation was taken up once.
        assertEquals(1, roomsCreated);
    }

    @Test
    public void textEmoticonsAndFilesReachEveryMemberAndNoticesShow() throws Exception {
        // The photo attachment needs external storage to read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // Made directly through the service, skipping the screens the first test drives.
        String room = host.service.startRoom(jids(bob, carol), "Team");
        // Both peers join before the chat opens, so their message queues catch everything that is
        // sent after.
        MultiUserChat mb = join(pb, room), mc = join(pc, room);
        ChatScr chat = open();

        say(chat, "hello team");
        // next() skips messages whose body is missing or empty, such as the notices.
        assertEquals("hello team", next(mb, m -> m.getBody() != null && !m.getBody().isEmpty()).getBody());
        assertEquals("hello team", next(mc, m -> m.getBody() != null && !m.getBody().isEmpty()).getBody());
        host.run(300);
        chat.mLayout.findViewById(R.id.btn_emoticon).performClick();
        host.run(300);
        GridView emoticons = (GridView) chat.mLayout.findViewById(R.id.emoti_box);
        // The first emoticon's text, which the sent body must contain.
        String smile = emoticons.getAdapter().getItem(0).toString();
        emoticons.performItemClick(null, 0, 0);
        host.run(300);
        // The chosen emoticon sits in the input box, and sending it works like sending text.
        chat.mLayout.findViewById(R.id.btn_send).performClick();
        assertTrue(next(mb, m -> m.getBody() != null && !m.getBody().isEmpty()).getBody().contains(smile));
        assertTrue(next(mc, m -> m.getBody() != null && !m.getBody().isEmpty()).getBody().contains(smile));
        host.run(300);
        File photo = new File(app.getCacheDir(), "team.png");
        Files.write(photo.toPath(), "the team photo".getBytes());
        chat.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.run(300);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // via the app's server
        // Both members receive the file-transfer extension.
        next(mb, m -> m.getExtension("urn:ccping:filetransfer") != null);
        next(mc, m -> m.getExtension("urn:ccping:filetransfer") != null);

        Message hi = mb.createMessage();
        hi.setBody("hi all");
        mb.sendMessage(hi);
        // Carol leaves with a type 2 notice, which the app must show with its has_left text.
        notice(mc, carol, 2);
        // The host's description must come to contain the quoted text.
        until(() -> host.describe().contains("\"hi all\""), 10000);
        until(() -> host.describe().contains(app.getString(R.string.has_left)), 10000);
        // the join notices sent on creation are lines too
        assertEquals(3, chat.getData().stream().filter(l -> l.type == 1).count());
    }

    @Test
    public void infoShowsTheMembersAndTheOwnerAddsOneFromTheChooser() throws Exception {
        start();
        // Only bob is invited, so the info screen counts two participants: the app and bob.
        String room = host.service.startRoom(jids(bob), "Team");
        join(pb, room);
        ChatScr chat = open();
        // The chat's icon opens the room info screen, which is tagged RoomInfoScr.
        chat.mLayout.findViewById(R.id.icon).performClick();
        host.run(500);
        View info = view(R.id.tab_chats_container, "RoomInfoScr");
        assertEquals("Team", ((TextView) info.findViewById(R.id.subject)).getText().toString());
        assertEquals(app.getString(R.string.participants) + ": 2", ((TextView) info.findViewById(R.id.participants)).getText().toString());
        ListView members = (ListView) info.findViewById(android.R.id.list);
        // The app's own row, built from the app's strings: (owner) followed by you.
        String you = "(" + app.getString(R.string.owner) + ") " + app.getString(R.string.you);
        // Rows compare as name:colour. Both the app's row and bob's must reach Color.BLUE, which
        // names() reads from the current text colour.
        until(() -> names(members).contains(you + ":" + Color.BLUE) && row(members, bob.phone).endsWith(":" + Color.BLUE), 10000);

        info.findViewById(R.id.add_new_member).performClick();
        // Add-member opens the contact chooser, and choose() returns to the tab activity.
        host.runUntil(ContactChooser.class, 5000);
        choose(carol);
        until(() -> carolInvites.containsKey(room), 10000);
        assertEquals(carol.phone, carolInvites.get(room));
        assertEquals(carol.phone, reasons(pb, room, "member").get(carol.jid()));
        // The list grows to three rows once the new member is in.
        until(() -> members.getCount() == 3, 5000);

        // a member's row opens the member's contact info
        members.performItemClick(null, names(members).indexOf(row(members, bob.phone)), 0);
        // The click position is the index of bob's row in names(), which reads the rows in adapter
        // order.
        host.run(500);
        // Bob's number must appear in some text view of the contact-info fragment; shows()
        // searches the whole view tree.
        assertTrue(host.describe(), shows(view(R.id.tab_contacts_container, InfoScr.TAG), bob.phone));
    }

    @Test
    public void aMemberLeavingIsDroppedAndTheOwnerLeavingHandsTheRoomOver() throws Exception {
        start();
        String room = host.service.startRoom(jids(bob, carol), "Team");
        MultiUserChat mb = join(pb, room), mc = join(pc, room);
        // carol leaves as the app does: her notice; the owner, the app, takes her membership away
        notice(mc, carol, 2);
        // The app's stored room keeps two members, the app and bob.
        until(() -> RoomDAO.getRoomByJid(app, room).getMembers().size() == 2, 10000);
        // Carol's entry is gone from the member list that bob reads.
        assertFalse(reasons(pb, room, "member").containsKey(carol.jid()));

        // the app leaves and deletes the room from the chat's menu; bob is the owner now and the
        // app's exit names him as the reason, which the other members read the new owner from
        BlockingQueue<String> exits = new LinkedBlockingQueue<String>();
        // Bob keeps the reason of each unavailable presence whose affiliation is none, which is
        // how the app's exit reaches him.
        mb.addParticipantListener(p -> {
            MUCUser x = (MUCUser) p.getExtension("x", "http://jabber.org/protocol/muc#user");
            if (((Presence) p).getType() == Presence.Type.unavailable && "none".equals(x.getItem().getAffiliation()))
                exits.add(x.getItem().getReason());
        });
        ChatScr chat = open();
        // Selects the menu item directly, without opening the menu.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.btn_exit_n_delete));
        // Both the stored room and its talk must be removed.
        until(() -> RoomDAO.getRoomByJid(app, room) == null && TalkDAO.getTalkByTarget(app, room) == null, 10000);
        // poll returns null after 10 s without an exit, and that fails the comparison.
        assertEquals(bob.phone, exits.poll(10, TimeUnit.SECONDS));
        // Bob is now the only owner.
        assertEquals("[" + bob.jid() + "]", reasons(pb, room, "owner").keySet().toString());
    }

    @Test
    public void aNewLoginRejoinsTheRoomsAndBringsWhatWasSaidMeanwhile() throws Exception {
        start();
        MultiUserChat muc = peerRoom("Weekend", me);
        String room = muc.getRoom();
        // The app must be present in bob's room before its service stops.
        until(() -> in(muc, me), 15000);
        ServerService gone = host.service;
        // onDestroy runs on its own daemon thread, so the test thread keeps running the host
        // meanwhile, and a stop that never ends does not keep the JVM alive.
        Thread stop = new Thread(gone::onDestroy);
        stop.setDaemon(true);
        stop.start();
        // The app's occupant leaves the room once its service is gone.
        until(() -> !in(muc, me), 10000);
        // Said while the app is away; it has to reach the app after the next login.
        Message m = muc.createMessage();
        m.setBody("while you were away");
        muc.sendMessage(m);

        // A fresh host for the new login; the stopped service is not reused.
        host = new AppHost();
        login();
        until(() -> in(muc, me), 10000);
        // The stored room is writable, not read-only, after the rejoin.
        assertFalse(RoomDAO.getRoomByJid(app, room).readOnly);
        int talk = TalkDAO.getTalkByTarget(app, room).id;
        // Searches the lines that getChatByTalkId(app, talk, 0, 20) returns for the message sent
        // meanwhile.
        until(() -> HistoryDAO.getChatByTalkId(app, talk, 0, 20).stream().anyMatch(l -> "while you were away".equals(l.msgBody)), 10000);
    }

    // ---------------------------------------------------------------------------------------

    /** The app's account (started from the launcher) and bob and carol, each with the others among its uploaded numbers. */
    void start() throws Exception {
        ChatScr.active = false; // left set by a chat an earlier test of this JVM still showed
        me = TestAccounts.register().install(app);
        bob = TestAccounts.register();
        carol = TestAccounts.register();
        // Each account uploads the other two numbers, so every one has the others as contacts.
        send(me, bob, carol);
        send(bob, me, carol);
        send(carol, me, bob);
        // The peers connect before login, so they are already online when invitations go out.
        pb = peer(bob, bobInvites);
        pc = peer(carol, carolInvites);
        IntentFilter filter = new IntentFilter("ccping.hide_loading");
        filter.addAction("ccping.room_created");
        // Registered before login(), so the first hide_loading of that login is already counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter allows only two actions, so anything other than hide_loading is
                // room_created.
                if (intent.getAction().equals("ccping.hide_loading"))
                    roomsJoined++;
                else
                    roomsCreated++;
            }
        }, filter);
        login();
        // Start is finished once the app has stored bob's and carol's contacts.
        until(() -> ContactDAO.getContactByPhoneNo(app, bob.phone) != null && ContactDAO.getContactByPhoneNo(app, carol.phone) != null, 15000);
    }

    /** From the launcher until the service has joined the rooms it lists. */
    void login() throws Exception {
        // The count is taken before launch, so the wait is for a join made by this login, not one
        // counted earlier.
        int joined = roomsJoined;
        host.start(SplashSrceen.class);
        host.runUntil(MyTabActivity.class, 15000);
        until(() -> roomsJoined > joined, 30000);
    }

    static void send(TestAccounts from, TestAccounts a, TestAccounts b) throws Exception {
        // The list is the two numbers joined by a comma, for example "4911,4922".
        HttpUtils.request(RemoteMethods.get(RemoteMethods.SendContactList, from.phone, a.phone + "," + b.phone));
    }

    /** A device of the account, with the app's resource form, that notes the invitations it gets. */
    static XMPPConnection peer(TestAccounts a, Map<String, String> invites) throws Exception {
        // The resource is the account's number followed by _1.0adrT.
        XMPPConnection c = a.connect(a.phone + "_1.0adrT");
        // Keeps one reason per room, so a later invitation to the same room replaces the earlier
        // one.
        MultiUserChat.addInvitationListener(c, (conn, room, inviter, reason, password, message) -> invites.put(room, reason));
        return c;
    }

    /** Bob makes a room as the app does and asks the given accounts in (members with their number as the reason). */
    MultiUserChat peerRoom(String name, TestAccounts... members) throws Exception {
        // Bob's user, '_', and the current time in base 36, at conference.localhost; a time of
        // 1000 ms would give "rs".
        String room = bob.user + "_" + Long.toString(System.currentTimeMillis(), 36) + "@conference.localhost";
        MultiUserChat muc = join(pb, room);
        // Starts from the server's configuration form, copies the default of each field that is
        // not hidden, then sets five fields.
        Form form = muc.getConfigurationForm(), answer = form.createAnswerForm();
        for (Iterator<FormField> it = form.getFields(); it.hasNext();) {
            FormField f = it.next();
            // Hidden fields and fields without a variable are left out of the answer.
            if (!"hidden".equals(f.getType()) && f.getVariable() != null)
                answer.setDefaultAnswer(f.getVariable());
        }
        answer.setAnswer("muc#roomconfig_roomname", name);
        answer.setAnswer("muc#roomconfig_roomdesc", name);
        answer.setAnswer("muc#roomconfig_persistentroom", true);
        answer.setAnswer("muc#roomconfig_publicroom", false);
        answer.setAnswer("muc#roomconfig_membersonly", true);
        muc.sendConfigurationForm(answer);
        for (TestAccounts m : members) {
            // Each account is made a member, with its number as the reason, before it is invited,
            // since a members-only room admits only members.
            MUCAdmin iq = new MUCAdmin();
            iq.setTo(room);
            iq.setType(IQ.Type.SET);
            MUCAdmin.Item item = new MUCAdmin.Item("member", null);
            item.setJid(m.jid());
            item.setReason(m.phone);
            iq.addItem(item);
            pb.sendPacket(iq);
            // The invitation repeats the number as its reason.
            muc.invite(m.jid(), m.phone);
        }
        return muc;
    }

    /**
     * User and phone pairs, the form that startRoom takes.
     */
    static List<Jid> jids(TestAccounts... accounts) {
        List<Jid> list = new ArrayList<Jid>();
        for (TestAccounts a : accounts)
            list.add(new Jid(a.user, a.phone));
        return list;
    }

    /** A device joins the room as the app does (its full JID as the nick). */
    static MultiUserChat join(XMPPConnection c, String room) throws Exception {
        MultiUserChat muc = new MultiUserChat(c, room);
        // The nick is the connection's full JID. An occupant then reads as
        // room/user@server/resource, and in() relies on that form.
        muc.join(c.getUser());
        return muc;
    }

    /** Whether the account is in the room, as the room's occupants show it. */
    static boolean in(MultiUserChat muc, TestAccounts a) {
        // The account's JID framed by slashes matches its occupant whatever resource follows it.
        for (Iterator<String> it = muc.getOccupants(); it.hasNext();)
            if (it.next().contains("/" + a.jid() + "/"))
                return true;
        return false;
    }

    /** A join (1) or leave (2) notice as the app sends it. */
    static void notice(MultiUserChat muc, TestAccounts who, int type) throws Exception {
        Message m = muc.createMessage();
        // The empty body keeps the notice out of next()'s text checks.
        m.setBody("");
        m.setProperty("notifyType", type);
        // Names the member as JID followed by '/' and the phone number.
        m.setProperty("notifyValue", who.jid() + "/" + who.phone);
        muc.sendMessage(m);
    }

    static Message next(MultiUserChat muc, Predicate<Message> test) {
        // Polls in 500 ms slices for up to 15 s. Messages that fail the test are dropped, not put
        // back, so a later call cannot see them.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
            Message m = muc.nextMessage(500);
            if (m != null && test.test(m))
                return m;
        }
        throw new AssertionError("nothing received in " + muc.getRoom());
    }

    /** The room's chat, opened from the chat list. */
    ChatScr open() throws Exception {
        ListView chats = (ListView) view(R.id.tab_chats_container, ChatListScr.TAG).findViewById(android.R.id.list);
        until(() -> chats.getCount() > 0, 10000);
        // Always opens the first row, so the room's chat must be first in the list.
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        // Waits until the chat fragment exists with its list and its data.
        until(() -> chat() != null && chat().msgList != null && chat().getData() != null, 10000);
        return chat();
    }

    void say(ChatScr chat, String text) {
        ((EditText) chat.mLayout.findViewById(R.id.txt_msg)).setText(text);
        chat.mLayout.findViewById(R.id.btn_send).performClick();
    }

    /** The rows of a member list: name and colour. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter, so rows that are not on screen are read
            // too.
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            // A row named X in Color.BLUE reads "X:-16776961".
            names.add(name.getText() + ":" + name.getCurrentTextColor());
        }
        return names;
    }

    static boolean shows(View v, String text) {
        // Depth-first search of the view tree; true at the first text view that contains the text.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text))
                return true;
        return false;
    }

    static String row(ListView list, String text) {
        // Gives an empty string when no row contains the text, so checks such as endsWith on it
        // fail.
        return names(list).stream().filter(n -> n.contains(text)).findFirst().orElse("");
    }

    /** The room's list of an affiliation as a member reads it: bare JID to reason. */
    static Map<String, String> reasons(XMPPConnection c, String room, String affiliation) throws Exception {
        // Left with Smack's default IQ type, get, so the server returns the list of this
        // affiliation.
        MUCAdmin iq = new MUCAdmin();
        iq.setTo(room);
        iq.addItem(new MUCAdmin.Item(affiliation, null));
        // The collector exists before the request goes out, so the reply cannot be missed.
        PacketCollector col = c.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        c.sendPacket(iq);
        // nextResult gives null if no answer comes within 5 s.
        MUCAdmin answer = (MUCAdmin) col.nextResult(5000);
        col.cancel();
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Iterator<MUCAdmin.Item> it = answer.getItems(); it.hasNext();) {
            MUCAdmin.Item i = it.next();
            // A missing reason becomes the string "null" through String.valueOf.
            map.put(i.getJid(), String.valueOf(i.getReason()));
        }
        return map;
    }

    /** Picks the account's contact in the contact chooser opened from the new-chat screen. */
    void pick(TestAccounts who) throws Exception {
        // Every pick reopens the chooser from the new-chat screen.
        view(R.id.tab_chats_container, "StartNewChatSrc").findViewById(R.id.btn_add_contact).performClick();
        host.runUntil(ContactChooser.class, 5000);
        choose(who);
    }

    /** Picks the account's contact in the open contact chooser. */
    void choose(TestAccounts who) throws Exception {
        ListView list = (ListView) host.current.findViewById(android.R.id.list);
        until(() -> list.getCount() > 0, 5000);
        // Clicks every row whose contact has the account's number; rows that are not a Contact are
        // passed over.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Contact && who.phone.equals(((Contact) list.getItemAtPosition(i)).getPhoneNo()))
                list.performItemClick(null, i, 0);
        // Choosing returns to the tab activity, and the extra run lets it settle.
        host.runUntil(MyTabActivity.class, 5000);
        host.run(500);
    }

    View view(int container, String tag) {
        // The tag is the container id and the fragment tag joined as text.
        Fragment f = ((FragmentActivity) host.current).getSupportFragmentManager().findFragmentByTag(container + tag);
        // When the fragment is missing, the failure message is the host's description.
        assertNotNull(host.describe(), f);
        return f.getView();
    }

    ChatScr chat() {
        // Null when the chats container holds no chat fragment.
        return (ChatScr) ((FragmentActivity) host.current).getSupportFragmentManager()
                .findFragmentByTag(R.id.tab_chats_container + ChatScr.TAG);
    }

    /**
     * Checks before running the host, and measures the deadline in wall-clock time while each
     * round runs the host for 100 ms.
     */
    void until(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out; " + host.describe(), System.currentTimeMillis() < end);
            host.run(100);
        }
    }
}
