/*
 * Two Robolectric tests drive the app's screens to check secured, password-based chats against a
 * second account that uses the app's own crypto classes directly. The first test creates a chat
 * here, then exchanges V2-encrypted text and files both ways, locks and unlocks the chat, and
 * deletes it on both sides. The second test lets the other side register the chat on the backend,
 * sends one intact and one tampered message, and checks both the password prompt and the auto-lock
 * timing. The field p is assigned at the start of each test and read by every helper, so helpers
 * work only after ChatPair.start has run.
 */
package com.privotra.thetachat.mgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lambdaworks.konekta.HMACSHAUtils;
import com.lambdaworks.konekta.RandomUtils;
import com.lambdaworks.konekta.SCryptUtils;
import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.SecuredTalk;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.SecuredTalkDAO;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.xmpp.Encrypted;
import com.privotra.xmpp.MessageCCPingTransfer;
import com.privotra.xmpp.ReceiptUtils;
import com.privotra.xmpp.SecuredChatDelete;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Secured chats between the app's account and another (a Smack client using the app's own crypto). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.privotra.thetachat.util.DateUtils")
public class SecuredConversationTest {
    /**
     * Reassigned by each test before any helper reads it.
     */
    ChatPair p;

    @Test
    public void startedWithAPasswordItCarriesTextAndFilesEncryptedLocksAndIsDeletedOnBothSides() throws Exception {
        // Set before anything starts, so the mounted state is already in place when the file steps
        // below run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        p = ChatPair.start();

        // New secured chat: the other account picked in the contact chooser, then title and password
        tab(R.id.tab_chats_container).findViewById(R.id.btn_start_secure_chat).performClick();
        p.host.run(300);
        screen("StartNewChatSrc").findViewById(R.id.btn_add_contact).performClick();
        p.host.runUntil(ContactChooser.class, 5000);
        ListView contacts = (ListView) p.host.current.findViewById(android.R.id.list);
        // Waits for the chooser to fill, because clicking position 0 on an empty list would select
        // no contact.
        p.until(() -> contacts.getCount() > 0, 5000);
        contacts.performItemClick(null, 0, 0);
        p.host.run(500);
        screen("StartNewChatSrc").findViewById(R.id.btn_done).performClick();
        // The first dialog after Done is a yes/no prompt, answered with its positive button.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // yes, encrypt
        // Waits for the dialog that has the title field, so the earlier prompt is not mistaken for
        // the creation dialog.
        p.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_title) != null, 10000);
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.et_title)).setText("Weekend plans");
        ((EditText) create.findViewById(R.id.et_password)).setText("open sesame");
        ((EditText) create.findViewById(R.id.et_passconfirm)).setText("open sesame");
        button(create, DialogInterface.BUTTON_POSITIVE);
        // Continues only once the chat screen is open and its talk is marked encrypted, since the
        // send step below needs both.
        p.until(() -> p.chat() != null && p.chat().mTalk != null && p.chat().mTalk.isEncrypted(), 10000);
        ChatScr chat = p.chat();

        // text goes out encrypted; the other side reads it with the password
        ((EditText) chat.mLayout.findViewById(R.id.txt_msg)).setText("top secret");
        chat.mLayout.findViewById(R.id.btn_send).performClick();
        // Only a message whose thread starts with "t-" and that has a body matches; its thread
        // then names this secured chat for the rest of the test.
        Message out = p.received(m -> m.getThread() != null && m.getThread().startsWith("t-") && m.getBody() != null);
        String thread = out.getThread();
        assertFalse(out.getBody().contains("top secret"));
        // The other side loads the chat's record from the backend with its own credentials; parse
        // must report this side as the user and the title typed above.
        JSONObject got = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.GetSecuredChatV2, thread, p.other.user, p.other.key)));
        SecuredTalk theirs = SecuredChatManager.parse(p.other.user, got.getJSONArray("list"));
        assertEquals(p.me.user, theirs.user);
        assertEquals("Weekend plans", theirs.title);
        SecuredChat other = open(theirs, "open sesame");
        // Decrypting with the IV and HMAC carried as packet properties must give back the plain
        // text, so a key derived from the same password on the other side matches this side's key.
        assertEquals("top secret", other.decryptV2(out.getBody(), (String) out.getProperty("IV"), (String) out.getProperty("HMAC")));

        // the other side's answer shows decrypted here
        p.peer.sendPacket(sealed(other.encryptV2("see you there"), thread, false));
        // The reply is built by sealed with altered false, so it passes the HMAC check and must
        // show in plain text.
        p.until(() -> p.host.describe().contains("\"see you there\""), 10000);

        // a file: its transfer goes out inside an encrypted payload, and the other side fetches it
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.png");
        Files.write(photo.toPath(), "a map of the meeting point".getBytes());
        // The picker result is simulated with request code 2 and a file URI pointing at the cached
        // file.
        chat.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // via the server
        // A file goes out with its payload in the Encrypted extension; after decryption it is
        // parsed for the transfer URL, and the bytes fetched from that URL must equal the file.
        Message file = p.received(m -> m.getExtension(Encrypted.XMLNS) != null);
        String transfer = other.decryptV2(((Encrypted) file.getExtension(Encrypted.XMLNS)).message,
                (String) file.getProperty("IV"), (String) file.getProperty("HMAC"));
        String url = Encrypted.parseDecryptedText(transfer).ccPingTransfer.url;
        try (InputStream body = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), body.readAllBytes());
        }

        // the other side's file comes the same way: here it is named, and its download is intact
        File route = new File(RuntimeEnvironment.getApplication().getCacheDir(), "route.txt");
        Files.write(route.toPath(), "left at the mill".getBytes());
        MessageCCPingTransfer t = new MessageCCPingTransfer("route.txt", route.length(), 10);
        // The other side uploads the file itself; the backend's JSON reply supplies the key, and
        // the download URL is built from that key.
        t.key = new JSONObject(HttpUtils.uploadFileByHttpPost(RemoteMethods.get(RemoteMethods.UploadFileTransfer,
                p.other.jid(), p.other.key), route, n -> { })).getString("key");
        t.url = RemoteMethods.get(RemoteMethods.GetFileTransfer, t.key);
        Message theirFile = sealed(other.encryptV2(t.toXML()), thread, false);
        // The ciphertext moves from the body into an Encrypted extension and the body is cleared,
        // matching the shape of the outgoing file message checked above.
        theirFile.addExtension(new Encrypted(theirFile.getBody()));
        theirFile.setBody(null);
        p.peer.sendPacket(theirFile);
        // A one-element array lets the lambda store the view it finds, since a lambda can only
        // capture effectively final locals.
        View[] download = new View[1];
        p.until(() -> (download[0] = shown(chat.mLayout, R.id.btn_download)) != null, 10000);
        download[0].performClick();
        p.until(() -> p.host.describe().contains("\"route.txt\""), 10000);
        // The history line found by the packet ID gives the local path of the download, and its
        // bytes must equal the uploaded file.
        assertArrayEquals(Files.readAllBytes(route.toPath()), Files.readAllBytes(new File(
                HistoryDAO.getLineByPid(p.host.service, theirFile.getPacketID()).pathLocal).toPath()));

        // lock: the text is hidden; a wrong password is refused, the right one shows it again
        touch(chat.mLayout.findViewById(R.id.btn_enc));
        p.host.run(1500);
        assertFalse(p.host.describe().contains("see you there"));
        touch(chat.mLayout.findViewById(R.id.btn_enc));
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_password)).setText("open sesame!");
        button(ask, DialogInterface.BUTTON_POSITIVE);
        // "open sesame!" differs from the password by one character and must be refused with the
        // invalid-phrase message.
        assertEquals(chat.getString(R.string.invalid_secret_phrase), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        ShadowDialog.getLatestDialog().dismiss();
        p.host.run(1500);
        assertFalse(p.host.describe().contains("see you there"));
        ((EditText) ask.findViewById(R.id.et_password)).setText("open sesame");
        button(ask, DialogInterface.BUTTON_POSITIVE);
        p.until(() -> p.host.describe().contains("\"see you there\""), 5000);

        // delete: gone here and on the backend, and the other side is told
        p.host.current.onBackPressed();
        p.host.run(1000);
        ListView talks = (ListView) tab(R.id.tab_chats_container).findViewById(android.R.id.list);
        // A long press on the first chat opens a menu whose item 1 deletes the chat.
        talks.getOnItemLongClickListener().onItemLongClick(talks, null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Message gone = p.received(m -> m.getExtension(SecuredChatDelete.XMLNS) != null);
        assertEquals(thread, ((SecuredChatDelete) gone.getExtension(SecuredChatDelete.XMLNS)).thread);
        // After the delete, the backend answers the other side's lookup of this thread with
        // thread:not-exist.
        assertEquals("thread:not-exist", new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.GetSecuredChatV2,
                thread, p.other.user, p.other.key))).getString("result"));
        p.until(() -> talks.getCount() == 0, 5000);
    }

    @Test
    public void openedHereWithItsPasswordItShowsOnlyUntamperedTextAndLocksItselfAfterTheSetTime() throws Exception {
        // Robolectric's clock is set to the current wall time before the pair starts; pass later
        // moves it forward.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        p = ChatPair.start();
        ((ITabHost) p.host.current).changeTab(MoreTab.TAG);
        p.host.run(300);
        tab(R.id.tab_more_container).findViewById(R.id.time_auto_lock_secure).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 5 minutes
        ((ITabHost) p.host.current).changeTab(ChatsTab.TAG);

        // the other side starts the chat as the app does, and writes in it; one message is altered on the way
        byte[] salt = RandomUtils.generateSaltBytes(), check = RandomUtils.randomMessageBytes();
        byte[] key = SCryptUtils.scrypt("kept quiet", salt);
        String thread = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.RegisterSecuredChatV2, p.other.user,
                p.me.user, b64url(salt), "Trip", p.other.key, b64url(check), b64url(HMACSHAUtils.createByteArrayHMACSHA512(check, key)))))
                .getString("thread");
        // The key is handed over Base64-encoded without line breaks, together with version 2.
        SecuredChat other = new SecuredChat(Base64.encodeToString(key, Base64.NO_WRAP), 2);
        p.peer.sendPacket(sealed(other.encryptV2("meet at noon"), thread, false));
        // The second message has its last ciphertext byte flipped while keeping the original HMAC,
        // so it must fail verification here.
        p.peer.sendPacket(sealed(other.encryptV2("bring the map"), thread, true));
        ListView talks = (ListView) screen("ChatListScr").findViewById(android.R.id.list);
        p.until(() -> talks.getCount() == 1, 10000);
        // The stored active talk for the other user must carry the thread the backend returned.
        assertEquals(thread, SecuredTalkDAO.getActiveTalkByUser(p.host.service, p.other.user).thread);

        // a tap asks for the password: a wrong one is refused, the right one opens the chat
        talks.performItemClick(null, 0, 0);
        p.host.run(300);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_password)).setText("kept loud");
        button(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(p.host.current.getString(R.string.invalid_secret_phrase), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // After a wrong password the chat screen must not be open.
        assertTrue(p.chat() == null || !ChatScr.active);
        ((EditText) ask.findViewById(R.id.et_password)).setText("kept quiet");
        button(ask, DialogInterface.BUTTON_POSITIVE);
        // The intact message shows in plain text, while the tampered one shows as "Wrong Message
        // Secured" and its plain text never appears.
        p.until(() -> p.host.describe().contains("\"meet at noon\"") && p.host.describe().contains("\"Wrong Message Secured\""), 10000);
        assertFalse(p.host.describe().contains("bring the map"));

        // left for 4 minutes it opens without a password; left for 5 it asks again
        p.host.current.onBackPressed();
        // 240 seconds is under the 5-minute auto-lock chosen above, so the chat must open with no
        // password dialog.
        pass(240);
        talks.performItemClick(null, 0, 0);
        p.until(() -> ChatScr.active && p.host.describe().contains("\"meet at noon\""), 5000);
        p.host.current.onBackPressed();
        // 301 seconds is just past 300, so the next tap must ask for the password again.
        pass(301);
        // Kept so that a newly shown dialog can be told apart from the one that was already there.
        Dialog before = ShadowDialog.getLatestDialog();
        talks.performItemClick(null, 0, 0);
        p.host.run(500);
        assertFalse(ChatScr.active);
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.et_password) != null);
        ShadowDialog.getLatestDialog().dismiss();

        // the other side deletes it: here it becomes read-only
        Message gone = new Message(p.me.jid(), Message.Type.chat);
        gone.addExtension(new SecuredChatDelete(thread));
        p.peer.sendPacket(gone);
        // Waits until the stored status of the thread becomes 1.
        p.until(() -> SecuredTalkDAO.getStatus(p.host.service, thread) == 1, 10000);
    }

    /** A V2 secured message of the other side, as the app sends one (its last byte altered, if asked). */
    private Message sealed(SecuredChat.SecuredV2Info text, String thread, boolean altered) {
        // The ciphertext is decoded so that one bit can be changed; flipping the lowest bit of the
        // last byte (x ^= 1) leaves the length the same.
        byte[] body = Base64.decode(text.getEncryptedText(), Base64.NO_WRAP);
        if (altered)
            body[body.length - 1] ^= 1;
        Message in = new Message(p.me.jid(), Message.Type.chat);
        in.setBody(Base64.encodeToString(body, Base64.NO_WRAP));
        in.setThread(thread);
        // IV and HMAC always come from the untouched encryption, so an altered body no longer
        // matches its HMAC.
        in.setProperty("IV", text.getIV());
        in.setProperty("HMAC", text.getHMAC());
        in.setProperty("ver", 2);
        // A receipt request is added to every message built here, whether altered or not.
        ReceiptUtils.addRequest(in);
        return in;
    }

    private static String b64url(byte[] b) throws Exception {
        // Base64 without line breaks can hold +, / and =, which carry meaning in a URL query, so
        // the text is URL-encoded as UTF-8.
        return URLEncoder.encode(Base64.encodeToString(b, Base64.NO_WRAP), "UTF-8");
    }

    /** The app's clock moves on by the given seconds. */
    private void pass(int seconds) throws Exception {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due, then the
        // host runs for another 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        p.host.run(2000);
    }

    /** The other side opens the chat with its password, as the app's password box does. */
    static SecuredChat open(SecuredTalk talk, String password) {
        // The talk is wrapped in a TalkLine because checkPasswordV2 takes a line; its result is
        // used as the SecuredChat key with version 2.
        TalkLine line = new TalkLine();
        line.securedTalk = talk;
        return new SecuredChat(new SecuredChat.PasswordBox(RuntimeEnvironment.getApplication(), null, null)
                .checkPasswordV2(line, password), 2);
    }

    /** The first view with this id that shows, or null. */
    private static View shown(View v, int id) {
        // An invisible view prunes its whole subtree, because its children cannot show even when
        // they are marked visible themselves.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v.getId() == id)
            return v;
        // Depth-first in child order, so the first visible match is returned; a hidden download
        // button is skipped.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    private View tab(int container) {
        return p.host.current.findViewById(container);
    }

    private View screen(String name) {
        // The tag joins the container's int id with the name as a string; a missing fragment makes
        // the getView call throw a NullPointerException.
        Fragment f = ((FragmentActivity) p.host.current).getSupportFragmentManager()
                .findFragmentByTag(R.id.tab_chats_container + name);
        return f.getView();
    }

    private void button(Dialog d, int which) throws Exception {
        ((AlertDialog) d).getButton(which).performClick();
        p.host.run(300);
    }

    private void touch(View v) throws Exception {
        // Both events use time 0 and position (0, 0), and down is sent before up so that they form
        // a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        p.host.run(300);
    }
}
