/*
 * Exercises a chat's message actions against two live accounts held by ChatPair. The actions are
 * the long-press menu (copy, forward, remove here, delete everywhere), edit mode with
 * multi-select, and paging older history by pulling the list down. Each check compares three
 * places: the ChatScr's data, HistoryDAO rows, and the account's server archive read over HTTP.
 * The fields p and chat hold the pair and the chat screen in front; forwarding opens another
 * ChatScr, which replaces chat. row, select and action find lines by body text, and because list
 * positions count header views, those are added to data indexes.
 */
package com.privotra.thetachat.scr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.xmpp.MessageDelete;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
    /**
     * The pair of accounts with their app host, XMPP peer and helpers; each test sets it first.
     */
    ChatPair p;
    /**
     * The chat screen being checked; it changes when a forward opens another one.
     */
    ChatScr chat;

    @Test
    public void longPressCopiesForwardsRemovesAndDeletesEverywhere() throws Exception {
        p = ChatPair.start();
        chat = p.openFromChatList("hello there");

        // copy
        action("hello there", 0);
        // Copy, item 0 of the menu, puts the line's text on the clipboard.
        ClipboardManager clip = (ClipboardManager) chat.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello there", clip.getText().toString());

        // delete everywhere: the other side is told, here the line says it was removed
        String mine = send("mine");
        action("mine", 3);
        // The delete extension names the deleted line by its packet id.
        Message del = p.received(m -> m.getExtension(MessageDelete.XMLNS) != null);
        assertEquals(mine, ((MessageDelete) del.getExtension(MessageDelete.XMLNS)).pid);
        // The line stays in the history but changes its type instead of disappearing.
        p.until(() -> HistoryDAO.getChatByTalkId(chat.mService, chat.mTalk.id, 0, 10).get(0).type == 11, 5000);

        // remove locally: gone here only
        String hello = row("hello there").pid;
        action("hello there", 2);
        assertNull(row("hello there"));
        p.until(() -> !archived().contains(hello), 5000);
        // Only the changed "mine" line is left in the history.
        assertEquals(1, HistoryDAO.getChatByTalkId(chat.mService, chat.mTalk.id, 0, 10).size());

        // forward: chosen in the contact chooser, it opens the contact's chat ready to send
        Message passed = p.say("pass it on");
        p.until(() -> row("pass it on") != null, 10000);
        action("pass it on", 1);
        // Forward, item 1, opens the contact chooser, and picking the other phone opens a new
        // ChatScr for that contact.
        p.choose(p.other.phone);
        p.until(() -> p.chat() != null && p.chat() != chat && p.chat().msgList != null, 5000);
        chat = p.chat();
        p.host.run(500);
        // The forwarded text waits in the new chat's input and goes out only when sent.
        chat.mLayout.findViewById(R.id.btn_send).performClick();
        assertEquals("pass it on", p.received(m -> m.getBody() != null).getBody());

        // the other side deletes its line everywhere: here the line says it was removed
        Message gone = new Message(p.host.service.getAccountUserFullJid(), Message.Type.chat);
        gone.addExtension(new MessageDelete(p.other.jid(), p.me.jid(), passed.getPacketID()));
        p.peer.sendPacket(gone);
        // A delete that comes from the other side is shown the same way, by changing the line's
        // type.
        p.until(() -> chat.getData().stream().anyMatch(m -> passed.getPacketID().equals(m.pid) && m.type == 11), 5000);
    }

    @Test
    public void editModeForwardsDeletesAndDeletesAllTheSelection() throws Exception {
        p = ChatPair.start();
        chat = p.openFromChatList("one");
        p.say("two");
        p.until(() -> row("two") != null, 10000);
        String three = send("three");

        shadowOf(chat.getActivity()).clickMenuItem(R.id.btn_edit);
        assertEquals(View.VISIBLE, chat.mLayout.findViewById(R.id.edit_footer).getVisibility());
        // a selection left with Back is not kept when edit mode opens again
        select("three");
        chat.mLayout.findViewById(R.id.btn_back).performClick();
        // Only "one" and "two" are selected after reopening, so the button reads "Delete (2)".
        shadowOf(chat.getActivity()).clickMenuItem(R.id.btn_edit);
        select("one");
        select("two");
        Button del = (Button) chat.mLayout.findViewById(R.id.btn_delete);
        assertEquals("Delete (2)", del.getText().toString());
        // the selected texts go to the chosen contact's chat as one text
        chat.mLayout.findViewById(R.id.btn_forward).performClick();
        p.choose(p.other.phone);
        p.until(() -> p.chat() != null && p.chat() != chat && p.chat().msgList != null, 5000);
        chat = p.chat();
        p.host.run(500);
        // The selected bodies are joined in list order with a newline: "one" and "two" give
        // "one\ntwo".
        assertEquals("one\ntwo", ((EditText) chat.mLayout.findViewById(R.id.txt_msg)).getText().toString());

        // delete of a selection: here and in this account's archive
        shadowOf(chat.getActivity()).clickMenuItem(R.id.btn_edit);
        p.until(() -> row("three") != null, 5000);
        select("three");
        chat.mLayout.findViewById(R.id.btn_delete).performClick();
        assertNull(row("three"));
        // "one" and "two" are left, both in the history and on the server.
        assertEquals(2, HistoryDAO.getChatByTalkId(chat.mService, chat.mTalk.id, 0, 10).size());
        p.until(() -> !archived().contains(three), 5000);

        // delete all, after a confirmation
        chat.mLayout.findViewById(R.id.btn_delete_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        p.host.run(300);
        // Confirming delete all empties the history and also closes edit mode.
        assertEquals(0, HistoryDAO.getChatByTalkId(chat.mService, chat.mTalk.id, 0, 10).size());
        assertEquals(View.GONE, chat.mLayout.findViewById(R.id.edit_footer).getVisibility());
        p.until(() -> archived().isEmpty(), 5000);
    }

    @Test
    public void pullingDownPagesTheLocalHistoryThenTheArchiveUntilNoMore() throws Exception {
        // a line written on another device of this account (not yet read by the other side) and
        // 13 older messages that reached only that device: they are in the account's archive
        p = ChatPair.accounts();
        Message mine = new Message(p.other.jid(), Message.Type.chat);
        mine.setBody("mine, unread");
        // A second resource of the same account, so the line is stored in the archive without
        // reaching this app.
        p.me.connect(p.me.phone + "_1.0pcw").sendPacket(mine);
        // The pauses keep the server-side order: the other-device line before the old lines, and
        // the old lines before the app starts.
        Thread.sleep(300);
        for (int i = 1; i <= 13; i++)
            p.say("old " + i);
        Thread.sleep(1000);
        p.launch();
        for (int i = 1; i <= 12; i++)
            p.say("new " + i);
        chat = p.openFromChatList("new 13");
        // A first screen holds ChatScr.LIMIT messages.
        p.until(() -> messages() == ChatScr.LIMIT, 10000);

        pull();   // the 3 older lines here, then those the archive gives, a page at a time
        p.until(() -> messages() >= 13 && row("new 1") != null, 10000);
        // Each pull loads at most one page from the archive, so up to five pulls are allowed, with
        // 1.5 s between them.
        for (int i = 0; i < 5 && messages() < 27; i++) {
            pull();
            p.host.run(1500);
        }
        // 27 is the other-device line plus 13 old lines plus 13 new ones, counting the line the
        // chat was opened with.
        assertEquals(27, messages());
        assertEquals("mine, unread", chat.getData().get(1).msgBody);
        // paging sends read receipts for the other side's lines, and marks only those read
        assertEquals(7, row("old 1").msgState);
        assertEquals(1, row("mine, unread").msgState);
        assertEquals(1, HistoryDAO.getChatByTalkId(chat.mService, chat.mTalk.id, 0, 30).stream()
                .filter(m -> "mine, unread".equals(m.msgBody)).findFirst().get().msgState);
        pull();   // nothing older anywhere
        // The list's first item is the header, and its second child shows the paging status.
        TextView header = (TextView) ((ViewGroup) list().getAdapter().getView(0, null, list())).getChildAt(1);
        p.until(() -> header.getText().toString().equals(chat.getString(R.string.no_prev_message)), 10000);
    }

    private ListView list() {
        return (ListView) chat.mLayout.findViewById(android.R.id.list);
    }

    private int messages() {
        // Time-break rows are left out, so the count is of message lines only.
        int n = 0;
        for (MsgInfo m : chat.getData())
            if (!m.isTimeBreak())
                n++;
        return n;
    }

    /** The user scrolls to the top and pulls the list down. */
    private void pull() throws Exception {
        ListView list = list();
        p.host.run(1000);
        // Scrolls up half a view at a time until the first row's top is at the edge, giving up
        // after 100 steps.
        for (int i = 0; i < 100 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++)
            list.scrollListBy(-list.getHeight() / 2);
        long t = SystemClock.uptimeMillis();
        // A drag from y=10 down to y=400 over 200 ms is the pull the list listens for.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** Packet ids in this account's archive of the chat. */
    private List<String> archived() throws Exception {
        JSONObject json = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.GetAllMessageWithUserNormalTalk,
                p.me.jid(), p.me.key, p.other.user, 0, System.currentTimeMillis(), 0, System.currentTimeMillis())));
        assertEquals("success", json.getString("result"));
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < json.getJSONArray("list").length(); i++)
            ids.add(json.getJSONArray("list").getJSONObject(i).getString("msgid"));
        return ids;
    }

    /** Taps a line in edit mode. */
    private void select(String text) {
        // Data indexes leave out header views, while list positions count them.
        int pos = chat.getData().indexOf(row(text)) + list().getHeaderViewsCount();
        list().performItemClick(ChatPair.row(chat, row(text)), pos, pos);
    }

    private MsgInfo row(String text) {
        for (MsgInfo m : chat.getData())
            if (text.equals(m.msgBody))
                return m;
        return null;
    }

    /** Long-presses the line with this text and picks the given action. */
    private void action(String text, int item) throws Exception {
        int pos = chat.getData().indexOf(row(text)) + list().getHeaderViewsCount();
        // Calls the list's long-click listener directly; p.pick then chooses the menu item at the
        // given index.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, pos);
        p.pick(item);
    }

    /** Types and sends a text; its packet id. */
    private String send(String text) throws Exception {
        ((EditText) chat.mLayout.findViewById(R.id.txt_msg)).setText(text);
        chat.mLayout.findViewById(R.id.btn_send).performClick();
        // Waits until the other side receives the text and returns that packet's id, which is the
        // id delete and archive checks use.
        Message m = p.received(x -> text.equals(x.getBody()));
        p.until(() -> row(text) != null, 5000);
        return m.getPacketID();
    }
}
