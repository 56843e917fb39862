/*
 * Checks JID parsing and the JSON that history lines, attachments and rooms store. The parse tests
 * split a full JID whose resource is a phone number and a device suffix, and cover room-member
 * JIDs and input that gives null. The JSON tests write with the HistoryLine builders and RoomLine,
 * then read back through AttachDAO, the JsonUtils parsers and getMembers. The last test shows that
 * bad or incomplete JSON gives null, or an empty member list for a room.
 */
package com.privotra.thetachat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privotra.thetachat.beans.AttachInfo;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.db.AttachDAO;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.xmpp.MessageCCPingTransfer;

import org.jivesoftware.smackx.packet.ContactInfo;
import org.jivesoftware.smackx.packet.LocationInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JidJsonTest {
    /**
     * The resource "84911111111_1.0adr3f2a" is a phone number, "_", then the suffix "1.0adr3f2a".
     */
    private static final String BOB = "bob@localhost/84911111111_1.0adr3f2a";

    /** A device's resource is its phone number, "_", then app version and device id; rooms name members by full JID. */
    @Test
    public void jidsSplitIntoUserPhoneAndDevice() {
        // Worked split: user "bob", bare "bob@localhost", phone "84911111111", suffix
        // "1.0adr3f2a", and jid is bare plus "/" plus phone.
        JidUtils.Jid full = JidUtils.parse(BOB);
        assertEquals("bob", full.luser);
        assertEquals("bob@localhost", full.bareJid);
        assertEquals("84911111111", full.lresource);
        assertEquals("1.0adr3f2a", full.lresExtend);
        assertEquals("bob@localhost/84911111111", full.jid);
        assertEquals(BOB, full.origin);

        // Without a resource the phone is null, and jid is the bare JID alone.
        JidUtils.Jid bare = JidUtils.parse("bob@localhost");
        assertNull(bare.lresource);
        assertEquals("bob@localhost", bare.jid);
        JidUtils.Jid phoneOnly = JidUtils.parse("bob@localhost/84911111111");
        assertEquals("84911111111", phoneOnly.lresource);
        assertNull(phoneOnly.lresExtend);
        assertEquals("bob_k2@conference.localhost", JidUtils.parse("bob_k2@conference.localhost").bareJid);
        assertNull(JidUtils.parse(null));
        assertNull(JidUtils.parse("not a jid"));
        // A JID with no user part before "@" parses to null, as do null and text without "@".
        assertNull(JidUtils.parse("@localhost/1"));

        // another device of the same phone is the same member; another phone of the account an alias
        assertTrue(full.sameResource(JidUtils.parse("bob@localhost/84911111111_2.0iph1")));
        assertFalse(full.sameResource(JidUtils.parse("bob@localhost/84922222222_1.0adr")));
        assertTrue(full.isAlias(JidUtils.parse("bob@localhost/84922222222_1.0adr")));

        // The part before "/" is the room; everything after it is parsed as the member's full JID.
        JidUtils.Jid member = JidUtils.mucParse("bob_k2@conference.localhost/" + BOB);
        assertEquals("bob_k2@conference.localhost", member.roomJid);
        assertEquals("bob@localhost", member.bareJid);
        assertEquals("84911111111", member.lresource);
        assertEquals("1.0adr3f2a", member.lresExtend);
        assertNull(JidUtils.mucParse("no room"));
    }

    /** What HistoryLine and RoomLine write as JSON, the readers (MsgInfo, AttachDAO, viewers, RoomLine) read back. */
    @Test
    public void storedJsonReadsBackAsWritten() {
        Context ctx = RuntimeEnvironment.getApplication();
        JidUtils.Jid bob = JidUtils.parse(BOB);

        // a file from the file server: its attachment goes to history.extra; the download stores its path
        HistoryLine file = HistoryLine.createCCPingTransfer(bob,
                new MessageCCPingTransfer("a.jpg", 2048, 2, "k-1", "http://localhost:8090/f/k-1"), "p-f", false);
        // The insert returns the row id, which AttachDAO then uses to find the attachment.
        long id = HistoryDAO.insertMessage(ctx, "84900000001", file);
        assertTrue(AttachDAO.updatePath(ctx, id, "/sdcard/a.jpg"));
        AttachInfo a = AttachDAO.getAttach(ctx, id);
        assertEquals("a.jpg", a.name);
        assertEquals("/sdcard/a.jpg", a.path);
        assertEquals(2, a.type);
        assertEquals(2048, a.size);
        assertEquals("k-1", a.key);
        assertEquals("http://localhost:8090/f/k-1", a.url);
        // The stored path lives only in the attachment record; the line's own extra JSON still has
        // no path.
        assertNull(JsonUtils.parseAttach(file.extra).path);

        HistoryLine place = HistoryLine.createLocation(bob, new LocationInfo(1.3521, 103.8198), "p-l", false);
        LocationInfo l = JsonUtils.parseLocation(place.extra);
        // A delta of 0 requires the coordinates to survive the JSON trip exactly.
        assertEquals(1.3521, l.x, 0);
        assertEquals(103.8198, l.y, 0);

        ContactInfo card = new ContactInfo();
        card.first = "Carol";
        card.last = "Tan";
        ContactInfo.Item item = new ContactInfo.Item();
        item.jid = "carol@localhost";
        item.number = "84933333333";
        item.userid = "carol_t";
        card.items.add(item);
        ContactInfo c = JsonUtils.parseContact(HistoryLine.createContact(bob, card, "p-c", false).extra);
        // The parser joins first and last name with a space, "Carol Tan".
        assertEquals("Carol Tan", c.fullName);
        assertEquals(1, c.items.size());
        assertEquals("carol@localhost", c.items.get(0).jid);
        assertEquals("84933333333", c.items.get(0).number);
        assertEquals("carol_t", c.items.get(0).userid);

        RoomLine room = new RoomLine();
        assertTrue(room.addMember(bob));
        assertTrue(room.addMember(JidUtils.parse("carol@localhost/84933333333_1.0adr")));
        // A second device of a phone already in the room is refused, so the room keeps two
        // members.
        assertFalse(room.addMember(JidUtils.parse("bob@localhost/84911111111_2.0iph1")));
        room.build();
        RoomLine stored = new RoomLine();
        // Copying only membersData mimics a room row loaded from the database.
        stored.membersData = room.membersData;
        assertEquals(2, stored.getMembers().size());
        // Members are stored by phone-level JID, with the device suffix removed.
        assertEquals("bob@localhost/84911111111", stored.getMembers().get(0).jid);
        // A member can be removed by its room JID; Carol is then left as the first member.
        assertTrue(stored.removeMember(JidUtils.mucParse("bob_k2@conference.localhost/" + BOB)));
        assertEquals("carol@localhost", stored.getMembers().get(0).bareJid);
    }

    @Test
    public void badJsonGivesNothing() {
        assertNull(JsonUtils.parseAttach(null));
        assertNull(JsonUtils.parseAttach("not json"));
        assertNull(JsonUtils.parseAttach("{\"name\":\"a.jpg\"}"));
        assertNull(JsonUtils.parseLocation("{\"x\":1.5}"));
        assertNull(JsonUtils.parseContact("[1,2"));
        MsgInfo msg = new MsgInfo();
        msg.extra = "{broken";
        assertNull(msg.getAttach(true));
        RoomLine room = new RoomLine();
        room.membersData = "{broken";
        // A room whose stored members are broken gives an empty list rather than null.
        assertTrue(room.getMembers().isEmpty());
    }
}
