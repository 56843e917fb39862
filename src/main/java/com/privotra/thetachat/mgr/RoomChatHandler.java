/*
 * Runs the account's group chats over XMPP multi-user chat with Smack and keeps the local room,
 * member, talk and message records in step with the server. setup must run once the connection is
 * up. It registers listeners for room error messages, groupchat messages and presences, then calls
 * setupRooms, which rejoins the account's rooms on a background thread. The listeners, the send
 * methods and the room-management methods share a per-room MultiUserChat cache, the account's own
 * jid and a reconnecting flag that holds outgoing text back while rooms are rejoined. Room
 * membership lives on the server as affiliations whose reason carries each member's phone number.
 * Every path that adds, removes or hands over members writes that reason, and every path that
 * rebuilds the member list reads it back.
 */
package com.privotra.thetachat.mgr;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.beans.RoomModel;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.GuestDAO;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.RoomDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.JidUtils.Jid;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.xmpp.MessageDelete;
import com.privotra.xmpp.MessageExpiry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * mConn and mService come from XmppHandler; most methods here dereference mService without a null
 * check, so the service must exist before any of them is called.
 */
public class RoomChatHandler extends XmppHandler {
    private static final String TAG = RoomChatHandler.class.getSimpleName();
    /**
     * Null until setup runs, which is why monitorMessage and the room-setup thread check it before
     * broadcasting.
     */
    private LocalBroadcastManager mLocalBroadcastManager = null;
    /**
     * Filled from the account's full jid in setup. The listeners compare senders, inviters and
     * removed members against it, so they rely on setup having set it first.
     */
    private Jid selfJid = null;
    /**
     * Cache of one MultiUserChat per room jid, filled lazily by getManager and emptied only by
     * destroy.
     */
    private HashMap<String, MultiUserChat> map = new HashMap<String, MultiUserChat>();
    /**
     * Chooses in joinRoom whether the server replays room history on join; false asks for none.
     */
    private boolean historyEnabled;


    /**
     * True while the setup thread is rejoining rooms. sendText stores messages with state 6
     * instead of sending them while it is set.
     */
    private boolean reconnecting = false;

    public RoomChatHandler(ServerService s, boolean historyEnable) {
        super(s);
        historyEnabled = historyEnable;

    }

    /**
     * Cuts the name before its last "(" and also drops the one character ahead of it. For example,
     * "Team (3)" has "(" at index 5 and yields "Team". A name without "(" comes back unchanged.
     */
    private static String removeTrailers(String roomName) {
        String tRoomName = null;
        int i = roomName.lastIndexOf("(");
        if (i != -1) {
            tRoomName = roomName.substring(0, i - 1);
        } else {
            tRoomName = roomName;
        }
        return tRoomName;
    }


