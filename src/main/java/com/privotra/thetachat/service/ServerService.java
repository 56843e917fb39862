/*
 * Runs as a long-lived Android service that owns the single XMPP connection, logs in through a
 * background retry thread, and shares that connection with a set of feature handlers. The handlers
 * are built in onCreate, set up with ensureSetup after a successful postLogin, told to reconnect
 * after the library restores a dropped link, and destroyed in clearXmpp. Incoming chat packets
 * flow through handleSingle, which answers acks and receipts, applies control extensions, then
 * stores the message through saveTalk and HistoryDAO and raises a notification and a local
 * broadcast. Outgoing text, encrypted, forwarded and delete messages are built here and sent
 * through Chat objects with ack tracking. Flags such as xmppReady, connecting, timeOut and the
 * notification counters are read and written from many threads, and an idle countdown tears the
 * connection down when no UI is in front.
 */
package com.privotra.thetachat.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.privotra.thetachat.beans.AttachInfo;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.beans.RoomModel;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.ArchiveDAO;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.GuestDAO;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.SecuredTalkDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.mgr.AckHandler;
import com.privotra.thetachat.mgr.ArchiveHandler;
import com.privotra.thetachat.mgr.AutoLockSecure;
import com.privotra.thetachat.mgr.CarbonHandler;
import com.privotra.thetachat.mgr.ContactHandler;
import com.privotra.thetachat.mgr.ContactManager;
import com.privotra.thetachat.mgr.DropBoxHandler;
import com.privotra.thetachat.mgr.ExpiryHandler;
import com.privotra.thetachat.mgr.GuestHanlder;
import com.privotra.thetachat.mgr.LocationHandler;
import com.privotra.thetachat.mgr.LoginHandler;
import com.privotra.thetachat.mgr.OfflineHandler;
import com.privotra.thetachat.mgr.PresenceHandler;
import com.privotra.thetachat.mgr.PrivacyHandler;
import com.privotra.thetachat.mgr.RoomChatHandler;
import com.privotra.thetachat.mgr.SecuredChat;
import com.privotra.thetachat.mgr.SecuredChatManager;
import com.privotra.thetachat.mgr.TransferHandler;
import com.privotra.thetachat.mgr.TwitterHandler;
import com.privotra.thetachat.scr.AutostartService;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.JidUtils.Jid;
import com.privotra.thetachat.util.JsonUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Upgrader;
import com.privotra.thetachat.util.Utilities;
import com.privotra.xmpp.CCPingFile;
import com.privotra.xmpp.Encrypted;
import com.privotra.xmpp.MessageCCPingTransfer;
import com.privotra.xmpp.MessageDelete;
import com.privotra.xmpp.MessageExpiry;
import com.privotra.xmpp.MessageRead;
import com.privotra.xmpp.ReceiptUtils;
import com.privotra.xmpp.SecuredChatDelete;
import com.sun.security.sasl.Provider;

import java.net.InetAddress;
import java.net.SocketException;
import java.security.Security;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.acra.ACRA;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.ContactInfo;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.FriendJoined;
import org.jivesoftware.smackx.packet.LocationInfo;
import org.jivesoftware.smackx.packet.MessageReceipt;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.provider.MessageCarbonProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients reach this instance directly through LocalBinder, while started clients trigger
 * enableLogin through onStartCommand; both paths share the same fields and handlers.
 */
public class ServerService extends Service {

	/**
	 * Every chat notification is posted under this one id, so each new notification replaces the
	 * previous one and cancelNotificationID removes it in a single call; the number of merged
	 * messages is kept in countMsg.
	 */
	private static final int MESSAGE_ID = 0;
	private static final String TAG = ServerService.class.getSimpleName();
	/**
	 * Set true in onCreate and onStartCommand and false at the end of onDestroy; onCreate and
	 * onDestroy also mirror it into preferences through Prefs.setServiceRunning.
	 */
	private static boolean active = false;

	/**
	 * Account values loaded from preferences in onCreate; mUser combined with Mode.JID_TAG forms
	 * every JID of this account.
	 */
	private String mUser;
	/**
	 * Key passed to the remote calls below; setKey replaces it when the password changes.
	 */
	private String mKey;
	private String mUserId;
	private boolean mInvCode;
	/**
	 * Account number, used as the resource in getAccountUserJid and as the owner key for contact
	 * and history rows.
	 */
	private String phoneNo;
	/**
	 * Base resource built in onCreate from the number, version name and device id; the random
	 * suffix in mResExtend is appended wherever it is used.
	 */
	private String mResource;
	/**
	 * Read from preferences with a default of -1; while it is not positive postLogin asks the UI
	 * for its loading screen, and while it is negative group notifications are suppressed.
	 */
	private long timeLogin;
	/**
	 * Version name saved together with the resource; when it differs from the installed version
	 * name, onCreate rebuilds the resource.
	 */
	private String mVersion;
	private String versionName;
	private int versionCode;

	/**
	 * The single login retry thread; login starts a new one only when this one is missing or has
	 * finished, and onDestroy interrupts it.
	 */
	private Thread reconnectionThread;
	/**
	 * The only live connection. Null means no connection object exists, which several checks use
	 * to decide whether a new login may start; it is set only in connect and cleared in closeXmpp
	 * and enableLogin.
	 */
	private Connection mConnection;

	/**
	 * The handlers share the connection: each gets ensureSetup(mConnection) after login,
	 * reconnect() after the library restores the link, and destroy() in clearXmpp. mLoginHandler
	 * is created only when a login is started.
	 */
	LoginHandler mLoginHandler = null;
	RoomChatHandler mRoomChatHandler = null;
	LocationHandler mLocationHandler = null;
	CarbonHandler mCarbonHandler = null;
	ContactHandler mContactHandler = null;
	PrivacyHandler mPrivacyHandler = null;
	ArchiveHandler mArchiveHandler = null;
	TransferHandler mTransferHandler = null;
	DropBoxHandler mDropboxHandler = null;
	TwitterHandler mTwitterHandler = null;
	OfflineHandler mOfflineHandler = null;
	ExpiryHandler mExpiryHandler = null;
	GuestHanlder mGuestHandler = null;
	AutoLockSecure mAutoLockSecure = null;
	PresenceHandler mPresenceHandler = null;
	AckHandler mAckHandler = null;
    /**
     * Rebuilt from the connection after login and after reconnection; the chat state methods also
     * create the manager on demand when it is still null.
     */
    ChatStateManager mChatStateManager;
    PingManager mPingManager;

	/**
	 * Maps a contact's resource part to the full JID that last sent a chat state; findBestJid
	 * prefers that address, and clearXmpp empties the map.
	 */
	private HashMap<String, String> lastJidMap = new HashMap<String, String>();

	private SharedPreferences mPrefs;
	NotificationManager mNotificationManager;
	LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * True between a successful postLogin or reconnection and the next closure or failure;
	 * isLoggedIn needs it in addition to an authenticated connection.
	 */
	private boolean xmppReady = false;
	/**
	 * login starts the retry thread only after enableLogin has set this to true.
	 */
	private boolean allowLogin = false;
	/**
	 * Tracks whether any client is bound; onUnbind clears it and starts the idle path.
	 */
	private boolean mBound = false;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Ends the retry loop once a login has been handed to LoginHandler.
	 */
	private boolean reconnectDone = false;
	/**
	 * True while a login attempt is in progress; enableLogin refuses to start another one and the
	 * retry countdown stops waiting while it is set. postLogin clears it.
	 */
	private boolean connecting = false;
	/**
	 * Seconds between retries: the first attempt waits 0, attempts 2 to 10 wait this value, 4, and
	 * later attempts wait twice it, 8.
	 */
	private int randomBase = 4;
	/**
	 * Idle countdown thread; autoDisconnectService starts a new one only when none is alive.
	 */
	private Thread disconnectThread;
	/**
	 * Idle seconds before the service drops the connection; also the floor that each new countdown
	 * and each incoming message restore timeOut to.
	 */
	public int TIME_WAITING = 40;
	/**
	 * Remaining idle seconds, counted down once a second by disconnectThread. setTimeOut only ever
	 * raises it, so a message arriving with 12 seconds left puts it back to 40, while
	 * setTimeOut(20) at 35 leaves it at 35.
	 */
	private int timeOut = TIME_WAITING;
	/**
	 * Clients set this false through allowDisconnect to keep the connection alive while no
	 * activity is in front.
	 */
	private boolean allowDisconnect = true;
	/**
	 * Random suffix from 0 to 998 drawn before each login so every login uses a different
	 * resource; a base resource R with suffix 57 becomes R57.
	 */
	private int mResExtend;

	/**
	 * Connection callbacks that keep xmppReady and the ack handler in step with the link and turn
	 * each kind of failure into a local broadcast the UI listens for.
	 */
	ConnectionListener mConnectionListener = new ConnectionListener() {
		@Override
		public void connectionClosedOnError(Exception e) {
			// The service is marked not ready first, so isLoggedIn turns false and sends stop
			// before the error is classified.
			setReady(false);
			AckHandler.setEnabled(false);
			// The error is sorted by substrings of its message in this order, and the first match
			// wins, so a SocketException whose message contains one of the earlier strings never
			// reaches the SocketException branch.
			if (e.getMessage().contains("not-authorized")) {
				Log.i("connectionClosedOnError", "not-authorized");
			} else if (e.getMessage().contains("ETIMEDOUT")) {
				// A receive timeout refreshes the network and internet flags before the UI is told
				// the connection is lost.
				Log.i("connectionClosedOnError", "recvfrom failed: ETIMEDOUT");

				// Check Network
				checkNetWork(ServerService.this);
				
				if(mLocalBroadcastManager != null){
				    mLocalBroadcastManager
					    .sendBroadcast(new Intent("ccping.lost_connection"));
				}

			} else if (e.getMessage().contains("Socket closed")) {
				Log.e("connectionClosedOnError", "Socket closed");
			} else if (e instanceof SocketException) {
				Log.i("connectionClosedOnError", "instance of socketexception");
				if(mLocalBroadcastManager != null){
				    mLocalBroadcastManager.sendBroadcast(new Intent("ccping.lost_connection"));
				}
			} else {
				// The stream error is read from the XMPPException; a null stream error skips the
				// code checks and falls through to the lost-connection broadcast below.
				if (e instanceof XMPPException) {
					XMPPException xmppEx = (XMPPException)e;
					StreamError error = xmppEx.getStreamError();
					Log.i(TAG, "connectionClosedOnError:::: "+ error);
					if (error != null) {
						String reason = error.getCode();
						// Conflict ends here with a flagged lost-connection broadcast so the UI
						// can tell it apart from a plain loss; no second broadcast is sent.
						if ("conflict".equals(reason)) {
							Log.i(TAG, "has conflict");
							mLocalBroadcastManager.sendBroadcast(new Intent(
									"ccping.lost_connection")
									.putExtra("conflict", true));
							return;
						}
						// This stream error tears the service state down through onDestroy and
						// then starts a fresh login at once.
						if (reason.equals("text")) {
							onDestroy();
							enableLogin();
						} else if (reason.equals("system-shutdown")) {
							// Server shutdown gets its own broadcast and, like conflict, skips the
							// generic one below.
							if(mLocalBroadcastManager != null){
							    mLocalBroadcastManager
								.sendBroadcast(new Intent("ccping.server_shutdown"));
							}
							return;
						} else {
							Log.e(TAG + ":XMPPException","connection closed on error.getCode: " + error.getCode() + "/ error.getText : " + error.toString());
						}
					}
				} else {
					Log.e(TAG + ":XMPP(error)","connectionClosedOnError:: " + e.getMessage());
				}

				// Every case of this branch that did not return, including unrecognized stream
				// errors and non-XMPP exceptions, ends in the generic lost-connection broadcast.
				mLocalBroadcastManager.sendBroadcast(new Intent("ccping.lost_connection"));
			}
		}

		// A normal close drops the connection object through closeXmpp, so mConnection becomes
		// null and the next enableLogin builds a new connection instead of reusing this one.
		@Override
		public void connectionClosed() {
			Log.i("connectionClosed", "connectionClosed");
			setReady(false);
			AckHandler.setEnabled(false);

			closeXmpp();

		}

		@Override
		public void reconnectingIn(int seconds) {
			Log.i("reconnectingIn", " " + seconds);
		}

		// LoginHandler.loginFailed gets the first say; when it returns true it has taken over and
		// nothing else happens. Otherwise the UI learns the attempt failed, and a fresh login is
		// started only when no connection object is left.
		@Override
		public void reconnectionFailed(Exception e) {
			Log.i(new StringBuilder(String.valueOf(TAG)).append(":XMPP").toString(),
					"reconnectionFailed...................................."
							+ e.getMessage());
			setReady(false);
			AckHandler.setEnabled(false);
			checkNetWork(ServerService.this);

			// login
			if (mLoginHandler != null) {
			    if (mLoginHandler.loginFailed(e) == true) {
				return;
			    }
			}

			mLocalBroadcastManager.sendBroadcast(new Intent("ccping.xmpp.conn_failed"));

			if (mConnection == null) {
				enableLogin();
			}
		}

		// After the library restores the link, each handler is told to reconnect. The slower ones
		// run on their own threads so this callback returns quickly, while the expiry, auto-lock,
		// room chat and offline handlers run inline in that order, and queued offline messages are
		// sent right after the offline handler is back.
		@Override
		public void reconnectionSuccessful() {
			Log.i(new StringBuilder(String.valueOf(TAG)).append(":XMPP").toString(),
					"reconnectionSuccessful................................");
			if (null != mConnection) {
				setReady(true);
				
				// reconnect all
                
			        // Ack
			    new Thread() {
				    public void run() {
					    mAckHandler.reconnect();    		        
					    // Thread.interrupted only clears this worker's interrupt flag before it
					    // ends; the same call closes the other workers in this class.
					    Thread.interrupted();
				    }
			    }.start(); 

			    // guest handler
			    new Thread() {
				public void run() {
				    mGuestHandler.reconnect();    		        
				    Thread.interrupted();
				}
			    }.start();	    
				
			    // Expiry
			    mExpiryHandler.reconnect();
			
				// Auto LockSecure
				mAutoLockSecure.reconnect();
				
				    // Room Chat Handler
				mRoomChatHandler.reconnect();
			
			    // Offline Handler
				mOfflineHandler.reconnect();
                // Offline single messages are sent only when isLoggedIn holds, which
                // setReady(true) above makes true while the connection stays authenticated; expiry
                // processing runs either way.
                sendOfflineMessageAndProcessExpiry();
				
				    // Archive Handler
			    new Thread() {
				    public void run() {
					    mArchiveHandler.reconnect();    		        
					    Thread.interrupted();
				    }
			    }.start();
              
			    // dropbox Handler
			    new Thread() {
				    public void run() {
					    mDropboxHandler.reconnect();    		        
					    Thread.interrupted();
				    }
			    }.start();
			
			    // Transfer Handler
			    new Thread() {
				    public void run() {
					    mTransferHandler.reconnect();    		        
					    Thread.interrupted();
				    }
			    }.start();

                // Privacy Handler
				new Thread() {
				    public void run() {
					    mPrivacyHandler.reconnect();    		        
					    Thread.interrupted();
				    }
			    }.start();
			
			
			    // Carbon Handler
			    new Thread() {
				    public void run() {
					    mCarbonHandler.reconnect();    		        
					    Thread.interrupted();
				    }
			    }.start();

			    // create chatstatemanager
			    new Thread() {
				    public void run() {
				    	// The chat state and ping managers are rebuilt for the restored
				    	// connection; if the connection was cleared meanwhile they keep their old
				    	// values and only a log line is written.
				    	if(mConnection != null){
				    		mChatStateManager = ChatStateManager.getInstance(mConnection);
				    		mPingManager = PingManager.getInstanceFor(mConnection);
				    		Log.e(new StringBuilder(String.valueOf(TAG)).append(":reconnectionSuccessful").toString(), "Create mChatStateManager / mPingManager");
				    	}else{
				    		Log.e(new StringBuilder(String.valueOf(TAG)).append(":reconnectionSuccessful").toString(), "mConnection is NULL ! Can't create mChatStateManager/mPingManager");
				    	}			    	
					    Thread.interrupted();
				    }
			    }.start();

			    if(mLocalBroadcastManager != null){
			    	mLocalBroadcastManager.sendBroadcast(new Intent("ccping.xmpp.conn_success").putExtra("err", false));
			    }
			    
			    new Thread() {
				    // Presence follows whether the tab activity is in front: in the background the
				    // service reports away and starts the idle countdown, otherwise it reports
				    // online in chat mode. The last presence is reported to the server first in
				    // both cases.
				    public void run() {
					    setLastPresence();
					    if(MyTabActivity.active == false){
						    sendPresenceAway();
						    autoDisconnectService();
					    }else{
						    sendPresenceOnline();
					    }			    	
					    Thread.interrupted();
				    }
			    }.start();

			}
		}
	};

