/*
 * Drives the chat list through ChatPair, which starts the app logged in beside a second account,
 * plus a third account registered inside the first test. Each test acts on real views or sends
 * packets, then waits through p.until, with a limit in milliseconds, for rows, icons or stored
 * talks to reach the expected state. The helpers at the end find the chat list fragment by its
 * tag, read its ListView and build row views through the adapter, so assertions read the text a
 * user would see. The second test goes from the list's multi-chat button through the recipient
 * screen to an open chat.
 */
package com.privotra.thetachat.scr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.TestAccounts;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.widget.CustomMultiAutoCompleteTextView;
import com.privotra.thetachat.widget.TabFragment;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The chat list and starting a chat, between the app's account and two others. */
@RunWith(RobolectricTestRunner.class)
public class ChatListScrTest {
    /**
     * Set by each test from ChatPair.start(); every helper reads through it, so a helper called
     * before that throws a NullPointerException.
     */
    private ChatPair p;

    @Test
    public void listShowsSearchesOpensDeletesAndFollowsTheConnection() throws Exception {
        p = ChatPair.start();
        ImageView status = (ImageView) list().getView().findViewById(R.id.status_connection);
        assertEquals(R.drawable.online_status, shadowOf(status.getDrawable()).getCreatedFromResId());
        TestAccounts carol = TestAccounts.register();
        // Carol logs in on her own connection so that a message reaches the app from an account
        // other than p.other.
        XMPPConnection c = carol.connect(carol.phone + "_1.0adr");
        Message fromCarol = new Message(p.me.jid(), Message.Type.chat);
        fromCarol.setBody("from carol");
        c.sendPacket(fromCarol);
        // Carol's message alone makes the first row.
        p.until(() -> rows().getCount() == 1, 15000);
        p.say("one");
        p.say("two");
        // newest first, with its last message, time and unread count
        p.until(() -> rows().getCount() == 2 && "2".equals(text(row(0), R.id.count_messages)), 15000);
        // Row 0 is p.other's talk because its messages came after carol's, and it shows the second
        // of the two said.
        assertEquals("two", text(row(0), R.id.mesg));
        assertTrue(text(row(0), R.id.date).length() > 0);
        assertEquals("from carol", text(row(1), R.id.mesg));

        // search by number
        ((EditText) list().getView().findViewById(R.id.search)).setText(carol.phone);
        // Typing carol's full number must leave only her talk, and clearing the field must bring
        // both rows back.
        p.until(() -> rows().getCount() == 1 && "from carol".equals(text(row(0), R.id.mesg)), 5000);
        ((EditText) list().getView().findViewById(R.id.search)).setText("");
        p.until(() -> rows().getCount() == 2, 5000);

        // the connection icon follows a drop and the reconnect
        p.drop();
        p.until(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.offline_status, 5000);
        p.until(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.online_status, 30000);

        // the notification of the last message opens its chat
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is taken as the notification of the newest message; the intents saved in its
        // content intent are read and the last one is launched into MyTabActivity, as a tap would.
        PendingIntent open = nm.getActiveNotifications()[0].getNotification().contentIntent;
        Intent[] intents = shadowOf(open).getSavedIntents();
        p.host.launch(MyTabActivity.class, intents[intents.length - 1]);
        // The chat's target only has to start with p.other's bare JID, since a resource may follow
        // it.
        p.until(() -> p.chat() != null && p.chat().mTarget.startsWith(p.other.jid()), 5000);
        p.chat().onBack();
        p.host.run(300);
        // Once the chat has been opened and left, row 0 no longer shows an unread count.
        assertEquals(View.GONE, row(0).findViewById(R.id.count_messages).getVisibility());

        // delete a conversation from its actions
        TalkLine carolTalk = TalkDAO.getTalkByTarget(p.host.service, carol.jid() + "/" + carol.phone);
        // Position 1 is carol's talk, the older one, and item 1 of the dialog the long press opens
        // is the delete action.
        rows().getOnItemLongClickListener().onItemLongClick(rows(), null, 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        p.until(() -> rows().getCount() == 1, 5000);
        assertNull(TalkDAO.getTalkById(p.host.service, carolTalk.id));
    }

    @Test
    public void aRecipientTypedAsAChipStartsTheChat() throws Exception {
        p = ChatPair.start();
        // The recipient field can only suggest p.other once a contact with that phone is stored.
        p.until(() -> ContactDAO.getContactByPhoneNo(p.host.service, p.other.phone) != null, 10000);
        list().getView().findViewById(R.id.btn_multi_chat).performClick();
        p.host.run(500);
        CustomMultiAutoCompleteTextView to = (CustomMultiAutoCompleteTextView) screen(StartNewChatSrc.class.getSimpleName())
                .getView().findViewById(R.id.etTo);
        // A partial number, the seven characters from index 2 to 8, is typed so that the
        // suggestions have to match a fragment of it.
        to.setText(p.other.phone.substring(2, 9));
        p.host.run(500);
        to.showDropDown();
        // a tap on the first suggestion
        ((ListPopupWindow) ReflectionHelpers.getField(to, "mPopup")).performItemClick(0);
        p.host.run(500);
        // The selection lives in a static map on StartNewChatSrc, which must hold exactly the one
        // contact.
        assertEquals(1, StartNewChatSrc.mapSelectedListContact.size());
        screen(StartNewChatSrc.class.getSimpleName()).getView().findViewById(R.id.btn_done).performClick();
        p.until(() -> p.chat() != null && p.chat().mTarget.equals(p.other.jid() + "/" + p.other.phone), 5000);
    }

    private TabFragment screen(String name) {
        // Fragments are tagged with the chats container id followed by the screen's name, so
        // concatenating the two finds the screen in the current activity.
        return (TabFragment) ((FragmentActivity) p.host.current).getSupportFragmentManager()
                .findFragmentByTag(R.id.tab_chats_container + name);
    }

    private TabFragment list() {
        return screen(ChatListScr.TAG);
    }

    private ListView rows() {
        return (ListView) list().getView().findViewById(android.R.id.list);
    }

    private View row(int i) {
        // A fresh view is built from the adapter with no recycled view, so any position can be
        // read whether or not it is laid out.
        return rows().getAdapter().getView(i, null, rows());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