    /**
     * Retries once a second until setupRooms returns without throwing. setupRooms only starts a
     * thread, and errors inside that thread are caught there and never reach this catch.
     */
    @Override
    public void reconnect() {
        Log.i(TAG, "Rejoining open rooms");
        try {
            setupRooms();
        } catch (Exception e) {
            Log.e(TAG, "rejoin error " + e.getMessage(), e);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e2) {
                // ignore
            }
            reconnect();
        }
    }

    /**
     * Reacts to error messages sent back by conference addresses. Only the no_acceptable condition
     * is handled: the room is resynced and rejoined, and its read-only flag follows the outcome.
     */
    private void monitorError() {

        mConn.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message msg = (Message) packet;
                XMPPError error = msg.getError();
                Log.e(TAG, "XMPPError " + error.toXML());
                String room;
                boolean sendOffLine = false;
                // Other error conditions are only logged.
                if (error.getCondition().equals(XMPPError.Condition.no_acceptable.toString())) {
                    room = msg.getFrom();
                    try {
                        if (msg.getPacketID() != null) {
                            // The error echoes the packet id of the failed message, which finds
                            // the stored row: longs[0] is the message id and longs[1] the talk id.
                            long[] longs = HistoryDAO.getIdPlusByPacketId(mService, msg.getPacketID());
                            if (longs != null) {
                                long msgId = longs[0];
                                int talkId = (int) longs[1];
                                // The message is set to state 6, the same state sendText gives
                                // messages it saves without sending.
                                mService.updateMessage(msgId, talkId, 6, -1, -1, false);
                            }
                        }
                        // The room description supplies the name used by syncRoomLine for a new
                        // row and by joinRoom for logging.
                        RoomInfo info = MultiUserChat.getRoomInfo(mConn, room);
                        Log.i(TAG, "ReJoin Room " + info.getDescription() + " / " + room);
                        syncRoomLine(getManager(room), info.getDescription());
                        // A successful rejoin clears read-only and lets the finally block resend
                        // pending group messages. A null talk leaves the read-only flag as it was
                        // and sends nothing.
                        TalkLine talk = joinRoom(getManager(room), info.getDescription());
                        if (talk != null) {
                            sendOffLine = true;
                            RoomDAO.setReadOnly(mService, room, false);
                        }
                    } catch (Exception e) {
                        // Any failure, such as room info that cannot be fetched, marks the room
                        // read-only and suppresses the resend.
                        RoomDAO.setReadOnly(mService, room, true);
                        sendOffLine = false;
                    } finally {
                        if (mService != null && sendOffLine) {
                            mService.sendOfflineGroupAndProcessExpiry();
                        }
                    }
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // The cast in processPacket depends on this filter passing only Message packets.
                if (!(packet instanceof Message)) {
                    return false;
                }
                Message msg = (Message) packet;
                return msg.getFrom().contains("@conference") &&
                        msg.getType() == Message.Type.error;
            }
        });
    }

    /**
     * Handles every groupchat message. Chat-state notices, delete requests, echoes of the
     * account's own messages and new room messages each take their own branch.
     */
    private void monitorMessage() {
        mConn.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                try {
                    Message msg = (Message) packet;
                    if (mService != null) {
                        // Any room traffic resets the service's waiting timeout.
                        mService.setTimeOut(mService.TIME_WAITING);
                    }
                    // mucParse splits the occupant address into roomJid (the room) and the
                    // sender's jid and bareJid, which are read from its nickname. Unparseable
                    // senders are dropped silently.
                    Jid jid = JidUtils.mucParse(msg.getFrom());
                    if (jid != null) {
                        boolean hasName = jid.usePidgin;
                        String from = jid.roomJid;
                        if (StrUtils.isEmpty(from)) {
                            Log.e(TAG, "Ignore message: Room Jid is NULL");
                            return;
                        }
                        ChatStateExtension ext = (ChatStateExtension) msg.getExtension(
                                "http://jabber.org/protocol/chatstates");
                        // A chat-state extension marks a typing-style notice. It carries no
                        // content and is passed on only while the chat screen is active.
                        if (ext != null) {

                            if (ChatScr.active) {
                                String to = msg.getTo();
                                String roomId = msg.getFrom();
                                String thread = msg.getThread();
                                ChatState state = ChatState.valueOf(ext.getElementName());
                                if (mService != null) {
                                    mService.handleChatState(to, roomId, jid, state, thread, true);
                                }
                            }
                        } else {

                            MessageDelete messageDelete = (MessageDelete) msg.getExtension(
                                    "urn:ccping:message-delete");
                            // A delete request names the packet id of the message to remove. Rows
                            // of type 11 or 13 and unknown packet ids are left untouched.
                            if (messageDelete != null) {
                                HistoryLine historyLine = HistoryDAO.getLineByPid(mService,
                                        messageDelete.pid);
                                if (historyLine == null ||
                                        historyLine.type == 11 ||
                                        historyLine.type == 13) {
                                    return;
                                }
                                // Only the original author may delete. The sender's bare jid and
                                // the room must both match the stored row, so a member cannot
                                // remove someone else's message.
                                if (jid.bareJid == null ||
                                        !jid.bareJid.equals(historyLine.bareJid) ||
                                        !from.equals(historyLine.roomJid)) {
                                    Log.e(TAG, "Ignore delete: sender is not the author");
                                    return;
                                }
                                // The text is replaced with the localized "message removed"
                                // string. The talk's last-message preview, open screens and any
                                // pending expiry timer follow only when that update succeeds.
                                boolean success = HistoryDAO.updateMessageDeleted(mService,
                                        messageDelete.pid, mService.getString(
                                                R.string.message_removed));
                                if (success) {
                                    mService.updateLastMessageOfTalkByMsgId(messageDelete.pid);
                                    if (mLocalBroadcastManager != null) {
                                        mLocalBroadcastManager.sendBroadcast(
                                                new Intent(
                                                        "ccping.message_removed"));
                                    }
                                    mService.removeExpiryByPacketId(messageDelete.pid);

                                }
                                return;
                            }

                            // Without a packet id the message cannot be matched to a stored row,
                            // so it is logged and skipped.
                            if (msg.getPacketID() == null) {
                                Log.e(TAG + ":monitorMessageNull", msg.toXML());
                                return;
                            }
                            // The lookup by packet id finds messages already stored. That covers
                            // this device's own sends and anything already received before.
                            HistoryLine history =
                                    HistoryDAO.getLineByPid(mService, msg.getPacketID());
                            DelayInfo inf = (DelayInfo) msg.getExtension("urn:xmpp:delay");
                            long timeMessage;

                            // A delay stamp marks a message replayed from room history on join. If
                            // it is already stored it is skipped; otherwise its original send time
                            // is used in place of "now".
                            if (inf != null) {
                                if (history != null) {
                                    return;
                                }
                                Date delay = inf.getStamp();
                                timeMessage = delay.getTime();
                            } else {
                                timeMessage = 0;
                            }

                            // A live message from the account's own full jid that is already
                            // stored is the server's echo of a send. It counts as delivery rather
                            // than a new message.
                            if (timeMessage == 0 && jid.jid.equals(
                                    selfJid.jid) && history != null) {
                                Thread.sleep(5);
                                // States 7 and 2 are left alone. Any other state is moved to 2
                                // with the current time as delivery time.
                                if (history.packetState != 7 &&
                                        history.packetState != 2) {
                                    long timeDeliver = DateUtils.nowTime();
                                    history.timeDeliver = timeDeliver;
                                    history.packetState = 2;
                                    // A "d" expiry starts counting from delivery. For example,
                                    // with timeWaitExpiry "30" and delivery at 1,000,000 ms,
                                    // timeExpiry becomes 1,030,000 ms and the row is handed to the
                                    // expiry scheduler.
                                    if (history.typeExpiry != null &&
                                            history.typeExpiry.equals("d")) {
                                        history.isExpiring = true;
                                        history.timeExpiry = history.timeDeliver +
                                                Long.valueOf(history.timeWaitExpiry) * 1000L;
                                        mService.addExpiry(history);
                                    }
                                    mService.updateMessage(history.id, history.talkId,
                                            history.packetState,
                                            history.timeDeliver, -1, history.isExpiring);
                                }
                            } else {
                                // Everything else is a new incoming message, including the
                                // account's own messages sent from another device or resource.
                                HistoryLine line = HistoryLine.buildInGroup(from, jid, msg, false);
                                if (line != null) {
                                    if (from != null && jid != null) {
                                        // Messages whose sender bare jid is the account's own are
                                        // marked sendOut, so saveMessage is not asked to notify
                                        // for them.
                                        if (jid.bareJid.equals(
                                                mService.getAccountUserBareJid())) {
                                            line.sendOut = true;
                                        }
                                        line.packetState = 2;
                                        line.timeDeliver = DateUtils.nowTime();
                                    }

                                    RoomLine rl = RoomDAO.getRoomByJid(mService, line.roomJid);

                                    // Type 1 is what addMembers sends for each added member. Its
                                    // notifyValue property holds "bareJid/number", which is added
                                    // to the stored member list before the join broadcast.
                                    if (line.type == 1) {
                                        Jid member = JidUtils.parse((String) msg.getProperty("notifyValue"));
                                        rl.addMember(member);
                                        RoomDAO.updateRoomMembers(mService, rl);
                                        Intent i = new Intent(
                                                "ccping.room_join");
                                        i.putExtra("target", from);
                                        LocalBroadcastManager.getInstance(
                                                mService).sendBroadcast(
                                                i);
                                    }
                                    // A replayed message keeps its original stamp as both send and
                                    // delivery time.
                                    if (timeMessage > 0) {
                                        line.time = timeMessage;
                                        line.timeDeliver = timeMessage;
                                    }
                                    MessageExpiry messageExpiry = (MessageExpiry) msg.getExtension(
                                            "urn:ccping:messageexpiry");
                                    // The expiry extension's type chooses the start point: "s"
                                    // counts from the send time, "d" from delivery and "r" from
                                    // reading. Each adds timeWaitExpiry seconds, and only the "s"
                                    // branch also sets isExpiring here.
                                    if (messageExpiry != null) {
                                        line.timeWaitExpiry = messageExpiry.time;
                                        line.typeExpiry = messageExpiry.type;

                                        if (line.typeExpiry.equals("s")) {
                                            if (line.time > 0) {
                                                line.isExpiring = true;
                                                line.timeExpiry = line.time +
                                                        Long.valueOf(line.timeWaitExpiry) * 1000L;
                                            }
                                        } else if (line.typeExpiry.equals("d")) {
                                            if (line.timeDeliver > 0) {
                                                line.timeExpiry = line.timeDeliver + Long.valueOf(
                                                        line.timeWaitExpiry) * 1000L;
                                            }
                                        } else if (line.typeExpiry.equals("r")) {
                                            // timeRead is read as set by HistoryLine.buildInGroup.
                                            // The countdown is computed here only when that value
                                            // is positive.
                                            if (line.timeRead > 0) {
                                                line.timeExpiry = line.timeRead + Long.valueOf(
                                                        line.timeWaitExpiry) * 1000L;
                                            }
                                        }
                                    }
                                    line.inGroup = true;
                                    // The second argument asks saveMessage to notify only for
                                    // messages from other people. A positive id means a row was
                                    // stored, and only then is the notification broadcast.
                                    long id = mService.saveMessage(line,
                                            !line.sendOut);

                                    if (id > 0) {
                                        mService.broadcastNotification(line, rl,
                                                true, true);
                                    }
                                    // ejabberd lets no member give up its own membership, so the
                                    // owner revokes it when the member's leave notice comes in.
                                    if (line.type == 2
                                            && selfJid.isAlias(JidUtils.parse(rl.owner))) {
                                        setAffiliation(getManager(from), "none", line.bareJid,
                                                line.contactNo);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error", e);
                }
            }
        }, new MessageTypeFilter(Message.Type.groupchat));
    }

    /**
     * Watches presences and acts only on unavailable ones from conference addresses whose
     * affiliation became none, that is, members removed from a room. Available presences are
     * ignored.
     */
    private void monitorPresence() {
        PacketListener listen = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Presence pres = (Presence) packet;
                if (pres.getType() == Presence.Type.unavailable) {
                    if (!pres.getFrom().contains(Mode.CONF_JID_TAG)) {
                        return;
                    }

                    Jid jid = JidUtils.mucParse(pres.getFrom());
                    if (jid == null) {
                        Log.e(TAG, "Cannot parse jid: " + pres.getFrom());
                        return;
                    }
                    boolean hasName = jid.usePidgin;
                    String from = jid.roomJid;
                    if (StrUtils.isEmpty(from)) {
                        Log.e(TAG, "Ignore packet: Room Jid is NULL");
                        return;
                    }
                    // The muc#user extension carries the affiliation and the reason set by
                    // setAffiliation. The reason is empty for a plain exit, and it holds a phone
                    // number when leaveRoom passed ownership on or a member removed itself.
                    MUCUser userExtension = (MUCUser) packet.getExtension("x",
                            "http://jabber.org/protocol/muc#user");
                    MUCUser.Item item = userExtension.getItem();
                    String role = item.getAffiliation();
                    if ("none".equals(role)) {
                        String reason = item.getReason();
                        String sjid = item.getJid();
                        // User removed from room
                        final Jid j;
                        // Without a real jid in the item, the member is identified from its
                        // occupant address instead.
                        if (sjid == null) {
                            sjid = pres.getFrom();
                            j = JidUtils.mucParse(sjid);
                        } else {
                            j = JidUtils.parse(sjid);
                        }
                        if (j == null) {
                            Log.i(TAG + ":JID_ROOM", "cannot parse jid room");
                            return;
                        }
                        Log.i(TAG + ":AFF", from + ": User exit room " + sjid);
                        RoomLine roomObj = RoomDAO.getRoomByJid(mService, from);

                        if (!roomObj.removeMember(j)) {
                            Log.e(TAG, "Cannot remove " + j.jid);
                        }

                        Intent i = new Intent("ccping.room_exit");
                        i.putExtra("target", from);
                        // Without a reason, the member is simply dropped from the stored list and
                        // screens are told.
                        if (StrUtils.isEmpty(reason)) {
                            RoomDAO.updateRoomMembers(mService, roomObj);
                            LocalBroadcastManager.getInstance(mService).sendBroadcast(i);
                        } else {
                            // A removal of this account, with a reason, also makes the room
                            // read-only locally.
                            if (j.isAlias(selfJid)) {
                                RoomDAO.updateRoomMembers(mService, roomObj);
                                RoomDAO.setReadOnly(mService, roomObj.jid, true);
                                LocalBroadcastManager.getInstance(mService).sendBroadcast(i);
                            } else {
                                // Otherwise the reason is a phone number looked up among contacts.
                                // leaveRoom sends the leaver's own number when a plain member
                                // leaves, and the new owner's number when the owner leaves. So a
                                // reason that differs from the removed member's resource names the
                                // new owner.
                                Contact contact = ContactDAO.getContactByPhoneNo(mService,
                                        selfJid.lresource, reason);
                                if (contact != null) {
                                    if (!reason.equals(j.lresource)) {
                                        roomObj.owner = contact.getJid();
                                    }

                                    RoomDAO.updateRoomMembers(mService, roomObj);
                                    LocalBroadcastManager.getInstance(mService).sendBroadcast(i);
                                    Log.i(TAG, "Update room with new owner " + roomObj.owner);
                                } else {
                                    // When the number is not a known contact, the member list and
                                    // owner are rebuilt from the server instead, which needs a
                                    // cached manager for the room.
                                    MultiUserChat muc = map.get(from);
                                    if (muc != null) {
                                        syncRoomLine(muc, null);
                                        LocalBroadcastManager.getInstance(mService).sendBroadcast(i);

                                    }
                                }
                            }
                        }
                    }

                } else if (pres.getType() == Presence.Type.available) {
                }
            }
        };

        // Every presence reaches the listener, and the type checks inside do the filtering.
        mConn.addPacketListener(listen, new PacketTypeFilter(Presence.class));
    }

    /**
     * Returns true only when the connection was up and every listener and the room setup were
     * started without an exception. Each call adds another set of listeners to mConn.
     */
    protected boolean setup() {
        if (mLocalBroadcastManager == null) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(mService);
        }
        boolean opt = false;
        // selfJid has to be set before any listener is registered, because they all compare
        // against it.
        selfJid = JidUtils.parse(mService.getAccountUserFullJid());

        if (mConn.isConnected()) {
            MultiUserChat.addInvitationListener(mConn, mInvitationListener);
            // monitorError is registered outside the try, so it stays in place even if a later
            // step throws.
            monitorError();
            try {
                monitorMessage();
                monitorPresence();
                setupRooms();
                opt = true;
            } catch (Exception e) {
                Log.e(TAG, "err", e);
            }
        }
        return opt;
    }

    /**
     * Rejoins the account's rooms off the calling thread. The declared XMPPException never comes
     * from the thread body, which catches its own errors.
     */
    public void setupRooms() throws XMPPException {
        new Thread() {
            public void run() {
                try {
                    // Returning here still runs the finally block, so pending group messages are
                    // processed, but the two broadcasts after the try are skipped.
                    if (!isLoggedIn() ||
                            mConn == null ||
                            !mConn.isConnected() ||
                            Mode.MUC_SERVICE == null) {
                        return;
                    }
                    reconnecting = true;
                    Collection<HostedRoom> hostedRooms =
                            MultiUserChat.getHostedRooms(mConn,
                                    Mode.MUC_SERVICE);
                    List<String> roomJids = new ArrayList<String>();
                    // Hosted rooms whose local part equals their cleaned name are skipped. Only
                    // rooms whose name contains "private" are synced and joined.
                    for (HostedRoom hr : hostedRooms) {
                        String name = removeTrailers(hr.getName());
                        Jid jid = JidUtils.parse(hr.getJid());
                        if (jid.luser.equals(name)) {
                            continue;
                        }
                        // Each room is synced before it is joined, so its stored row and member
                        // list exist when the join creates the talk.
                        if (hr.getName().contains("private")) {
                            MultiUserChat muc = getManager(hr.getJid());
                            RoomLine rl = syncRoomLine(muc, name);
                            // syncRoomLine is tried twice. A second null skips this room, which
                            // is then left out of roomJids.
                            if (rl == null) {
                                Log.e(TAG, "syncRoomLine is NULL");
                                rl = syncRoomLine(muc, name);
                                if (rl == null) {
                                    continue;
                                }
                            }
                            TalkLine talk = joinRoom(muc, name);
                            if (talk != null) {
                                roomJids.add(muc.getRoom());
                            } else {
                                // A failed join still makes sure a talk exists for the room.
                                // Leaving it out of roomJids marks it read-only below.
                                mService.findOrCreateTalk(muc.getRoom(), null, 0, null, true);
                                Log.e(TAG + ":joinRoomFailed", muc.getRoom());
                            }
                        }
                    }
                    // Every stored room the thread did not just join, including rooms no longer
                    // listed on the server, becomes read-only. Joined rooms become writable.
                    List<String> remoteJids = RoomDAO.getRoomJids(mService);
                    for (String existingJid : remoteJids) {
                        boolean isReadOnly = !roomJids.contains(existingJid);
                        RoomDAO.setReadOnly(mService, existingJid, isReadOnly);
                    }

                    reconnecting = false;

                } catch (Exception e) {
                    // Any exception clears the flag so sendText stops queueing. The read-only pass
                    // is then skipped for that run.
                    reconnecting = false;
                } finally {
                    if (mService != null) {
                        Log.e(TAG, "send Message Offline");
                        mService.sendOfflineGroupAndProcessExpiry();
                    }

                }
                // Broadcasts run after the finally block whenever the try ends without a return,
                // whether it completed or caught an exception.
                if (mLocalBroadcastManager != null) {
                    mLocalBroadcastManager.sendBroadcast(
                            new Intent("ccping.refresh_chatlist"));
                    mLocalBroadcastManager.sendBroadcast(
                            new Intent("ccping.hide_loading").putExtra("delay", true));
                }
            }
        }.start();
    }


    /**
     * Joins with the account's full jid as nickname and returns the room's talk, created if
     * needed. It returns null when the service is not ready, the account jid is empty or the join
     * fails.
     */
    private TalkLine joinRoom(final MultiUserChat muc, String roomName) {
        if (mService != null && mService.isReady()) {
            TalkLine talk;
            if (StrUtils.isEmpty(mService.getAccountUserFullJid())) {
                return null;
            }
            // With history on, a known login time asks the server for messages sent since that
            // login, counted in seconds. Without a login time it asks for at most 100 stanzas.
            // With history off, nothing is replayed.
            DiscussionHistory history = new DiscussionHistory();
            if (historyEnabled) {
                if (mService != null) {
                    long time = mService.getTimeLogin();
                    Log.e(TAG, "time: " + time);
                    if (time > 0) {
                        history.setSeconds((int) DateUtils.getTimeSecondUntilNowFrom(time));
                    } else {
                        history.setMaxStanzas(100);
                    }
                }
            } else {
                history.setMaxStanzas(0);
            }
            try {
                // The join waits up to Smack's reply timeout. An XMPPException there yields a null
                // talk rather than propagating.
                muc.join(mService.getAccountUserFullJid(), null, history,
                        SmackConfiguration.getPacketReplyTimeout());
                Log.i(TAG, "joining room " + muc.getRoom() + " - " + roomName +
                        "  successfully`");
                talk = mService.findOrCreateTalk(muc.getRoom(), null, 0, null, true);
            } catch (XMPPException e) {
                Log.e(TAG, "joining room " + muc.getRoom() + " failed");
                talk = null;
            }
            return talk;
        }
        return null;
    }

    /**
     * Errors are logged only; callers learn of the failure through their own null or false result.
     */
    private void handleError(XMPPException e) {
        Log.e(TAG, "Error occured :: ", e);
    }

    /**
     * Owners, admins and members of the room, read with muc#admin queries so that each item keeps
     * the reason stored with the affiliation (the member's phone number).
     */
    private List<MUCAdmin.Item> getAffiliates(MultiUserChat muc) throws XMPPException {
        List<MUCAdmin.Item> list = new ArrayList<MUCAdmin.Item>();
        // Owners are queried first, so they head the list. leaveRoom relies on that order to test
        // whether this account is the owner. Any failing query throws, and no partial list is
        // returned.
        for (String affiliation : new String[] {"owner", "admin", "member"}) {
            MUCAdmin iq = new MUCAdmin();
            iq.setTo(muc.getRoom());
            iq.setType(IQ.Type.GET);
            iq.addItem(new MUCAdmin.Item(affiliation, null));
            for (Iterator<?> it = ((MUCAdmin) query(iq)).getItems(); it.hasNext(); ) {
                list.add((MUCAdmin.Item) it.next());
            }
        }
        return list;
    }

    /**
     * Sets the affiliation of jid (none to revoke it), with the reason kept by the room.
     */
    private void setAffiliation(MultiUserChat muc, String affiliation, String jid, String reason)
            throws XMPPException {
        MUCAdmin iq = new MUCAdmin();
        iq.setTo(muc.getRoom());
        iq.setType(IQ.Type.SET);
        MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
        item.setJid(jid);
        item.setReason(reason);
        iq.addItem(item);
        // The server's answer is discarded; a missing or error reply surfaces as the XMPPException
        // from query.
        query(iq);
    }

    /**
     * Sends an IQ and waits for the reply with the same packet id.
     */
    private IQ query(IQ iq) throws XMPPException {
        // The collector is created before sending so a fast reply is not missed. It is cancelled
        // afterwards to stop collecting.
        PacketCollector collector = mConn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        mConn.sendPacket(iq);
        IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        // A timeout returns null, which is turned into an exception. So is an error reply, so a
        // normal return always carries a non-error IQ.
        if (answer == null) {
            throw new XMPPException("No response from server.");
        }
        if (answer.getError() != null) {
            throw new XMPPException(answer.getError());
        }
        return answer;
    }

    /**
     * Synchronized because the setup thread and the listener threads share the cache. Returns null
     * while disconnected or if creating the MultiUserChat throws.
     */
    private synchronized MultiUserChat getManager(String target) {
        MultiUserChat mRoomChat;
        if (mConn != null && mConn.isConnected()) {
            try {
                mRoomChat = map.get(target);
                if (mRoomChat == null && mConn != null) {
                    mRoomChat = new MultiUserChat(mConn, target);
                    map.put(target, mRoomChat);
                }
            } catch (Exception e) {
                mRoomChat = null;
            }
        } else {
            mRoomChat = null;
        }
        return mRoomChat;
    }

    /**
     * Fetches the room's affiliates and merges them into the stored row, creating the row if there
     * is none. Returns null when the service is not ready or the affiliate query fails.
     */
    private RoomLine syncRoomLine(MultiUserChat muc, String roomName) {
        RoomLine line = null;
        if (!mService.isReady()) {
            return line;
        }
        Collection<MUCAdmin.Item> list;
        try {
            list = getAffiliates(muc);
        } catch (XMPPException e) {
            handleError(e);
            return line;
        }
        line = RoomDAO.getRoomByJid(mService, muc.getRoom());
        boolean isNewRoom = false;
        boolean hasChanged;
        if (line == null) {
            isNewRoom = true;
            line = new RoomLine();
            // roomName is used only for a new row; an existing row keeps its stored name.
            line.name = roomName;
            line.time = DateUtils.nowTime();
            line.jid = muc.getRoom();
        }
        hasChanged = syncMembers(list, line);
        // New rows are inserted whatever syncMembers reports. Existing rows are written only when
        // the owner or member list changed.
        if (isNewRoom) {
            RoomDAO.insertRoom(mService, line);
        } else if (hasChanged) {
            RoomDAO.updateRoomMembers(mService, line);
        }
        return line;
    }

    /**
     * Makes the stored members match the server's affiliates and returns whether the owner or the
     * member list changed.
     */
    private boolean syncMembers(Collection<MUCAdmin.Item> list, RoomLine line) {
        boolean hasChanged = false;
        Jid jid;
        String sjid;
        boolean updateGuestInfo = false;
        for (MUCAdmin.Item aff : list) {
            // The affiliate reason holds the member's resource, so "bare/reason" rebuilds the full
            // member jid.
            // ejabberd keeps no reason for the room's creator, so its number is looked up.
            String reason = aff.getReason();
            if (reason == null) {
                reason = selfJid.bareJid.equals(aff.getJid()) ? selfJid.lresource : ContactUtils
                        .findOrSetGuest(mService, null, JidUtils.parse(aff.getJid()).luser).getPhoneNo();
            }
            // For example, affiliate "bob@host" with reason "123" becomes member "bob@host/123".
            sjid = aff.getJid() + "/" + reason;
            jid = JidUtils.parse(sjid);
            // If several owners are listed, the last one processed is stored as owner.
            if (aff.getAffiliation().equals("owner")) {
                if (line.owner == null || !line.owner.equals(jid.jid)) {
                    hasChanged = true;
                }
                line.owner = jid.jid;
            }
            // Newly added members that are neither contacts nor known guests are stored as guests.
            // The guest list is then refreshed once after the loop, not once per member.
            if (line.addMember(jid)) {
                Contact contact = ContactDAO.getContactByUsername(mService, jid.luser);
                if (contact == null && GuestDAO.getContactByUsername(mService, jid.luser) ==
                        null) {
                    GuestDAO.addGuest(mService, jid.lresource, jid.luser);
                    updateGuestInfo = true;
                }
                hasChanged = true;
            }
        }
        if (updateGuestInfo) {
            mService.updateInfoGuestList();
        }
        // Members whose bare jid is no longer among the affiliates are removed. The match is on
        // bare jid, so a changed number does not count as removal.
        Iterator<Jid> iter = line.getMembers().iterator();
        while (iter.hasNext()) {
            Jid jid2 = iter.next();
            if (!contains(list, jid2)) {
                iter.remove();
                hasChanged = true;
            }
        }
        return hasChanged;
    }

    /**
     * Compares on bare jid only, because affiliate items carry no resource.
     */
    private static boolean contains(Collection<MUCAdmin.Item> list, Jid jid) {
        for (MUCAdmin.Item aff : list) {
            if (aff.getJid().equals(jid.bareJid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored room. Failing that, it builds one from the server's affiliates without a
     * name and stores it. It returns null when nothing is stored and the service is not ready or
     * the query fails.
     */
    public RoomLine getRoomLine(String jid) {
        RoomLine rl = null;
        rl = RoomDAO.getRoomByJid(mService, jid);
        if (rl == null) {
            if (!mService.isReady()) {
                return rl;
            }
            MultiUserChat muc = getManager(jid);
            Collection<MUCAdmin.Item> list = null;
            try {
                list = getAffiliates(muc);
                Log.i(TAG, "list.size " + list.size());
            } catch (XMPPException e) {
                handleError(e);
                return rl;
            }

            rl = new RoomLine();
            rl.jid = jid;
            rl.time = DateUtils.nowTime();
            syncMembers(list, rl);
            RoomDAO.insertRoom(mService, rl);
        }
        return rl;
    }

    /**
     * Returns null when the target is null or no manager is available, which happens while
     * disconnected.
     */
    public Message createMessage(String target) {
        MultiUserChat mRoomChat;
        Message msg = null;
        if (target != null) {
            mRoomChat = getManager(target);
            msg = mRoomChat != null ? mRoomChat.createMessage() : null;
        } else {
            Log.e(TAG, "mRoomChat is NULL ! cannot create new message");
        }
        return msg;
    }

    /**
     * Builds the outgoing text with a fresh packet id, the room and the talk's expiry setting. It
     * then either sends it now or stores it unsent.
     */
    public HistoryLine sendText(TalkLine mTalk, String text) {
        MultiUserChat mRoomChat = getManager(mTalk.target);
        HistoryLine line = HistoryLine
                .createMessage(selfJid, text, mService.createId(), true)
                .withRoom(mTalk.target)
                .withExpiry(mTalk.typeExpiry);
        boolean sent = false;
        // When logged in and not rejoining, the row is saved before sending, so the echo and any
        // error reply can find it by packet id. A failed send returns null.
        if (isLoggedIn() && !reconnecting) {
            mService.saveMessage(line, false);
            sent = buildAndSend(mRoomChat, line, mTalk.typeExpiry);
            if (!sent) {
                line = null;
            }
        } else {
            if (selfJid == null)
                selfJid =
                        JidUtils.parse(mService.getAccountUserFullJid());
            // Offline or during rejoin, the message is stored with state 6 and not sent here.
            line.packetState = 6;
            mService.saveMessage(line, false);
        }
        return line;
    }

    /**
     * Looks up the room's manager from the message's recipient address.
     */
    public boolean sendMessage(long lineId, int mediaType, Message msg) {
        MultiUserChat mRoomChat = getManager(msg.getTo());
        Log.d("TinTIn:sendMessage", msg.getTo());
        return sendMessage(lineId, mediaType, mRoomChat, msg);
    }

    /**
     * The message reuses the row's packet id, which is how monitorMessage and monitorError match
     * echoes and errors to the stored row.
     */
    private boolean buildAndSend(MultiUserChat mRoomChat, HistoryLine line, int typeExpiry) {
        Message msg = mRoomChat.createMessage();
        msg.setBody(line.message);
        msg.setPacketID(line.packetId);
        if (typeExpiry > 0)
            msg.addExtension(new MessageExpiry(typeExpiry));
        return sendMessage(line.id, line.type, mRoomChat, msg);
    }

    /**
     * Returns true once the message has been handed to the room. On failure, the stored row is
     * deleted unless the service supports offline delivery for that media type.
     */
    private boolean sendMessage(long lineId, int mediaType, MultiUserChat mRoomChat, Message msg) {
        boolean success = false;
        try {
            msg.setFrom(mService.getAccountUserFullJid());
            // ejabberd keeps only messages with a body in the room history that members
            // receive when they join again.
            if (msg.getBody() == null) {
                msg.setBody("");
            }
            Log.i(TAG, "sending muc message " + msg.toXML());
            // The message enters the wait-ack list before it goes out, so the server's echo cannot
            // arrive ahead of that entry.
            mService.addToWaitAckList(msg, true);
            mRoomChat.sendMessage(msg);
            success = true;
        } catch (XMPPException e) {
            if (!mService.offlineSupported(mediaType)) {
                HistoryDAO.deleteById(mService, lineId);
            }
            handleError(e);
        }
        return success;
    }

    /**
     * Sends a membership notice with no body text. Its notifyType carries the row type, and its
     * notifyValue carries "bareJid/number", which monitorMessage parses for type 1.
     */
    private boolean notifyEvent(MultiUserChat muc, HistoryLine line) {
        Message msg = muc.createMessage();
        msg.setProperty("notifyType", line.type);
        msg.setProperty("notifyValue", line.bareJid + "/" + line.contactNo);
        msg.setPacketID(line.packetId);
        return sendMessage(line.id, line.type, muc, msg);
    }


    /**
     * Creates a new room, affiliates and invites the members plus this account, and stores the
     * room row with this account as owner. Returns the room jid, or null if creation failed.
     */
    public String startRoom(List<Jid> members, String roomName) {
        MultiUserChat muc = createRoom(roomName);
        if (muc == null) {
            return null;
        }
        // Adds this account to the caller's list itself, so the list is changed after the call.
        members.add(selfJid);
        List<Jid> list = addMembers(muc, members, roomName,
                false);
        RoomLine rl = new RoomLine();
        rl.jid = muc.getRoom();
        rl.name = roomName;
        rl.owner = selfJid.jid;
        rl.time = DateUtils.nowTime();
        // Only members whose notice went out are stored.
        rl.addMembers(list);
        RoomDAO.insertRoom(mService, rl);
        return muc.getRoom();
    }

    /**
     * For example, username "bob" and a current time of 1000 ms give "bob_rs" followed by the
     * conference tag, since 1000 is "rs" in base 36. A null username becomes the text "null".
     */
    private static String newRoomJid(String username) {
        return new StringBuilder(String.valueOf(username)).append("_")
                .append(Long.toString(DateUtils.nowTime(), 36))
                .append(Mode.CONF_JID_TAG).toString();
    }

    /**
     * Enters the new jid to create the room, submits a configuration for a persistent, unlisted,
     * members-only room, then joins again through joinRoom. Returns the manager only when that
     * last join produced a talk.
     */
    private MultiUserChat createRoom(String roomName) {
        if (!mService.isReady()) {
            return null;
        }
        String roomJid = newRoomJid(selfJid.luser);
        MultiUserChat muc = null;
        try {
            muc = getManager(roomJid);
            // Entering a new room creates it; create() would fail on ejabberd, whose status 110
            // follows the 201 that Smack 3.2.1 looks for (it keeps only the last status).
            muc.join(selfJid.lresource);
            // Non-hidden fields start from their defaults, so the server keeps its own values for
            // everything not set below.
            Form form = muc.getConfigurationForm();
            Form submitForm = form.createAnswerForm();
            for (Iterator<FormField> fields = form.getFields(); fields.hasNext(); ) {
                FormField field = fields.next();
                if (!"hidden".equals(field.getType()) && field.getVariable() !=
                        null) {
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            submitForm.setAnswer("muc#roomconfig_roomname", roomName);
            submitForm.setAnswer("muc#roomconfig_roomdesc", roomName);
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            submitForm.setAnswer("muc#roomconfig_publicroom", false);
            submitForm.setAnswer("public_list", true);
            submitForm.setAnswer("muc#roomconfig_membersonly", true);
            submitForm.setAnswer("allow_private_messages", false);
            submitForm.setAnswer("allow_query_users", true);
            submitForm.setAnswer("allow_visitor_status", false);
            submitForm.setAnswer("allow_visitor_nickchange", false);
            submitForm.setAnswer("allow_voice_requests", false);
            muc.sendConfigurationForm(submitForm);
            TalkLine talk = joinRoom(muc, roomName);
            return (talk != null) ? muc : null;
        } catch (XMPPException e) {
            handleError(e);
        }
        return null;
    }

    /**
     * Adds members to an existing room and appends those whose notice went out to the stored row.
     */
    public List<Jid> addMembers(String roomJid, List<Jid> members) {
        List<Jid> list = addMembers(getManager(roomJid), members, null, true);
        RoomLine rl = RoomDAO.getRoomByJid(mService, roomJid);
        rl.addMembers(list);
        RoomDAO.updateRoomMembers(mService, rl);
        return list;
    }

    private List<Jid> addMembers(MultiUserChat muc, List<Jid> members, String roomName, boolean
            notify) {
        List<Jid> list = new ArrayList<Jid>();
        for (Jid memRaw : members) {
            if (roomName == null) {
                RoomLine room = RoomDAO.getRoomByJid(mService, muc.getRoom());
                roomName = room.name;
            }
            // A service that stops being ready ends the loop early and returns only the members
            // handled so far.
            if (!mService.isReady()) {
                return list;
            }
            // A member with the account's own resource counts as this account. It gets a notice
            // but is neither affiliated nor counted as sent by someone else.
            boolean sendOut = selfJid.sameResource(memRaw);
            HistoryLine history =
                    HistoryLine.createMessage(memRaw, "", 1, mService.createId(), sendOut)
                            .withRoom(muc.getRoom());

            mService.saveMessage(history, false);
            // A member whose notice fails is skipped: it gets no affiliation or invitation and is
            // left out of the result.
            if (notifyEvent(muc, history)) {
                // ejabberd keeps no reason from an invitation, so the member's number is stored
                // with its membership before the invitation goes out.
                try {
                    if (!sendOut) {
                        setAffiliation(muc, "member", memRaw.bareJid, memRaw.lresource);
                    }
                } catch (XMPPException e) {
                    handleError(e);
                }
                // The invitation reason is the member's number, and the 100 ms pause spaces out
                // successive invitations.
                muc.invite(memRaw.bareJid, memRaw.lresource);
                UIUtils.sleep(100L);
                list.add(memRaw);
            }
        }
        return list;
    }

    /**
     * Resolves the owner and each member to a contact, or to a guest when not a contact, using
     * maps loaded once up front. An unknown room yields an empty model.
     */
    public RoomModel getRoomInfo(String roomJid) {
        Map<String, Contact> contactMap = ContactDAO.indexByPhoneNo(mService);
        Map<String, Contact> guestCache = GuestDAO.indexByUsername(mService);
        RoomLine rl = getRoomLine(roomJid);
        RoomModel rm = new RoomModel();
        if (rl != null) {


            List<Jid> members = rl.getMembers();
            Jid ownerJid = JidUtils.parse(rl.owner);
            if (ownerJid != null) {
                rm.roomOwner = ContactUtils.findOrSetGuest(mService, contactMap, guestCache,
                        ownerJid);
            }
            for (int i = 0; i < members.size(); i++) {
                Jid member = members.get(i);
                Contact contact = ContactUtils.findOrSetGuest(mService, contactMap, guestCache,
                        member);
                rm.memberList.add(contact);

            }

            rm.memberCount = rm.memberList.size();
            rm.roomName = rl.name;
        }
        return rm;
    }

    /**
     * Leaves the room and also removes its room row and talk.
     */
    public boolean leaveRoomAndDeleteDB(String roomId) {
        return leaveRoom(roomId, true);
    }

    /**
     * Leaves the room but keeps its records, marking the row as left.
     */
    public boolean leaveRoom(String roomId) {
        return leaveRoom(roomId, false);
    }

    /**
     * Sends a type 2 notice, gives up this account's affiliation and updates local records.
     * Returns true whenever no exception escapes, even if the notice was not sent and nothing else
     * happened.
     */
    public boolean leaveRoom(String roomId, boolean isDeleteDB) {
        if (mService.isReady()) {
            MultiUserChat muc = getManager(roomId);
            boolean r = false;
            try {
                HistoryLine history =
                        HistoryLine.createMessage(selfJid, "", 2, mService.createId(), true)
                                .withRoom(muc.getRoom());
                mService.saveMessage(history, false);
                if (notifyEvent(muc, history)) {
                    try {
                        // Affiliate errors are caught here, so the local records are still updated
                        // after a failed server step.
                        List<MUCAdmin.Item> list = getAffiliates(muc);
                        if (list.size() > 1) {
                            // ejabberd hands no ownership over: a leaving owner (owners are listed
                            // first) gives it to the next affiliate, whose number is then the
                            // reason the others read the new owner from.
                            String reason = selfJid.lresource;
                            if ("owner".equals(list.get(0).getAffiliation())
                                    && selfJid.bareJid.equals(list.get(0).getJid())) {
                                // For example, with [owner me, member bob reason "123"], bob
                                // becomes owner and this account's revocation carries "123". Other
                                // members then see a reason that differs from the leaver's number
                                // and set the owner to the contact with number 123.
                                reason = list.get(1).getReason();
                                setAffiliation(muc, "owner", list.get(1).getJid(), reason);
                            }
                            setAffiliation(muc, "none", selfJid.bareJid, reason);
                        } else {
                            // As the only affiliate, this account destroys the room instead.
                            muc.destroy(selfJid.lresource, selfJid.bareJid);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Error occured :: ", e);
                    }

                    if (isDeleteDB) {
                        RoomDAO.deleteRoom(mService, roomId);
                        TalkLine talk = TalkDAO.getTalkByTarget(mService, roomId);
                        if (talk != null) {
                            mService.deleteTalk(talk);
                        }

                    } else {

                        // Keeping the records removes this account from the members and clears
                        // ownership if it held it, so the room is stored as left.
                        RoomLine room = RoomDAO.getRoomByJid(mService, roomId);
                        room.removeMember(selfJid);
                        Jid owner = JidUtils.parse(room.owner);
                        if (selfJid.isAlias(owner)) {
                            room.owner = null;
                        }
                        RoomDAO.setLeave(mService, room);
                    }
                }
                r = true;
            } catch (Exception e) {
                Log.e(TAG, "Error occured :: ", e);
            }
            return r;
        }
        return false;
    }

    /**
     * Joins a room on any invitation from someone else. The room is synced first, and a talk is
     * always created, read-only when the join fails.
     */
    InvitationListener mInvitationListener = new InvitationListener() {
        @Override
        public void invitationReceived(Connection conn, String room, String inviter,
                                       String reason, String password, final Message message) {
            // Invitations sent by this account to its own other resources are ignored.
            if (selfJid.isAlias(JidUtils.parse(inviter))) {
                return;
            }
            Log.d(TAG + ":invitationReceived", "Auto join room " + room + ":"
                    + message.getBody() + " invited by  " + inviter + " Reason : " + reason);
            try {
                RoomInfo info2 = null;
                info2 = MultiUserChat.getRoomInfo(conn, room);
                Log.i(TAG + ":invitationReceived1", "invited to join " + info2.getDescription() + "/room: " +
                        room);
                // The room description becomes the stored name of a new room row.
                syncRoomLine(getManager(room), info2.getDescription());
                TalkLine talk = joinRoom(getManager(room), info2.getDescription());
                if (talk == null) {
                    talk = mService.findOrCreateTalk(room, null, 0, null, true);
                    RoomDAO.setReadOnly(mService, room, true);
                } else {
                    RoomDAO.setReadOnly(mService, room, false);
                }

                // Screens are told of the new talk by its id.
                if (talk != null) {
                    Intent intent = new Intent("ccping.room_created");
                    intent.putExtra("talk_id", talk.id);
                    LocalBroadcastManager.getInstance(mService).sendBroadcast(
                            intent);
                }
            } catch (Exception e2) {
                Log.e(TAG, "Cannot join at this moment " + e2.getMessage());
            }
        }
    };


    /**
     * Drops every cached room manager and stops listening for invitations. A later getManager call
     * builds fresh managers.
     */
    public void destroy() {
        try {
            if (map != null) {
                map.clear();
            }
            if (mConn != null && mInvitationListener != null) {
                MultiUserChat.removeInvitationListener(mConn, mInvitationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
