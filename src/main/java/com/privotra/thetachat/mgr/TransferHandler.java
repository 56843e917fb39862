/*
 * Runs XMPP file transfers in both directions through Smack's FileTransferManager and records each
 * one as an attachment line in the chat history. Incoming offers and outgoing sends each create an
 * AcceptSession, stored in map under the history message id while the transfer is awaiting an
 * answer or running. A background task polls each running transfer once a second, writes its
 * progress and final state to the history, and drops the session when it ends. The UI hears about
 * new sessions and state changes through local broadcasts. setup must run before startTransfer,
 * which otherwise returns 1.
 */
package com.privotra.thetachat.mgr;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.beans.AttachInfo;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.db.AttachDAO;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.DbProvider;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.AndroidUtils;
import com.privotra.thetachat.util.AsyncTask2;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * Uses mService and mConn from XmppHandler; message states are the codes produced by stateId, plus
 * 4 for local failures.
 */
public class TransferHandler extends XmppHandler {
	
	/**
	 * This is the only message sent to mHandler, whose callback does not read the what field.
	 */
	private static final int ACCEPT_VOICE = 0;
	
	/**
	 * Per-transfer bookkeeping: request is set only for incoming offers, transfer only once an
	 * offer is accepted or a send has started, and path only on accept.
	 */
	public static class AcceptSession
	{
		/**
		 * In both directions packetId and streamId hold the same Smack stream id.
		 */
		public String packetId;
		public String streamId;
		public JidUtils.Jid jid;

		public long msgId;
		public String name;
		
		/**
		 * True for outgoing transfers, false for incoming ones.
		 */
		public boolean sendOut;
		public int attachType;
		public int talkId;
		
		private String path;
		private FileTransferRequest request;
		private FileTransfer transfer;
	}
	
	private static String TAG = TransferHandler.class.getSimpleName();
    
    private FileTransferManager _mgr = null;
    /**
     * Keyed by history message id; a missing key means no live transfer, which reviewTransferState
     * and every control method depend on.
     */
    private HashMap<Long, AcceptSession> map = new HashMap<Long, AcceptSession>();
    private FileTransferListener listener;
    
    LocalBroadcastManager mLocalBroadcastManager;
    
