/*
 * Sends and receives chat file attachments through two storage back ends: a linked Dropbox account
 * (DropboxUtils) and an HTTP file-transfer server whose URLs come from RemoteMethods. Each upload
 * method checks the local file, creates a HistoryLine and usually an AttachInfo, then runs an
 * AsyncTask2 that uploads the file, builds an XMPP Message carrying the file descriptor and sends
 * it. The descriptor is sent either as is, with its key or url fields encrypted by encryptV0, or
 * wrapped whole in an encryptV2 Encrypted extension. The download methods resolve a URL, write the
 * file to a local path and report through the same progress listener. Status and progress numbers
 * go to HistoryDAO and to a local "ccping.transfer.progress" broadcast; setup must create the
 * Dropbox helper before the Dropbox paths do anything, and onResume finishes an authentication
 * that ensureLinked started.
 */
package com.privotra.thetachat.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.privotra.thetachat.beans.AttachInfo;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.AttachDAO;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.service.httpclient.CustomMultiPartEntity;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.thetachat.util.AndroidUtils;
import com.privotra.thetachat.util.AsyncTask2;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.JsonUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.xmpp.CCPingFile;
import com.privotra.xmpp.Encrypted;
import com.privotra.xmpp.MessageCCPingTransfer;
import com.privotra.xmpp.MessageExpiry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.acra.ACRA;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class DropBoxHandler extends XmppHandler {

    /**
     * Log tag shared by the outer class and the nested DropboxUtils.
     */
    private static String TAG = DropBoxHandler.class.getSimpleName();

    /**
     * Holds only the most recently created upload task; each upload method overwrites it, onResume
     * may execute it once Dropbox is linked, and unlink cancels it.
     */
    private AsyncTask2<Object, Object, Object> uploadTask;
    /**
     * Stays null until setup runs; every public method except setActivity checks for null before
     * using it.
     */
    DropboxUtils utils = null;
    
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Only the two server uploads compare the file length
     * against it, before anything is saved or sent; the Dropbox uploads do not check size.
     */
    private static long FILE_SIZE_LIMIT = 5 * 1024 * 1024; // 5 MB file size limit
    
    /**
     * The local broadcast manager is bound to the service context and carries every in-app
     * notification this class sends.
     */
    public DropBoxHandler(ServerService service) {
        super(service);
        
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mService);
    }

    /**
     * Rebuilds the Dropbox helper when there is none yet or its session is not linked, so tokens
     * stored since the last build are loaded into a fresh session. The resulting linked flag is
     * copied into Prefs. The method returns true in every case.
     */
    @Override
    protected boolean setup() {
        if( utils == null || !isLinked() ){
            utils = new DropboxUtils(mService);
            Prefs.setLinkDropbox(Prefs.get(mService), utils.isLinked() );
        }
        
        return true;
    }

    /**
     * Stores the activity in the helper's context field. utils must already exist, so setup has to
     * run first or this throws a NullPointerException.
     */
    public void setActivity(Activity a){
        utils.context = a;
    }
    
    /**
     * Uploads a file to Dropbox and sends its shared link as a file message, either to one contact
     * or, when groupChat is true, to the room named by target. It returns without doing anything
     * for a null activity or path, a missing, unreadable or non-regular file, or an unlinked
     * Dropbox account.
     */
    public void upFile(final Activity activity, final String target, final String thread,
            final SecuredChat mSecuredChat, final boolean groupChat,
            final String filePath, final int type, final int expiry ){
        
        if( activity == null || filePath == null ){
            return;
        }
        
        final File file = new File(filePath);
        if( !file.exists() || !file.canRead() || !file.isFile() ){
            return;
        }
        
        // When the session is not linked, ensureLinked starts Dropbox authentication on the
        // activity and returns false, so this upload is dropped and nothing is saved; the user has
        // to start it again after linking.
        if( utils == null || !utils.ensureLinked(activity) ){
            Log.i(TAG, "Linked Dropbox Cancel" );
            return;
        }
        
        try {
            // The descriptor starts with a null url, which is filled from the shared link after
            // upload. dBoxPath uses the same "/" + name path that DropboxUtils.upload writes to.
            final CCPingFile ccpingMsg = new CCPingFile(file.getName(),type,null,file.length());
            ccpingMsg.dBoxPath = "/"+file.getName();
            ccpingMsg.localPath = file.getAbsolutePath();
            // For a group chat the contact JID is parsed from null, the history line is attributed
            // to the account's own full JID, and the room is set to target.
            final JidUtils.Jid jid = JidUtils.parse( groupChat ? null : target );      
            final HistoryLine line =
                    HistoryLine.createCCPingFile(groupChat ? JidUtils.parse(mService.getAccountUserFullJid()) : jid,
                    ccpingMsg, mService.createId(), true ).withEncrypted(thread, null).withExpiry(expiry);
            if( groupChat ) line.withRoom(target);
            
            final AttachInfo attach = AttachInfo.create( ccpingMsg );
            // The entry is saved and broadcast on the calling thread before the upload starts, so
            // it appears in the conversation at once; the SecureV2 variants do this inside the
            // background task instead.
            mService.saveMessage(line, false);
            mService.broadcast(line, false );
            
            // Background work: upload with progress, create a shared link, send the message, then
            // record the outcome. Each failure branch writes status 3 to history and broadcasts
            // it.
            uploadTask = new AsyncTask2<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        // An upload listener writes status 1 while the fraction is below 1 and
                        // status 6 once it reaches 1.
                        ProgressListener listener = getListener( line.talkId, line.id, true, attach );
                        DropboxAPI.Entry e = utils.upload(activity, file, ccpingMsg, listener );
                        
                        if( e != null ){
                            // getSharedLink logs any failure and returns null, which leads to the
                            // status-3 branch below.
                            String sharedLink = utils.getSharedLink(e);
                            if( sharedLink != null ){    
                                attach.url = sharedLink;
                                ccpingMsg.url = sharedLink;

                                // createMessage receives the groupChat flag and target; the packet
                                // id is taken from the history line so the sent message and the
                                // stored entry share one id.
                                Message msg = mService.createMessage(groupChat, target);
                                msg.setPacketID(line.packetId);
                                // With a non-empty thread only the url is encrypted with
                                // encryptV0. attach.url was set to the plain link just before, so
                                // the stored attachment keeps the readable link while the message
                                // carries ciphertext.
                                if( !StrUtils.isEmpty(thread) ){
                                    msg.setThread(thread);
                                    ccpingMsg.url = mSecuredChat.encryptV0(ccpingMsg.url);
                                }
                                msg.addExtension(ccpingMsg);
                                // An expiry extension is added only for a positive expiry; zero or
                                // a negative value sends none.
                                if( expiry > 0 ) msg.addExtension(new MessageExpiry(expiry));
                                
                                boolean sent = mService.sendMessage(line, msg, jid);
                                
                                // Only a successful send updates the stored attachment data and
                                // the status. When sendMessage returns false nothing more is
                                // written here, so the entry keeps the last status the progress
                                // listener stored.
                                if( sent ){
                                    HistoryDAO.updateExtra(mService, line.id, JsonUtils.buildAttach(attach));
                                    HistoryDAO.updateProgress(mService, line.id, 5, 1 );
                                    broadcastProgress(line.talkId, line.id, 5, 0);
                                }
                            }else{
                                //error
                                HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                                broadcastProgress(line.talkId, line.id, 3, 0);
                            }
                        }else{
                            //error                           
                            HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                            broadcastProgress(line.talkId, line.id, 3, 0);
                        }
                    } catch (Exception e) {
                        // Any exception during upload, sharing or sending is logged and ends in
                        // status 3, the same as the explicit error branches.
                        Log.e(TAG, "Error ", e);
  
                        HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                        broadcastProgress(line.talkId, line.id, 3, 0);
                    }           

                    return null;
                }
            };
            
            // An AsyncTask2 can be executed only once, so execute is called only while the new
            // task is still pending.
            boolean pending = uploadTask.getStatus().equals(AsyncTask2.Status.PENDING);
            if( pending ){
                Log.i(TAG, "upFile + " + pending );
                uploadTask.execute();
                if( uploadTask.getStatus().equals(AsyncTask2.Status.FINISHED) ){
                    uploadTask = null;
                }
            }
        } catch (Exception e) {
            // Exceptions while building the descriptor, history line or task are reported silently
            // through ACRA and not rethrown, so the caller gets no signal.
            ACRA.getErrorReporter().handleSilentException(e);
        }
        
    }
    
    /**
     * Meant to run when the UI resumes, for example after returning from Dropbox authentication.
     * utils.onResume finishes a successful authentication and stores the tokens. If the account is
     * then linked and a task is still pending it is executed, and the reference is cleared once
     * the task reports FINISHED.
     */
    public void onResume(){
        if( utils != null ){
            boolean linked = utils.onResume(mService);         
            if( linked && uploadTask != null ){
                boolean pending = uploadTask.getStatus().equals(AsyncTask2.Status.PENDING);
                if( pending ){
                    uploadTask.execute();
                }
                if( uploadTask.getStatus().equals(AsyncTask2.Status.FINISHED) ){
                    uploadTask = null;
                }          
            }
        }
    }
    
    /**
     * Reports false until setup has created the helper.
     */
    public boolean isLinked(){
        return utils == null ? false : utils.isLinked();
    }
    
    /**
     * Cancels the current upload with interruption allowed, then unlinks the session and removes
     * the stored token pair. Because the helper is then unlinked, the next setup call builds a
     * fresh, unauthenticated helper.
     */
    public void unlink(){ 
        if( utils != null ){
            try {
                if( uploadTask != null ){
                    // cancel(true) lets a running upload be interrupted; the reference is dropped
                    // so onResume cannot execute it later.
                    uploadTask.cancel(true);
                    uploadTask = null;
                }
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }
            
            utils.unlink();
            utils.clearKeys(mService);
        }
    }
    
    /**
     * Starts Dropbox authentication only if the session is not linked; the returned flag is
     * ignored, and completion is handled by onResume.
     */
    public void link(Activity act){
        if( utils != null ){
            utils.ensureLinked(act);
        }
    }
    
    /**
     * Builds the Dropbox progress listener used for both directions. talkId and msgId choose the
     * history row and the broadcast target, and attach.size is the fallback length when Dropbox
     * reports a total of zero.
     */
    private ProgressListener getListener( final int talkId, final long msgId, final boolean isUp, final AttachInfo attach ){
        return new ProgressListener() {
            @Override
            public long progressInterval() {
                //return next progress update interval, in millisecond
                return 250;
            }

            // The fraction is current / total in double arithmetic. Example: current 512,000 with
            // total 0 and attach.size 1,024,000 gives 0.5. Uploads store status 1 below 1.0 and 6
            // at 1.0 or above. Downloads store status 1 only while below 1.0; the final download
            // status is written by the download task. A total that is still zero gives Infinity or
            // NaN rather than an exception.
            @Override
            public void onProgress(long current, long total) {
                if( total == 0 ) total = attach.size;
                double progress = ((double)current / total);
                if( isUp ){
                    int state = progress < 1 ? 1 : 6;
                    Log.i(TAG, msgId + " / state: " + state + " - progress: " + progress);
                    HistoryDAO.updateProgress(mService, msgId, state, progress );
                    broadcastProgress(talkId, msgId, state, progress);
                }else{
                    Log.e(TAG, "bytes: " + current + " / total: " + total );
                    if( progress < 1 ){
                        HistoryDAO.updateProgress(mService, msgId, 1, progress );
                        broadcastProgress(talkId, msgId, 1, progress);
                    }
                }
            }
        };
    }
    
    /**
     * Keeps only the last path element of a remote file name, so "a/b/../x.jpg" becomes "x.jpg"
     * and the file lands directly in the folder that AndroidUtils.getPath chooses. A bare "." or
     * ".." becomes "_", and null passes through unchanged.
     */
    private static String baseName(String name){
        if( name == null ){
            return null;
        }
        String base = new File(name).getName();
        if( base.equals(".") || base.equals("..") ){
            return "_";
        }
        return base;
    }

    /**
     * Downloads an attachment described by attach into local storage. attach.url must be non-null;
     * a url that does not start with "http" only triggers a "ccping.link_not_found" broadcast.
     */
    public void downFile(final int talkId, final long msgId, final AttachInfo attach){
             
        if (!attach.url.startsWith("http")) {
            Intent i = new Intent("ccping.link_not_found");
            mLocalBroadcastManager.sendBroadcast(i);
        } else {

            // An empty key, or the literal string "null", means a Dropbox shared link: "?dl=1" is
            // appended unless the url already ends with "dl=1", e.g. ".../s/abc/x.jpg" becomes
            // ".../s/abc/x.jpg?dl=1".
            if (StrUtils.isEmpty(attach.key) || attach.key.equals("null")) {
                attach.url = attach.url.endsWith("dl=1") ? attach.url
                        : attach.url + "?dl=1";
            } else {
                // With a key, the url is rebuilt as a file-transfer server URL. URLEncoder uses
                // form encoding and turns spaces into "+", so "+" is replaced with "%20": "my
                // file" becomes "my%20file". If the encoding exception is thrown, attach.url stays
                // unchanged.
                try {
                    attach.url = RemoteMethods.get(RemoteMethods.GetFileTransfer,
                            URLEncoder.encode(attach.key, "UTF-8").replace("+","%20"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The resolved url is captured before the task runs. The local path comes from the
            // attachment type and the sanitized file name, and is stored in attach so that
            // buildAttach records it on success.
            final String remoteUrl = attach.url;
            attach.path = AndroidUtils.getPath(mService, attach.type, baseName(attach.name), false);
            Log.i(TAG, "Downloading file url: " + remoteUrl);
            final ProgressListener listener = getListener(talkId, msgId, false, attach);
            AsyncTask2<Object, Object, Object> task = new AsyncTask2<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        Log.i(TAG, "Saving dropbox file " + attach.path);
                        // The output file is created or truncated before any bytes arrive, so a
                        // failed download can leave a partial or empty file at attach.path.
                        FileOutputStream stream = new FileOutputStream(attach.path);

                        boolean done = HttpUtils.downloadDropbox(remoteUrl, stream, listener);
                        Log.e(TAG + ":1", "download done:" + done);
                        // On success the stored attachment data is rewritten with the resolved url
                        // and local path, and status 5 is stored. A false result or any exception
                        // stores and broadcasts status 4.
                        if (done) {
                            HistoryDAO.updateExtra(mService, msgId, JsonUtils.buildAttach(attach));
                            HistoryDAO.updateProgress(mService, msgId, 5, 1);
                            broadcastProgress(talkId, msgId, 5, 1);
                        } else {
                            HistoryDAO.updateProgress(mService, msgId, 4, 0);
                            broadcastProgress(talkId, msgId, 4, 0);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "download error", e);
                        HistoryDAO.updateProgress(mService, msgId, 4, 0);
                        broadcastProgress(talkId, msgId, 4, 0);
                    }
                    return null;
                }
            };
            // Runs on the thread pool executor, so several downloads can proceed at the same time.
            task.executeOnExecutor(AsyncTask2.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same as downFile, except that success stores only the local path through updatePathLocal and
     * announces it through broadcastProgressSecuredV2 with null IV and HMAC. Failures still use
     * the plain broadcast with status 4.
     */
    public void downFileSecureV2(final int talkId, final long msgId, final AttachInfo attach){

        if (!attach.url.startsWith("http")) {
            Intent i = new Intent("ccping.link_not_found");
            mLocalBroadcastManager.sendBroadcast(i);
        } else {

            if (StrUtils.isEmpty(attach.key) || attach.key.equals("null")) {
                attach.url = attach.url.endsWith("dl=1") ? attach.url
                        : attach.url + "?dl=1";
            } else {
                try {
                    attach.url = RemoteMethods.get(RemoteMethods.GetFileTransfer,
                            URLEncoder.encode(attach.key, "UTF-8").replace("+","%20"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            final String remoteUrl = attach.url;
            attach.path = AndroidUtils.getPath(mService, attach.type, baseName(attach.name), false);
            Log.i(TAG, "Downloading file url1: " + remoteUrl);
            final ProgressListener listener = getListener(talkId, msgId, false, attach);
            AsyncTask2<Object, Object, Object> task = new AsyncTask2<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        Log.i(TAG, "Saving dropbox file " + attach.path);
                        FileOutputStream stream = new FileOutputStream(attach.path);

                        boolean done = HttpUtils.downloadDropbox(remoteUrl, stream, listener);
                        Log.e(TAG, "download done:" + done);
                        if (done) {
                            // The path must be stored first, because broadcastProgressSecuredV2
                            // reads it back from HistoryDAO to decide what to scan.
                            HistoryDAO.updatePathLocal(mService, msgId, attach.path);
                            HistoryDAO.updateProgress(mService, msgId, 5, 1);
                            broadcastProgressSecuredV2(talkId, msgId, 5, 1,
                                    attach.type, null, null);
                        } else {
                            HistoryDAO.updateProgress(mService, msgId, 4, 0);
                            broadcastProgress(talkId, msgId, 4, 0);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "download error", e);
                        HistoryDAO.updateProgress(mService, msgId, 4, 0);
                        broadcastProgress(talkId, msgId, 4, 0);
                    }
                    return null;
                }
            };
            task.executeOnExecutor(AsyncTask2.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Stores an incoming message that carries a "urn:ccping:file" extension as a received history
     * line, keeping the message's thread and, for group chat, the room JID. Messages without that
     * extension are ignored.
     */
    public void onMessage(JidUtils.Jid jid, Message p, boolean groupchat) {

        CCPingFile m = (CCPingFile) p.getExtension("urn:ccping:file");

        if ( m != null ) {
            HistoryLine line = HistoryLine.createCCPingFile(jid, m, p.getPacketID(), false).withEncrypted(p.getThread(), null);
            if( groupchat ) line.withRoom( jid.roomJid );          
            mService.saveMessage(line, true);          
        }
    }
    
    /**
     * Sends a local progress broadcast with the message id, status, fraction and talk id. For
     * status 5 it first loads the stored attachment, and for type 6 it also sends a global
     * media-scanner broadcast for the file at att.path.
     */
    public void broadcastProgress(int talkId, long msgId, int state, double progress){
        Intent i = new Intent("ccping.transfer.progress");
        i.putExtra("msg_id", msgId);
        i.putExtra("status", state);
        i.putExtra("progress", progress);
        i.putExtra("talk_id", talkId);

        if( state == 5 ){
            AttachInfo att = AttachDAO.getAttach(mService, msgId);
            if( att.type == 6 ){
                File outFile = new File(att.path);
                Log.i(TAG, "ACTION_MEDIA_SCANNER_SCAN_FILE scanning file " + att.path);
                Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile));
                mService.sendBroadcast( intent );
            }
        }
        
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * Same broadcast as broadcastProgress plus iv_message and hmac_message extras. For status 5
     * the local path is read from HistoryDAO, so callers must store it first (updatePathLocal or
     * uploadedFileSecureV2). The media scan depends on the type argument, not on a stored
     * attachment.
     */
    public void broadcastProgressSecuredV2(int talkId, long msgId, int state, double progress, int type, String IV, String HMAC){
        Intent i = new Intent("ccping.transfer.progress");
        i.putExtra("msg_id", msgId);
        i.putExtra("status", state);
        i.putExtra("progress", progress);
        i.putExtra("talk_id", talkId);
        i.putExtra("iv_message", IV);
        i.putExtra("hmac_message", HMAC);

        if( state == 5 ){
            String localPath = HistoryDAO.getPathLocal(mService, msgId);
            if( type == 6 ){
                File outFile = new File(localPath);
                Log.i(TAG, "ACTION_MEDIA_SCANNER_SCAN_FILE scanning file " + localPath);
                Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile));
                mService.sendBroadcast( intent );
            }
        }

        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * Uploads a file to the file-transfer server by HTTP POST and sends the returned key and url
     * as a transfer message to a contact or, when groupChat is true, to a room. Dropbox linking is
     * not involved.
     */
    public void upFileCCPingServer(final Activity activity, final String target, final String thread,
            final SecuredChat mSecuredChat, final boolean groupChat,
            final String filePath, final int type, final int expiry ){

        if( activity == null || filePath == null ){
            return;
        }

        final File file = new File(filePath);
        if( !file.exists() || !file.canRead() || !file.isFile() ){
            return;
        }

        // Example: a 6,000,000-byte file exceeds 5,242,880, so the path and type are broadcast as
        // "ccping.file_size_limit" and nothing is saved or sent.
        if ( file.length() > FILE_SIZE_LIMIT ) {
            if( mLocalBroadcastManager != null ) {
                Intent i = new Intent("ccping.file_size_limit");
                i.putExtra("file_path", filePath);
                i.putExtra("file_attach_type", type);
                mLocalBroadcastManager.sendBroadcast(i);
            }

            return;
        }

        // Without an active connection the method returns before saving anything; the log text is
        // shared with the Dropbox paths.
        if ( mService == null || !mService.isInternetActive() ) {
            Log.i(TAG, "Linked Dropbox Cancel" );
            return;
        }

        try {
            // The descriptor starts without key or url; both come from the server response.
            final MessageCCPingTransfer ccpingMsg = new MessageCCPingTransfer(file.getName(), file.length(), type);
            ccpingMsg.localPath = file.getAbsolutePath();
            final JidUtils.Jid jid = JidUtils.parse( groupChat ? null : target );
            final HistoryLine line =
                    HistoryLine.createCCPingTransfer(groupChat ? JidUtils.parse(mService.getAccountUserFullJid()) : jid,
                            ccpingMsg, mService.createId(), true ).withEncrypted(thread, null).withExpiry(expiry);
            if( groupChat ) line.withRoom(target);

            final AttachInfo attach = AttachInfo.create( ccpingMsg );
            mService.saveMessage(line, false);
            mService.broadcast(line, false );


            uploadTask = new AsyncTask2<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        //UPLOAD
                        String requestURL = RemoteMethods.get(RemoteMethods.UploadFileTransfer,
                                mService.getAccountUserBareJid(), mService.getKey());
                        // Reports upload progress as bytes sent divided by the current file
                        // length. Example: 2,621,440 of 5,242,880 bytes gives 0.5 and status 1;
                        // reaching the full length gives status 6.
                        CustomMultiPartEntity.ProgressListener listenerUpload = new CustomMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                double percentage = (double) num / file.length();
                                int state = percentage < 1 ? 1 : 6;
                                Log.i(TAG, line.id + " / state: " + state + " - progress: " + percentage);
                                HistoryDAO.updateProgress(mService, line.id, state, percentage);
                                broadcastProgress(line.talkId, line.id, state, percentage);
                            }
                        };
                        // A null response body goes to the status-3 branch.
                        String result = HttpUtils.uploadFileByHttpPost(requestURL, file, listenerUpload);

                        if( result != null ){
                            // The response must be JSON with a "result" field; a missing field or
                            // malformed body throws, and the catch below turns that into status 3.
                            JSONObject object = new JSONObject(result);
                            String resultTokBoxAws = object.getString("result");
                            if( resultTokBoxAws.equals("success") ){

                                // The server key becomes the download address through
                                // GetFileTransfer, which downFile can rebuild later from
                                // attach.key.
                                ccpingMsg.key = object.getString("key");

                                //Update attach.url (Cloud)
                                ccpingMsg.url = RemoteMethods.get(RemoteMethods.GetFileTransfer, ccpingMsg.key);
                                // The stored attachment keeps the plain key and url; only the
                                // message copies are encrypted below.
                                attach.key = ccpingMsg.key;
                                attach.url = ccpingMsg.url;

                                Message msg = mService.createMessage(groupChat, target);
                                msg.setPacketID(line.packetId);
                                // With a non-empty thread both key and url are encrypted with
                                // encryptV0 before the descriptor is attached.
                                if( !StrUtils.isEmpty(thread) ){
                                    msg.setThread(thread);
                                    //Cloud
                                    ccpingMsg.key = mSecuredChat.encryptV0(ccpingMsg.key);
                                    ccpingMsg.url = mSecuredChat.encryptV0(ccpingMsg.url);
                                }
                                msg.addExtension(ccpingMsg);
                                if( expiry > 0 ) msg.addExtension(new MessageExpiry(expiry));

                                Log.i(TAG, msg.toXML());

                                // As in upFile, only a successful send updates the stored
                                // attachment data and the status.
                                boolean sent = mService.sendMessage(line, msg, jid);
                                if( sent ){
                                    HistoryDAO.updateExtra(mService, line.id, JsonUtils.buildAttach(attach));
                                    HistoryDAO.updateProgress(mService, line.id, 5, 1 );
                                    broadcastProgress(line.talkId, line.id, 5, 0);
                                }
                            }else{
                                // Three failure results get their own broadcast (size limit with
                                // path and type, and two storage errors); any other non-success
                                // result gets no extra broadcast. Every non-success result then
                                // ends in status 3.
                                if( resultTokBoxAws.equals("size-limit") ){
                                    //validate file too big
                                    if( mLocalBroadcastManager != null ){
                                        Intent i = new Intent("ccping.file_size_limit");
                                        i.putExtra("file_path", filePath);
                                        i.putExtra("file_attach_type", type);
                                        mLocalBroadcastManager.sendBroadcast(i);
                                    }

                                }else if( resultTokBoxAws.equals("amazon-client-exception") ){
                                    if( mLocalBroadcastManager != null ) {
                                        mLocalBroadcastManager.sendBroadcast(new Intent("ccping.amazon_client_exception"));
                                    }

                                }else if( resultTokBoxAws.equals("amazon-service-exception") ){
                                    if( mLocalBroadcastManager != null ) {
                                        mLocalBroadcastManager.sendBroadcast(new Intent("ccping.amazon_service_exception"));
                                    }
                                }

                                //error
                                HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                                broadcastProgress(line.talkId, line.id, 3, 0);
                            }
                        }else{
                            //error
                            HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                            broadcastProgress(line.talkId, line.id, 3, 0);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error ", e);

                        HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                        broadcastProgress(line.talkId, line.id, 3, 0);
                    }

                    return null;
                }
            };

            // Executed only while pending, as in upFile.
            boolean pending = uploadTask.getStatus().equals(AsyncTask2.Status.PENDING);
            if( pending ){
                Log.i(TAG, "upFile + " + pending );
                uploadTask.execute();
                if( uploadTask.getStatus().equals(AsyncTask2.Status.FINISHED) ){
                    uploadTask = null;
                }
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

    }

    /**
     * Server upload for encrypted conversations. It needs a talk with a non-empty thread and
     * builds a one-to-one chat message whose only payload is the encryptV2 ciphertext of the whole
     * descriptor. Saving and the first broadcast happen inside the background task.
     */
    public void upFileCCPingServerSecureV2(final Activity activity, final TalkLine mTalk,
                                           final SecuredChat mSecuredChat,
                                           final String filePath, final int type){

        if( activity == null || filePath == null || mTalk == null || StrUtils.isEmpty(mTalk.thread) ){
            return;
        }

        final File file = new File(filePath);
        if( !file.exists() || !file.canRead() || !file.isFile() ){
            return;
        }

        if ( file.length() > FILE_SIZE_LIMIT ) {
            if( mLocalBroadcastManager != null ) {
                Intent i = new Intent("ccping.file_size_limit");
                i.putExtra("file_path", filePath);
                i.putExtra("file_attach_type", type);
                mLocalBroadcastManager.sendBroadcast(i);
            }

            return;
        }

        if ( mService == null || !mService.isInternetActive() ) {
            Log.i(TAG, "Linked Dropbox Cancel" );
            return;
        }

        try {
            final MessageCCPingTransfer ccpingMsg = new MessageCCPingTransfer(file.getName(), file.length(), type);
            ccpingMsg.localPath = file.getAbsolutePath();
            // The recipient and expiry come from the talk; this path has no room handling.
            final JidUtils.Jid jid = JidUtils.parse( mTalk.target );
            final HistoryLine line =
                    HistoryLine.createCCPingTransfer(jid, ccpingMsg, mService.createId(), true ).
                            withEncrypted(mTalk.thread, null).withExpiry(mTalk.typeExpiry);

            uploadTask = new AsyncTask2<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        // Saving inside doInBackground means the entry appears only once the task
                        // starts running.
                        mService.saveMessage(line, false);
                        mService.broadcast(line, false);

                        //UPLOAD
                        String requestURL = RemoteMethods.get(RemoteMethods.UploadFileTransfer,
                                mService.getAccountUserBareJid(), mService.getKey());
                        CustomMultiPartEntity.ProgressListener listenerUpload = new CustomMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                double percentage = (double) num / file.length();
                                int state = percentage < 1 ? 1 : 6;
                                Log.i(TAG, line.id + " / state: " + state + " - progress: " + percentage);
                                HistoryDAO.updateProgress(mService, line.id, state, percentage);
                                broadcastProgress(line.talkId, line.id, state, percentage);
                            }
                        };
                        String result = HttpUtils.uploadFileByHttpPost(requestURL, file, listenerUpload);

                        if( result != null ){
                            JSONObject object = new JSONObject(result);
                            String resultTokBoxAws = object.getString("result");
                            if( resultTokBoxAws.equals("success") ){

                                ccpingMsg.key = object.getString("key");

                                //Update attach.url (Cloud)
                                ccpingMsg.url = RemoteMethods.get(RemoteMethods.GetFileTransfer, ccpingMsg.key);

                                // encryptV2 encrypts the descriptor's XML. Passing info to
                                // withEncrypted is what the following lines rely on, since line.IV
                                // and line.HMAC are read from the line afterwards.
                                SecuredChat.SecuredV2Info info = mSecuredChat.encryptV2(ccpingMsg.toXML());
                                Encrypted encrypted = new Encrypted(info.getEncryptedText());
                                line.withEncrypted(mTalk.thread, info);

                                // The message is built directly as type chat, with the account's
                                // full JID set as sender.
                                Message msg = new Message(mTalk.target, Message.Type.chat);
                                msg.setPacketID(line.packetId);
                                msg.addExtension(encrypted);
                                msg.setFrom( mService.getAccountUserFullJid() );
                                // Thread, IV, HMAC and ver travel as message properties, and only
                                // when the line has a thread; null IV or HMAC is left out.
                                if( line.thread != null ){
                                    msg.setThread(line.thread);
                                    if (line.IV != null) msg.setProperty("IV", line.IV);
                                    if (line.HMAC != null) msg.setProperty("HMAC", line.HMAC);
                                    msg.setProperty("ver", line.ver);
                                }

                                if( mTalk.typeExpiry > 0 ) msg.addExtension(new MessageExpiry(mTalk.typeExpiry));

                                // The encrypted text, IV and HMAC are stored and status 5 is
                                // broadcast before sending. If sendSingleMessage returns false,
                                // sendOfflineMessageAndProcessExpiry is called; no failure status
                                // is written.
                                HistoryDAO.uploadedFileSecureV2(mService, line.id, ccpingMsg.localPath,
                                        info.getEncryptedText(), line.IV, line.HMAC);
                                broadcastProgressSecuredV2(line.talkId, line.id, 5, 1, line.type,
                                        line.IV, line.HMAC);

                                boolean sent = mService.sendSingleMessage(line.id, 15, msg, jid);
                                if( !sent )
                                    mService.sendOfflineMessageAndProcessExpiry();
                            }else{
                                if( resultTokBoxAws.equals("size-limit") ){
                                    //validate file too big
                                    if( mLocalBroadcastManager != null ){
                                        Intent i = new Intent("ccping.file_size_limit");
                                        i.putExtra("file_path", filePath);
                                        i.putExtra("file_attach_type", type);
                                        mLocalBroadcastManager.sendBroadcast(i);
                                    }

                                }else if( resultTokBoxAws.equals("amazon-client-exception") ){
                                    if( mLocalBroadcastManager != null ) {
                                        mLocalBroadcastManager.sendBroadcast(new Intent("ccping.amazon_client_exception"));
                                    }

                                }else if( resultTokBoxAws.equals("amazon-service-exception") ){
                                    if( mLocalBroadcastManager != null ) {
                                        mLocalBroadcastManager.sendBroadcast(new Intent("ccping.amazon_service_exception"));
                                    }
                                }

                                //error
                                HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                                broadcastProgress(line.talkId, line.id, 3, 0);
                            }
                        }else{
                            //error
                            HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                            broadcastProgress(line.talkId, line.id, 3, 0);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error ", e);

                        HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                        broadcastProgress(line.talkId, line.id, 3, 0);
                    }

                    return null;
                }
            };

            // Executed only while pending, as in the other uploads.
            boolean pending = uploadTask.getStatus().equals(AsyncTask2.Status.PENDING);
            if( pending ){
                Log.i(TAG, "upFile + " + pending );
                uploadTask.execute();
                if( uploadTask.getStatus().equals(AsyncTask2.Status.FINISHED) ){
                    uploadTask = null;
                }
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

    }

    /**
     * Dropbox variant of the encryptV2 upload: upload, shared link, then the whole descriptor
     * encrypted with encryptV2 and sent as a chat message to the talk's target. mTalk must be
     * non-null; unlike the server variant its thread is not checked here.
     */
    public void upFileSecureV2(final Activity activity, final TalkLine mTalk,
            final SecuredChat mSecuredChat,
            final String filePath, final int type){
        
        if( activity == null || filePath == null ){
            return;
        }
        
        final File file = new File(filePath);
        if( !file.exists() || !file.canRead() || !file.isFile() ){
            return;
        }
        
        // As in upFile, an unlinked session starts authentication and this upload is dropped.
        if( utils == null || !utils.ensureLinked(activity) ){
            Log.i(TAG, "Linked Dropbox Cancel" );
            return;
        }
        
        try {
            final CCPingFile ccpingMsg = new CCPingFile(file.getName(),type,null,file.length());
            ccpingMsg.dBoxPath = "/"+file.getName();
            ccpingMsg.localPath = file.getAbsolutePath();
            final JidUtils.Jid jid = JidUtils.parse( mTalk.target );
            final HistoryLine line =
                    HistoryLine.createCCPingFile(jid, ccpingMsg,
                    mService.createId(), true ).
                            withEncrypted(mTalk.thread, null).
                            withExpiry(mTalk.typeExpiry);
            
            final AttachInfo attach = AttachInfo.create( ccpingMsg );
            
            uploadTask = new AsyncTask2<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    try {                    
                        // Saving and the first broadcast happen in the background task, after the
                        // link check has passed.
                        mService.saveMessage(line, false);
                        mService.broadcast(line, false );
                        
                        ProgressListener listener = getListener( line.talkId, line.id, true, attach );
                        DropboxAPI.Entry e = utils.upload(activity, file, ccpingMsg, listener );
                        
                        if( e != null ){
                            String sharedLink = utils.getSharedLink(e);
                            if( sharedLink != null ){    
                                attach.url = sharedLink;
                                ccpingMsg.url = sharedLink;

                                // After encryptV2, withEncrypted stores the IV and HMAC on the
                                // line, which the message properties and the HistoryDAO update
                                // below read.
                                SecuredChat.SecuredV2Info info = mSecuredChat.encryptV2(ccpingMsg.toXML());
                                Encrypted encrypted = new Encrypted(info.getEncryptedText());
                                line.withEncrypted(mTalk.thread, info);

                                Message msg = new Message(mTalk.target, Message.Type.chat);
                                msg.setPacketID(line.packetId);
                                msg.addExtension(encrypted);
                                msg.setFrom( mService.getAccountUserFullJid() );
                                if( line.thread != null ){
                                    msg.setThread(line.thread);
                                    if (line.IV != null) msg.setProperty("IV", line.IV);
                                    if (line.HMAC != null) msg.setProperty("HMAC", line.HMAC);
                                    msg.setProperty("ver", line.ver);
                                }

                                if( mTalk.typeExpiry > 0 ) msg.addExtension(new MessageExpiry(mTalk.typeExpiry));

                                // The result is stored and broadcast as status 5 before sending,
                                // so broadcastProgressSecuredV2 can read the local path just
                                // written; a failed send only calls
                                // sendOfflineMessageAndProcessExpiry.
                                HistoryDAO.uploadedFileSecureV2(mService, line.id, ccpingMsg.localPath,
                                        info.getEncryptedText(), line.IV, line.HMAC);
                                broadcastProgressSecuredV2(line.talkId, line.id, 5, 1, line.type,
                                        line.IV, line.HMAC);

                                boolean sent = mService.sendSingleMessage(line.id, 15, msg, jid);
                                if( !sent )
                                    mService.sendOfflineMessageAndProcessExpiry();
                            }else{
                                //error
                                HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                                broadcastProgress(line.talkId, line.id, 3, 0);
                            }
                        }else{
                            //error
                            HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                            broadcastProgress(line.talkId, line.id, 3, 0);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error ", e);
  
                        HistoryDAO.updateProgress(mService, line.id, 3, 0 );
                        broadcastProgress(line.talkId, line.id, 3, 0);
                    }           

                    return null;
                }
            };
            
            // Executed only while pending, as in the other uploads.
            boolean pending = uploadTask.getStatus().equals(AsyncTask2.Status.PENDING);
            if( pending ){
                Log.i(TAG, "upFile + " + pending );
                uploadTask.execute();
                if( uploadTask.getStatus().equals(AsyncTask2.Status.FINISHED) ){
                    uploadTask = null;
                }
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
        
    }
    
    /**
     * Wraps a Dropbox session limited to the app folder. Its access token pair is kept in the
     * shared preferences returned by Prefs.get, under ACCESS_KEY and ACCESS_SECRET, so a helper
     * built later starts out linked.
     */
    public static class DropboxUtils {
        private final static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
        private final static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
        
        private final static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
        /**
         * Set only through the outer setActivity; the helper's own methods use the Context
         * arguments passed to them.
         */
        private Context context;

        private final static String ACCESS_KEY_NAME = "ACCESS_KEY";
        private final static String ACCESS_SECRET_NAME = "ACCESS_SECRET";
        
        /**
         * Every operation goes through this API object and its session.
         */
        DropboxAPI<AndroidAuthSession> mDBApi;
        
        /**
         * The session is authenticated at once when a stored token pair exists; otherwise it
         * starts unlinked.
         */
        public DropboxUtils(Context context) {
            AndroidAuthSession session = buildSession(context);
            mDBApi = new DropboxAPI<AndroidAuthSession>(session);
        }
        
        /**
         * Returns the pair only when both values are stored; if either is missing it returns null
         * and the caller builds an unauthenticated session.
         */
        private String[] getKeys(Context context) {
            SharedPreferences prefs = Prefs.get(context);
            String key = prefs.getString(ACCESS_KEY_NAME, null);
            String secret = prefs.getString(ACCESS_SECRET_NAME, null);
            if (key != null && secret != null) {
                String[] ret = new String[2];
                ret[0] = key;
                ret[1] = secret;
                return ret;
            } else {
                return null;
            }
        }

        /**
         * commit writes synchronously, so the tokens are on disk before onResume reports the
         * account as linked.
         */
        private void storeKeys(Context context, String key, String secret) {
            // Save the access key for later
            SharedPreferences prefs = Prefs.get(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ACCESS_KEY_NAME, key);
            edit.putString(ACCESS_SECRET_NAME, secret);
            edit.commit();
        }

        /**
         * Removes both token values so the next buildSession produces an unlinked session.
         */
        private void clearKeys(Context context) {
            SharedPreferences prefs = Prefs.get(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(ACCESS_KEY_NAME);
            edit.remove(ACCESS_SECRET_NAME);
            edit.commit();
        }

        /**
         * Combines the app key pair with the app-folder access type and, if present, the stored
         * access token pair.
         */
        private AndroidAuthSession buildSession(Context context) {
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AndroidAuthSession session;

            String[] stored = getKeys(context);
            if (stored != null) {
                AccessTokenPair accessToken = new AccessTokenPair(stored[0],
                        stored[1]);
                session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE,
                        accessToken);
            } else {
                session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
            }

            return session;
        }
        
        /**
         * If the session is unlinked, starts Dropbox authentication on the activity and returns
         * false at once; the result is collected later in onResume. Returns true only when already
         * linked.
         */
        public boolean ensureLinked(Activity act){
            boolean linked = true;
            
            if (!mDBApi.getSession().isLinked()) {
                mDBApi.getSession().startAuthentication(act);
                linked = false;
            }
            
            return linked;
        }
        
        public boolean isLinked() {
            return mDBApi.getSession().isLinked();
        }

        public void unlink(){
            mDBApi.getSession().unlink();
        }
        
        /**
         * When the session is unlinked but authentication has just succeeded, finishAuthentication
         * completes it and the new tokens are stored. An IllegalStateException is logged and false
         * is returned. An already linked session returns true without further work.
         */
        public boolean onResume(Context context){
            boolean isLinked = isLinked();   
            if( !isLinked ){
                AndroidAuthSession session = mDBApi.getSession();
                if (session.authenticationSuccessful()) {
                    try {
                        session.finishAuthentication();
    
                        AccessTokenPair tokens = session.getAccessTokenPair();
                        storeKeys(context, tokens.key, tokens.secret);
                        isLinked = true;
                    } catch (IllegalStateException e) {
                        Log.i(TAG, "Error authenticating", e);
                    }
                }
            }  
            
            return isLinked;
        }

        /**
         * Uploads the file to "/" + name in the app folder. The length passed is ccpingMsg.size,
         * taken when the descriptor was built. The call blocks until the upload completes, so it
         * belongs on a background thread. Returns null only when no request object is created;
         * upload failures are thrown to the caller.
         */
        public DropboxAPI.Entry upload( Activity activity, File file, CCPingFile ccpingMsg,
                ProgressListener listener ) throws Exception{
            
            DropboxAPI.Entry e = null;
            FileInputStream inputStream = new FileInputStream(file);
            DropboxAPI.UploadRequest mRequest = mDBApi.putFileRequest("/"+file.getName(),
                    inputStream, ccpingMsg.size, null, listener);
  
            if (mRequest != null) {
                e = mRequest.upload();
            }
            
            return e;
        }
        
        /**
         * Creates a shared link for the uploaded entry's path. Any exception is logged and gives
         * null, as does a null link.
         */
        private String getSharedLink(DropboxAPI.Entry e){
            try {           
                DropboxAPI.DropboxLink link = mDBApi.share(e.path);
                if( link != null ){
                    return link.url;
                }
            } catch (Exception e2) {
                Log.e(TAG, "SHARED-LINK", e2);
            }
            
            return null;
        }
        
    }
}
