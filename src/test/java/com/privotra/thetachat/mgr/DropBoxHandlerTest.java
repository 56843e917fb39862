/*
 * Tests chat attachments with ChatPair, which pairs the app's service with a second account:
 * p.other, connected as p.peer. What that side receives is read through p.received. Shadows
 * replace device parts. Recorder writes 3000 random bytes when recording stops. Media answers
 * media-store calls with a content Uri built from a path. device() mounts external storage and
 * registers a camera app. Each test picks or records a file, waits for the extension that reaches
 * the other side, then downloads its URL with HttpUtils.downloadDropbox and compares the bytes.
 * Incoming attachments are injected with receive(), and their rows are driven through
 * ChatPair.row.
 */
package com.privotra.thetachat.mgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.privotra.thetachat.ChatPair;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.xmpp.CCPingFile;
import com.privotra.xmpp.MessageCCPingTransfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Attachments sent through the app's file transfer or Dropbox, and received. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DropBoxHandlerTest.Recorder.class)
public class DropBoxHandlerTest {
    /** The device's recorder: what it records ends up in its output file. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // The shadow's own stop runs first. The output file then gets 3000 random bytes, so a
            // voice message has content of known size for the voice test to check.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), bytes(3000));
            } catch (Exception e) {
                // Wrapped because stop() declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The device's media store, which Intent asks for a content Uri in place of a file:// camera
     * output (apps that target less than 30); here that Uri's path is the file's.
     */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + arg));
            return out;
        }
        /**
         * The other operations answer with null or 0.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Assigned by each test. The helpers below read both fields, so a test sets them before
     * calling those helpers.
     */
    ChatPair p;
    ChatScr chat;

    @Before
    public void device() {
        // The app sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Media is registered under the media store's authority, so the app's calls to that
        // authority reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        // Robolectric resolves no activity for an intent unless one is registered; this entry
        // makes ACTION_IMAGE_CAPTURE resolve to a camera app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void photoCameraAndVoiceGoThroughTheFileTransferAndTheReceiverDownloadsAndOpens() throws Exception {
        p = ChatPair.start();
        chat = p.openFromChatList("send me something");
        // Every progress broadcast is kept as a pair [status, progress]; a missing status reads as
        // -1 and a missing progress as 0.
        List<double[]> progress = new ArrayList<double[]>();
        LocalBroadcastManager.getInstance(chat.getActivity()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                progress.add(new double[] { i.getIntExtra("status", -1), i.getDoubleExtra("progress", 0) });
            }
        }, new IntentFilter("ccping.transfer.progress"));

        // a photo from the library, sent through the app's server, its progress shown
        byte[] photo = bytes(40000);
        // Via option 1, the app's server.
        pickPhoto(file("beach.jpg", photo), 1);
        // Option 1 was picked, so the other side gets the file-transfer extension.
        MessageCCPingTransfer sent = (MessageCCPingTransfer) received(MessageCCPingTransfer.XMLNS);
        assertEquals("beach.jpg", sent.name);
        assertEquals(6, sent.type);
        // The URL serves exactly the picked bytes.
        assertArrayEquals(photo, get(sent.url));
        // The sent line is found by type 6, the type the extension carried, and must reach state
        // 5.
        p.until(() -> p.line(chat, m -> m.type == 6).state == 5, 5000);
        // At least one broadcast with status 1 reported a fraction strictly between 0 and 1, so
        // progress was shown along the way.
        assertTrue(progress.stream().anyMatch(s -> s[0] == 1 && s[1] > 0 && s[1] < 1));

        // a photo taken with the camera into the file the app named; the other side being
        // online, the app asks how to send it
        p.until(() -> p.host.service.checkOnline(chat.mTalk.target), 5000);
        chat.mLayout.findViewById(R.id.btn_camera).performClick();
        p.host.run(200);
        // Answers the capture intent with no data; the photo is delivered by writing it to the
        // EXTRA_OUTPUT file instead.
        Intent capture = p.answer(MediaStore.ACTION_IMAGE_CAPTURE, null);
        byte[] shot = bytes(20000);
        // Writes the shot to the path of the output Uri the app supplied.
        Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), shot);
        p.pick(1);
        assertArrayEquals(shot, get(((MessageCCPingTransfer) received(MessageCCPingTransfer.XMLNS)).url));

        // a voice message, held for more than a second
        chat.mLayout.findViewById(R.id.btn_voice).performClick();
        View hold = chat.mLayout.findViewById(R.id.btn_hold_to_talk);
        // Both events carry time 0, so the hold's length comes from the 1300 ms the host runs
        // between them.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        p.host.run(1300);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        MessageCCPingTransfer voice = (MessageCCPingTransfer) received(MessageCCPingTransfer.XMLNS);
        assertEquals(5, voice.type);
        // 3000 is the size Recorder writes, so the upload carried the recorded file.
        assertEquals(3000, get(voice.url).length);

        // the other side's file: Download fetches it, a tap opens it
        byte[] doc = bytes(30000);
        // The other side uploads the document under its own account, and the server's JSON reply
        // gives the key the message refers to.
        String key = new JSONObject(HttpUtils.uploadFileByHttpPost(RemoteMethods.get(RemoteMethods.UploadFileTransfer,
                p.other.jid(), p.other.key), file("report.pdf", doc), null)).getString("key");
        // The incoming transfer carries the document's real length, the key, and a GetFileTransfer
        // URL built from that key.
        MsgInfo in = receive(new MessageCCPingTransfer("report.pdf", doc.length, 10, key,
                RemoteMethods.get(RemoteMethods.GetFileTransfer, key)));
        ChatPair.row(chat, in).findViewById(R.id.btn_download).performClick();
        p.until(() -> in.state == 5, 10000);
        // The extra run lets the row redraw before its icon is tapped.
        p.host.run(300);
        ChatPair.row(chat, in).findViewById(R.id.image_icon).performClick();
        p.host.run(200);
        // The last started activity is the viewer, and the file at its data path must hold the
        // downloaded bytes.
        Intent view = p.host.started.get(p.host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(doc, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    @Test
    public void tooBigAFileGetsTheAppsMessageAndAFailedDownloadCanBeTriedAgain() throws Exception {
        p = ChatPair.start();
        chat = p.openFromChatList("hello");
        // 5 × 1024 × 1024 + 1 = 5242881 bytes, one byte over the limit that the dialog names as
        // 5MB.
        pickPhoto(file("huge.jpg", bytes(5 * 1024 * 1024 + 1)), 1);
        p.host.run(500);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.file_size_must_be_less_than_size_limit_do_you_want_to_send_via_Dropbox_instead, "5MB"),
                shadowOf(alert).getMessage().toString());
        assertEquals(chat.getString(R.string.via_dropbox), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // No file was uploaded under this key, so the download is expected to fail.
        MsgInfo in = receive(new MessageCCPingTransfer("gone.jpg", 100, 6, "nokey", RemoteMethods.get(RemoteMethods.GetFileTransfer, "nokey")));
        ChatPair.row(chat, in).findViewById(R.id.btn_download).performClick();
        // Once the line settles at state 4, the row must show the retry text and offer the
        // download button again.
        p.until(() -> in.state == 4, 10000);
        p.host.run(300);
        View row = ChatPair.row(chat, in);
        assertEquals(chat.getString(R.string.error_try_again), ((TextView) row.findViewById(R.id.progress_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    public void linkedAFileGoesThroughDropboxAndIsDownloadedUnlinkedDropboxAsksToSignIn() throws Exception {
        p = ChatPair.start();
        // Found on the current activity, the tab screen that ChatPair.start leaves showing.
        TextView link = (TextView) p.host.current.findViewById(R.id.link_dropbox);
        link.performClick();
        // The label is checked only after the service reports a linked session and the host has
        // run.
        p.until(() -> p.host.service.isLinkedDropbox(), 5000);
        p.host.run(300);
        assertEquals(link.getContext().getString(R.string.unlink_dropbox), link.getText().toString());

        chat = p.openFromChatList("use dropbox");
        byte[] photo = bytes(20000);
        File picked = file("dropped.jpg", photo);
        // Option 0 sends via Dropbox, so a CCPingFile extension arrives rather than a file
        // transfer.
        pickPhoto(picked, 0);
        CCPingFile file = (CCPingFile) received(CCPingFile.XMLNS);
        assertEquals("dropped.jpg", file.name);
        assertArrayEquals(photo, get(file.url));
        // The same extension is sent back from the other side, so the download path is tested on a
        // Dropbox file.
        MsgInfo in = receive(file);
        ChatPair.row(chat, in).findViewById(R.id.btn_download).performClick();
        p.until(() -> in.state == 5, 10000);
        // getAttach(false).path is the local file that the download wrote.
        assertArrayEquals(photo, Files.readAllBytes(new File(in.getAttach(false).path).toPath()));

        // unlinked in the More tab, a file for Dropbox leads to its sign-in and is not sent
        link.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm dialog's positive button did the unlinking; the host runs so the label can
        // change.
        p.host.run(300);
        assertFalse(p.host.service.isLinkedDropbox());
        // A new DropboxUtils reads the session that was stored, so this checks that the unlink was
        // saved and not only held by the service.
        assertFalse("the next start finds the session unlinked", new DropBoxHandler.DropboxUtils(p.host.service).isLinked());
        assertEquals(link.getContext().getString(R.string.link_dropbox), link.getText().toString());
        // Activities started from this index on are the ones caused by the second pick.
        int asked = p.host.started.size();
        pickPhoto(picked, 0);
        assertTrue(p.host.started.subList(asked, p.host.started.size()).stream().anyMatch(
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(AuthActivity.class.getName())));
        // Gives a send time to happen; afterwards neither attachment extension may have reached
        // the other side.
        p.host.run(1000);
        assertTrue(p.inbox.stream().noneMatch(m -> m.getExtension(CCPingFile.XMLNS) != null
                || m.getExtension(MessageCCPingTransfer.XMLNS) != null));
    }

    /**
     * Random content, so matching bytes cannot come about by chance; each call draws new bytes.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random().nextBytes(b);
        return b;
    }

    private static File file(String name, byte[] content) throws Exception {
        // Written to the app's cache directory, replacing any earlier file of the same name.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /** Picks the file in the photo library and sends it via Dropbox (0) or the app's server (1). */
    private void pickPhoto(File picked, int via) throws Exception {
        chat.mLayout.findViewById(R.id.btn_photo).performClick();
        p.host.run(200);
        p.answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picked)));
        p.pick(via);
    }

    private PacketExtension received(String xmlns) throws Exception {
        // Waits through p.received for the first message carrying the namespace and returns that
        // extension.
        return p.received(m -> m.getExtension(xmlns) != null).getExtension(xmlns);
    }

    /** The other side sends the attachment; its line here. */
    private MsgInfo receive(PacketExtension attachment) throws Exception {
        // Addressed to the app's full JID so it reaches that exact resource.
        Message m = new Message(p.host.service.getAccountUserFullJid(), Message.Type.chat);
        m.addExtension(attachment);
        p.peer.sendPacket(m);
        // Smack gives a message its packet ID when it is built, so the app's line can be matched
        // by that ID.
        return p.line(chat, l -> m.getPacketID().equals(l.pid));
    }

    private static byte[] get(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // downloadDropbox serves both kinds of URL here and must report success; the bytes are
        // collected in memory.
        assertTrue(HttpUtils.downloadDropbox(url, out, null));
        return out.toByteArray();
    }
}