    public TransferHandler(ServerService service) {
        super(service);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mService);    
    }
	
    /**
     * Handler(Callback) binds to the looper of the thread that builds this object, so auto-accept
     * runs there instead of on the Smack listener thread; the path is
     * AndroidUtils.nextPath(mService, 5) with ".m4a" appended.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			String path = AndroidUtils.nextPath(mService, 5);
			path = path+".m4a";
			mService.acceptRequest((Long) msg.obj, path);
			
			return false;
		}
	});
	
    /**
     * Returns false when logged out, when no session exists for msgId, or when Smack throws; a
     * failure records state 4 and forgets the session so it cannot be accepted twice.
     */
    public boolean acceptRequest(long msgId, String path)
    {
        if (!isLoggedIn()) return false;

        AcceptSession session = map.get(msgId);
        Log.i(TAG, "Session Id" + msgId + " " + session);
        if (session == null) return false;
        try {
        	session.path = path;
            Log.i(TAG, "save file to " + session.path);
            // The transfer is stored on the session before monitoring starts so that
            // cancelTransfer can reach it.
            IncomingFileTransfer transfer = session.request.accept();
            transfer.recieveFile(new File(session.path));
            session.transfer = transfer;
            AttachDAO.updatePath(mService, msgId, session.path);
            // State 1 is persisted and broadcast before the monitor begins, so the UI shows
            // progress right away.
            updateState(session.talkId, msgId, 1);
            monitorTransfer(session.talkId, (long)msgId, transfer);
            return true;
        }catch(XMPPException xpe)
        {
            handleError(xpe);
            updateState(session.talkId, msgId, 4);
            map.remove(msgId);            
        }
        return false;
    }
    
    /**
     * Declines a pending offer, records state 2 (refused) and forgets the session; unknown ids are
     * ignored.
     */
    public void rejectRequest(long msgId)
    {
        if( ! isLoggedIn() )return;
        AcceptSession session = map.get(msgId);
        if( session == null )return;
        
        Log.e(TAG, "Rejecting Transfering "+msgId);
        
        session.request.reject();
        updateState(session.talkId, msgId, 2);
        map.remove(msgId);
    }
    
    /**
     * Records state 3 and forgets the session first, then cancels the Smack transfer; for an offer
     * never accepted, transfer is null and the resulting exception is caught, so only the
     * bookkeeping happens.
     */
    public void cancelTransfer(long msgId)
    {
    	if( ! isLoggedIn() )return;
        AcceptSession session = map.get(msgId);
        if( session == null )return;
        
        updateState(session.talkId, msgId, 3);
        map.remove(msgId);
        try {
        	session.transfer.cancel();
        } catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Same bookkeeping as cancelTransfer, but it leaves the Smack transfer untouched.
     */
    public void abortTransfer(long msgId)
    {
        if( ! isLoggedIn() )return;
        AcceptSession session = map.get(msgId);
        if( session == null )return;
        
        updateState(session.talkId, msgId, 3);
        map.remove(msgId);
    }

    /**
     * Marks an attachment message as 4 (error) when history shows it pending or in progress (state
     * 0 or 1) but map has no live session for it, e.g. after a new handler instance starts with an
     * empty map; options 1 and 2 are left alone.
     */
    public void reviewTransferState(int talkId, final MsgInfo msgInfo)
    {
        if(  msgInfo.option != 1 && msgInfo.option != 2 && DbProvider.History.Type.isAttach(msgInfo.type) &&
                (msgInfo.state ==  0 || msgInfo.state == 1)
                && !map.containsKey(msgInfo.id)
                )
        {
            msgInfo.state = 4;
            Log.i(TAG, "force file.error " + msgInfo.id);
            HistoryDAO.updateState(mService, msgInfo.id, 4);
        }
    }
    
    /**
     * Registers the incoming-offer listener and an IQ error listener on mConn; always returns
     * true.
     */
    @Override
    public boolean setup() {
        _mgr = new FileTransferManager(mConn);
        listener = new FileTransferListener() {
            @Override
            public void fileTransferRequest(final FileTransferRequest request) {
                
                AcceptSession session = new AcceptSession();
                session.streamId = request.getStreamID();
                session.packetId = request.getStreamID();
                final long filesize = request.getFileSize();
                // Zero-byte offers are refused before any history line or session exists.
                if (filesize == 0) {
                    request.reject();
                    return;
                }
                
                if (mService!= null)
                {
                	mService.setTimeOut(mService.TIME_WAITING);
                }
                
                int attachType = DbProvider.History.Type.getAttachType(request.getDescription());
    
                JidUtils.Jid jid = JidUtils.parse(request.getRequestor());

                // When the requestor's username matches a contact phone number, that number
                // becomes the resource and the full jid is rebuilt as bareJid/number.
                String jid2 = ContactDAO.getPhoneNumberByUsername(mService, mService.getAccountNo(), jid.luser);
                if(jid2 != null)
                {
                    jid.lresource = jid2;
                    jid.jid = jid.bareJid + "/" + jid.lresource;

                }

                // upate last known resource
                mService.updateLastJid(jid.lresource, jid.origin);

                AttachInfo attach = AttachInfo.create(request.getFileName(), null, request.getDescription(), attachType, filesize);
                HistoryLine line = HistoryLine.createAttach(jid, attach, session.packetId, false);

                Log.e(TAG+":receiveTransfer", "packetId: " + session.packetId);

                // line.id and line.talkId are read only after saveMessage, and the session copies
                // them below.
                mService.saveMessage(line, true);
                mService.broadcastNotification(line, null, false, false);
    
                session.msgId = line.id;
                session.name = attach.name;
                session.jid = jid;
                session.sendOut = false;
                session.request = request;
                session.attachType = attachType;
                session.talkId = line.talkId;

                // Without mounted media the offer is refused and stored as state 2, and the
                // session is never put in map, so later accept calls find nothing.
                if (!Utilities.isMediaMounted())
                {
                	request.reject();
                	broadcastIncoming(session, 2);
                	HistoryDAO.updateState(mService, line.id, 2);
                }
                else
                {
                	// The session goes into map before the auto-accept message is posted, so the
                	// accept that follows can find it.
                	map.put(session.msgId, session);                
	                // this attachment type is accepted automatically
	                if (attachType == 5)
	                {
	                	Message msg = new Message();
	                	msg.what = ACCEPT_VOICE;
	                	msg.obj = line.id;
	                	mHandler.sendMessage(msg);
	                }
                
                	broadcastIncoming(session, 0);
                }
            }
        };
        _mgr.addFileTransferListener(listener);
        
        PacketListener errorListener = new PacketListener()
        {
			@Override
			public void processPacket(Packet packet) {
				
				// The IQTypeFilter lets through only IQ packets of type ERROR, so the cast holds.
				IQ iq = (IQ)packet;
				
				// Errors whose sender appears in this account's full jid are ignored.
				if (mService.getAccountUserFullJid().contains(iq.getFrom()))
				{
					return;
				}
				
				// Only errors whose text contains "Offer Declined" are passed on, identified by
				// the IQ packet id.
				if (iq.getError().toString().contains("Offer Declined"))
				{
					Log.e(TAG+":errorListener ", iq.toXML());
					mService.offerRejectedTransfer(iq.getPacketID());
				}
			}
        	
        };
        
        mConn.addPacketListener(errorListener, new IQTypeFilter(IQ.Type.ERROR));
        return true;
    }

    /**
     * Persists the state first, then broadcasts it with progress 0.
     */
    private void updateState(int talkId, long id, int state) {
        HistoryDAO.updateState(mService, id, state);
        broadcastProgress(talkId, id, state, 0);
    }

    private static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        }catch (InterruptedException ie){}
    }
    
    /**
     * Returns 0 when the send has started, 1 when setup has not run or any step throws, and 2 for
     * an empty file; content is a file path that supplies the name and size, while uri, when
     * given, supplies the bytes.
     */
    public int startTransfer(JidUtils.Jid jid, Uri uri, String content, int attachType, String thread)
    {
        if (_mgr == null) return 1;

    	OutgoingFileTransfer transfer = _mgr.createOutgoingFileTransfer(jid.origin);	
        File f = new File(content);
        String fileName = f.getName();
        long fileSize = f.length();
        String desc = fileName + " (" + StrUtils.fileSize(fileSize) + ")";
        
        AcceptSession session = new AcceptSession();
        try {
            InputStream in;
            if( uri != null )
            	in = mService.getContentResolver().openInputStream(uri);
            else
            	in = new FileInputStream(content);
            
            String description = DbProvider.History.Type.getAttachDesc(attachType);
            Log.i(TAG, "send description: " + description + " in.avail " + in.available());
            // File.length() gives 0 when content is not a readable file, so the stream's
            // available() count is tried before the send is rejected.
            if (fileSize == 0)
            {
            	fileSize = in.available();
            }
            if (fileSize == 0)
            {
            	// Returns before any history line or session is created.
            	return 2;
            }
            
            AttachInfo attach = AttachInfo.create(fileName, content, DbProvider.History.Type.getAttachDesc(attachType), attachType, fileSize);
            // The stream id of the outgoing transfer is stored as the message's packet id.
            HistoryLine line = HistoryLine.createAttach(jid, attach, transfer.getStreamID(), true).withEncrypted(thread, null);
            mService.saveMessage(line, false);
            
            session.streamId = transfer.getStreamID();
            session.packetId = transfer.getStreamID();
            session.transfer = transfer;

            session.msgId = line.id;
            session.name = desc;
            session.sendOut = true;
            session.jid = jid;
            session.attachType = attachType;
            session.talkId = line.talkId;
            // Registered before sendStream so that cancel and the monitor can find the session
            // while the send runs.
            map.put(line.id, session);
            
            broadcastIncoming(session, 0);
            // This is a static setting, so the 100000 ms wait for the peer's answer applies to
            // every outgoing transfer.
            OutgoingFileTransfer.setResponseTimeout(100000);
            transfer.sendStream(in, fileName, fileSize, description);
            monitorTransfer(session.talkId, line.id, transfer);
            return 0;
        }catch(Exception e)
        {
            handleError(e);
            updateState(session.talkId, session.msgId, 4);
            map.remove(session.msgId);            
        }
        
        return 1;
    }
    
    private void handleError(Exception e)
    {
        Log.e(TAG, e.getMessage(), e);
    }
    
    @SuppressWarnings("unchecked")
	private AsyncTask2<Object, Object, Boolean> getTask() {
    	AsyncTask2<Object, Object, Boolean> task = null;
    	
    	try {
    		task = new AsyncTask2<Object, Object, Boolean>() {
    			@Override
    			protected Boolean doInBackground(Object... objs) {
    				try {
    					int talkId = (Integer)objs[0] ;
    					Long msgId = (Long)objs[1];
						FileTransfer transfer = (FileTransfer)objs[2];

    					int lastState =  0;
    					long lastAmt = 0;
						double lastProgress = 0;
						long beginTime = DateUtils.nowTime();
    					while (!transfer.isDone()) {
    						int state = stateId(transfer);
    						double progress = transfer.getProgress();
    						long curAmt = transfer.getAmountWritten();

    						// An error (4) ends polling at once: the state is recorded and the
    						// session is dropped.
    						if (state == 4) {
    							updateState(talkId, msgId,  state);
    							map.remove(msgId);
    							return false;
    						} else if (lastState != state || lastProgress != progress) {
                                HistoryDAO.updateProgress(mService, msgId,  state, progress);
    							publishProgress(talkId, msgId, state, transfer.getProgress());
                                Log.i(TAG, "Update " + msgId + " / " + state + ": " + progress);
                                beginTime = DateUtils.nowTime();
    						}else if (lastState == state && progress == 1)
    						{
    							if (lastProgress == progress && lastProgress == 1)
    							{
    								// Smack 3.2.1 sets the transfer complete itself once the last byte is written.
    							}
    						} else {
    							// Watchdog for stalls: state and progress are unchanged here, so
    							// only new bytes restart the timer; e.g. if amountWritten stays at
    							// 40960 for more than 300000 ms, the transfer is cancelled and
    							// recorded as 3.
    							long nowTime = DateUtils.nowTime();
    							if ((lastState != state || lastAmt != curAmt)) {
    								beginTime = nowTime;
    							} else if (nowTime - beginTime > 300000) {
    		                        Log.i(TAG, "Current "+msgId+" / " + state + ": " + progress);
    		                        Log.i(TAG, "No Update in 5 Mins - Cancel Transfer");
    		                		cancelTransfer(msgId);
    		                		return false;
    							}
    						}
    						lastProgress = progress;
    						lastState = state;
    						lastAmt = curAmt;
    						sleep(1000);
    					}
    					
                        Log.e(TAG, "transfer.getStatus(): "+transfer.getStatus());
					
    					// After isDone the session is dropped and the final status is stored, e.g.
    					// complete becomes 5, which lets broadcastProgress trigger a media scan.
    					map.remove(msgId);
    					updateState(talkId, msgId, stateId(transfer));
    					
    					return true;
    				} catch (Exception ex) {
    					Log.e(TAG, "doInbackground", ex);
    				}
    				return false;
    			}

    			@Override
    			protected void onProgressUpdate(Object... objs) {
    				// Unpacks publishProgress's arguments in the same order: talkId, msgId, state,
    				// progress.
    				broadcastProgress((Integer)objs[0], (Long)objs[1], (Integer)objs[2], (Double)objs[3]);
    			}
    		};
    	} catch (Throwable t) {
    		Log.e(TAG, " eerr", t);
    	}
    	return task;
    }

    /**
     * Runs on the thread-pool executor, so several transfers can be polled at the same time.
     */
    private void monitorTransfer(int talkId, long msgId, FileTransfer transfer)
    {
    	getTask().executeOnExecutor(AsyncTask2.THREAD_POOL_EXECUTOR, talkId, msgId, transfer);    	
    }
    
    
    // maps the transfer status to the message state stored in history
    private static int stateId(FileTransfer t)
    {
        // cancelled→3, complete→5, refused→2, in_progress→1, error→4; any other status, such as
        // negotiating, gives 0.
        return  t.getStatus().equals(FileTransfer.Status.cancelled)?  3 :
            t.getStatus().equals(FileTransfer.Status.complete)? 5  : 
            t.getStatus().equals(FileTransfer.Status.refused)? 2 :
                t.getStatus().equals(FileTransfer.Status.in_progress)? 1 :
            t.getStatus().equals(FileTransfer.Status.error)? 4 : 
             0 ;
    }

    /**
     * Every call sends a local progress broadcast; a completed (5) attachment of type 6 also gets
     * a system media-scanner broadcast for its stored path.
     */
    public void broadcastProgress(int talkId, long msgId, int status, double progress)
    {
        Intent intent = new Intent("ccping.transfer.progress");
        intent.putExtra("msg_id", msgId);
        intent.putExtra("status", status);
        intent.putExtra("progress", progress);
        intent.putExtra("talk_id", talkId);
        
        if (status == 5)
        {
        	AttachInfo att = AttachDAO.getAttach(mService, msgId);
        	if(att.type == 6)
        	{
        		// have the media scanner index the received file
            	File outFile = new File(att.path);
            	Log.i(TAG, "ACTION_MEDIA_SCANNER_SCAN_FILE scanning file "+att.path);
            	mService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(outFile)));
        	}
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * msgState is 0 for a new live session and 2 for an offer refused because media was not
     * mounted.
     */
    public void broadcastIncoming(AcceptSession session, int msgState)
    {
    	Intent i = new Intent("ccping.transfer.incoming");
		   	i.putExtra("msg_id", session.msgId);
		   	i.putExtra("talk_id", session.talkId);
		   	i.putExtra("target", session.jid.jid);
		   	i.putExtra("Time", DateUtils.nowTime());
		   	i.putExtra("att_name", session.name);
		   	i.putExtra("send_out", session.sendOut);
		   	i.putExtra("att_type", session.attachType);
		   	i.putExtra("msg_state", msgState);
		
	   	mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * Removes the offer listener and forgets all sessions; after this, startTransfer returns 1
     * until setup runs again.
     */
    @Override
    public void destroy() {
        if (_mgr != null) {
            _mgr.removeFileTransferListener(listener);
            listener = null;
            _mgr = null;
            map.clear();
        }
    }
}