	/**
	 * Attached to the chat manager so every chat, whether created locally or by an incoming
	 * message, gets the message listener below and all plain one-to-one messages reach
	 * handleSingle.
	 */
	ChatManagerListener mChatManagerListener = new ChatManagerListener() {

		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			chat.addMessageListener(new MessageListener() {

				@Override
				public void processMessage(Chat chat, Message message) {

					try {
						// carbon
						MessageCarbonProvider.MessageCarbon carbon = (MessageCarbonProvider.MessageCarbon) message.getExtension("urn:xmpp:carbons:1");
						// Messages carrying a carbons extension or an error are dropped by this
						// listener; plain messages are handled as neither carbon nor sent. Any
						// exception from handling is swallowed so the listener stays attached.
						if (carbon == null) {
							// Error
							XMPPError error = message.getError();
							if (error == null) {
								// normal message;
								handleSingle(message, false, false);
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}
	};

	/**
	 * Entry point for starting a login, called from onStartCommand, connectivity changes, the
	 * start-login broadcast and failure paths. It does nothing while a login is in progress or the
	 * network is down; an already connected and ready connection is kept, and any other leftover
	 * connection is disconnected and dropped before login runs.
	 */
	public void enableLogin() {
		long a = DateUtils.nowTime();
		Log.e(TAG, "Already connecting: " + connecting + " / networkConnected: " + isNetworkConnected());
		// The cached network flag is refreshed only when it reads false, so a stale true value is
		// not rechecked here.
		if (!isNetworkConnected()) {
			networkConnected = Utilities.isConnectingToInternet(this);
			Log.e(TAG, "Already connecting: " + connecting + " / networkConnected: " + isNetworkConnected());
		}

		if ((connecting == false) && isNetworkConnected() == true) {
			if (mConnection != null) {
				if ((true == mConnection.isConnected()) && (true == isReady())) {
					// Already connected
					Log.i(new StringBuilder(String.valueOf(TAG)).append(":enableLogin").toString(), "Already mConnection.isConnected(): " + mConnection.isConnected() + " / isReady(): " + isReady());
					return;
				}
				else {
					// must close old connection before new login request
					mConnection.disconnect();
					// The old connection must be dropped first because connect only builds a new
					// connection while mConnection is null.
					mConnection = null;
				}
			}
			// allowLogin opens the gate that login checks; a new resource suffix is drawn just
			// before each login so it never reuses the previous full JID on purpose.
			allowLogin = true;
		
			// random resource extend
			randomExtendResource();
			login();
			
			Log.e("ServerService:Time",
					"enableLogin() tottaly time: " + (DateUtils.nowTime() - a));
		}
	}
	/**
	 * Random.nextInt(999) returns 0 to 998 inclusive, so the suffix has one to three digits.
	 */
	public void randomExtendResource() {
		mResExtend = (new Random()).nextInt(999);
	    Log.e(new StringBuilder(String.valueOf(TAG)).append(":randomExtendResource").toString(), "randomExtendResource is: " + mResExtend);
	}

	/**
	 * Synchronized writer; readers use isReady and isLoggedIn without taking the lock.
	 */
	public synchronized void setReady(boolean ready) {
		xmppReady = ready;
	}

	public boolean isReady() {
		return xmppReady;
	}

	/**
	 * Builds all feature handlers before anything that might use them, checks network and storage,
	 * registers the broadcast receiver, then loads the account from preferences. The handlers
	 * exist from here on but do no network work until postLogin calls ensureSetup.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		mRoomChatHandler = new RoomChatHandler(this, true);
		mTransferHandler = new TransferHandler(this);
		mLocationHandler = new LocationHandler(this);
		mCarbonHandler = new CarbonHandler(this);
		mContactHandler = new ContactHandler(this);
		mPrivacyHandler = new PrivacyHandler(this);
		mArchiveHandler = new ArchiveHandler(this);
		mDropboxHandler = new DropBoxHandler(this);
		mTwitterHandler = new TwitterHandler(this);
		mPresenceHandler = new PresenceHandler(this);
		mAckHandler = new AckHandler(this);
		mOfflineHandler = new OfflineHandler(this);
		mExpiryHandler = new ExpiryHandler(this);
		mGuestHandler = new GuestHanlder(this);
		mAutoLockSecure = new AutoLockSecure(this);
		
		// The network is checked here, before any login, so the enableLogin call from
		// onStartCommand sees a current networkConnected value.
		checkNetWork(ServerService.this);
		checkMediaAvailability();
		registerReceiver();
		
		active = true;
		mPrefs = Prefs.get(this);
		Prefs.setServiceRunning(mPrefs, active);
		mUser = mPrefs.getString("user", null);
		phoneNo = mPrefs.getString("number", null);
		mResource = mPrefs.getString("resource", null);
		mKey = mPrefs.getString("key", null);
		mUserId = mPrefs.getString("user_id", null);
		mInvCode = mPrefs.getBoolean("have_invite_code", false);
		timeLogin = mPrefs.getLong("time_login", -1);
		mVersion = mPrefs.getString("mPref_version", null);

		// mAutoLockSecure is created above, so the stored auto-lock option can be applied to it
		// here.
		setOptionUnlockThread(mPrefs.getInt("option_time_auto_lock_secure_chat", 0));
		// Version Name
		try {
	        // Both values come from the installed package info; if the package cannot be found the
	        // name falls back to 0.0 and versionCode stays 0.
	        versionName = getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0 ).versionName;
	        versionCode = getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0 ).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0.0";
		}
		// The resource is rebuilt on first run or after a version change: number, underscore,
		// version name, the adr tag and the device id. For number 123 and version 2.1 this starts
		// with 123_2.1adr, followed by the device id when one exists.
		if(mResource == null || mVersion == null || !mVersion.equals(versionName)){
			mResource = phoneNo;
			mResource += "_" + versionName + "adr";
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		    if(android_id != null){
		    	mResource += android_id;
		    }

			// Save mResource & version
			Log.e(TAG, "Create new mResource mResource:" + mResource);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("resource", mResource);
			editor.putString("mPref_version", versionName);
			// Installs below version code 33 also clear the two stored values that
			// getChatContactsList reads, so the contact download starts again from its defaults.
			if(versionCode < 33){
				Log.e(new StringBuilder(String.valueOf(TAG)).append(":checkVersionCode").toString(), "Set RNO = 0 && RU = null");
		        editor.putLong("ctc_rno", 0);
		        editor.putString("ctc_rnu",  null);
			}
			editor.commit();
		}

		if(mConnection != null){
			Log.e(TAG, "mConnection is NOT NULL");
		}else{
			Log.e(TAG, "mConnection is NULL");
		}
	}

	/**
	 * Every bind returns the same LocalBinder, which hands clients this service instance itself.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		mBound = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mBound = true;
		super.onRebind(intent);
	}

	/**
	 * Returning true asks Android to call onRebind for later binds. Once all clients have unbound,
	 * the idle path starts through setServiceDisconnected.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG,"onUnbind: " + intent.getAction());
		mBound = false;
		setServiceDisconnected();
		return true;
	}

	/**
	 * Only a ready connection with disconnect allowed is switched to away, reported to the server
	 * as the last presence and handed to the idle countdown; any error is ignored.
	 */
	public void setServiceDisconnected() {
		try {
			if ((isReady() == true) && (allowDisconnect)) {
				sendPresenceAway();
				setLastPresence();
				autoDisconnectService();
			}
		} catch (Exception e) {
		}
	}

	public boolean isBoundService() {
		return mBound;
	}

	/**
	 * In-process binder only; clients in the same process receive the service object and call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder {

		public ServerService getService() {
			return ServerService.this;
		}
	}

	/**
	 * START_STICKY asks Android to recreate the service after it is killed; each start tries
	 * enableLogin again, which returns early when a login is running or already done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(new StringBuilder(String.valueOf(TAG)).append(":onStartCommand").toString(), "onStartCommand");
		active = true;
		enableLogin();
		return START_STICKY;
	}

	/**
	 * Destroys the handlers in a fixed order and empties lastJidMap. If any destroy throws, the
	 * remaining ones are skipped, but the finally block still closes the connection and runs the
	 * superclass onDestroy.
	 */
	private void clearXmpp() {
		Log.i(TAG, "clear XMPP");

		try {
			// roomchat handler
			Log.i(TAG, "mRoomChatHandler destroy");
			mRoomChatHandler.destroy();

			// Transfer Handler
			Log.i(TAG, "mTransferHandler destroy");
			mTransferHandler.destroy();

			// Location Handler
			Log.i(TAG, "mLocationHandler destroy");
			mLocationHandler.destroy();

			// Carbon Handler
			mCarbonHandler.destroy();

			// Contact Handler
			mContactHandler.destroy();

			// mPrivacy Handler
			mPrivacyHandler.destroy();

			// Archive Handler
			mArchiveHandler.destroy();

			// Offline handler
			mOfflineHandler.destroy();

			// Ack 
			mAckHandler.destroy();
			
			// Guest Handler
			mGuestHandler.destroy();

			
			lastJidMap.clear();
			Log.i(TAG, "lastJidMap clear");
		} catch (Exception e) {
		} finally {
			closeXmpp();
			super.onDestroy();
		}
	}

	public String getAccountUser() {
		return mUser;
	}

	public String getAccountNo() {
		return phoneNo;
	}

	/**
	 * Appends the random suffix to the stored base, matching the resource used in
	 * getAccountUserFullJid.
	 */
	public String getResource() {
		return mResource + mResExtend;
	}

	public String getAccountUserBareJid(){
		return mUser + Mode.JID_TAG;
	}

	/**
	 * Uses the account number as resource, unlike getAccountUserFullJid; handleChatState compares
	 * incoming senders with this form to ignore the account's own states.
	 */
	public String getAccountUserJid(){
		return mUser + Mode.JID_TAG + "/" + phoneNo;
	}

	/**
	 * Full JID this device sends as: user u1 with base R and suffix 57 gives u1 plus Mode.JID_TAG
	 * plus /R57.
	 */
	public String getAccountUserFullJid(){
		return mUser + Mode.JID_TAG + "/" + mResource + mResExtend;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String keyChange) {
		mKey = keyChange;
	}

	public String getUserId_2() {
		return mUserId;
	}

	public boolean haveInvCode() {
		return mInvCode;
	}
	
	public long getTimeLogin(){
		return timeLogin;
	}
	
	/**
	 * Stores the current time in this field and in preferences; once it is positive, postLogin
	 * stops asking for the loading screen and group notifications are no longer held back by the
	 * login-time check.
	 */
	public void setTimeLogin(){
		timeLogin =  DateUtils.nowTime();
		Prefs.markTimeLoginSuccess(mPrefs, timeLogin);
	}

	/**
	 * The listener is removed before disconnecting so the disconnect does not call
	 * connectionClosed, which would re-enter this method. mConnection ends null so the next login
	 * builds a fresh connection; if an exception is thrown first, mConnection keeps its old value.
	 */
	private void closeXmpp() {
		Log.i(TAG, "closeXmpp");
		if (mConnection != null) {
			try {
				mConnection.removeConnectionListener(mConnectionListener);
				mConnection.disconnect();
				mConnection = null;
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Called by Android and also directly by the idle countdown and one stream-error case. It
	 * stops the retry thread, unregisters the receiver, destroys the handlers and the connection,
	 * then marks the service as not running.
	 */
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");

		try {
			if ((reconnectionThread != null)
					&& (reconnectionThread.isAlive())) {
				reconnectionThread.interrupt();
			}
		} catch (Exception e) {
		}
		try {
			// unregisterReceiver throws when the receiver is not registered, so the catch lets a
			// repeated onDestroy pass this step.
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
		} catch (Exception e) {
		}

		clearXmpp();

		active = false;
		Prefs.setServiceRunning(mPrefs, active);

	}

	/**
	 * Receives connectivity, media, screen and login events
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		// Connectivity changes re-run checkLoginAgain; media mount events update only the
		// available flag, not the writeable one; screen events set wasScreenOn, which
		// broadcastNotification reads, and screen-off is also passed on to AutostartService.
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.e(new StringBuilder(String.valueOf(TAG)).append(":Action").toString(), "Received intent: " + intent.getAction());

			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				checkLoginAgain(context);

			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				
				mExternalStorageAvailable = true;

			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				
				mExternalStorageAvailable = false;

			}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				
				wasScreenOn = true;
				
			}else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				
				wasScreenOn = false;
				AutostartService.setWakeUpScreen(wasScreenOn);
				
			}else if(intent.getAction().equals("ccping.start_service_login")){
				Log.e(TAG, "Receive Action Start_service_login: mconnnection is " + mConnection);
				// The start-login action logs in only when isLoggedIn is false, so a repeated
				// start request does not open a second session.
				if(!isLoggedIn()){
					Log.i(TAG, "Service Already START ! NOT Login: call enablelogin();");
					enableLogin();
				}else{
					Log.i(TAG, "Service Already START ! Already Login ! NOT call enablelogin();");
				}
				
			}

		}
	};

	/**
	 * Media actions get their own filter because their intents carry a file URI and match only a
	 * filter that declares the file scheme; connectivity, screen and login actions carry no data
	 * and need a filter without one. The same receiver serves both filters.
	 */
	public void registerReceiver() {
		IntentFilter filterFile = new IntentFilter();
		filterFile.addDataScheme("file");
		filterFile.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filterFile.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		registerReceiver(mBroadcastReceiver, filterFile);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction("ccping.start_service_login");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Sends the presence saved in preferences; the one-argument form calls isConnected on its
	 * connection, so it needs a non-null one.
	 */
	public void sendPresence() {
		sendPresence(mConnection);
	}

	public void sendPresence(Connection conn) {
		Presence presence = Prefs.getPresence(mPrefs);
		if (conn.isConnected()) {
			Log.e(TAG, presence.toString());
			conn.sendPacket(presence);
		}
	}

	public void sendPresenceOnline() {
		if (mConnection != null) {
			sendPresenceOnline(mConnection);
		}
	}

	/**
	 * Switches the saved presence to chat mode and stores it before sending, so a later
	 * sendPresence repeats chat mode; nothing is sent while the connection is down, and errors are
	 * ignored.
	 */
	public void sendPresenceOnline(Connection conn) {
		try {
			Presence presence = Prefs.getPresence(mPrefs);
			presence.setMode(Presence.Mode.chat);
			Prefs.savePresence(mPrefs, presence);
			if (conn.isConnected()) {
				conn.sendPacket(presence);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same as sendPresenceOnline but with away mode; the mode is saved even when nothing can be
	 * sent.
	 */
	public void sendPresenceAway() {
		try {
			Presence presence = Prefs.getPresence(mPrefs);
			presence.setMode(Presence.Mode.away);
			Prefs.savePresence(mPrefs, presence);
			if (mConnection != null && mConnection.isConnected() == true) {
				mConnection.sendPacket(presence);
				Log.i(TAG, "send message presence away");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empty targets are ignored; presence towards a single contact is delegated to
	 * PresenceHandler.
	 */
	public void sendPresenceOffline(String to) {
		if (!StrUtils.isEmpty(to)) {
			mPresenceHandler.sendPresenceOffline(to);
		}
	}

	public void sendPresenceOnline(String to) {
		if (!StrUtils.isEmpty(to)) {
			mPresenceHandler.sendPresenceOnline(to);
		}
	}

	/**
	 * Builds the connection, connects and authenticates it, and installs it as mConnection with a
	 * new LoginHandler. Returns false without connecting when there is no network or a connection
	 * already exists, and false on IllegalStateException; an XMPPException closes the new
	 * connection and is rethrown to the caller.
	 */
	public boolean connect(String username, String password, String resource) throws XMPPException {
		
		Log.i(TAG, "Preparing connecting to " + Mode.SERVER + ":  " + Mode.PORT);

		ConnectionConfiguration config = new ConnectionConfiguration(Mode.SERVER, Mode.PORT);
		// No presence at login: PresenceHandler sends it in postLogin, once mConnection is set and
		// the chat listener below takes the messages the server keeps until then.
		config.setSendPresence(false);
		// Reconnection is allowed, so after a drop the library retries on its own and reports
		// through mConnectionListener; the roster is loaded at login so the presence, subscription
		// and nickname code has entries to read.
		config.setCompressionEnabled(false);
		config.setSASLAuthenticationEnabled(true);
		config.setReconnectionAllowed(true);
		config.setRosterLoadedAtLogin(true);

		networkConnected = Utilities.isConnectingToInternet(this);
		if (networkConnected == true && mConnection == null) {
			Connection conn = new XMPPConnection(config);
			// The chat listener is added before connecting so messages arriving right after
			// authentication already reach handleSingle.
			conn.getChatManager().addChatListener(mChatManagerListener);

			// Puts PLAIN first in the library's mechanism preference list before the login below.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);

			/* Connect to the server */
			try {
				conn.connect();
				// The login call is skipped when connect already left the connection
				// authenticated.
				if (!conn.isAuthenticated()) {
					Log.i(TAG, "Login username: " + username + " / " + resource);
					conn.login(username, password, resource);
				}
				Log.d(TAG, "Connecting to " + conn.getHost() + ":  " + conn.getPort());
			} catch (IllegalStateException e) {
				return false;
			} catch (XMPPException e) {
				conn.disconnect();
				throw e;
			}
			// A connection installed by another thread meanwhile wins; this new one is
			// disconnected, but the method still returns true.
			if (mConnection == null) {
				Log.e(TAG, "mConnection is NULL");
				checkNetWork(ServerService.this);
				mConnection = conn;
				mLoginHandler = new LoginHandler(this);
			} else {
				Log.e(TAG, "mConnection is NOT NULL");
				conn.disconnect();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts the background retry thread unless already logged in, in which case the UI only gets
	 * the login-done broadcast. Needs networkConnected and allowLogin, and a previous retry thread
	 * that is still alive is left running instead of starting a second one.
	 */
	public void login() {
		if (isNetworkConnected()) {
			Log.i(TAG, "isLoggedIn(): " + isLoggedIn());

			if (isLoggedIn()) {
				mLocalBroadcastManager.sendBroadcast(new Intent("ccping.login_done"));
			} else {
				Log.i(TAG, "allowLogin: " + allowLogin);
				if (allowLogin == true) {

					if ((reconnectionThread != null) && (reconnectionThread.isAlive())) {
						Log.i(TAG, "reconnectionThread !=null && reconnectionThread.isAlive()");
					} else {

						// Registers the SASL provider before any connection attempt;
						// Security.addProvider does not add a provider whose name is already
						// installed, so repeated logins add it once.
						Security.addProvider(new Provider());

						reconnectionThread = new Thread() {

							// Delay in seconds before each attempt: attempt 1 gets 0, attempts 2
							// to 10 get randomBase (4), and attempt 11 and later get twice that
							// (8).
							private int timeDelay() {
								attempts++;

								if (attempts == 1) {
									return 0;
								}
								// longer delay after 10 attempts
								if (attempts > 10) {

									return randomBase * 2;
								}
								return randomBase;
							}

							private int attempts = 0;

							@Override
							public void run() {
								reconnectDone = false;

								Log.i("reconnectionThread", "init reconnectionThread: isNetworkConnected() " + isNetworkConnected() + " / reconnectDone: " + reconnectDone);

								// Retries while the network is up until an attempt hands the login
								// to LoginHandler; losing the network ends the thread.
								while (isNetworkConnected() && (reconnectDone == false)) {

									int remainingSeconds = timeDelay();

									while (true) {
										try {
											// The wait ends early once a login is in progress, the
											// network drops, the account is logged in or a
											// connection object appears.
											while ((remainingSeconds > 0)
													&& (!reconnectDone)
													&& (connecting == false)
													&& isNetworkConnected()
													&& (!isLoggedIn())
													&& (mConnection == null)) {
												Thread.sleep(1000);
												remainingSeconds--;
												Log.e(TAG, "before check version ugrade again: "+ remainingSeconds + " / isNetworkConnected(): " + isNetworkConnected());
											}
										} catch (InterruptedException e1) {
											// An interrupt resumes the countdown with the
											// remaining seconds kept, so interrupting does not by
											// itself end this thread.
											e1.printStackTrace();
											continue;
										}

										try {
											Log.i(TAG, "Connecting");
											connecting = true;

											// check host availability for time out
											InetAddress addr = Utilities.getInetAddress(Mode.SERVER, 8000);
											if (addr == null) {
												setReady(false);
												connecting = false;
												internetActive = false;
												mLocalBroadcastManager.sendBroadcast(new Intent("ccping.connect_fail"));
												Log.e(TAG, "Cannot resolve host " + Mode.SERVER + "/ Set internet active to false");
												break;
											}
											else {
												internetActive = true;
											}

											// The login itself is started from the upgrade check's
											// callback; any upgrade value other than 2 clears
											// connecting so a later attempt can run.
											Upgrader.checkUpgrade(ServerService.this, new Upgrader.UpgradeHandler() {
												@Override
												public void onUpgarde(int upgradeVal) {
												    if (2 == upgradeVal) {

													    // No need for upgrading -> Login
													if (mConnection == null) {
													    // With no connection a new LoginHandler is created
													    // and its login started; with a connection, the
													    // existing handler is reused, and a missing handler
													    // only clears connecting.
													    Log.e(TAG, "mConnection is NULL ! Start new Login");
													    mLoginHandler = new LoginHandler(ServerService.this);
													    mLoginHandler.login();
													    reconnectDone = true;
													}
													else {
													    Log.e(TAG, "mConnection is NOT NULL !!!");
															if (mLoginHandler != null) {
															    Log.e(TAG, "mLoginHandler is NOT NULL !!!");
															    mLoginHandler.login();
															    reconnectDone = true;
															}
															else {
															    Log.e(TAG, "mLoginHandler is NULL !!!");
															    connecting = false;
															}
														}
													}
													else {
													    // keep connecting for timer task to login later
													    connecting = false;
													}
												}
											});
											// After the check is started the inner loop ends; the
											// outer loop stops once reconnectDone is set,
											// otherwise it waits out the next delay and tries
											// again.
											break;
										} catch (Exception e) {
											// Any setup error is reported as a failed connect and
											// marks the service not ready; the outer loop then
											// retries after the next delay while the network stays
											// up.
											Log.e(TAG, "Login Setup" + e.getMessage(), e);
											mLocalBroadcastManager.sendBroadcast(new Intent("ccping.connect_fail"));
											connecting = false;
											setReady(false);
											break;
										}
									}
								}
							}

						};
						reconnectionThread.start();
					}
				}
			}
		}
	}

	/**
	 * Copies an attachment, location or contact message to another JID: reads the stored extra,
	 * decrypts it first for new-version secured chats, rebuilds the matching extension, saves a
	 * new history line and sends it under that line's packet id. Plain text and other types are
	 * not forwarded.
	 */
	public void forward(ChatScr mChat, SecuredChat mSecuredChat, MsgInfo curInfo, Jid toJid) {

		HistoryLine line;
		PacketExtension ext;

		try {
	        String extra = HistoryDAO.getExtra(this, curInfo.id);

	        Log.d(new StringBuilder(String.valueOf(TAG)).append(":test").toString(),
	        		"curInfo.getVer(): " + curInfo.getVer());
	        // For new-version secured chats the stored extra is ciphertext; decryption also yields
	        // the real history type, which replaces curInfo.type before the branches below.
	        if ((mSecuredChat != null) && mSecuredChat.isNewVersion()) {
	    		String text = mSecuredChat.decryptV2(extra, curInfo.getIV(), curInfo.getHMAC());
	    		Encrypted.EncryptedInfo eInfo = Encrypted.parseDecryptedText(text);
	    		extra = eInfo.getStringExtra();
	    		curInfo.type = eInfo.getHistoryType();
	        }

	        // Option 1 rebuilds a CCPingFile and option 2 a transfer offer; the option test comes
	        // before the type tests, so the type of these two is not checked.
	        if (curInfo.option == 1) {
			    AttachInfo attach = JsonUtils.parseAttach(extra);
			    CCPingFile ccpingFile = new CCPingFile(attach.name, attach.type, attach.url, attach.size).localPath(attach.path);
			    // A local path that is missing or stored as the text null is filled from
			    // curInfo.pathLocal, and failing that from the path inside curInfo.extra, so the
			    // copy points at the same local file.
			    if ((ccpingFile.localPath == null) || (ccpingFile.localPath.equals("null"))) {
				if ((curInfo.pathLocal != null) && (!curInfo.pathLocal.equals("null"))) {
						ccpingFile.localPath(curInfo.pathLocal);
					}
					else if (curInfo.extra != null) {
						AttachInfo attachTemp = JsonUtils.parseAttach(curInfo.extra);
						ccpingFile.localPath(attachTemp.path);
					}
			    }
			    line = HistoryLine.createCCPingFile(toJid, ccpingFile, createId(), true);
			    line.pathLocal = ccpingFile.localPath;
			    ext = ccpingFile;

			} else if (curInfo.option == 2) {

			    AttachInfo attach = JsonUtils.parseAttach(extra);
			    MessageCCPingTransfer ccpingTransfer = new MessageCCPingTransfer(
					attach.name, attach.size, attach.type,
					attach.key, attach.url).localPath(attach.path);
			    if ((ccpingTransfer.localPath == null) || (ccpingTransfer.localPath.equals("null"))) {
				if ((curInfo.pathLocal != null) && (!curInfo.pathLocal.equals("null"))) {
				    ccpingTransfer.localPath(curInfo.pathLocal);
				}
				else if (curInfo.extra != null) {
				    AttachInfo attachTemp = JsonUtils.parseAttach(curInfo.extra);
				    ccpingTransfer.localPath(attachTemp.path);
				}
			    }
			    line = HistoryLine.createCCPingTransfer(
				    toJid, ccpingTransfer, createId(), true);
			    line.pathLocal = ccpingTransfer.localPath;
			    ext = ccpingTransfer;

			}
			else if (curInfo.type == 8) {
			    LocationInfo location = JsonUtils.parseLocation(extra);
			    line = HistoryLine.createLocation(toJid, location, createId(), true);
			    ext = location;

			}
			else if (curInfo.type == 7) {
			    ContactInfo contact = JsonUtils.parseContact(extra);
			    line = HistoryLine.createContact(toJid, contact, createId(), true);
			    ext = contact;

			}
			else {
				Log.e(TAG, "Forward action is not supported for this message type "+ curInfo.type);
				return;
			}

			// save message to db
			long newId = saveMessage(line, false);
			
			// forward
		    Message message = createMessage(false, null);
		    message.setType(Message.Type.chat);
		    message.setPacketID(line.packetId);
			message.setTo(toJid.jid);
			message.addExtension(ext);

			// newId comes from saving the line first, so forwardMessage can mark that row sent or
			// delete it when the send fails.
			forwardMessage(newId, line.type, message, toJid);
			// The progress update runs whatever forwardMessage returned.
			HistoryDAO.updateProgress(this, line.id, 5, 1.0);

		} catch (Exception e) {
			// Any failure, such as an extra that cannot be parsed, is printed and the forward is
			// dropped without a saved line when it happens before saving.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the two stored values with defaults 0 and u0 and passes them, with the account number,
	 * to ContactManager.getChatContacts.
	 */
	public void getChatContactsList(){
                long oldVal = mPrefs.getLong("ctc_rno", 0);
                String oldUser = mPrefs.getString("ctc_rnu", "u0");

		// Download all ChatContacts into DB
		ContactManager.getChatContacts(this, phoneNo, oldVal, oldUser, true);
	}

	/**
	 * Receives the outcome of a login attempt. Failure retries through enableLogin when the
	 * network is up, or else refreshes the expiry list. Success marks the service ready, then sets
	 * up every handler on a worker thread in the order below.
	 */
	public void postLogin(boolean success) {
		// connecting is cleared first so the retry on failure, and any later enableLogin, is not
		// blocked.
		if (connecting == true) {
			connecting = false;
		}
		
		if (success == false) {
			
			if(mLocalBroadcastManager != null){
			    mLocalBroadcastManager.sendBroadcast(new Intent("ccping.login_done").putExtra("err", true));
			}

				networkConnected = Utilities.isConnectingToInternet(this);
				if (networkConnected) {
					enableLogin();
				}
				else {
					mExpiryHandler.refreshList();
				}
		} else {
		    	setReady(true);
			checkLinked();
			setLastPresence();	
			// The receiver is registered again after each successful login.
			registerReceiver();
			// Load all contacts
			new Thread() {
				public void run() {
					try {
						getChatContactsList();					
					} catch (Exception e) {
					    Log.e(new StringBuilder(String.valueOf(TAG)).append(":getChatContactsList").toString(), "err getChatContactsList", e);
					}
				}
			}.start();
			
			new Thread() {

				@Override
				public void run() {
					try {
						// The connection listener is added only after a successful login, so
						// failures before this point are left to the retry thread. The offline
						// handler is set up before the offline send that follows it, which uses
						// that handler.
						mConnection.addConnectionListener(mConnectionListener);
						if (mLocalBroadcastManager != null) {
							mLocalBroadcastManager.sendBroadcast(new Intent("ccping.login_done"));
							// A non-positive stored login time makes the UI show its loading
							// screen.
							if(getTimeLogin() <= 0){
							    mLocalBroadcastManager.sendBroadcast(new Intent("ccping.show_loading"));
							}
						}

						// mGuest handler
						mGuestHandler.ensureSetup(mConnection);
						
						// mExpiry handler
						mExpiryHandler.ensureSetup(mConnection);
						
						// Auto LockSecure
						mAutoLockSecure.ensureSetup(mConnection);
						
						// mCarbon Handler
						mCarbonHandler.ensureSetup(mConnection);
						
                                                // Chat State Manager
						try{    
							// The chat state and ping managers are bound to the new connection; a
							// failure here is printed and setup goes on.
							if (mConnection != null) {
								mChatStateManager = ChatStateManager.getInstance(mConnection);
								mPingManager = PingManager.getInstanceFor(mConnection);
							}
                                                    }
                                                    catch(Exception ex){
							ex.printStackTrace();
                                                    }
                                                
                                                
							// mArchive Handler
						mArchiveHandler.ensureSetup(mConnection);
						// mTransfer Handler
						mTransferHandler.ensureSetup(mConnection);

						mLocationHandler.ensureSetup(mConnection);
						// mContact Handler
						mContactHandler.ensureSetup(mConnection);
						// mDropbox Handler
						mDropboxHandler.ensureSetup(mConnection);
						
						// Presence Handler
						mPresenceHandler.ensureSetup(mConnection);

					    	// Ack Handler
						mAckHandler.ensureSetup(mConnection);
					    	
					    	// Offline Handler
						mOfflineHandler.ensureSetup(mConnection);
						// Send offline message
						sendOfflineMessageAndProcessExpiry();

						// VCard handler
						setVCard();
						
						// Init and join groupchat MUC
						new Thread() {
							public void run() {
								try {
								    	// The room chat handler is torn down and set up again on
								    	// every successful login, on its own thread so room joins
								    	// do not delay the rest of setup.
								    	if (mRoomChatHandler != null) {
								    		mRoomChatHandler.destroy();
								    	}
									mRoomChatHandler.ensureSetup(mConnection);
								} catch (Exception e) {
								    Log.e(new StringBuilder(String.valueOf(TAG)).append(":2").toString(), "err mRoomChatHandler", e);
								}
							}
						}.start();

						new Thread() {
							public void run() {
								try {
									// Privacy setup runs first on this thread; subscriptions and
									// nicknames, which read the roster, follow it in order and
									// still run if it fails.
									mPrivacyHandler.ensureSetup(mConnection);
								} catch (Exception e) {
								    Log.e(new StringBuilder(String.valueOf(TAG)).append(":3").toString(), "err mPrivacyHandler", e);
								}

								// Ensure subscription
								ensureSubscriptions();

								// Set nick names of roster entries
								setAndSaveNickNames();
								Thread.interrupted();
							}
						}.start();

						// Registers the chat listener on the current connection and the roster
						// listener that turns presence changes into UI broadcasts.
						if (mConnection != null) {
							// Listen to chat from
							mConnection.getChatManager().addChatListener(mChatManagerListener);

							// Track roster presence changes
                                        mConnection.getRoster().addRosterListener(mRosterListener);
						}

						if(mLocalBroadcastManager != null){
						    mLocalBroadcastManager.sendBroadcast(new Intent(
						    		"ccping.setup_done").putExtra("err", false));
						    }
						
					} catch (Exception e) {
						Log.e(TAG, ":errerrerr!", e);
					} finally {
						// Whether setup succeeded or not, a session without the tab activity in
						// front switches to away and starts the idle countdown.
						if (MyTabActivity.active == false) {
							sendPresenceAway();
							autoDisconnectService();
						}
						Thread.interrupted();
					}
				}
			}.start();
		}
	}

	/**
	 * Only raises the countdown: timeOut 12 with time 40 becomes 40, timeOut 35 with time 20 stays
	 * 35.
	 */
	public void setTimeOut(int time) {
		if (timeOut < time) {
			timeOut = time;
		}
	}

	public void allowDisconnect(boolean enabled) {
		allowDisconnect = enabled;
	}

	/**
	 * All of these must hold: a connection object that is connected, no tab activity in front, and
	 * disconnect not blocked by a client.
	 */
	private boolean isDisconnectAllowed() {
		return (mConnection != null)
				&& (mConnection.isConnected() == true)
				&& (MyTabActivity.active == false)
				&& (allowDisconnect == true);
	}

	/**
	 * Starts the idle countdown unless one is already running. Each second it checks that the
	 * internet is active and disconnect is still allowed, and any change stops the countdown
	 * without disconnecting. When it reaches 0 with every condition still true, onDestroy clears
	 * handlers and the connection while the service object stays alive.
	 */
	public void autoDisconnectService() {
		if (isDisconnectAllowed()
				&& (disconnectThread == null || !disconnectThread.isAlive())) {
		    disconnectThread = new Thread() {

			    @Override
			    public void run() {

			    	// A countdown left at 0 by an earlier run is raised back to TIME_WAITING, so
			    	// every new countdown lasts at least 40 seconds.
			    	if (timeOut < TIME_WAITING) {
			    		timeOut = TIME_WAITING;
			    	}
			    	// count down before disconnecting
			    	while (isDisconnectAllowed()	                            
				    	&& (timeOut > 0)) {			    		
			    		try {

			    			if ((internetActive == true)
			    					&& (mConnection != null)
			    					&& (mConnection.isConnected() == true)
			    					&& (MyTabActivity.active == false)	
			    					&& (allowDisconnect == true)) {
			    				Thread.sleep(1000);
			    				Log.i(TAG, "before disconnect: "+ timeOut + " / MyTabActivity.active is : " + MyTabActivity.active);
			    				timeOut--;
			    			}
			    			else {
			    				// Leaves the loop; the check below then fails as well, so nothing
			    				// is disconnected.
			    				Thread.interrupted();
			    				break;
			    			}
			    		} catch (InterruptedException e1) {
			    			// An interrupt only skips this second; the loop re-checks its
			    			// conditions and goes on counting.
			    			e1.printStackTrace();
			    			continue;
			    		}
			    	}

			    	try {
			    		if((internetActive == true) && isDisconnectAllowed()
			    				&& mConnection.isConnected()==true){
			    			// The conditions are checked again because the loop also ends when
			    			// timeOut reaches 0, the one exit that should disconnect.
			    			onDestroy();
			    			disconnectThread.interrupt();
			    			disconnectThread = null;
			    		}
			    	} catch (Exception e) {
			    	}
			    }
		    };
		    disconnectThread.start();
		}
	}

	public List<MsgInfo> getMessages(TalkLine talk, int offset, int limit){
		return mArchiveHandler.getMessages(talk, offset, limit);
	}

	/**
	 * Sends a subscribe request unless the roster already holds a both-way subscription with the
	 * user; null or empty users and a missing connection are ignored.
	 */
	public void subscribe(String user) {
		if (user == null || StrUtils.isEmpty(user)) {
			return;
		}

		if (mConnection != null) {
			RosterEntry entry = mConnection.getRoster().getEntry(user);
			if (entry == null || entry.getType() != RosterPacket.ItemType.both) {
				Presence response = new Presence(Presence.Type.subscribe);
				response.setTo(user);

				if (mConnection != null) {
					mConnection.sendPacket(response);
				}
			}
		}

	}

	/**
	 * Runs setAndSaveNickName for every contact flagged as an app user, taken from the contact
	 * index keyed by phone number.
	 */
	public void setAndSaveNickNames() {
	    if (isLoggedIn() == false) {
		return;
	    }

	    Map<String, Contact> contacts = ContactDAO.indexByPhoneNo(this);
	    for (Contact contact : contacts.values()) {
		if (contact.isCCPing() == true) {
		    setAndSaveNickName(contact.getJid(), contact.getName());
		}
	    }
	}

	// Set server nickname for roster and then save in contact db
	public void setAndSaveNickName(String user, String name) {
		// With an existing roster entry, a name is pushed to the server only when the entry has
		// none; otherwise the server name is copied into the local contact row keyed by the JID
		// resource. A missing entry is created with the given name, which is also stored locally.
		if (user == null) {
			return;
		}

		if (isLoggedIn() == false) {
			return;
		}

		Jid jid = JidUtils.parse(user);


		if ((mConnection != null) && (isLoggedIn() == true)) {

			try {
				RosterEntry entry = mConnection.getRoster().getEntry(jid.bareJid);
				if (entry != null) {

					// Only set when the roster entry has no name
					if ((entry.getName() == null) && (name != null)) {
						entry.setName(name);
						Log.i(TAG,user + " set New Nickname: " + name);
					} else {
					    // The local copy needs a resource because contact rows are keyed by it; a
					    // bare JID leaves the database unchanged.
					    if ((StrUtils.isNotEmpty(jid.lresource))) {
					    	ContactDAO.setNickName(this, getAccountNo(), jid.lresource, entry.getName());
					    }
					}
					
				} else {
					try {
						Log.i(TAG, "Create new roster: '" + user + " / "+ name + "'");
						mConnection.getRoster().createEntry(jid.bareJid, name, null);
						ContactDAO.setNickName(this, getAccountNo(), jid.lresource, name);
					} catch (XMPPException e) {
						Log.e(TAG, "ERROR ! when create new roster: '" + user + " / " + name + "'");
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "ERROR ! Get roster entry failed\n" + e);
			}
		}
	}

	//listener for mRoster presence changed
	RosterListener mRosterListener = new RosterListener() {

	    // Last known availability per JID resource, used to tell real changes from repeats.
	    private HashMap<String, Boolean> onlineMap = new HashMap<String, Boolean>();
		
	    @Override
	    public void entriesAdded(Collection<String> addresses) {
	    	Log.i(TAG, "entriesAdded");	
	    }
	    
	    @Override
	    public void entriesDeleted(Collection<String> addresses) {
	    	Log.i(TAG, "entriesDeleted");
	    }
	    
	    @Override
	    public void entriesUpdated(Collection<String> addresses) {
	    	Log.i(TAG, addresses.toArray().toString());
	    }

	    // Broadcasts every presence change, with a final flag that is true only for a live change:
	    // the connection is up, the presence has no delay stamp, and availability differs from the
	    // value last stored for that resource or none was stored. Available followed by available
	    // again gives true then false. Errors are swallowed.
	    @Override
	    public void presenceChanged(Presence presence) {
	    	try{

			    // check delay
			    DelayInfo delay = (DelayInfo) presence.getExtension("urn:xmpp:delay");
			    Intent i = new Intent("ccping.user_status_change");
			    Jid jid = JidUtils.parse(presence.getFrom());
			    Boolean online = onlineMap.get(jid.lresource);

			    // final check
			    boolean finalCheck = false;
			    if ((mConnection.isConnected() == true) && (delay == null)) {
				    finalCheck = true;
				    
			    }
			    if ((finalCheck == true) && (online != null)) {
				    finalCheck = (online != presence.isAvailable());
			    }
			    // The map is updated even for delayed presences, so later live presences compare
			    // against them.
			    onlineMap.put(jid.lresource, presence.isAvailable());

	    		// preparing for broadcast
	    		i.putExtra("JID", presence.getFrom());
	    		i.putExtra("avail", presence.isAvailable());
	    		i.putExtra("final", finalCheck);
	    		mLocalBroadcastManager.sendBroadcast(i);
	    	}catch(Exception e){}
	    }
	};

	/**
	 * Accepts all incoming subscription requests, then walks the roster: entries with no
	 * subscription get a subscribe request, and entries that only subscribe to this account get a
	 * subscribed answer. Each roster user is struck from the contact list loaded from the
	 * database, and the users left over, who are missing from the roster, get a subscribe request
	 * with Mode.JID_TAG appended.
	 */
	private void ensureSubscriptions() {
		if (mConnection != null) {
			try {
				mConnection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				// The default mode is set as well, so rosters of later connections start with
				// accept_all.
				Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);

				Collection<RosterEntry> list = mConnection.getRoster().getEntries();
				List<String> userList = ContactDAO.getUsers(this, getAccountNo());
				for (RosterEntry roster : list) {
					Jid jid = JidUtils.parse(roster.getUser());

					// NOT IN ANY SUBSCRIPTION
					if (roster.getType() == RosterPacket.ItemType.none) {
						if (roster.getUser() == null) {
							Log.e(TAG, "roster.user is null");
						} else {
							subscribe(jid.bareJid);
							if (userList.contains(jid.luser)) {
							    userList.remove(jid.luser);
							}

						}
					} else if (roster.getType() == RosterPacket.ItemType.from) {
						Presence response = new Presence(Presence.Type.subscribed);
						response.setTo(roster.getUser());
						mConnection.sendPacket(response);
						if (userList.contains(jid.luser)) {
						    userList.remove(jid.luser);
						}
					} else {
						if (userList.contains(jid.luser)) {
						    userList.remove(jid.luser);
						}
					}
				}
				// subscribe to contacts missing from the roster
				for (String user : userList) {
				    if (StrUtils.isEmpty(user) == false) {
					subscribe(user + Mode.JID_TAG);
				    }
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Among available presences of the same bare JID, returns the one whose full address equals
	 * the address stored in lastJidMap for its resource, otherwise the first available one, or
	 * null when none is available. Needs a connection object.
	 */
	public Jid findBestJid(Jid jid, String thread) {
		Jid firstAvailJid = null;
		Iterator<Presence> iter = mConnection.getRoster().getPresences(jid.bareJid);
		while (iter.hasNext()) {
			Presence presence = iter.next();
			if (!presence.isAvailable()) {
				continue;
			}
			Jid iJid = JidUtils.parse(presence.getFrom());
			Log.e(new StringBuilder(String.valueOf(TAG)).append(":findBestJid").toString(), "iJid " + iJid.origin);
			if (jid.bareJid.equals(iJid.bareJid)) {
				if (firstAvailJid == null) {
					firstAvailJid = iJid;
				}

				// If a1 comes first but lastJidMap maps a2's resource to a2's full address, a2 is
				// returned instead of a1.
				if (iJid.origin.equals(lastJidMap.get(iJid.lresource))) {
					Log.i(new StringBuilder(String.valueOf(TAG)).append("findBestJid:").toString(), "best is " + iJid.origin);
					return iJid;
				}
			}
		}
		if (firstAvailJid != null) {
			Log.i(TAG, "best is " + firstAvailJid.origin);
		}
		return firstAvailJid;
	}

	// drop handler
	public void markDropBoxLinked() {
		mDropboxHandler.onResume();
	}

	public void unlinkDropbox() {
		mDropboxHandler.unlink();
	}

	public void linkDropbox(Activity activity) {
		mDropboxHandler.link(activity);
	}

	public boolean isLinkedDropbox() {
		return mDropboxHandler.isLinked();
	}

	// Twiter
	public boolean isLinkedTwitter() {
		return mTwitterHandler.isLinked();
	}
	
	public void unlinkTwitter(Activity activity) {
		mTwitterHandler.logout(activity);
	}

	public void linkTwitter(Activity activity) {
		mTwitterHandler.login(activity);
	}

	// utils
	private int mTalkId;

	/**
	 * mTalkId records the talk whose chat screen is open; 0 means none, and checkOnChat uses it to
	 * decide whether a new message needs a notification.
	 */
	public void back2Talk(int talkId) {
		mTalkId = talkId;
		Log.i(TAG, "Back 2 talk: " + mTalkId);
	}

	public void leaveTalk() {
		Log.i(TAG, "Leaving talk " + mTalkId);
		mTalkId = 0;
	}

	public int getTalkId() {
		return mTalkId;
	}

	public boolean checkOnChat(int talkId) {
		return mTalkId == talkId;
	}

	//  offline handler
	public boolean offlineSupported(int type) {
		Log.i(TAG, "offlineSupported for " + type);
		return mOfflineHandler.supported(type);
	}

	/**
	 * Sends queued group messages when logged in, processes expiry either way, then restarts the
	 * idle countdown, which returns at once when one is already running or disconnecting is not
	 * allowed.
	 */
	public void sendOfflineGroupAndProcessExpiry() {
		if (isLoggedIn()) {
			mOfflineHandler.sendMessageOfflineGroup();
		}
		
		processExpiry();
		autoDisconnectService();
	}
	
	/**
	 * Single-chat counterpart that does not touch the idle countdown.
	 */
	public void sendOfflineMessageAndProcessExpiry() {
		if (isLoggedIn()) {
			mOfflineHandler.sendMessageOfflineSingle();
		}
		
		processExpiry();
	}
	
	public void upFile(Activity activity, TalkLine talk, SecuredChat mSecuredChat, String filePath, int attachType) {
	    mDropboxHandler.upFile(activity, talk.target, talk.thread, mSecuredChat, talk.groupChat(), filePath, attachType, talk.typeExpiry);
	}

	public void upFileCCPingServer(Activity activity, TalkLine talk, SecuredChat mSecuredChat, String filePath, int attachType) {
		mDropboxHandler.upFileCCPingServer(activity, talk.target, talk.thread, mSecuredChat, talk.groupChat(), filePath, attachType, talk.typeExpiry);
	}

	public void upFileSecureV2(Activity activity, TalkLine talk, SecuredChat mSecuredChat, String filePath, int attachType) {
		mDropboxHandler.upFileSecureV2(activity, talk, mSecuredChat, filePath, attachType);
	}

	public void upFileCCPingServerSecureV2(Activity activity, TalkLine talk, SecuredChat mSecuredChat, String filePath, int attachType) {
		mDropboxHandler.upFileCCPingServerSecureV2(activity, talk, mSecuredChat, filePath, attachType);
	}

	public void downFile(int talkId, long msgId, AttachInfo attachInfo) {
		mDropboxHandler.downFile(talkId, msgId, attachInfo);
	}
	
	public void downFileSecureV2(int talkId, long msgId, AttachInfo attachInfo) {
		mDropboxHandler.downFileSecureV2(talkId, msgId, attachInfo);
	}

	/**
	 * Keyed by the resource part; a later call for the same resource replaces the stored full JID.
	 */
	public void updateLastJid(String resource, String fullResource) {
		lastJidMap.put(resource, fullResource);
	}

	public boolean acceptRequest(long msgId, String path) {
		return mTransferHandler.acceptRequest(msgId, path);
	}
	
	public void reviewTransferState(int talkId, MsgInfo msgInfo){
		mTransferHandler.reviewTransferState(talkId, msgInfo);
	}
	
	public void rejectRequest(long msgId) {
		mTransferHandler.rejectRequest(msgId);
	}

	public void cancelTransfer(long msgId) {
		mTransferHandler.cancelTransfer(msgId);
	}

	public void abortTransfer(long msgId) {
		mTransferHandler.abortTransfer(msgId);
	}
	/**
	 * Needs a connection object; the listener is removed from its chat manager.
	 */
	public void removeChatManagerListener(ChatManagerListener chatManagerListener) {
		mConnection.getChatManager().removeChatListener(chatManagerListener);
	}

	/**
	 * True only when a presence for the JID is found and it is available; while logged out the
	 * lookup returns null and this gives false.
	 */
	public boolean checkOnline(String strJid) {
		Presence presence = getPresence(strJid);
		return (presence != null && (presence.isAvailable()));
	}
	
	/**
	 * Returns null unless logged in with a roster; otherwise the first roster presence whose
	 * sender starts with the bare JID.
	 */
	public Presence getPresence(String strJid) {
	    Presence presence = null;
		if (isLoggedIn() == true
				&& mConnection.isAuthenticated()
				&& mConnection.getRoster() != null) {
			Jid jid = JidUtils.parse(strJid);
			presence = getPresence(jid);
		}		
		return presence;
	}	
	
	private Presence getPresence(Jid jid) {
		if (isLoggedIn() == false) {
			return null;
		}
		Iterator<Presence> iter = mConnection.getRoster().getPresences(jid.bareJid);
		while (iter.hasNext()) {
			Presence presence = iter.next();
			// A prefix match, so a presence from any resource of the bare JID qualifies.
			if (presence.getFrom().startsWith(jid.bareJid)) {
			    	return presence;
			}
		}
		return null;
	}

	
	// for mulltidevice
	public Presence getPresenceFull(String strJid) {
	    Presence presence = null;
		if (isLoggedIn() == true
				&& mConnection.isAuthenticated()
				&& mConnection.getRoster() != null) {
			Jid jid = JidUtils.parse(strJid);
			presence = getPresenceFull(jid);
		}		
		return presence;
	}	
	
	/**
	 * Keeps the first matching presence and tags it with a device flag for each matching resource,
	 * so one presence object gathers the flags of all the contact's devices.
	 */
	private Presence getPresenceFull(Jid jid) {
		Presence presence = null;
		if (isLoggedIn() == false) {
			return null;
		}
		Iterator<Presence> iter = mConnection.getRoster().getPresences(jid.bareJid);
		Presence temp = null;
		while (iter.hasNext()) {
			temp = iter.next();
			if (temp.getFrom().startsWith(jid.bareJid)) {
				if(presence == null){
					presence = temp;
				}
				Jid jidTemp = JidUtils.parse(temp.getFrom());
				presence = checkDeviceByResource(presence, jidTemp.lresExtend);
			}
		}
		return presence;
	}

	/**
	 * Only the first 20 characters of the resource are examined. The tests run in order, phone
	 * tags, then desktop tags, then web, and only the first match sets a flag: a resource
	 * beginning 123_2.1adr sets dvPhone. A null resource leaves the presence unchanged.
	 */
	private Presence checkDeviceByResource(Presence presence, String resource){
		if(resource == null) return presence;
		
		String extend;
		// split resource
        if(resource.length()>20){
		    extend = resource.substring(0, 20);
		}else{
			extend = resource;
		}
		
        if(extend.contains("iph") || extend.contains("adr")){
    		presence.setProperty("dvPhone", true);
    	}else if(extend.contains("pcw") || extend.contains("mac")){
    		presence.setProperty("dvCom", true);
    	}else if(extend.contains("web")){
    		presence.setProperty("dvWeb", true);
    	}
        return presence;
	}

	/**
	 * Returns the roster name for the JID, or null when there is no entry or name; it calls
	 * isAuthenticated on the connection, so a connection object must exist.
	 */
	public String getNickname(String jid) {
		String name = null;
		if ((jid != null) && (mConnection.isAuthenticated() == true)
				&& (mConnection.getRoster() != null)) {
			RosterEntry entry = mConnection.getRoster().getEntry(jid);
			if (entry != null) {
				name = entry.getName();
			}
		}

		return name;
	}

	public boolean isInited() {
		return mConnection != null;
	}

	/**
	 * Needs a connection object; isLoggedIn is the check that tolerates a null one.
	 */
	public boolean isAuthenticated() {
		return mConnection.isAuthenticated();
	}
	
	/**
	 * True only with a connection that is authenticated and marked ready by postLogin or
	 * reconnection; any exception counts as not logged in.
	 */
	public boolean isLoggedIn() {
		boolean result = false;
		try {			
			if ((mConnection != null) && (mConnection.isAuthenticated() == true) && xmppReady) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	private void handleError(XMPPException error) {
		Log.e(TAG, "Error: ", error);
	}

	
	/**
	 * Reuses the chat bound to the thread id so replies stay in the same thread, otherwise creates
	 * one with that thread id for the given JID.
	 */
	private Chat getChat(String withJid, String thread) {
	    if (isLoggedIn() == false) {
		// not logged in when sending a chat
		return null;
	    }
	    
	    Chat chat = mConnection.getChatManager().getThreadChat(thread);
	    return chat != null ? chat : mConnection.getChatManager().createChat(withJid, thread, null);
	}

	/**
	 * Adds a receipt request, fills in participant, type, thread and this device's full JID,
	 * registers the message with the ack handler and sends it. Returns true only when sent; an
	 * XMPPException marks the history row failed, or offline when the media type can be sent
	 * later.
	 */
	public boolean sendSingleMessage(long id, int mediaType, Message message, Jid jid){
	    if (isLoggedIn() == false) {
		// not logged in when sending a chat
		return false;
	    }
	    
	    boolean success = false;

	    // add receipt
	    ReceiptUtils.addRequest(message);

	    // send
	    try {
	    	Chat mChat = getChat(jid.jid, message.getThread());
	    	if (mChat != null) {

	    		message.setTo(mChat.getParticipant());
	    		message.setType(Message.Type.chat);

	    		if (mChat.getThreadID() != null) {
	    			message.setThread(mChat.getThreadID());
	    		}
	    		message.setFrom(getAccountUserFullJid());

	    		// addToWaitAck
	    		addToWaitAckList(message, true);
	    		Log.e(new StringBuilder(String.valueOf(TAG)).append(":Tin1").toString(),message.toXML());
	    		mChat.sendMessage(message);

	    		success = true;
	    	}
	    } catch (XMPPException error) {
	    	handleError(error);
	    	if (!offlineSupported(mediaType)) {
	    		HistoryDAO.setFailed(this, id);
	    	} else {
	    		HistoryDAO.setOffline(this, id);
	    	}
	    }
	    
	    return success;
	}

	public boolean sendMessage(HistoryLine line, Message message, Jid jid) {
	    if (isLoggedIn() == false) {
		// not logged in when sending a chat
		return false;
	    }
	    
	    boolean success = false;

	    // A null jid marks a group message, which the room handler sends.
	    if (jid == null) {			
		// no jid: group chat
		success = mRoomChatHandler.sendMessage(line.id, line.type, message);
	    } else {
		success = sendSingleMessage(line.id, line.type, message, jid);
	    }
	    
	    return success;
	}

	/**
	 * Unlike sendSingleMessage, sends the message as built, without ack tracking, and marks the
	 * row sent at once; on failure the row is deleted unless its media type can be sent offline.
	 */
	private boolean forwardSingleMessage(long id, int mediaType, Message message, Jid jid) {
	    if (isLoggedIn() == false) {
		// not logged in when sending a chat
		return false;
	    }
	    
	    boolean success = false;

	    // add receipt
	    ReceiptUtils.addRequest(message);

	    // send
	    try {
	    	Chat mChat = getChat(jid.jid, message.getThread());
	    	if (mChat != null) {

	            	mChat.sendMessage(message);

	    		HistoryDAO.setSent(this, id, DateUtils.nowTime());
	    		success = true;
	    	}
	    } catch (XMPPException error) {
	    	handleError(error);
	    	if (!offlineSupported(mediaType)) {
	    		HistoryDAO.deleteById(this, id);
	    	}
	    }
	    
	    return success;
	}

	/**
	 * Only single chats are forwarded; a null jid returns false.
	 */
	public boolean forwardMessage(long id, int mediaType, Message message, Jid jid){
	    if (isLoggedIn() == false) {
		// not logged in when sending a chat
		return false;
	    }
	    
	    if (jid != null) {			
		return forwardSingleMessage(id, mediaType, message, jid);
	    } else {
		return false;
	    }
	}
	
	/**
	 * Group talks go to the room handler; other talks are saved and sent here, with the secured
	 * info attached when the talk is encrypted.
	 */
	public HistoryLine sendText(TalkLine mTalk, String msgBody, SecuredChat.SecuredV2Info securedInfo) {
		
		HistoryLine result;
		
		if (mTalk.groupChat() == true) {
		    result = mRoomChatHandler.sendText(mTalk, msgBody);
		} else {
		    result = sendTextSingle(mTalk, msgBody, securedInfo);
		}

		return result;
	}

	/**
	 * The line is always saved. When not logged in it is stored with packetState 6 and not sent;
	 * otherwise the message carries the body, packet id, thread, IV, HMAC and version, plus an
	 * expiry extension when the talk has one, and goes through sendSingleMessage with media type
	 * 0.
	 */
	private HistoryLine sendTextSingle(TalkLine mTalk, String msgBody, SecuredChat.SecuredV2Info securedInfo) {
		Jid jid = JidUtils.parse(mTalk.target);

		// create to history
		HistoryLine line = HistoryLine.createMessage(jid, msgBody, createId(), true)
		.withEncrypted(mTalk.thread, securedInfo).withExpiry(mTalk.typeExpiry);

		if (!isLoggedIn()) {
		    // not logged in when sending message

		    // offline
		    line.packetState = 6;
		    saveMessage(line, false);

		} else {

		    saveMessage(line, false);

		    // Message sent
		    Message message = new Message();
		    message.setBody(line.message);
		    message.setPacketID(line.packetId);

		    // encrypted chat
		    message.setThread(line.thread);
		    if (line.IV != null) message.setProperty("IV", line.IV);
		    if (line.HMAC != null) message.setProperty("HMAC", line.HMAC);
		    message.setProperty("ver", line.ver);

		    // message expiry
			if (mTalk.typeExpiry > 0) {
				message.addExtension(new MessageExpiry(mTalk.typeExpiry));
			}

		    // send
		    sendSingleMessage(line.id, 0, message, jid);
		}

		return line;
	}

	/**
	 * New packet ids come from CryptoUtils.createUID; saveMessage relies on them being unique to
	 * reject duplicates.
	 */
	public String createId(){
		return CryptoUtils.createUID();
	}

	/**
	 * Group messages are built by the room handler for the target room; single messages are bare
	 * and left for the caller to address.
	 */
	public Message createMessage(boolean isGroup, String target){
		return isGroup ? mRoomChatHandler.createMessage(target) : new Message();
	}

	/**
	 * Marks the cached roster presences of the bare JID unavailable in place, so checks such as
	 * checkOnline read offline until a new presence arrives, then tells the UI the status changed.
	 */
	public void setPresenceOfflineByJid(Jid jid) {
		if (jid != null) {
			if (mConnection.getRoster() != null) {
				for (Iterator<Presence> it = mConnection.getRoster().getPresences(jid.bareJid); it.hasNext();) it.next().setType(Presence.Type.unavailable);
			}
			if (mLocalBroadcastManager != null) {
				Intent i = new Intent("ccping.user_status_change");
				i.putExtra("JID", jid.origin);
				mLocalBroadcastManager.sendBroadcast(i);
			}
		}
	}

	/**
	 * Processes one incoming or carbon-copied chat message. Every message with an id is acked and
	 * refreshes the idle time; receipts, read markers, chat states, secured-chat deletes and
	 * message deletes are then handled and end processing. Anything else without an id or already
	 * stored is dropped, and the rest becomes a history line that is saved and notified.
	 */
	public void handleSingle(Message message, boolean carbon, boolean sent) {
		if (mConnection == null) {
			return;
		}

		// send back the Ack
		if(message.getPacketID() != null){
			sendAckMessage(message.getPacketID());
		}
		// Resets the idle countdown to at least TIME_WAITING seconds, so incoming traffic keeps
		// the connection alive.
		setTimeOut(TIME_WAITING);

		Boolean sendDelivered = false;

		// send receipt delivered or received
		MessageReceipt messageReceipt = (MessageReceipt) message.getExtension("urn:xmpp:receipts");
		if (messageReceipt!=null) {

			// A receipt that is not a request is a delivery report for a message this account
			// sent.
			if (!messageReceipt.isRequest()) {
				// received receipt
				if (carbon && sent) {
					// do not process message sent of this client
					return;
				}

				// A sender address that contains the recipient address comes from one of the
				// account's own devices, so the report is ignored.
				if (message.getFrom().contains(message.getTo())){
					// Ignore receipt from own device
					return;
				}

				if(message.getPacketID() != null){
					removeAckList(message.getPacketID());
				}

				ReceiptUtils.setDelivered(this, messageReceipt.getPacketID(), DateUtils.nowTime());
				return;
			} else {
				// delivered request
				if (!carbon || !sent) {
					// response received
					ReceiptUtils.sendDelivered(this, message
						.getFrom(), message.getPacketID(), message
						.getThread());
					// Only messages not sent from this account's other devices are answered with a
					// delivered receipt; the flag later marks the saved line as delivered at its
					// own time.
					sendDelivered = true;
				}
			}
		}

		// message read: multi read
		MessageRead messageRead = (MessageRead) message.getExtension("urn:ccping:messageread");	    
		if(messageRead != null){
			// Each listed id is marked read and removed from ack waiting; the talk count is then
			// reduced by the whole list size for the talk id returned last, so 3 ids against a
			// count of 5 leave 2.
			int size = messageRead.listMsg.size();
			if(size > 0){
				int talkId = -1;			
				for (String pId : messageRead.listMsg){
					talkId = ReceiptUtils.setRead(this, pId, DateUtils.nowTime());
					removeAckList(pId);
				}
				if(talkId>0){
					decreaseTalkCount(talkId, size);
				}
			}
			return;
		}

		ChatStateExtension chatState = (ChatStateExtension)message.getExtension("http://jabber.org/protocol/chatstates");
		if(chatState != null){
			Jid fromJid = JidUtils.parse(message.getFrom());
			String target = message.getTo();
			String from =  message.getFrom();
			String thread = message.getThread();

			// Typing states reach the UI only while a chat screen is active, but the sender's full
			// JID is recorded either way for findBestJid.
			if(ChatScr.active){
				handleChatState(target,from , fromJid, ChatState.valueOf(chatState.getElementName().toString()), thread, false);  
			}

			// Add to lastresource to online conversation
			updateLastJid(fromJid.lresource, fromJid.origin);
			return;
		}

		SecuredChatDelete securedDelete = (SecuredChatDelete) message.getExtension("urn:ccping:secured-chat");
		// A secured-chat delete sets the local thread's status to 1 and tells the UI to close that
		// chat.
		if ((securedDelete != null)) {
			// disable local thread!
			String dThread = securedDelete.thread;			
			SecuredTalkDAO.updateStatus(this, dThread, 1);
			Log.i(TAG, "disabled thread " + dThread);
			if (mLocalBroadcastManager != null) {
			    mLocalBroadcastManager.sendBroadcast(new Intent("ccping.secured.rm_chat").putExtra("thread", dThread));
			}

			return;
		}

		MessageDelete messageDelete = (MessageDelete) message.getExtension("urn:ccping:message-delete");
		if ((messageDelete != null)) {
			// The deleted message's text is replaced with the removed placeholder; only when a row
			// changed are the talk summary, the UI and the expiry entry updated.
			Boolean success = HistoryDAO.updateMessageDeleted(this, messageDelete.pid, getString(R.string.message_removed));
			if (success) {
				updateLastMessageOfTalkByMsgId(messageDelete.pid);
				if(mLocalBroadcastManager != null){
					mLocalBroadcastManager.sendBroadcast(new Intent("ccping.message_removed"));
				}
				
				// remove expiry.
				removeExpiryByPacketId(messageDelete.pid);
			}
			return;
		}

		// Content messages need an id because duplicates and receipts are matched by it.
		if (message.getPacketID() == null) {
			Log.e(TAG, "Not supported::" + message.toXML());
			return;
		}

		// An id already stored means a repeat delivery, which is dropped; for a carbon from
		// another device the delivered time is still recorded first.
		if (HistoryDAO.getIdByPacketId(this, message.getPacketID())>0){			
			if (carbon && !sent) {
				// msg from another device
				ReceiptUtils.setDelivered(this, messageReceipt.getPacketID(), DateUtils.nowTime());
			}
			Log.e(TAG,"Duplicated message [" + message.getPacketID() + "]");
			return;
		}

		
                FriendJoined joinedInfo = (FriendJoined)message.getExtension("urn:ccping:friend-joined");
		HistoryLine line;
		if (joinedInfo != null) {
		    Log.e(new StringBuilder(String.valueOf(TAG)).append(":joinedInfo").toString(), message.toXML());
		    // A join notice about this account itself is ignored.
		    if (joinedInfo.phoneNo.equals(this.getAccountNo()) || joinedInfo.user.equals(this.getAccountUser())) {
			Log.e(TAG, "Receive message joined of yourself !! Ignore !");
			return;
		    }

		    // save contact
		    Jid newJid = new Jid(joinedInfo.user, joinedInfo.phoneNo);
		    // When the notice carries an original phone and a contact exists under it, that
		    // contact is renumbered and flagged; otherwise the contact under the new number is
		    // flagged or, if absent, added.
		    if (StrUtils.isNotEmpty(joinedInfo.oriPhone)) {
		    	boolean oriExist= ContactDAO.exists(this, this.getAccountNo(), joinedInfo.oriPhone);
		    	if(oriExist){
		    		ContactDAO.updatePhoneAndSetCCPing(this, joinedInfo.oriPhone, joinedInfo.phoneNo, joinedInfo.user, "", 0);			
		    	}else{			
		    		boolean exist= ContactDAO.exists(this, this.getAccountNo(), joinedInfo.phoneNo);
		    		if(exist){
		    			ContactDAO.setCCPing(this, this.getAccountNo(), joinedInfo.phoneNo, joinedInfo.user, "", 0);			
		    		}else{
		    			Contact contact = new Contact();
		    			contact.setPhoneNo(joinedInfo.phoneNo);
		    			contact.setUsername(joinedInfo.user);
		    			contact.setCCPing(true);
		    			ContactDAO.addContact(this, this.getAccountNo(), contact);						
		    		}
		    	}		    	
		    } else {
		    	boolean exist= ContactDAO.exists(this, this.getAccountNo(), joinedInfo.phoneNo);
		    	if(exist){
		    		ContactDAO.setCCPing(this, this.getAccountNo(), joinedInfo.phoneNo, joinedInfo.user, "", 0);			
		    	}else{
		    		Contact contact = new Contact();
		    		contact.setPhoneNo(joinedInfo.phoneNo);
		    		contact.setUsername(joinedInfo.user);
		    		contact.setCCPing(true);
		    		ContactDAO.addContact(this, this.getAccountNo(), contact);						
		    	}
		    }
		    
		    // Subscribe from ChatClient
		    subscribe(newJid.bareJid);
                    
		    // history
		    line = HistoryLine.createFriendJoined(newJid, message.getPacketID());

		}else{		
		    // Other messages are parsed by HistoryLine.buildSingle; a null result means an
		    // unsupported type.
		    line = HistoryLine.buildSingle(this, message, sent, this.getAccountNo());
		}

		if (line == null) {
			// Ignore unknown message type
			Log.e(TAG, "Not supported::" + message.toXML());
			return;
		}
		Log.e(TAG, "Supported::" + message.toXML());

		// print control message
		if (line.bareJid.contains("admin")) {
			Log.e(new StringBuilder(String.valueOf(TAG)).append(":AdminMsg").toString(), message.toXML());
		}

		// check if this is a carbon message
		line.carbon = carbon;                

		// delay
		DelayInfo delay = (DelayInfo) message.getExtension("urn:xmpp:delay");
		// A delay stamp replaces the line time with the stamped send time, and the expiry times
		// below are based on it.
		if (delay != null) {
			line.time = delay.getStamp().getTime();
		}

		// mark delivered
		if (sendDelivered) {
			// The line counts as delivered at its own time, since the delivered receipt was just
			// sent.
			line.timeDeliver = line.time;
			line.packetState = 2;
		}

		// Own messages copied from another device are stored with state 1 rather than as received.
		if (carbon && sent) {
			line.packetState = 1;
		}
		// message expiry
		MessageExpiry messageExpiry = (MessageExpiry) message.getExtension("urn:ccping:messageexpiry");
		// The sent expiry is stored as type and wait seconds; type s counts from the line time, so
		// a wait of 30 with time 1000000 ms ends at 1030000. Types d and r get an end time here
		// only when the delivered or read time is already known, and handleSaveMessage recomputes
		// all three.
		if (messageExpiry != null) {
			line.timeWaitExpiry = messageExpiry.time;
			line.typeExpiry = messageExpiry.type;
			if(line.typeExpiry.equals("s")){
				if(line.time>0){
					line.isExpiring = true;
					line.timeExpiry = line.time + Long.valueOf(line.timeWaitExpiry)*1000;
				}					
			}else if(line.typeExpiry.equals("d")){
				if(line.timeDeliver>0){
					line.timeExpiry = line.timeDeliver + Long.valueOf(line.timeWaitExpiry)*1000;
				}
			}else if(line.typeExpiry.equals("r")){
				if(line.timeRead>0){
					line.timeExpiry = line.timeRead + Long.valueOf(line.timeWaitExpiry)*1000;
				}
			}
		}

                final HistoryLine temp = line;
		
                // ver is taken only when the property is an Integer, otherwise 0; IV and HMAC are
                // copied onto the line only for version 2.
                final int ver = message.getProperty("ver") instanceof Integer ? (Integer) message.getProperty("ver") : 0;
                final String thread = message.getThread();
                final String IV = (String) message.getProperty("IV");
                final String HMAC = (String) message.getProperty("HMAC");
                if (thread != null) {
                    // Only threads with the t- prefix are treated as secured; other thread values
                    // are not copied onto the line.
                    if (thread.startsWith("t-")) {
			int status = SecuredTalkDAO.getStatus(this, thread);
			// Status -1 means the thread is not in the local table; the message is then saved only
			// inside the callback after the thread list has been fetched and stored, and nothing
			// is saved when the fetch does not succeed.
			if (status == -1) {
				// unknown secured thread: load it from the server first
				CallService caller = new CallService("", new CallService.JsonCallback() {
					@Override
					public void handleData(String mCmd, JSONObject json) throws org.json.JSONException {
						if ("success".equals(json.get("result"))) {
							JSONArray jArr = json.getJSONArray("list");
							SecuredChatManager.parseAndSave(ServerService.this, getAccountUser(), jArr);
							// save missing thread
							temp.thread = thread;
	                                                if (ver == 2) {
	                                                    temp.ver = ver;
	                                                    temp.IV = IV;
	                                                    temp.HMAC = HMAC;
	                                            	}
							// Counted as unread unless it is this account's own message copied
							// from another device, the same rule as below.
							saveMessage(temp, !temp.sendOut || !carbon);
							broadcastNotification(temp, null, carbon, true);
						}
					}
				});
				String url = RemoteMethods.get(RemoteMethods.GetSecuredChatV2, thread, getAccountUser(), getKey());
				caller.execute(url);
				return;
			}
				// save thread to message
				line.thread = thread;
                                if (ver == 2) {
                                    line.ver   = ver;
                                    line.IV   = IV;
                                    line.HMAC = HMAC;
                                }
                	}

		}

		// add to db and show it on screen (or notify)
		if (!line.sendOut || !carbon) {
		    // Own messages arriving as carbons are stored without raising the unread count.
		    handleSaveMessage(line, true);
		} else {
		    handleSaveMessage(line, false);
		}

		// Notification comes after saving so the broadcast carries the new row and talk ids.
		broadcastNotification(line, null, carbon, true);
	}

	// send message with notification (chatting or not it is different)
	public void broadcastNotification(HistoryLine chatLine, RoomLine roomObj,
	    boolean carbon, boolean enableBroadcast) {

		// Finds the contact for the sender before notifying: admin senders get a guest contact;
		// others are looked up by username, then by phone among device contacts when sync is off,
		// then among guests, and finally on the server, in which case the notification is sent
		// from the async callback and this call returns.
		Jid jid = JidUtils.parse(chatLine.bareJid + "/" + chatLine.contactNo);
		// is Admin ?
		if (jid.luser.equals("admin")) {
		    Contact contact = ContactUtils.findOrSetGuest(this, JidUtils.parse(chatLine.bareJid + "/" + chatLine.contactNo));           
		    broadcastNotification(contact, chatLine, roomObj, carbon,
			    enableBroadcast);
		} else {
		    // Is InContactList (currently: Server Contact)
		    Contact contact = ContactDAO.getContactByUsername(this, jid.luser);
		    // Not in server user list -> Load from device contact
		    if(contact == null){
		    	
		    	// With sync off, a device contact matching the JID resource is marked as an app
		    	// user with this username and saved, and the UI is told to reload contacts.
		    	boolean allowSyncContact =   mPrefs.getBoolean("sync", false);
			if (allowSyncContact == false) {
			    // search by device contact
			    contact = ContactDAO.getContactByPhoneNo(this,
									jid.lresource);
			    if (contact != null) {
				// save in local db
				contact.setCCPing(true);
				contact.setUsername(jid.luser);
				ContactDAO.updateContact(this, contact);

				mLocalBroadcastManager.sendBroadcast(new Intent("ccping.contact_load"));
			    }
			}

		    	// Is InGuest
		    	if (contact == null) {
		    		contact = GuestDAO.getContactByUsername(this, jid.luser);

		    		// Not InGuest
		    		if (contact == null) {
		    			// Load from Server
		    			String url = RemoteMethods.get(RemoteMethods.GetUserIDByUserName, jid.luser);
		    			CallService cs = new CallService("getUserIdByUserName", new CallService.JsonCallback() {
		    				@Override
		    				public void handleData(String mCmd, JSONObject json) throws JSONException {
		    					// A success with a user id and the p:no-userid result both save a
		    					// guest and notify normally; any other result notifies without the
		    					// local message broadcast.
		    					if (json != null) {
		    						String result = json.getString("result");
		    						Contact contact = new Contact();
		    						contact.setCCPing(true);
		    						contact.setPhoneNo(jid.lresource);
		    						contact.setUsername(jid.luser);
		    						contact.userType = 1;
		    						if (result.equals("success")) {
		    							// Save the new userId
		    							String userid = json.getString("userid");
		    							contact.setUserId(userid);
		    							GuestDAO.addGuest(ServerService.this, contact);
		    							broadcastNotification(contact, chatLine, roomObj, carbon, enableBroadcast);
		    						} else if (result.equals("p:no-userid")) {	
		    							// this user has no user id
		    							GuestDAO.addGuest(ServerService.this, contact);
		    							broadcastNotification(contact, chatLine, roomObj, carbon, enableBroadcast);
		    						} else {
		    							broadcastNotification(contact, chatLine, roomObj, carbon, false);
		    						}
		    					}
		    				}
		    			});
		    			cs.execute(url);
		    			return;
		    		}
		    	}
		    }

		    this.broadcastNotification(contact, chatLine, roomObj, carbon,
			    enableBroadcast);
		}
	}

	/**
	 * Builds title and text, posts a notification unless it is suppressed, and sends the message
	 * broadcast when enableBroadcast is set. Any exception is reported silently through ACRA
	 * instead of reaching the caller.
	 */
	public void broadcastNotification(Contact contact, HistoryLine chatLine,
	    RoomLine roomObj, boolean carbon, boolean enableBroadcast) {
		try {

			// Get content type
			int textId = UIUtils.chatTextId(chatLine.type, chatLine.sendOut);

			String title;
			String jid = contact.getJid();
			String content;
			boolean group = false;
			boolean encrypt = false;
	
			// A fixed text for non-text types comes first, then the encrypted placeholder for
			// threaded messages, so secured text never appears in the notification.
			if (textId > 0) {
				content = getString(textId);
			} else if (chatLine.thread != null) {
				content = getString(R.string.encrypted_message);
				encrypt = true;
			} else {
				content = chatLine.message;
			}
			
			if (chatLine.roomJid != null) {
	
				title = contact.getShortName();
				// Long sender names are cut to 17 characters plus two dots, so a 25-character name
				// becomes 19 characters, before the room name is added.
				if (title.length() > 20) {
					title = title.substring(0, 17) + "..";
				}
	
				if (roomObj != null) {
					if (roomObj.name != null) {
						title = title + " (" + roomObj.name + ")";
					}
					jid = roomObj.jid;
					group = true;
				}
	
			} else if (carbon && chatLine.sendOut) {
				title = "Fwd:" + contact.getShortName();
			} else {
				title = contact.getShortName();
			}
	
			// Check if talking about this
			boolean onChat = checkOnChat(chatLine.talkId);

			// No notification when this talk is open on the chats tab with the screen on, for the
			// account's own messages from other devices, or for group messages before the first
			// login time is stored.
			if (!((wasScreenOn && MyTabActivity.onChatsTab && ChatScr.active && onChat) // chat screen of this talk is visible
			    || (carbon && chatLine.sendOut)
			    || (group && getTimeLogin() < 0)
				)) {
					newNotificationBar(title, content, jid, group, encrypt, chatLine.packetId);
				}
	
			if (enableBroadcast) {
				broadcast(chatLine, carbon);
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}
	
	/**
	 * Data of the last notification posted, kept so checkNotificationExpiry can rebuild it with
	 * the expired text.
	 */
	private String nTitle;
	private String nJid;
	private boolean nIsGroup ;
	private boolean nIsEncrypt;
	private String nMsgId;
	/**
	 * Time of the last notification that played sound or vibration; 0 until the first one.
	 */
	private long beginTime = (long) 0;
	private long nowTime = (long) 0;
	/**
	 * Notifications posted since the last cancel; reset to 0 by cancelNotificationID and
	 * cancelAllNotification.
	 */
	private int countMsg = 0;
	/**
	 * Posts or replaces the single chat notification, which opens MyTabActivity with the JID,
	 * group and encrypt extras. The vibration pattern and lights use the platform formats:
	 * alternating off and on times in milliseconds, and an ARGB color with on and off times.
	 */
	public void newNotificationBar(String title, CharSequence contentText, String Jid, 
	    boolean group, boolean encrypt, String msgId) {
		
		nTitle = title;
		nJid = Jid;
		nIsGroup = group;
		nIsEncrypt = encrypt;
		nMsgId = msgId;
		// check config
		boolean useSound = mPrefs.getBoolean("notification_sound", true);
		boolean useVibrant = mPrefs.getBoolean("notification_vibrant", true);

		Uri soundURI = null;
		if (useSound){
			soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		// vibrant pattern
		long[] ls = { 100, 500, 100, 500, 100 };

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_ccping_chat)
				.setContentTitle(title)
				.setContentText(contentText)
				.setTicker(title + ": " + contentText).setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setLights(0xff00ff00, 300, 1000);

		// play sound / vibrate at most once every 5 seconds
		if (beginTime == 0) {
			beginTime = DateUtils.nowTime();
			mBuilder.setSound(soundURI).setVibrate(
					(useVibrant == false) ? null : ls);
		} else {
			nowTime = DateUtils.nowTime();
			// Sound and vibration play at most once per 5 seconds: posts at 0, 3000 and 6000 ms
			// sound at 0 and 6000 only, because the silent post does not move beginTime.
			if ((nowTime - beginTime) > 5000) {
				beginTime = nowTime;
				mBuilder.setSound(soundURI).setVibrate(
						(useVibrant == false) ? null : ls);
			}
		}

		// Count Message from every one
		countMsg++;
		String msgString = new StringBuilder(String.valueOf(countMsg)).append(" ").append(getString(R.string.message)).toString();
		// The count appears only from the second message on, for example as 3 messages.
		if(countMsg > 1){
			msgString = new StringBuilder(String.valueOf(countMsg)).append(" ").append(getString(R.string.messages)).toString();
			mBuilder.setContentInfo(msgString);
		}

		Intent resultIntent = new Intent(this, MyTabActivity.class);
		resultIntent.putExtra("notification_jid", Jid);
		resultIntent.putExtra("notification_group", group);
		resultIntent.putExtra("notification_encrypt", encrypt);

		PendingIntent resultpendingIntent;

		TaskStackBuilder stackBuilder = TaskStackBuilder
		.create(this);
		stackBuilder.addParentStack(MyTabActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so the notification always opens the latest JID.
		resultpendingIntent = stackBuilder.getPendingIntent(
				0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(resultpendingIntent);
		if (mNotificationManager == null) {
		    mNotificationManager = (NotificationManager) this
			.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		mNotificationManager.notify(MESSAGE_ID, mBuilder.build());

	}
	
	/**
	 * Replaces the notification text with the expired notice, silently, but only while a
	 * notification is shown and it was last posted for this message id.
	 */
	public void checkNotificationExpiry(String msgId){
		if(countMsg < 1){
			// Is cancelled
			return;
		}
		
		if(msgId == null || nMsgId == null) return;
		
		if(nMsgId.equals(msgId)){
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.ic_ccping_chat)
					.setContentTitle(nTitle)
					.setContentText(getString(R.string.message_expired))
					.setTicker(nTitle + ": " + getString(R.string.message_expired)).setAutoCancel(true)
					.setWhen(System.currentTimeMillis())
					.setLights(0xff00ff00, 300, 1000).setSound(null)
					.setVibrate(null);

			// Count Message from every one
			String msgString = new StringBuilder(String.valueOf(countMsg)).append(" ").append(getString(R.string.message)).toString();
			if(countMsg > 1){
				msgString = new StringBuilder(String.valueOf(countMsg)).append(" ").append(getString(R.string.messages)).toString();
				mBuilder.setContentInfo(msgString);
			}

			Intent resultIntent = new Intent(this, MyTabActivity.class);
			resultIntent.putExtra("notification_jid", nJid);
			resultIntent.putExtra("notification_group", nIsGroup);
			resultIntent.putExtra("notification_encrypt", nIsEncrypt);

			PendingIntent resultpendingIntent;

			TaskStackBuilder stackBuilder = TaskStackBuilder
					.create(this);
			stackBuilder.addParentStack(MyTabActivity.class);
			stackBuilder.addNextIntent(resultIntent);

			resultpendingIntent = stackBuilder.getPendingIntent(
					0, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultpendingIntent);
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}

			mNotificationManager.notify(MESSAGE_ID, mBuilder.build());
		}
	}

	public boolean isShowMsgNotification(){
		return countMsg >0;
	}
	
	public void cancelNotificationID() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationManager.cancel(MESSAGE_ID);
		countMsg = 0;
	}
	
	public void cancelAllNotification(){
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationManager.cancelAll();
		countMsg = 0;
	}
	
	/**
	 * Saves an incoming line without the duplicate check of saveMessage, since handleSingle
	 * already rejects known packet ids. Expiry end times are recomputed from the time, delivered
	 * or read time for types s, d and r, skipping states 6, 5 and 0; the history row is inserted
	 * only when saveTalk returns a positive talk id, and expiring rows are queued in the expiry
	 * handler.
	 */
	public long handleSaveMessage(HistoryLine line, boolean isCountMessage) {
		if (StrUtils.isEmpty(line.phoneNo)) {
			line.phoneNo = getAccountNo();
		}

		String roomJid = line.roomJid;

		// message expiry
		if(line.typeExpiry != null && line.packetState != 6 
				&& line.packetState != 5
				&& line.packetState != 0){
			Log.i(new StringBuilder(String.valueOf(TAG)).append(":saveMessage").toString(), "This is message expiry: "+ line.typeExpiry + "/" + line.timeWaitExpiry);
			if(line.typeExpiry.equals("s")){
				if(line.time>0){
					line.isExpiring = true;
					line.timeExpiry = line.time + Long.valueOf(line.timeWaitExpiry)*1000;
				}					
			}else if(line.typeExpiry.equals("d")){
				if(line.timeDeliver>0){
					line.isExpiring = true;
					line.timeExpiry = line.timeDeliver + Long.valueOf(line.timeWaitExpiry)*1000;
				}
			}else if(line.typeExpiry.equals("r")){
				if(line.timeRead>0){
					line.isExpiring = true;
					line.timeExpiry = line.timeRead + Long.valueOf(line.timeWaitExpiry)*1000;
				}
			}
		}

		// update record
		int talkId = saveTalk(line, isCountMessage);
		long id = -1;
		if (talkId > 0) {
			line.talkId = talkId;
			id = HistoryDAO.insertMessage(this, getAccountNo(), line);
			
			// Add to expiry list
			if(line.typeExpiry != null && line.isExpiring && id > 0){
				Log.e(TAG, "add Expiry Message");
				mExpiryHandler.addLine(line);
			}
		}

		return id;
	}

	/**
	 * Same steps as handleSaveMessage plus a duplicate check: a packet id already stored returns
	 * -1 and nothing is written. Otherwise returns the new row id, or -1 when the talk could not
	 * be saved.
	 */
	public long saveMessage(HistoryLine line, boolean isCountMessage) {
		long id = -1;

		if (StrUtils.isEmpty(line.phoneNo)) {
			line.phoneNo = getAccountNo();
		}

		String roomJid = line.roomJid;

                // check duplicated message
            id = HistoryDAO.getIdByPacketId(this, line.packetId);
            if (id > 0) {
		Log.e(new StringBuilder(String.valueOf(TAG)).append(":saveMessage").toString(), "Duplicated message [" + line.packetId + "]");
                return -1;
            }
            id = -1;

		// message expiry
		if(line.typeExpiry != null && line.packetState != 6 && line.packetState != 5
				&& line.packetState != 0){
			Log.i(new StringBuilder(String.valueOf(TAG)).append(":saveMessage").toString(),"This is message expiry: " + line.typeExpiry + "/" + line.timeWaitExpiry);
			if(line.typeExpiry.equals("s")){
				if(line.time>0){
					line.isExpiring = true;
					line.timeExpiry = line.time + Long.valueOf(line.timeWaitExpiry)*1000;
				}	
			}else if(line.typeExpiry.equals("d")){
				if(line.timeDeliver>0){
					line.isExpiring = true;
					line.timeExpiry = line.timeDeliver + Long.valueOf(line.timeWaitExpiry)*1000;
				}
			}else if(line.typeExpiry.equals("r")){
				if(line.timeRead>0){
					line.isExpiring = true;
					line.timeExpiry = line.timeRead + Long.valueOf(line.timeWaitExpiry)*1000;
				}
			}
		}

		// update record
		int talkId = saveTalk(line, isCountMessage);
		if (talkId > 0) {
			line.talkId = talkId;
			id = HistoryDAO.insertMessage(this, getAccountNo(), line);
			
			// Add to expiry list
			if(line.typeExpiry != null && line.isExpiring && id > 0){
				Log.e(TAG, "add Expiry Message");
				mExpiryHandler.addLine(line);
			}
		}

		return id;
	}
	
	/**
	 * Variant that fills the talk's last-message fields only when the talk has none yet; see the
	 * three-argument saveTalk.
	 */
	public long saveMessage(HistoryLine line, boolean isCountMessage, boolean addTalkLastMsgIfNotExist) {
		long id = -1;

		if (StrUtils.isEmpty(line.phoneNo)) {
			line.phoneNo = getAccountNo();
		}

		String roomJid = line.roomJid;

                // check duplicated message
            id = HistoryDAO.getIdByPacketId(this, line.packetId);
            if (id > 0) {
		Log.e(new StringBuilder(String.valueOf(TAG)).append(":saveMessage").toString(), "Duplicated message [" + line.packetId + "]");
                return -1;
            }
            id = -1;

		// message expiry
		if(line.typeExpiry != null && line.packetState != 6 && line.packetState != 5
				&& line.packetState != 0){
			Log.i(new StringBuilder(String.valueOf(TAG)).append(":saveMessage").toString(),"This is message expiry: " + line.typeExpiry + "/" + line.timeWaitExpiry);
			if(line.typeExpiry.equals("s")){
					if(line.time>0){
						line.isExpiring = true;
						line.timeExpiry = line.time + Long.valueOf(line.timeWaitExpiry)*1000;
					}	
			}else if(line.typeExpiry.equals("d")){
				if(line.timeDeliver>0){
					line.isExpiring = true;
					line.timeExpiry = line.timeDeliver + Long.valueOf(line.timeWaitExpiry)*1000;
				}
			}else if(line.typeExpiry.equals("r")){
				if(line.timeRead>0){
					line.isExpiring = true;
					line.timeExpiry = line.timeRead + Long.valueOf(line.timeWaitExpiry)*1000;
				}
			}
		}
	
		// update record
		int talkId = saveTalk(line, isCountMessage, addTalkLastMsgIfNotExist);
		if (talkId > 0) {
			line.talkId = talkId;
			id = HistoryDAO.insertMessage(this, getAccountNo(), line);
			
			// Add to expiry list
			if(line.typeExpiry != null && line.isExpiring && id > 0){
				Log.e(TAG, "add Expiry Message");
				mExpiryHandler.addLine(line);
			}
		}

		return id;
	}

	/**
	 * Serializes talk lookup and creation in findOrCreateTalk and both saveTalk forms, so two
	 * threads saving to a new target do not each insert a talk.
	 */
	private Object talkLock = new Object();

	/**
	 * Encrypted talks are found by thread and contact number, others by target. A new talk starts
	 * with count 0 and no expiry, gets option 1 when a thread is given, and is inserted under
	 * mUser; the secured talk record is attached when a thread exists.
	 */
	public TalkLine findOrCreateTalk(String target, String thread, int typeThread, String contactNo, boolean inGroup) {

		TalkLine talk;
		synchronized (talkLock) {

			// find the matching talk
			
			boolean encrypted = StrUtils.isNotEmpty(thread);
			if (encrypted) {
				// Encrypted
				talk = TalkDAO.getTalkByThread(this, thread, contactNo);
				if (talk != null) {
					talk.securedTalk = SecuredTalkDAO.getTalk(this, thread);
				}
			} else {
				// group chat or normal
				talk = TalkDAO.getTalkByTarget(this, target);
			}

			if (talk == null) {
				// create a new one
			    talk = new TalkLine();
			    talk.firstTime = DateUtils.nowTime();
			    talk.type = inGroup ? 1 : 0;
			    talk.option = StrUtils.isEmpty(thread) ? 0 : 1;
			    talk.target = target;
			    talk.thread = thread;
			    talk.type_thread = typeThread;
			    talk.name = contactNo;
			    talk.count = 0;
			    talk.typeExpiry = 0;

			    TalkDAO.insert(this, mUser, talk);
			    if (talk.thread != null) {
				talk.securedTalk = SecuredTalkDAO.getTalk(this, thread);
			    }
			}
		}

		return talk;
	}

	/**
	 * Finds the talk by thread and contact number, or by room JID for groups, or by
	 * bareJid/contactNo such as u1@h/123, creating it if missing. The line becomes the talk's last
	 * message, the unread count rises when asked, and the talk is inserted or updated; the
	 * returned id decides whether the history row is written.
	 */
	private int saveTalk(HistoryLine item, boolean isCountMessage) {

		synchronized (talkLock) {
			boolean muc = item.roomJid != null;
			boolean encrypt = item.thread != null;
			String lUser = getAccountUser();
			TalkLine talk;
			if (item.thread!=null) {
				talk = TalkDAO.getTalkByThread(this, item.thread, item.contactNo);
			}else{				
				talk = TalkDAO.getTalkByTarget(this, muc ? item.roomJid : item.bareJid + "/" + item.contactNo);				
			}

			if (talk == null) {
				talk = new TalkLine();
				talk.firstTime = DateUtils.nowTime();
				talk.type = muc ? 1 : 0;
				talk.option = encrypt ? 1 : 0;
				talk.target = muc ? item.roomJid : item.bareJid + "/" + item.contactNo;
				talk.thread = item.thread;
				talk.type_thread = item.ver;
				talk.name = item.contactNo;                          
			}

			// update 
			talk.lastMsgId = item.packetId;
			talk.lastJid = item.bareJid;
			talk.lastMsg = item.message;
			talk.lastTime = item.time;
			talk.lastType = item.type;                

			if (isCountMessage) {
				talk.count++;
			}

			// save
			if (talk.id == 0) {
				TalkDAO.insert(this, lUser, talk);
			} else {
				TalkDAO.update(this, talk);
			}
			return talk.id;
		}
	}
	
	/**
	 * Same lookup; with addTalkLastMsgIfNotExist the last-message fields are filled only when the
	 * talk has no lastJid yet, and only then is the chat list told to refresh.
	 */
	private int saveTalk(HistoryLine item, boolean isCountMessage, boolean addTalkLastMsgIfNotExist) {
		synchronized (talkLock) {
			boolean muc = item.roomJid != null;
			boolean encrypt = item.thread != null;
			String lUser = getAccountUser();
			TalkLine talk;
			if (item.thread!=null) {
				talk = TalkDAO.getTalkByThread(this, item.thread, item.contactNo);
			}else{				
				talk = TalkDAO.getTalkByTarget(this, muc ? item.roomJid : item.bareJid + "/" + item.contactNo);				
			}

			if (talk == null) {
				talk = new TalkLine();
				talk.firstTime = DateUtils.nowTime();
				talk.type = muc ? 1 : 0;
				talk.option = encrypt ? 1 : 0;
				talk.target = muc ? item.roomJid : item.bareJid + "/" + item.contactNo;
				talk.thread = item.thread;
				talk.type_thread = item.ver;
				talk.name = item.contactNo;                          
			}

			// update 
			boolean broadcastUpdateTalk = false;
			if(addTalkLastMsgIfNotExist) {
				if(TextUtils.isEmpty(talk.lastJid)) {
					talk.lastMsgId = item.packetId;
					talk.lastJid = item.bareJid;
					talk.lastMsg = item.message;
					talk.lastTime = item.time;
					talk.lastType = item.type;
					broadcastUpdateTalk = true;
				}
			}else {
				talk.lastMsgId = item.packetId;
				talk.lastJid = item.bareJid;
				talk.lastMsg = item.message;
				talk.lastTime = item.time;
				talk.lastType = item.type;        
			}

			if (isCountMessage) {
				talk.count++;
			}

			// save
			if (talk.id == 0) {
				TalkDAO.insert(this, lUser, talk);
			} else {
				TalkDAO.update(this, talk);
			}
			
			if(broadcastUpdateTalk) {
				Intent intent = new Intent("ccping.refresh_chatlist");
				mLocalBroadcastManager.sendBroadcast(intent);
			}
			
			return talk.id;
		}
	}

	//local broadcast
	public void updateMessage(long msgId, int talkId, int msgState, long timeDeliver, long timeRead, boolean isExpiring) {
		// Writes the new state and times to the history row, then tells the UI with a state-change
		// broadcast.
		HistoryDAO.updateMsgState(this, msgId, msgState, timeDeliver, timeRead, isExpiring);
		broadcastMessageState(msgId, talkId, msgState);
	}

	public void broadcastMessageState(long msgId, int talkId, int msgState) {
		Intent intent = new Intent("ccping.message_state_change");
		intent.putExtra("talk_id", talkId);
		intent.putExtra("msg_id", msgId);
		intent.putExtra("msg_state", msgState);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	public void broadcastRefreshChatListScreen(){
		Intent intent = new Intent("ccping.refresh_chatlist");
		mLocalBroadcastManager.sendBroadcast(intent);	
	}
	
	public void broadcastUpdateGuestName(String username, String userid){
		Intent intent = new Intent("ccping.update_guest_name");
		intent.putExtra("username", username);
		intent.putExtra("user_id", userid);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Deletes the row locally and drops any pending expiry for its packet id; nothing is sent to
	 * the server.
	 */
	public void deleteMessage(long id, String packetId) {
		HistoryDAO.deleteById(this, id);
		
		// remove expiry
		removeExpiryByPacketId(packetId);
	}


	/**
	 * Asks the server to delete a single chat's messages, using the thread variant for secured
	 * talks. Skipped for null or group talks, no internet, no key or an unparseable target; the
	 * reply is not acted on.
	 */
	public void deleteAllMessagesByTalk(TalkLine talk) {
	    if ((talk == null) || talk.groupChat()) {
	    	return;
	    }
	    
	    if (internetActive == false) {
	    	return;
	    }
	    
	            Jid withUser = JidUtils.parse(talk.target);
		if ((this.getKey() == null) || (withUser == null)) {
		    return;
		}      
		String url = null;
		
	     if (talk.thread != null) {
		   url = String.format(RemoteMethods.DeleteAllMessageByUserWithThreadId,
			    this.getAccountUserBareJid(),
			    this.getKey(), withUser.luser, talk.thread);
         }
         else {
	     url = String.format(RemoteMethods.DeleteAllMessageByUser,
			    this.getAccountUserBareJid(),
			    this.getKey(), withUser.luser);
		}
		
         CallService cs = new CallService("", new CallService.JsonCallback() {
				@Override
				public void handleData(String mCmd, JSONObject json) throws JSONException {
					if (json != null) {
						String result = json.getString("result");
						if ("success".equals(result)) {
						}
					}
				}
			});
    	    cs.execute(url);
    }

	/**
	 * Same guards as deleteAllMessagesByTalk plus a non-empty id list, which is passed to the
	 * server call as given.
	 */
	public void deleteListMessageIds(TalkLine talk, String listMsgIds) {
	    if ((talk == null) || talk.groupChat() || StrUtils.isEmpty(listMsgIds)) {
	    	return;
	    }
	    
	    if (internetActive == false) {
	    	return;
	    }
	    
	            Jid withUser = JidUtils.parse(talk.target);
		if ((this.getKey() == null) || (withUser == null)) {
		    return;
		}
  
		String url = String.format(RemoteMethods.DeleteMessageByUserAndMessageId,
			    this.getAccountUserBareJid(),
			    this.getKey(), withUser.luser, listMsgIds);
         CallService cs = new CallService("", new CallService.JsonCallback() {
				@Override
				public void handleData(String mCmd, JSONObject json) throws JSONException {
				}
			});
    	 cs.execute(url);
    }

	/**
	 * Recomputes a talk's summary from its newest remaining history row. An empty talk loses its
	 * summary and unread count; in unencrypted groups lastJid becomes the newest sender's
	 * bareJid/contactNo. Saves the talk and refreshes the chat list.
	 */
	public void updateLastMessageOfTalk(TalkLine mTalk){
		if(mTalk != null){
			MsgInfo lastItem = HistoryDAO.getLastItem(this, mTalk.id);
			if(lastItem != null){
				// get current message
				mTalk.lastMsg = lastItem.msgBody;
				mTalk.lastTime = lastItem.time;
				mTalk.lastType = lastItem.type;
			}else{
				// no message left in the talk
				mTalk.lastJid = null;
				mTalk.lastMsg = null;
				mTalk.lastTime = 0;
				mTalk.lastType = 0;
				mTalk.count = 0;
			}

			if(!mTalk.isEncrypted() && mTalk.groupChat()){	
				if(lastItem != null){
					// Set Order msg in GroupChat
					mTalk.lastJid = new StringBuilder(String.valueOf(lastItem.bareJid)).append("/").append(lastItem.contactNo).toString();
				}
			}
			TalkDAO.update(this, mTalk);
			// refresh all chats
			mLocalBroadcastManager.sendBroadcast(new Intent("ccping.refresh_chatlist"));
		}
	}

	/**
	 * Same recomputation starting from a packet id, but the unread count is kept and no refresh
	 * broadcast is sent.
	 */
	public void updateLastMessageOfTalkByMsgId(String packetId){
		String talkId = HistoryDAO.getTalkIdByPacketId(this, packetId);
		if(talkId != null){
			TalkLine mTalk = TalkDAO.getTalkById(this, talkId);
			if(mTalk != null){
				MsgInfo lastItem = HistoryDAO.getLastItem(this, mTalk.id);
				if(lastItem != null){
					// get current message
					mTalk.lastMsg = lastItem.msgBody;
					mTalk.lastTime = lastItem.time;
					mTalk.lastType = lastItem.type;
				}else{
					// no message left in the talk
					mTalk.lastJid = null;
					mTalk.lastMsg = null;
					mTalk.lastTime = 0;
					mTalk.lastType = 0;
				}

				if(!mTalk.isEncrypted() && mTalk.groupChat() && lastItem != null){			
					// Set Order msg in GroupChat
					mTalk.lastJid = new StringBuilder(String.valueOf(lastItem.bareJid)).append("/").append(lastItem.contactNo).toString();
				}
				TalkDAO.update(this, mTalk);			
			}	
		}

	}

	/**
	 * Deletes the talk with its history and archive rows locally first so the list updates at
	 * once. For single chats with internet, a secured talk is removed on the server and, on
	 * success, the peer gets a secured-chat delete and the local secured record is removed; a
	 * plain talk has its server messages deleted.
	 */
	public void deleteTalk(TalkLine talk) {
	    TalkDAO.deleteByTalkId(this, talk.id);
	    HistoryDAO.deleteByTalkId(this, talk.id);
	    ArchiveDAO.deleteByTalkId(this, talk.id);
			
	    mLocalBroadcastManager.sendBroadcast(new Intent("ccping.refresh_chatlist"));

	    if ((internetActive == false) || talk.groupChat()) {
	    	return;
	    }

	    if ((talk.thread != null)) {
		      String url = String.format(RemoteMethods.RemoveSecuredChatsV2,
							  talk.thread, this.getAccountUser(), this.getKey());
	              CallService cs = new CallService("", new CallService.JsonCallback() {
				  @Override
				  public void handleData(String mCmd, JSONObject json) throws JSONException {
					  if (json != null) {
					      String result = json.getString("result");
					      if ("success".equals(result)) {
						  Message message = createMessage(false, null);
						  message.setTo(talk.target);
						  message.setType(Message.Type.chat);
					                    message.addExtension(new SecuredChatDelete(talk.thread));
							  SecuredTalkDAO.deleteByThread(ServerService.this, talk.thread);

						  // sending
						  addToWaitAckList(message, false);
						  if (mConnection != null) {
						      mConnection.sendPacket(message);
						      }
					      }
				      }
				   }
			      });
	              cs.execute(url);
	          }
	    else {
            Jid withUser = JidUtils.parse(talk.target);
	        if ((this.getKey() == null) || (withUser == null)) {
	            return;
	        }
		String url = String.format(RemoteMethods.DeleteAllMessageByUser,
			                                      this.getAccountUserBareJid(),
								      this.getKey(), withUser.luser);
		

				        CallService cs = new CallService("", new CallService.JsonCallback() {
						@Override
						public void handleData(String mCmd, JSONObject json) throws JSONException {
							if (json != null) {
								String result = json.getString("result");
								if ("success".equals(result)) {
								}
							}
						    }
						}

						);
				        cs.execute(url);
	    }
    }
         
		/**
		 * Clears all local talks, history and archive for the stored user, then removes every
		 * secured thread on the server in one call with the thread ids joined by commas.
		 */
		public void deleteAllTalks() {

			String user = Prefs.getUser(this);
			TalkDAO.deleteAll(this, user);
			HistoryDAO.deleteAll(this, user);
			ArchiveDAO.deleteAll(this);

				List<String> threads = SecuredTalkDAO.getThreads(this);
				if (threads.isEmpty() == false) {
	                CallService cs = new CallService("", new CallService.JsonCallback() {
						@Override
						public void handleData(String mCmd, JSONObject json) throws JSONException {
						    }
								});

					String url = String.format(RemoteMethods.RemoveSecuredChatsV2,
							  StrUtils.join(threads, ","), 										   
							  this.getAccountUser(),
							  this.getKey()
							  );
					cs.execute(url);
				}
	}       

	// leaves the room and deletes its history
	public void leaveRoomAndDeleteDB(String jid) {
		mRoomChatHandler.leaveRoomAndDeleteDB(jid);

	}
        
        public void leaveRoom(String jid) {  // leave the room without deleting chat history
	    mRoomChatHandler.leaveRoom(jid);

	}

	/**
	 * The room name is HTML-encoded before it reaches the room handler.
	 */
	public String startRoom(List<Jid> data, String roomName) {
		return mRoomChatHandler.startRoom(data,TextUtils.htmlEncode(roomName));

	}

	public List<Jid> addMembers(String jid, List<Jid> addingList) {
		return mRoomChatHandler.addMembers(jid, addingList);

	}

	public RoomModel getRoomInfo(String jid) {
		return mRoomChatHandler.getRoomInfo(jid);

	}

	/**
	 * Send brocast
	 * 
	 * @param line
	 * @param carbon
	 */
	public void broadcast(HistoryLine line, boolean carbon) {
		// Builds the message broadcast the chat screens read; group lines carry the room JID as
		// target and the sender in JID, single lines carry bareJid/contactNo as target.
		Intent intent = new Intent("ccping.receive_message");

		if (line.roomJid != null) {
			intent.putExtra("target", line.roomJid);
			intent.putExtra("JID", line.bareJid + "/" + line.contactNo);
		} else {
			intent.putExtra("target", line.bareJid + "/" + line.contactNo);
		}
		intent.putExtra("carbon", carbon);
		intent.putExtra("send_out", line.sendOut);
		intent.putExtra("type_expiry", line.typeExpiry);
		intent.putExtra("time_wait_expiry", line.timeWaitExpiry);
	    intent.putExtra("option", line.option);
		intent.putExtra("talk_id", line.talkId);

		intent.putExtra("msg_id", line.id);
		intent.putExtra("msg_pid", line.packetId);

		intent.putExtra("NUMBER", line.contactNo);
		intent.putExtra("MESSAGE", line.message);
		intent.putExtra("type", line.type);
		intent.putExtra("Time", line.time);
		intent.putExtra("msg_state", line.packetState);
		intent.putExtra("data", line.extra);
		intent.putExtra("thread", line.thread);
		intent.putExtra("ver_thread", line.ver);
		intent.putExtra("iv_message", line.IV);
		intent.putExtra("hmac_message", line.HMAC);
	    
		mLocalBroadcastManager.sendBroadcast(intent);

	}

	// Location
	public boolean isProviderGPSEnabled() {
		return mLocationHandler.isProviderGPSEnabled();
	}

	public void updateNewLocation() {
		mLocationHandler.reconnect();
	}
	
	public HistoryLine locationTo(LocationInfo location, String target, String thread, boolean inGroup, int typeExpiry){
		return mLocationHandler.locationTo(location, target, thread, inGroup, typeExpiry);
	}
	
	public LocationInfo getLocationInfo() {
		return mLocationHandler.getLocation();
	}

	// Contact
	public HistoryLine contactTo(String toJid, int personId, String thread, boolean inGroup, int typeExpiry) {
		return mContactHandler.sendContact(toJid, personId, thread, inGroup, typeExpiry);
	}

	// mPrivacy

	public boolean isBlocked(String bareJid) {
		return mPrivacyHandler.isBlocked(bareJid);
	}

	public boolean blockUsers(List<Jid> jidList, boolean block) {
	    return mPrivacyHandler.blockUsers(jidList, block);
	}

    /**
     * Presence is sent as offline before the block is applied, while the contact can still receive
     * it, and as online after an unblock. On block the cached presences are also marked
     * unavailable for the UI.
     */
    public boolean blockUser(Jid jid, boolean block) {
    	// send offline presence before blocking
    	if(block){
    		sendPresenceOffline(jid.bareJid);
    	}
    	
		boolean result = mPrivacyHandler.blockUser(jid, block);

		if(!block){
			sendPresenceOnline(jid.bareJid);
		}else{
			// set Offline	
			setPresenceOfflineByJid(jid);    		
		}
		return result;
	}

	// network

	private boolean networkConnected = false;
	/**
	 * Whether the last host lookup succeeded; remote deletes and GCM updates need it, and the idle
	 * countdown stops while it is false.
	 */
	private boolean internetActive = false;
	public boolean isNetworkConnected() {
		return networkConnected;
	}

	public boolean isInternetActive() {
		return internetActive;
	}
	
	/**
	 * Starts true and follows the screen on and off broadcasts; notifications are held back for an
	 * open talk only while it is true.
	 */
	private boolean wasScreenOn = true;
	public boolean isScreenOn()
	{
		return wasScreenOn;
	}
	
	public void setScreenOn(boolean on){
		wasScreenOn = on;
	}
	
	/**
	 * Reads device connectivity, then resolves a public host to confirm internet access; without
	 * connectivity internetActive is cleared without a lookup.
	 */
	public void checkNetWork(Context mContext) {
		networkConnected = Utilities.isConnectingToInternet(mContext);

		// Set network in this context
		if(networkConnected){
			// Check host connected
			InetAddress addr = Utilities.getInetAddress("www.google.com", 1000);
			if (addr == null) {
				Log.e(TAG, "check host www.google.com false");
				internetActive = false;
			} else {
				Log.e(TAG, "check host www.google.com true");
				internetActive = true;
			}
		}else{
			internetActive = false;
		}
		if(mConnection != null){
			Log.e(TAG, "mConnection is NOT NULL!! Set Connection network active is " + internetActive);
		}
	}

	/**
	 * On regained connectivity a login starts only when there is neither a login nor a connection
	 * object; losing connectivity marks the service not ready and reports a connect failure.
	 */
	public void checkLoginAgain(Context mContext){
		checkNetWork(mContext);

		if (networkConnected) {
			if (! isLoggedIn() && (mConnection == null)) {							    
				enableLogin();
			}
		} else {
			setReady(false);
			if(mLocalBroadcastManager != null){
			    mLocalBroadcastManager.sendBroadcast(new Intent("ccping.connect_fail"));
			}
		}
	}

	// media mount

	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;

	public boolean isSDMounted() {
		return mExternalStorageAvailable;
	}

	public boolean isSDWriteable() {
		return mExternalStorageWriteable;
	}

	/**
	 * Sets both storage flags from the external storage state at service creation; later mount
	 * broadcasts update only the available flag.
	 */
	private void checkMediaAvailability() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// We can neither read nor write
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
	}

	/**
	 * Copies the link state of mDropboxHandler and mTwitterHandler into preferences; the remaining
	 * link flag is always stored false.
	 */
	public void checkLinked() {
		Prefs.setLinkDropbox(mPrefs, isLinkedDropbox());
		Prefs.setLinkFacebook(mPrefs, false);
		Prefs.setLinkTwitter(mPrefs, isLinkedTwitter());
	}
	
	// VCard
    public void setVCard() {
    	mPresenceHandler.setVCard(); 
	}

	public void loadVCard() {
		mPresenceHandler.loadVCard(); 
	}
	
	public boolean saveVCard(String firstName, String lastName) {
	    return mPresenceHandler.saveVCard(firstName, lastName);
	}

	// change status
	public void changeStatus(String status, Presence.Mode mode) {
	    // Sends an available presence with the given status and mode when logged in, and saves it
	    // so later presence sends reuse it.
	    if (isLoggedIn()) {
                Presence presence = new Presence(Presence.Type.available, status, 128, mode);
		mConnection.sendPacket(presence);
		// save status
	    	Prefs.savePresence(Prefs.get(this), presence);
	    }
	}
	
	// rejected offer
	public void offerRejectedTransfer(String packetId) {
	    // Looks up the message row by packet id and aborts its transfer using the first element,
	    // the row id; an unknown packet id is only logged.
	    if (packetId == null) {
		Log.e(TAG, "PacketId is NULL");
	    } else {
		long[] info = HistoryDAO.getIdBypacketId(this.getApplicationContext(), packetId);
		if (info != null) {
		    long msgId = info[0];
		    abortTransfer(msgId);
		} else {
		    Log.i(TAG, "Cannot find packetID " + packetId);
		}
	    }
	}

	// set last login
	public void setLastPresence() {
		// Reports the account, number and version name to the server when logged in; a success
		// reply records the last login time in preferences. Errors are ignored.
		if (isLoggedIn()) {
			try{
				String url = RemoteMethods.get(RemoteMethods.SetLastPresence, mUser, getAccountNo(), versionName);
				CallService cs = new CallService("", new CallService.JsonCallback(){

					@Override
					public void handleData(String mCmd, JSONObject json)
							throws JSONException {
						try{
							if(json != null){
								if(json.get("result").toString().equals("success")){
									// save last login
									if(mPrefs != null){
									    Prefs.markTimeLastLogin(mPrefs);
									}
								}								
							}
						}catch(Exception e){}
					}});
				cs.execute(url);
			}catch(Exception e){}
		}
	}


	// GCM
	
	public String registerGCM() {

		// Returns the stored GCM registration id, registering first when none is stored yet.
		// Registration completes asynchronously, so the id read right after register may still be
		// missing. If the device or manifest checks fail, the Android ID is returned in its place.
		String gcmRegId;
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			gcmRegId = GCMRegistrar.getRegistrationId(this);

			if (gcmRegId.equals("")) {
				GCMRegistrar.register(this, Mode.GCM_SENDER_ID);

				gcmRegId = GCMRegistrar.getRegistrationId(this);
				// registration pending
				Log.i(TAG, "GCM Reg id is ======>" + gcmRegId);
			} else {
				Log.i(TAG, "GCM Reg id is ======>" + gcmRegId);
			}
		} catch (UnsupportedOperationException uoe) {
			gcmRegId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

		} catch (Exception e) {
			gcmRegId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		
		return gcmRegId ;
	}
		
	/**
	 * Runs only with internet and when preferences allow an update: a missing id is registered and
	 * stored, then the token is sent to the server.
	 */
	public void setGCM() {       	
		try {		
			if ( (internetActive == true) &&
			     (Prefs.allowUpdateGCM(this) == true)) {
				String gcmRegId = mPrefs.getString("gcm_id", null);			

				// device missing gcm id
				if (StrUtils.isEmpty(gcmRegId)) {
					gcmRegId = registerGCM();				    
					Prefs.setGcmRegId(mPrefs, gcmRegId);
				}

				updateDeviceToken();
				Log.i(TAG, "GCM Reg id is ======>" + gcmRegId);

			}
		} catch (Exception e) {}
	}	
	
	/**
	 * Unregisters locally when registered, then always asks the server to delete the stored token.
	 */
	public void unregisterGCM() {
		
		try {
			if (GCMRegistrar.isRegistered(this)) {
				GCMRegistrar.unregister(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// post delete
		deleteDeviceToken();
	}
	
	private void deleteDeviceToken() { 
		try {

			String pubKey = mPrefs.getString("pub_key", null);
			String gcmRegId = mPrefs.getString("gcm_id", null);	
			String url = RemoteMethods.get(RemoteMethods.DeleteDeviceToken, getAccountNo(), pubKey, gcmRegId);

			CallService cs = new CallService("", new CallService.JsonCallback() {
				@Override
				public void handleData(String mCmd, JSONObject json) throws JSONException {									
				}
			});
			cs.execute(url);
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Sends the number, public key and GCM id; both success replies turn off further updates until
	 * preferences allow them again.
	 */
	public void updateDeviceToken() {
		try {
			String pubKey = mPrefs.getString("pub_key", null);
			String gcmRegId = mPrefs.getString("gcm_id", null);
			String url = RemoteMethods.get(RemoteMethods.UpdateDeviceToken, getAccountNo(), pubKey, gcmRegId);

			CallService cs = new CallService("", new CallService.JsonCallback() {
				@Override
				public void handleData(String mCmd, JSONObject json) throws JSONException {
					if (json != null) {
						String result = json.getString("result");
						if ("success".equals(result)) {
							Prefs.setAllowUpdateGCM(mPrefs, false);
						} else if (result.equals("success:no-update")) {
							Prefs.setAllowUpdateGCM(mPrefs, false);
						} 
					}
				}
			});
			cs.execute(url);
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Update password
	 * 
	 * @param newPass
	 */
	public void updateNewPassword(String newPass) {
		if (mConnection != null) {
			// Smack 3.2.1 keeps the login password inside the connection: after a drop, its re-login
			// fails as not-authorized and LoginHandler fetches the new key.
		}
		
		// Only the local key changes; later remote calls pick it up through getKey.
		setKey(newPass);
	}
	
	// MessageDelete
	public void deleteMessageEverywhere(TalkLine talk, MsgInfo info) {
	    // Sends a delete for the message to the talk and then drops its expiry entry; needs a
	    // logged-in connection and a non-null talk and info.
	    if ((mConnection == null) || (isLoggedIn() == false)
			|| (talk == null) || (info == null)) {
			return;
	    }
	    
		sendMessageDelete(talk, info.pid);
		
		// remove expiry
		removeExpiryByPacketId(info.pid);
	}
	
	// delete my message
    	public void sendMessageDelete(TalkLine talk, String msgId) {
	    // Builds a room or chat message with a delete extension, tracks it for ack without a sent
	    // update, sends it, then replaces the local text with the removed placeholder and
	    // refreshes the talk summary.
	    if ((mConnection == null) || (isLoggedIn() == false)
		|| (talk == null) || StrUtils.isEmpty(msgId)) {
	    	return;
	    }
	    
	    try {
	    	Message message = this.createMessage(talk.groupChat(), talk.target);	        
		    if (!talk.groupChat()) {
		    		message.setTo(talk.target);
		    		message.setType(Message.Type.chat);
	            }
		    message.setFrom(getAccountUserFullJid());
		    message.addExtension(new MessageDelete(this.getAccountUserJid(), talk.target, msgId));

		    if (! StrUtils.isEmpty(talk.thread)) {
				message.setThread(talk.thread);
			}
		    addToWaitAckList(message, false);
		    mConnection.sendPacket(message);
	    
			// update db
			Boolean success = HistoryDAO.updateMessageDeleted(this, msgId, getString(R.string.message_removed));
			if (success) {
				updateLastMessageOfTalk(talk);
			}	
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    	
    	/**
    	 * Builds a history line holding the encrypted payload and sends it as an extension with
    	 * thread, IV, HMAC and version properties, plus expiry when the talk has one. Returns null
    	 * when not logged in or an input is missing.
    	 */
    	public HistoryLine sendMessageEncrypted(TalkLine mTalk, SecuredChat.SecuredV2Info securedInfo) {
	    if ((mConnection == null) || (isLoggedIn() == false)
		|| (mTalk == null) || (securedInfo == null)) {
		return null;
	    }

	    // create
	    Jid jid = JidUtils.parse(mTalk.target);
	    Encrypted encrypted = new Encrypted(securedInfo.getEncryptedText());
	    HistoryLine line = HistoryLine.createMessageEncrypted(jid,
								  encrypted, createId(), true)
		.withEncrypted(mTalk.thread, securedInfo).withExpiry(mTalk.typeExpiry);

	    if (!isLoggedIn()) {
		// not logged in when sending message

		// offline
		line.packetState = 6;
		saveMessage(line, false);

	    } else {

		saveMessage(line, false);

		// Message sent
		Message message = new Message(mTalk.target, Message.Type.chat);
		message.setFrom(getAccountUserFullJid());
		message.setPacketID(line.packetId);

		message.addExtension(encrypted);

		// encrypted chat
		if (line.thread != null) {
		    message.setThread(line.thread);
		    if (line.IV != null) message.setProperty("IV", line.IV);
		    if (line.HMAC != null) message.setProperty("HMAC", line.HMAC);
		    message.setProperty("ver", line.ver);
		}

		// message expiry
		if (mTalk.typeExpiry > 0) {
			message.addExtension(new MessageExpiry(mTalk.typeExpiry));
		}

		// send
		sendSingleMessage(line.id, line.type, message, jid);

	    }

	    return line;
    	}

	// ChatState
	public void setChatStateComposing(boolean isTyping, boolean inGroup, String target, String thread) {       
	    	// Group typing goes out as a room message with a chat state extension; single-chat
	    	// typing is sent only when the target shows online. Errors from the state manager are
	    	// logged.
	    	if ((mConnection == null) || (isLoggedIn() == false)) {
			return;
	    	}

    		Chat mChat = getChat(target, thread);
    		if (mChat != null) {
			if(mChatStateManager == null){
				mChatStateManager = ChatStateManager.getInstance(mConnection);
			}
	    		if (inGroup) {
				Message state = createMessage(true, target); state.addExtension(new ChatStateExtension(isTyping ? ChatState.composing : ChatState.active)); sendPacket(state);
	    		} else if ((target != null)
				   && checkOnline(target)) {
				try { mChatStateManager.setCurrentState(isTyping ? ChatState.composing : ChatState.active, mChat); } catch (XMPPException e) { handleError(e); }
	    		}
    		}
   	}

	/**
	 * Sends the typing state for the chat without the online check used by setChatStateComposing.
	 */
	public void updateChatStateComposing(boolean isTyping, String withJid, String thread) {
	    if ((mConnection == null) || (isLoggedIn() == false)) {
		return;
	    }

	    Chat mChat = getChat(withJid, thread);
	    if (mChat != null) {
			if(mChatStateManager == null){
				mChatStateManager = ChatStateManager.getInstance(mConnection);
			}
		    try { mChatStateManager.setCurrentState(isTyping ? ChatState.composing : ChatState.active, mChat); } catch (XMPPException e) { handleError(e); }
	    }	    
	}

	/**
	 * Drops states from this account's own number-based JID and broadcasts the rest with a typing
	 * flag that is true only for composing.
	 */
	public void handleChatState(String to, String from, Jid fromJid, ChatState chatState, String threadId, boolean inGroup){
		if(!(fromJid.jid.equals(getAccountUserJid()))){
			Intent intent = new Intent("ccping.chat_state");
			intent.putExtra("target", from);
			intent.putExtra("thread", threadId);
			intent.putExtra("is_typing", chatState.equals(ChatState.composing));
			intent.putExtra("in_group", inGroup);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	}

	//Receipt

	public boolean sendMessageInvite(String to, String nickname) {
		// no invite without a user id
	    if (TextUtils.isEmpty(this.getUserId_2())) {
		Log.wtf(new StringBuilder(String.valueOf(TAG)).append(":sendMessageInvite").toString(), "UserId is NULL ! Do not send invite");
		return false;
		}
		
		// ReceiptUtils builds and sends the invite with this account's user id.
		return ReceiptUtils.sendMessageInvite(this, to, this.getUserId_2(), nickname);
    	}
	
	public boolean sendMessageStateRead(String to, String listMsgIds, String threadId) {
		return ReceiptUtils.sendAlreadyRead(this, to, listMsgIds, threadId);
	}	
	
		/**
		 * Lowers a talk's unread count without going below 0, so 5 minus 2 gives 3 and 3 minus 5
		 * gives 0, saves it and broadcasts the new count.
		 */
		public void decreaseTalkCount(int talkId, int size) {
			//Get Count
			TalkLine talk = TalkDAO.getTalkById(this, talkId);

			if (talk == null) {
				Log.wtf(TAG, "Unknown talk   " + talkId);
			} else {
				
				talk.count = talk.count > size ? (talk.count - size) : 0;
				// Save back
				TalkDAO.updateCount(this, talk);
				
				Intent intent = new Intent("ccping.talk_count_decrease");
				intent.putExtra("talk_id", talkId);
				intent.putExtra("talk_count", talk.count);
				mLocalBroadcastManager.sendBroadcast(intent);
			}
		}
        
        // Expiry
        public void broadcastMessageExpiried(long msgId, int talkId, boolean updateTalk){
        	Intent intent = new Intent("ccping.message_expired");
    		intent.putExtra("talk_id", talkId);
    		intent.putExtra("msg_id", msgId);
    		intent.putExtra("update_talk", updateTalk);
    		mLocalBroadcastManager.sendBroadcast(intent);   	
        }

        /**
         * Sends every time field that expiry end times are computed from, so the receiver can work
         * out the end time the same way saveMessage does.
         */
        public void broadcastMessageExpiring(HistoryLine line){
        	Intent intent = new Intent("ccping.message_expiring");
    		intent.putExtra("msg_id", line.id);
    		intent.putExtra("Time", line.time);
    		intent.putExtra("type_expiry", line.typeExpiry);
    		intent.putExtra("time_wait_expiry", line.timeWaitExpiry);
    		intent.putExtra("time_deliver", line.timeDeliver);
    		intent.putExtra("time_read", line.timeRead);
    		intent.putExtra("is_expiring", line.isExpiring);
    		mLocalBroadcastManager.sendBroadcast(intent);
        }
        
        public void refreshListExpiry(){
        	mExpiryHandler.refreshList();
        }
		
		public void addExpiry(HistoryLine line){			
        	mExpiryHandler.addLine(line);			
		}
		
        public void removeExpiryByTalk(int talkId){        	
    		mExpiryHandler.removeMessageByTalkId(talkId);	
        }
        
        public void removeExpiryByPacketId(String packetId){        	
    		mExpiryHandler.removeMessageByPacketId(packetId);	
        }
        
        public void processExpiry() {
			mExpiryHandler.process();
        }
        
        // WAIT ACK
    	public void addToWaitAckList(Message message, boolean isUpdateSend){ 
    		// With acks enabled the message waits in the ack list; otherwise, when the caller asks
    		// for a sent update, the ack handler marks it sent straight away.
    		if(mAckHandler != null && AckHandler.isEnabled()){
        		mAckHandler.addToWaitAck(message, isUpdateSend);   			
    		} else if (mAckHandler != null && isUpdateSend) {
    			// no acks from this server: the message is sent once the connection takes it
    			mAckHandler.updateSent(message);
    		}	        	
        }
        
    	public void removeAckList(String msgId){ 
    		if(mAckHandler != null){
        		mAckHandler.removeAck(msgId);   			
    		}	        	
        }
    	
    	public void clearAckList(){
    		if(mAckHandler != null){
        		mAckHandler.clearList();   			
    		}	        	
        }
        
        /**
         * Drops the packet without notice when there is no connected connection.
         */
        public void sendPacket(Packet message){    		
        		if(isConnectionConnected()){
        			mConnection.sendPacket(message);	
        		}
        }
        
        /**
         * Acks go through the ack handler and are skipped when it does not exist.
         */
        public void sendAckMessage(String packetId){    		
	    	if(mAckHandler != null){
    			mAckHandler.sendAckMessage(packetId);	
        	}
        }
	
        /**
         * True only with a connection object whose socket is connected; authentication and
         * readiness are not checked here.
         */
        public boolean isConnectionConnected(){
        	return ((mConnection != null) && (mConnection.isConnected()));
        }

    	// Guest Handler
        public void updateInfoGuestList(){
        	mGuestHandler.checkInfoGuestList();
        }

        // Auto Lock Secure
        public void addSecureThread(String thread, String pas, long time){
        	mAutoLockSecure.addSecureThread(thread, pas, time);
        }
        
        public void setTimeAutoLock(String thread, long time){
        	mAutoLockSecure.setTimeAutoLock(thread, time);
        }
        
        public void removeSecureThreadUnlock(String thread){
        	mAutoLockSecure.removeSecureThread(thread);
        }
        
       public void stopAutoLockSecure(){
       		mAutoLockSecure.closeProcessAutoLock();
       } 
       
       public boolean isUnlockingThread(String thread){
    	   return mAutoLockSecure.isUnlockingThread(thread);
       }
       
       public String getPassUnlockThread(String thread){
       	return mAutoLockSecure.getPassUnlockThread(thread);
       }
             
       public void setOptionUnlockThread(int option){
       	mAutoLockSecure.setOptionUnlockThread(option);
       }
       
       public boolean isTalkUnLocked(String thread){
    	   	return mAutoLockSecure.isTalkUnLocked(thread);
       }
}
