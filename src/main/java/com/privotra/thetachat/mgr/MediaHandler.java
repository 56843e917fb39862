/*
 * Drives the composer and message rendering of one chat screen. Button presses, touches and picker
 * results become sends through the chat service, and each history row is painted from a MsgInfo
 * into a prepared list of views. Outgoing text, contacts and locations are encrypted with the
 * chat's secured session when one exists, using V2 or V0 as isNewVersion says, while files go to
 * the service's upload methods. Row drawing dispatches on the message type to painters that show
 * progress, errors and download, accept or cancel buttons and attach click handlers. Voice notes
 * are recorded with MediaRecorder and played through one shared MediaPlayer whose current item is
 * remembered across redraws, and prepareChat must run before any click or send because it binds
 * the layout and text field.
 */
package com.privotra.thetachat.mgr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.AttachInfo;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.AttachDAO;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.DbProvider;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.ContactViewer;
import com.privotra.thetachat.scr.MapViewerV2;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatBox;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.scr.tab.ContactsTab;
import com.privotra.thetachat.scr.view.ChatEditText;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.AndroidUtils;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.ImageResizer;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.JsonUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.ImageAdapter;
import com.privotra.thetachat.widget.TabFragment;
import com.privotra.xmpp.Encrypted;
import com.lambdaworks.konekta.RandomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.jivesoftware.smackx.packet.ContactInfo;
import org.jivesoftware.smackx.packet.LocationInfo;

/**
 * Serves as the click listener for every composer button bound in prepareChat and as the callback
 * for mHandler, which carries the delayed SHOW_EMO and HIDE_EMO messages. One instance serves one
 * ChatBox; the talk, host activity and service are taken from it at construction.
 */
public class MediaHandler implements View.OnClickListener, Handler.Callback {
	public static final String TAG = MediaHandler.class.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult for the contact, location, photo and camera
	 * pickers and, as SAVE_CONTACT, for the contact viewer.
	 */
	public static final int PICK_CONTACT = 0;
	public static final int PICK_LOCATION = 1;
	public static final int PICK_PHOTO = 2;
	public static final int PICK_CAMERA = 3;
	public static final int SAVE_CONTACT = 4;
	/**
	 * MSG, NAME, TIME, LOADING_PROGRESS, CHECK and CONTACT_VIEW are positions in the per-row views
	 * list read by drawChat; they share numbers with the request codes above but are used in
	 * separate places, so NAME and SAVE_CONTACT both being 4 do not clash.
	 */
	public static final int MSG = 5;
	public static final int SELECT_CONTACT = 6;
	public static final int NAME = 4;
	public static final int TIME = 0;
	public static final int LOADING_PROGRESS = 1;
	public static final int BACKGROUND = 2;
	public static final int CHECK = 3;
	public static final int LOCATION_SETTING = 5;
	public static final int CONTACT_VIEW = 6;

	/**
	 * Handler message codes for the emoticon grid. Both are posted with the same EMO_SHOW_TIME
	 * delay, so a hide followed by a show from one click runs in posting order and the grid ends
	 * visible.
	 */
	private static final int SHOW_EMO = 0;
	private static final int HIDE_EMO = 1;
	/**
	 * Minimum recording length in milliseconds; onVoice uploads a note only when more than this
	 * passed between press and release.
	 */
	private static final int WAIT_BEFORE_UPLOAD = 1000;

	/**
	 * Slots in the row views list used by the attachment painters. Names with equal numbers reach
	 * the same view: PHOTO_ICON, IMAGE_VIEW and VOICE_ICON are all 7, so updateVoiceIcon and
	 * drawEncrypted's icon address one ImageView, and PHOTO_CANCEL and VOICE_DOWNLOAD are both 11.
	 */
	public static final int PHOTO_ACCEPT = 13;
	public static final int PHOTO_DOWNLOAD = 12;
	public static final int PHOTO_CANCEL = 11;
	public static final int PHOTO_STATUS = 10;
	public static final int PHOTO_PRO_BAR = 8;
	public static final int PHOTO_PRO_TXT = 9;
	public static final int PHOTO_ICON = 7;
	public static final int IMAGE_VIEW = 7;
	public static final int CONTACT_FORWARD = 11;
	public static final int FORWARD_MSG = 10;
	public static final int VOICE_ICON = 7;
	public static final int VOICE_PRO_BAR = 8;
	public static final int VOICE_PRO_TXT = 9;
	public static final int VOICE_STATUS = 10;
	public static final int VOICE_DOWNLOAD = 11;

	/**
	 * Output file chosen in onPickCamera and read again in onCamera once the camera returns, so
	 * both calls must reach this same instance.
	 */
	private String mPhotoPath;
	/**
	 * Path of the voice note being recorded, set by startRecording and uploaded by onVoice.
	 */
	private String mFilePath;

	private View recordingBackground;
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * When false in a group chat, getError reports that the user has left the conversation and
	 * every checked action is refused.
	 */
	private boolean right = true;
	/**
	 * Created on the constructing thread's looper with this object as callback; it only delays
	 * emoticon grid changes.
	 */
	private Handler mHandler = new Handler(this);

	private boolean emoShow = false;

	private static final int EMO_SHOW_TIME = 200;

	private ServerService mService;
	private ViewGroup mLayout;
	private Activity mCtx;
	private TalkLine mTalk;
	private ChatEditText txtMsg;
	private ChatBox mChat;
	/**
	 * Offline mode flag: getError turns it into you_are_in_offline_mode, and download buttons
	 * alert instead of downloading.
	 */
	private boolean readOnly;
	/**
	 * Guard against double sends, set while an AsyncTask send runs and cleared in its
	 * onPostExecute, so onSend ignores taps in between.
	 */
	private boolean clicking;
	/**
	 * Start time of the current recording, compared with the stop time in onVoice.
	 */
	private long beginVoice;
	/**
	 * True while the composer shows the hold-to-talk button in place of the text field; only
	 * onPickVoice flips it.
	 */
	private boolean voicing;
	/**
	 * Voice attachment that last started playback and the row views it was drawn into. Redraws
	 * compare against curItem to keep a playing row's icon and position, and a later tap stops it
	 * through curViews.
	 */
	private AttachInfo curItem;
	private List<View> curViews;
	/**
	 * Copy of the editor's edit mode taken at the start of each drawChat; while true the painters
	 * make icons and buttons unclickable instead of attaching handlers.
	 */
	private boolean isEditScreen;
	/**
	 * True while the media box is open; toggleMediaBox flips it and hideMediaBox clears it.
	 */
	private boolean mToggle;

	/**
	 * Leaves context, talk and service null; init cannot fill the service in on its own because it
	 * reads mCtx, which only the ChatBox constructor sets.
	 */
	public MediaHandler() {
	}

	/**
	 * Captures the talk, the hosting activity and its service from the chat; the activity must
	 * implement ITabHost or the cast throws.
	 */
	public MediaHandler(ChatBox chat) {
		this.mChat = chat;
		this.mTalk = chat.mTalk;
		this.mCtx = chat.getActivity();
		this.mService = ((ITabHost) mCtx).getService();
	}

	public void setRight(boolean right) {
		this.right = right;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Opens the system content picker for images after telling the service not to allow a
	 * disconnect while the picker is in front; the result returns under PICK_PHOTO.
	 */
	public void onPickPhoto() {
		if (checkStatus(false, true)) {
			if (mService != null)
				mService.allowDisconnect(false);

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");

			// Devices whose model name matches this prefix get an extra pointing their gallery at
			// all photos; other devices receive the plain intent.
			if (Build.MODEL.startsWith("HTC")) {
				intent.putExtra("folderType", "com.htc.HTCAlbum.ALL_PHOTOS");
			}

			mChat.startActivityForResult(intent, PICK_PHOTO);
		}
	}

	/**
	 * Resolves the picked image's URI to a file path and lets the user choose the upload channel,
	 * passing attachment type 6, the type drawChat paints with drawPhotos.
	 */
	public void onPhoto(Intent i) {
		if (checkStatus(false, true)) {
			Uri imgUri = i.getData();
			String filePath = AndroidUtils.getPath(mCtx, imgUri);
			askTransferOptions(imgUri, filePath, 6);

			if (mChat != null) {
				mChat.notifyScrollView(false);
			}
		}
	}

	/**
	 * Launches the camera with EXTRA_OUTPUT pointing at a fresh .png path for attachment type 6,
	 * stored in mPhotoPath for onCamera. When no activity handles ACTION_IMAGE_CAPTURE it logs and
	 * returns before changing anything.
	 */
	public void onPickCamera() {
		if (checkStatus(false, true)) {
			boolean takePhoto = Utilities.isIntentAvailable(mCtx, MediaStore.ACTION_IMAGE_CAPTURE);
			if (!takePhoto) {
				Log.e(TAG, "don't have camera for image capture");
				return;
			}

			if (mService != null) {
				mService.allowDisconnect(false);
			}

			mPhotoPath = AndroidUtils.nextPath(mCtx, 6) + ".png";
			Uri imageUri = Uri.fromFile(new File(mPhotoPath));

			Log.e(TAG, "Start ACTION IMAGE CAPTURE");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			mChat.startActivityForResult(intent, PICK_CAMERA);
		}

	}

	/**
	 * Sends the composer text. It must pass the status check for media type 0 (offline mode
	 * allowed when the service supports it), the reveal prompt and the clicking guard, then
	 * encrypts if the chat is secured and sends off the UI thread.
	 */
	public void onSend() {
		if (!checkStatus(false, false, 0))
			return;
		if (!askReveal()) {
			Log.e(TAG, "ask Reveal");
			return;
		}
		if (clicking) {
			Log.e(TAG, "Clicking");
			return;
		}

		final String msgBody = txtMsg.getText().toString();
		String newBody = msgBody;
		final SecuredChat.SecuredV2Info securedInfo;
		if (StrUtils.isEmpty(msgBody)) {
			Log.e(TAG, "msgBody is empty");
			return;
		}

		// A new-version session yields a SecuredV2Info holding the ciphertext, which is also
		// passed to sendText; the V0 scheme yields only ciphertext and leaves securedInfo null.
		// Without a secured chat the typed text is sent as is.
		if (mChat.mSecuredChat != null) {
			if (mChat.mSecuredChat.isNewVersion()) {
				securedInfo = mChat.mSecuredChat.encryptV2(msgBody);
				newBody = securedInfo.getEncryptedText();
			} else {
				securedInfo = null;
				newBody = mChat.mSecuredChat.encryptV0(msgBody);
			}
		} else {
			securedInfo = null;
		}

		// If nothing is left to send after encryption, the message is dropped with a log line and
		// clicking is never set.
		if (StrUtils.isNotEmpty(newBody)) {
			clicking = true;
			final String s = newBody;
			new AsyncTask<Object, Object, HistoryLine>() {
				@Override
				protected HistoryLine doInBackground(Object... params) {
					// Runs on a background thread: the composing state is cleared before sending,
					// and sendText returns the stored history line or null.
					mService.setChatStateComposing(false, mTalk.groupChat(), mTalk.target, mTalk.thread);
					HistoryLine line = mService.sendText(mTalk, s, securedInfo);
					return line;
				}

				@Override
				protected void onPostExecute(HistoryLine line) {
					// Only a successful send clears the field and broadcasts the line, so on
					// failure the typed text stays for another try; clicking is reset either way.
					if (line != null) {
						txtMsg.setText(null);
						mService.broadcast(line, false);
					}
					clicking = false;
				}
			}.execute();
		} else {
			Log.e(TAG, "New body is NULL");
		}
	}

	/**
	 * Handles the camera result using mPhotoPath. An online, unencrypted single chat gets the
	 * upload-choice dialog; any group, offline peer or encrypted talk uploads straight through
	 * upFileCCPingServer, or its SecureV2 variant for a new-version secured chat.
	 */
	public void onCamera() {

		if (!checkStatus(false, true))
			return;

		Uri imgUri = Uri.fromFile(new File(mPhotoPath));
		String filePath = AndroidUtils.getPath(mCtx, imgUri);

		boolean userOnline = mService.checkOnline(mTalk.target);
		if (mTalk.singleChat() && userOnline && !mTalk.isEncrypted()) {
			askTransferOptions(imgUri, filePath, 6);
		} else {
			if (mChat.mSecuredChat != null) {
				Toast.makeText(mCtx, R.string.file_content_will_not_be_encrypted, Toast.LENGTH_SHORT).show();
			}
			if (mChat != null && mChat.mSecuredChat != null && mChat.mSecuredChat.isNewVersion()) {
				mService.upFileCCPingServerSecureV2(mCtx, mTalk, mChat.mSecuredChat, filePath, 6);
			} else {
				mService.upFileCCPingServer(mCtx, mTalk, mChat.mSecuredChat, filePath, 6);
			}
		}
		if (mChat != null) {
			mChat.notifyScrollView(false);
		}
	}

	/**
	 * Two-flag check used by the photo and camera paths: unmounted storage and offline mode both
	 * show a blocking alert, any other error a short toast, and only a zero error returns true.
	 */
	public boolean checkStatus(boolean checkUser, boolean checkMedia) {
		int errResId = getError(checkUser, checkMedia);
		Log.i(TAG, "checkStatus(2) " + errResId);
		if (errResId == R.string.media_not_mounted || errResId == R.string.you_are_in_offline_mode) {
			UIUtils.alert(mCtx, errResId);
		} else if (errResId > 0) {
			Toast.makeText(mCtx, errResId, Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Like the two-flag form, but offline mode is accepted when the service supports the given
	 * media type; e.g. onPickContact passes 7 and onLocation 8, so sending those offline depends
	 * on offlineSupported.
	 */
	public boolean checkStatus(boolean checkUser, boolean checkMedia, int mediaType) {
		int errResId = getError(checkUser, checkMedia);

		Log.i(TAG, "checkStatus(3) " + errResId);
		if (errResId == R.string.media_not_mounted) {
			UIUtils.alert(mCtx, errResId);
			return false;
		} else if (errResId == R.string.you_are_in_offline_mode) {
			if (mService.offlineSupported(mediaType))
				return true;

			UIUtils.alert(mCtx, errResId);
			return false;
		} else if (errResId > 0) {
			Toast.makeText(mCtx, errResId, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Returns a string resource id for the first blocking condition, or 0 when the action may go
	 * on. The order sets precedence: a deleted or blocked single chat, then having left a group,
	 * missing storage (only with checkMedia), offline mode, and last an offline peer (only with
	 * checkUser).
	 */
	public int getError(boolean checkUser, boolean checkMedia) {
		JidUtils.Jid jid;
		if (mTalk.singleChat()) {
			// status 1: the secured talk has been deleted
			if ((mTalk.securedTalk != null) && (mTalk.securedTalk.status == 1))
				return R.string.the_secure_chat_is_deleted_you_can_not_send_message_anymore;
			jid = JidUtils.parse(mTalk.target);
			if (mService.isBlocked(jid.bareJid))
				return R.string.the_conversation_is_blocked;
		}
		// right is cleared through setRight(false); combined with a group chat it blocks every
		// checked action.
		if (!right && mTalk.groupChat())
			return R.string.you_has_exited_this_conversation;
		if (checkMedia && !mService.isSDMounted())
			return R.string.media_not_mounted;
		if (readOnly)
			return R.string.you_are_in_offline_mode;
		if (checkUser && !mService.checkOnline(mTalk.target))
			return R.string.your_friend_is_offline;
		return 0;
	}

	public void hideEmoticon() {
		mHandler.sendEmptyMessageDelayed(HIDE_EMO, EMO_SHOW_TIME);
	}

	/**
	 * Leaves voice mode first so the text field is visible again, then shows the grid after the
	 * delay through handleMessage.
	 */
	public void onPickEmoticon() {
		if (voicing) {
			onPickVoice();
		}
		mHandler.sendEmptyMessageDelayed(SHOW_EMO, EMO_SHOW_TIME);
	}

	public void onPickContact() {
		if (checkStatus(false, false, 7)) {
			if (mService != null)
				mService.allowDisconnect(false);
			Intent intent = new Intent(mCtx, ContactChooser.class);
			mChat.startActivityForResult(intent, PICK_CONTACT);
		}
	}

	/**
	 * Sends the contact chosen in ContactChooser, identified by the p_id extra (0 when absent). A
	 * new-version secured chat packs and encrypts it as a type 15 message; otherwise the service
	 * sends it plainly and the row is added as type 7.
	 */
	public void onContact(Intent i) {
		if (checkStatus(false, false, 7)) {
			if (mChat != null && mChat.mSecuredChat != null && mChat.mSecuredChat.isNewVersion()) {
				// use secure v2
				final int personId = i.getIntExtra("p_id", 0);
				sendEncryptedContact(personId);
			} else {
				final int personId = i.getIntExtra("p_id", 0);
				new AsyncTask<Object, Object, HistoryLine>() {
					@Override
					protected HistoryLine doInBackground(Object... params) {
						// Both calls run on the background thread; the talk's last-message summary
						// is refreshed even when line is null.
						HistoryLine line = mService.contactTo(mTalk.target, personId, mTalk.thread, mTalk.groupChat(), mTalk.typeExpiry);
						mService.updateLastMessageOfTalk(mTalk);
						return line;
					}

					@Override
					protected void onPostExecute(HistoryLine line) {
						if (line != null) {
							// Builds the outgoing row locally so it shows without reloading
							// history; type 7 routes it to drawContact when drawn.
							MsgInfo msgInfo = MsgInfo.msgOut(line.message, line.time, line.packetState);
							msgInfo.type = 7;
							msgInfo.extra = line.extra;
							msgInfo.pid = line.packetId;

							mChat.addLine(msgInfo.withId(line.id));
							mChat.notifyScrollView(false);
						} else {
							Log.e(TAG, "line is null");
						}
						clicking = false;
					}
				}.execute();
			}

		}
	}

	/**
	 * Shows a two-item dialog: item 0 uploads with upFile and item 1 with upFileCCPingServer, each
	 * switching to its SecureV2 variant for a new-version secured chat. Whenever a secured chat
	 * exists a toast warns that the file content itself is not encrypted.
	 */
	public void askTransferOptions(final Uri uri, final String filePath, final int attachType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.file_options);
		builder.setItems(new String[]{"via Dropbox", "via ccPing"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					if (mChat.mSecuredChat != null) {
						Toast.makeText(mCtx, R.string.file_content_will_not_be_encrypted, Toast.LENGTH_SHORT).show();
						if (mChat.mSecuredChat.isNewVersion()) {
							mService.upFileSecureV2(mCtx, mTalk, mChat.mSecuredChat, filePath, attachType);
							return;
						}
					}
					mService.upFile(mCtx, mTalk, mChat.mSecuredChat, filePath, attachType);
					break;
				case 1:
					if (mChat.mSecuredChat != null) {
						Toast.makeText(mCtx, R.string.file_content_will_not_be_encrypted, Toast.LENGTH_SHORT).show();
						if (mChat.mSecuredChat.isNewVersion()) {
							mService.upFileCCPingServerSecureV2(mCtx, mTalk, mChat.mSecuredChat, filePath, attachType);
							return;
						}
					}
					mService.upFileCCPingServer(mCtx, mTalk, mChat.mSecuredChat, filePath, attachType);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Same routing as the dialog's second item, without asking.
	 */
	public void askTransferOptionsOffline(final Uri uri, final String filePath, final int attachType) {
		if (mChat.mSecuredChat != null) {
			Toast.makeText(mCtx, R.string.file_content_will_not_be_encrypted, Toast.LENGTH_SHORT).show();
			if (mChat.mSecuredChat.isNewVersion()) {
				mService.upFileCCPingServerSecureV2(mCtx, mTalk, mChat.mSecuredChat, filePath, attachType);
				return;
			}
		}
		mService.upFileCCPingServer(mCtx, mTalk, mChat.mSecuredChat, filePath, attachType);
	}

	/**
	 * Same routing as the dialog's first item, without asking.
	 */
	public void uploadFileViaDropbox(final String filePath, final int attachType) {
		if (mChat.mSecuredChat != null) {
			Toast.makeText(mCtx, R.string.file_content_will_not_be_encrypted, Toast.LENGTH_SHORT).show();
			if (mChat.mSecuredChat.isNewVersion()) {
				mService.upFileSecureV2(mCtx, mTalk, mChat.mSecuredChat, filePath, attachType);
				return;
			}
		}
		mService.upFile(mCtx, mTalk, mChat.mSecuredChat, filePath, attachType);
	}

	/**
	 * Toggles the composer between typing and hold-to-talk. Every visibility is computed from the
	 * old voicing value and the flag flips last; e.g. from false the text field and send button go
	 * GONE, the hold button becomes VISIBLE, the voice button takes the text-toggle colour and
	 * voicing becomes true.
	 */
	public void onPickVoice() {
		mLayout.findViewById(R.id.txt_msg).setVisibility(voicing ? View.VISIBLE : View.GONE);
		mLayout.findViewById(R.id.btn_send).setVisibility(voicing ? View.VISIBLE : View.GONE);
		Button holdBtn = ((Button) mLayout.findViewById(R.id.btn_hold_to_talk));
		int voiceId = (voicing ? R.color.bg_button_audio_toogle : R.color.bg_button_text_toogle);
		holdBtn.setVisibility(voicing ? View.GONE : View.VISIBLE);
		mLayout.findViewById(R.id.btn_voice).setBackgroundResource(voiceId);
		voicing = !voicing;
	}

	/**
	 * Called when the hold button is released outside the discard area. The note is uploaded as
	 * type 5 only if a recorder was stopped successfully and the press lasted over
	 * WAIT_BEFORE_UPLOAD; e.g. an 800 ms hold is stopped but not sent.
	 */
	public void onVoice() {
		if (stopRecording()) {
			long endVoice = DateUtils.nowTime();
			if (endVoice - beginVoice > WAIT_BEFORE_UPLOAD) {
				if (mChat.mSecuredChat != null) {
					Toast.makeText(mCtx, R.string.file_content_will_not_be_encrypted, Toast.LENGTH_SHORT).show();
				}
				if (mChat != null && mChat.mSecuredChat != null && mChat.mSecuredChat.isNewVersion()) {
					mService.upFileCCPingServerSecureV2(mCtx, mTalk, mChat.mSecuredChat, mFilePath, 5);
				} else {
					mService.upFileCCPingServer(mCtx, mTalk, mChat.mSecuredChat, mFilePath, 5);
				}
				if (mChat != null) {
					mChat.notifyScrollView(false);
				}
			}
		}
	}

	/**
	 * Refreshes the service and talk from a chat box, reading the host through mCtx.
	 */
	public void init(ChatBox chatBox) {
		this.mService = ((ITabHost) mCtx).getService();
		this.mTalk = chatBox.mTalk;
	}

	/**
	 * Binds this handler to the inflated composer layout. It must run before onSend, onClick or
	 * the voice and emoticon toggles, since they read txtMsg and mLayout set here.
	 */
	public void prepareChat(ViewGroup layout, ChatScr.MsgList msgListView) {
		this.mLayout = layout;

		txtMsg = (ChatEditText) mLayout.findViewById(R.id.txt_msg);
		txtMsg.setHost(mChat, mService, mLayout.findViewById(R.id.emoti_box), msgListView);
		txtMsg.enableIcons();
		// The keyboard's Done action sends like the send button, without hiding the media box.
		txtMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSend();
                    handled = true;
                }
                return handled;
            }
        });

		// The media box starts closed, matching mToggle's initial false.
		mLayout.findViewById(R.id.media_box).setVisibility(View.GONE);

		mLayout.findViewById(R.id.btn_media).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_emoticon).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_contact).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_location).setOnClickListener(this);

		mLayout.findViewById(R.id.btn_send).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_voice).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_photo).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_camera).setOnClickListener(this);

		// The recording overlay starts hidden and is shown only while the hold button is pressed;
		// its touch listener returns false so it does not consume touches.
		recordingBackground = mLayout.findViewById(R.id.recording_box);

		recordingBackground.setVisibility(View.GONE);
		recordingBackground.setClickable(false);
		recordingBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		final Button holdBtn = ((Button) mLayout.findViewById(R.id.btn_hold_to_talk));
		final View recordingBox = mLayout.findViewById(R.id.recording_box_inner);

		// Press-and-hold recording. Returning false lets the Button's own touch handling run, and
		// since a clickable Button takes the DOWN event, the matching UP or CANCEL still reaches
		// this listener.
		holdBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
				// Swiping on the host is turned off while the finger is down so the gesture stays
				// on this button.
				case MotionEvent.ACTION_DOWN:
					((ITabHost) mCtx).disableSwiping(true);
					startRecording();
					holdBtn.setText(R.string.release_to_send);
					recordingBackground.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
					((ITabHost) mCtx).disableSwiping(false);
					// Releasing over recording_box_inner discards the note by stopping without
					// upload; releasing anywhere else stops and sends it through onVoice.
					if (UIUtils.isPointInsideView(ev.getRawX(), ev.getRawY(), recordingBox)) {
						stopRecording();
					} else {
						onVoice();
					}
					recordingBackground.setVisibility(View.GONE);
					holdBtn.setText(R.string.hold_to_talk);
					break;
				// A cancelled gesture always discards the recording.
				case MotionEvent.ACTION_CANCEL:
					stopRecording();
					holdBtn.setText(R.string.hold_to_talk);
					recordingBackground.setVisibility(View.GONE);
					((ITabHost) mCtx).disableSwiping(false);
					break;
				}
				return false;
			}
		});

		// Tapping a cell inserts the adapter item's text form into the composer through
		// UIUtils.addSmiledText.
		final GridView gridview = (GridView) mLayout.findViewById(R.id.emoti_box);
		final ImageAdapter emo = new ImageAdapter(mCtx);
		gridview.setAdapter(emo);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position >= 0)
					UIUtils.addSmiledText(mCtx, txtMsg, emo.getItem(position).toString());
			}
		});
	}

	/**
	 * Formats milliseconds as minutes:seconds with two-digit seconds, dropping fractions; e.g.
	 * 65,900 ms gives 65 s, printed as 1:05, and 600,000 ms gives 10:00.
	 */
	private static String toDuration(long duration) {
		int secs = (int) (duration / 1000);

		int mins = secs / 60;
		secs %= 60;

		return mins + (secs < 10 ? ":0" : ":") + secs;
	}

	/**
	 * Playing wins over error, so an item flagged as both shows the playing icon; otherwise the
	 * plain voice icon.
	 */
	private static void updateVoiceIcon(List<View> views, AttachInfo attach) {
		ImageView anchor = (ImageView) views.get(VOICE_ICON);

		if (attach.isPlaying) {
			anchor.setImageResource(R.drawable.ic_voice_playing);
		} else if (attach.error) {
			anchor.setImageResource(R.drawable.ic_voice_error);
		} else {
			anchor.setImageResource(R.drawable.ic_voice);
		}
	}

	/**
	 * Maps a sent message's state to its tick icon: 1, 2, 5 and 7 each have a drawable, and any
	 * other state returns 0, which drawChat treats as pending and shows the loading spinner.
	 */
	int deliverResId(int msgState, boolean carbon) {
		int resId = 0;
		switch (msgState) {
		case 1:
			resId = R.drawable.ic_msg_sent;
			break;
		case 2:
			resId = R.drawable.ic_msg_delivered;
			break;
		case 5:
			resId = R.drawable.ic_msg_fail;
			break;
		case 7:
			resId = R.drawable.ic_msg_already_read;
			break;
		}

		return resId;
	}

	/**
	 * Paints one history row into views. Edit mode and special rows (cleared, time break, typing
	 * indicator) are settled first, then the sender name, delivery icon and time or expiry
	 * countdown, then the body by type: 7 contact, 8 location, 5 voice, 6 photo, 15 encrypted
	 * payload, 10 other file, and the rest as text or a fixed notice.
	 */
	@SuppressLint("ResourceAsColor")
	public void drawChat(final TabFragment screen, final TalkLine talk, final List<View> views, final MsgInfo info, ChatEditor mEditor, final LocalBroadcastManager mLocalBroadcastManager) {
		isEditScreen = mEditor.editMode;
		// Outside edit mode the selection mark is dropped, so a row starts unchecked next time
		// edit mode opens; time-break and typing rows have no checkbox to show.
		if (!mEditor.editMode) {
			info.checked = false;
		} else if (!info.isTimeBreak() && !info.isTypingLine()) {
			CheckBox btnCheck = (CheckBox) views.get(CHECK);
			btnCheck.setVisibility(isEditScreen ? View.VISIBLE : View.GONE);
		}
		// Cleared rows get only the checkbox handling above.
		if (info.isAlreadyClear())
			return;

		TextView tvTime = (TextView) views.get(TIME);

		// A time-break row shows just the date, in white.
		if (info.isTimeBreak()) {
			tvTime.setText(DateUtils.toDate(mCtx, info.getTime()));
			tvTime.setTextColor(Color.WHITE);
			return;
		}

		// The typing indicator is visible only when content may be revealed and a body is set; a
		// positive iconDevice is drawn to its left.
		if (info.isTypingLine()) {
			tvTime.setVisibility(shouldReveal() ? View.VISIBLE : View.GONE);
			if (info.msgBody != null) {
				tvTime.setText(info.msgBody);
				tvTime.setCompoundDrawablesWithIntrinsicBounds(info.iconDevice > 0 ? info.iconDevice : 0, 0, 0, 0);
			} else {
				tvTime.setVisibility(View.GONE);
			}
			return;
		}
		TextView tvName = (TextView) views.get(NAME);

		// In groups, incoming rows show the sender's short name, resolved from bareJid plus '/'
		// plus contactNo; any lookup failure is swallowed and leaves the name view as it was.
		if (talk.groupChat() && !info.isSendOut()) {
			tvName.setVisibility(View.VISIBLE);
			try {
				JidUtils.Jid jid = JidUtils.parse(info.bareJid + '/' + info.contactNo);
				Contact contact = ContactUtils.findOrSetGuest(mCtx, jid);
				tvName.setText(contact.getShortName());
			} catch (Exception ignored) {
			}
		} else {
			tvName.setVisibility(View.GONE);
		}

		ProgressBar loadingBar = (ProgressBar) views.get(LOADING_PROGRESS);
		loadingBar.setVisibility(View.GONE);

		// Outgoing rows: a known state draws its tick icon at 24 by 24 on the time view, except
		// for attachments, whose progress views show status instead.
		if (info.isSendOut()) {
			int resId = deliverResId(info.msgState, info.carbon);
			if (resId > 0) {
				Drawable icon = mCtx.getResources().getDrawable(resId);
				if (icon != null)
					icon.setBounds(0, 0, 24, 24);
				if (!DbProvider.History.Type.isAttach(info.type)) {
					tvTime.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				}
			} else {
				// No tick yet: text rows show the spinner, attachments only while their state is 0
				// or 1.
				tvTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

				if (DbProvider.History.Type.isAttach(info.type)) {
					if (info.state == 0 || info.state == 1) {
						loadingBar.setVisibility(View.VISIBLE);
					} else {
						loadingBar.setVisibility(View.GONE);
					}
				} else {
					loadingBar.setVisibility(View.VISIBLE);
				}
			}

		}

		// Expiring rows show seconds left instead of the time. The countdown starts at send time
		// for 's' (unless state is 5 or 6), delivery for 'd' (states 2, 7) and reading for 'r'
		// (state 7); e.g. 's' with timeWaitExpiry '30' drawn 12 s after sending shows 18.
		// timeWaitExpiry must parse as a long; if the state test fails countTime keeps its earlier
		// value, and a non-positive count shows the time.
		if (info.isExpiring && info.typeExpiry != null && info.timeWaitExpiry != null) {
			if (info.typeExpiry.equals("s")) {
				if ((info.msgState != 5 && info.msgState != 6)) {
					info.countTime = (int) (Long.valueOf(info.timeWaitExpiry) - ((DateUtils.nowTime() - info.time) / 1000));
				}
			}
			if (info.typeExpiry.equals("d")) {
				if (info.msgState == 2 || info.msgState == 7) {
					info.countTime = (int) (Long.valueOf(info.timeWaitExpiry) - ((DateUtils.nowTime() - info.timeDeliver) / 1000));
				}
			}
			if (info.typeExpiry.equals("r")) {
				if (info.msgState == 7) {
					info.countTime = (int) (Long.valueOf(info.timeWaitExpiry) - ((DateUtils.nowTime() - info.timeRead) / 1000));
				}
			}
			if (info.countTime > 0) {
				tvTime.setText(String.valueOf(info.countTime));
			} else {
				tvTime.setText(DateUtils.toTime(mCtx, info.getTime()));
			}
		} else {
			tvTime.setText(DateUtils.toTime(mCtx, info.getTime()));
		}

		// The contact button switches to the contacts tab and broadcasts a view-contact intent
		// with a JID: the peer's in a single chat, else the sender built from bareJid and
		// contactNo. It is made unclickable in edit mode and for admin talks.
		Button btnContact = (Button) views.get(CONTACT_VIEW);
		if (btnContact != null) {
			if (!isEditScreen && !mTalk.isAdmin) {
				btnContact.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!askReveal())
							return;

						((ITabHost) mCtx).changeTab(ContactsTab.TAG);
						if (talk.singleChat()) {
							mLocalBroadcastManager.sendBroadcast(new Intent("ccping.view_contact_info").putExtra("JID", talk.contact.getJid()));
						} else {
							JidUtils.Jid jid = (JidUtils.parse(info.bareJid + '/' + info.contactNo));
							mLocalBroadcastManager.sendBroadcast(new Intent("ccping.view_contact_info").putExtra("JID", jid.jid));
						}
					}
				});
			} else {
				btnContact.setClickable(false);
			}
		}

		TextView tvMsg = (TextView) views.get(MSG);

		if (info.type == 7) {
			drawContact(views, info);
		} else if (info.type == 8) {
			drawLocation(views, info);
		} else if (info.type == 5) {
			drawVoice(views, info);
		} else if (info.type == 6) {
			drawPhotos(views, info);
		} else if (info.type == 15) {
			drawEncrypted(views, info, talk);
		} else if (info.type == 10) {
			drawOthers(views, info);
		} else {
			int txtId;

			switch (info.type) {
			// Join and leave notices: an incoming one whose contactNo contains this device's own
			// number is worded for the user, other incoming ones for another member, and own sends
			// always for the user.
			case 1:
				if (!info.sendOut) {
					String number = Prefs.getNumber(mCtx);
					if (info.contactNo.contains(number)) {
						tvMsg.setText(R.string.you_have_joined_room);
					} else {
						tvMsg.setText(R.string.has_joined);
					}
				} else {
					tvMsg.setText(R.string.you_have_joined_room);
				}
				break;
			case 2:
				if (!info.sendOut) {
					String number = Prefs.getNumber(mCtx);
					if (info.contactNo.contains(number)) {
						tvMsg.setText(R.string.you_have_left_room);
					} else {
						tvMsg.setText(R.string.has_left);
					}
				} else {
					tvMsg.setText(R.string.you_have_left_room);
				}
				break;
			case 9:
				if (!info.sendOut)
					tvMsg.setText(mCtx.getString(R.string.newly_joined));
				break;

			// Types 11 and 14 show a fixed deleted or expired icon in the VOICE_ICON slot and make
			// it unclickable.
			case 11:
				loadingBar.setVisibility(View.GONE);
				tvTime.setText(DateUtils.toTime(mCtx, info.getTime()));
				ImageView imageView = (ImageView) views.get(VOICE_ICON);
				imageView.setClickable(false);
				imageView.setImageResource(R.drawable.ic_msg_delete_everywhere);
				break;
			case 14:
				tvTime.setText(DateUtils.toTime(mCtx, info.getTime()));
				imageView = (ImageView) views.get(VOICE_ICON);
				imageView.setClickable(false);
				imageView.setImageResource(R.drawable.ic_msg_expired);
				break;

			// Remaining types use a fixed string from UIUtils.chatTextId when one exists.
			// Otherwise a threaded talk with a secured chat decrypts the body on every draw, V2
			// with the row's IV and HMAC or V0, showing message_error on any exception; plain
			// bodies are turned into smiley text once and cached in extraObj for later redraws.
			default:
				txtId = UIUtils.chatTextId(info.type, info.sendOut);
				if (txtId > 0) {
					tvMsg.setText(txtId);
				} else {
					String msgBody = info.getMsgBody();
					boolean canDecrypted = false;
					if (talk.thread != null && mChat.mSecuredChat != null) {
						try {
							if (mChat.mSecuredChat.isNewVersion()) {
								msgBody = mChat.mSecuredChat.decryptV2(msgBody, info.getIV(), info.getHMAC());
							} else {
								msgBody = mChat.mSecuredChat.decryptV0(msgBody);
							}
						} catch (Exception ignored) {
							msgBody = mCtx.getString(R.string.message_error);
						}
						tvMsg.setText(UIUtils.getSmiledText(mCtx, msgBody));
						canDecrypted = true;
					}
					if (!canDecrypted) {
						if (info.extraObj == null) {
							tvMsg.setText(UIUtils.getSmiledText(mCtx, info.msgBody));
							info.extraObj = tvMsg.getText();
						}
						tvMsg.setText((CharSequence) info.extraObj);
					}
				}
			}
		}
	}

	/**
	 * Paints a type 15 row, whose extra holds an encrypted payload that
	 * Encrypted.parseDecryptedText turns into an inner history type and extra string. These go
	 * into typeTemp and extraTemp and are drawn like plain contact (7), location (8), photo (6),
	 * voice (5) and other-file (10) rows, with downloads going through downFileSecureV2 and the
	 * parsed AttachInfo.
	 */
	private void drawEncrypted(final List<View> views, final MsgInfo info, final TalkLine talk) {
		ImageView imageView = (ImageView) views.get(PHOTO_ICON);
		imageView.setClickable(false);
		imageView.setImageDrawable(null);
		imageView.destroyDrawingCache();

		// Every button and status view is reset to hidden first so a reused row shows nothing from
		// its previous message.
		Button btnCancel = (Button) views.get(PHOTO_CANCEL);
		Button btnAccept = (Button) views.get(PHOTO_ACCEPT);
		Button btnDownload = (Button) views.get(PHOTO_DOWNLOAD);
		if (btnCancel != null) {
			btnCancel.setVisibility(View.GONE);
			btnCancel.setClickable(false);
		}
		if (btnAccept != null) {
			btnAccept.setVisibility(View.GONE);
			btnDownload.setClickable(false);
		}
		if (btnDownload != null) {
			btnDownload.setVisibility(View.GONE);
			btnDownload.setClickable(false);
		}
		final TextView progTxt = (TextView) views.get(PHOTO_PRO_TXT);
		ProgressBar progBar = (ProgressBar) views.get(PHOTO_PRO_BAR);
		final TextView imageStatus = (TextView) views.get(PHOTO_STATUS);

		imageStatus.setTextColor(Color.BLACK);
		imageStatus.setVisibility(View.GONE);
		progBar.setVisibility(View.GONE);
		progTxt.setVisibility(View.GONE);

		String encryptedText = "";
		if (talk.thread != null && mChat.mSecuredChat != null) {
			// While content is hidden, progTxt shows a short string: an empty extra is filled once
			// with the first 17 characters of base64-encoded random IV bytes, so redraws show the
			// same characters, and an extra over 20 characters is cut to its first 17.
			if (!mChat.mSecuredChat.clearText) {
				progTxt.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(info.extra)) {
					info.extra = Base64.encodeToString(RandomUtils.generateIVBytes(), Base64.NO_WRAP).substring(0, 17);
				}
				progTxt.setText((info.extra.length() > 20) ? info.extra.substring(0, 17) : info.extra);
				progTxt.setTextSize(16);
				return;
			}
			// Revealed content can only be decrypted with the V2 scheme; a V0 session or a failed
			// decryption shows message_error.
			if (!mChat.mSecuredChat.isNewVersion()) {
				setMessageError(progTxt);
				return;
			}
			try {
				encryptedText = mChat.mSecuredChat.decryptV2(info.extra, info.getIV(), info.getHMAC());
			} catch (Exception e) {
				setMessageError(progTxt);
				return;
			}
		}
		// A payload that does not parse shows message_error and draws nothing else.
		Encrypted.EncryptedInfo eInfo = Encrypted.parseDecryptedText(encryptedText);
		if (eInfo == null) {
			setMessageError(progTxt);
			return;
		}
		info.typeTemp = eInfo.getHistoryType();
		info.extraTemp = eInfo.getStringExtra();

		// Inner contact: the icon opens ContactViewer with the decrypted contact data, offering to
		// save only for received messages.
		if (info.typeTemp == 7) {
			setImageIcon(imageView, R.drawable.ic_contacts);
			if (isEditScreen) {
				imageView.setClickable(false);
			} else {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!askReveal())
							return;

						if (mService != null && mCtx != null) {
							mService.allowDisconnect(false);
							Intent intent = new Intent(mCtx, ContactViewer.class);
							intent.putExtra("data", info.extraTemp);
							intent.putExtra("save_en", !info.sendOut);
							mCtx.startActivityForResult(intent, SAVE_CONTACT);
						}
					}
				});
			}
		} else if (info.typeTemp == 8) {
			// Inner location: the icon opens MapViewerV2 with the decrypted location and updating
			// disabled.
			setImageIcon(imageView, R.drawable.ic_map);
			if (isEditScreen) {
				imageView.setClickable(false);
			} else {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!askReveal())
							return;

						if (mService != null) {
							mService.allowDisconnect(false);
						}
						Intent intent = new Intent(mCtx, MapViewerV2.class);
						intent.putExtra("data", info.extraTemp);
						intent.putExtra("upt_en", false);

						mCtx.startActivity(intent);
					}
				});
			}
		} else {
			// Attachments clear the time view's tick icon and parse the inner extra into one
			// AttachInfo shared by every handler below.
			TextView tvTime = (TextView) views.get(TIME);
			tvTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			final AttachInfo attach = JsonUtils.parseAttach(info.extraTemp);
			if (info.typeTemp == 6) {
				// Photo states 2 and 3 show a red aborted label; state 4 shows an error with a
				// retry download button.
				if (info.state == 3 || info.state == 2) {
					imageView.setImageResource(R.drawable.ic_image_error);

					imageStatus.setVisibility(View.VISIBLE);
					imageStatus.setTextColor(Color.RED);
					imageStatus.setText(R.string.aborted);
				} else if (info.state == 4) {
					imageView.setImageResource(R.drawable.ic_image_error);
					progBar.setVisibility(View.VISIBLE);
					progBar.setProgress(0);
					progTxt.setVisibility(View.VISIBLE);
					progTxt.setText(R.string.error_try_again);
					btnDownload.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnDownload.setClickable(false);
					} else {
						btnDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (readOnly) {
									UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
									return;
								}
								btnDownload.setClickable(false);
								if (!askReveal())
									return;

								mService.downFileSecureV2(mTalk.id, info.id, attach);
							}
						});
					}
				} else if (info.state == 1) {
					// State 1 shows progress as a whole percent; e.g. a progress of 0.457 becomes
					// 45 %.
					int percent = (int) (info.progress * 100.0);
					imageView.setImageResource(R.drawable.ic_image);
					progBar.setVisibility(View.VISIBLE);
					progTxt.setVisibility(View.VISIBLE);
					progBar.setProgress(percent);
					progTxt.setText(percent + " %");
					btnCancel.setVisibility(View.GONE);
				} else if (info.state == 0) {
					// State 0: received photos and carbon copies of own sends get a download
					// button, while own non-carbon sends get a cancel button.
					imageView.setImageResource(R.drawable.ic_image);
					progBar.setVisibility(View.VISIBLE);
					progBar.setProgress(0);
					progTxt.setVisibility(View.VISIBLE);
					progTxt.setText("0 %");
					if (!info.sendOut) {
						btnDownload.setVisibility(View.VISIBLE);
						if (isEditScreen) {
							btnDownload.setClickable(false);
						} else {
							btnDownload.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									btnDownload.setClickable(false);
									// The button is disabled first and re-enabled on each early
									// return, so only a started download leaves it disabled.
									if (readOnly) {
										UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
										btnDownload.setClickable(true);
										return;
									}
									if (!askReveal()) {
										btnDownload.setClickable(true);
										return;
									}
									mService.downFileSecureV2(mTalk.id, info.id, attach);
								}
							});
						}
					} else {
						if (info.carbon) {
							btnDownload.setVisibility(View.VISIBLE);
							if (isEditScreen) {
								btnCancel.setClickable(false);
							} else {
								btnDownload.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (readOnly) {
											UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
											return;
										}
										btnDownload.setClickable(false);
										if (!askReveal())
											return;

										mService.downFileSecureV2(mTalk.id, info.id, attach);
									}
								});
							}
						} else {
							btnCancel.setVisibility(View.VISIBLE);
							if (isEditScreen) {
								btnCancel.setClickable(false);
							} else {
								btnCancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (!askReveal())
											return;

										mService.cancelTransfer(info.getId());
									}

								});
							}
						}
					}
				} else if (info.state == 5) {
					// State 5, file on device: the path comes from pathLocal; when content may be
					// revealed a 110 by 110 thumbnail is built once and cached in extraObj, and a
					// failed decode marks the file as removed.
					progTxt.setVisibility(View.GONE);
					attach.path = info.pathLocal;

					if (shouldReveal()) {
						if (info.extraObj == null) {
							Bitmap bmp = ImageResizer.resizePhotoAsBitmap(attach.path, 110, 110);
							if (bmp == null) {
								info.fileRemoved = true;
							} else {
								info.extraObj = new BitmapDrawable(mCtx.getResources(), bmp);
							}
						}
					}
					// The icon stays hidden while its handler and image are set and is shown again
					// at the end.
					imageView.setVisibility(View.GONE);
					if (isEditScreen) {
						imageView.setClickable(false);
					} else {
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!askReveal())
									return;

								if (info.fileRemoved) {
									UIUtils.alert(mCtx, R.string.sorry_file_error_or_photo_has_been_removed);
									return;
								}
								if (mService != null)
									mService.allowDisconnect(false);
								Intent intentView = new Intent(Intent.ACTION_VIEW);
								intentView.setDataAndType(Uri.fromFile(new File(attach.path)), "image/*");
								mCtx.startActivity(intentView);
							}
						});
					}
					if (info.fileRemoved) {
						imageView.setImageResource(R.drawable.ic_image_error);
					} else {
						if (!shouldReveal()) {
							imageView.setImageResource(R.drawable.ic_image);
						} else {
							try {
								imageView.setImageDrawable((BitmapDrawable) info.extraObj);
							} catch (Exception e) {
								info.fileRemoved = true;
								imageView.setImageResource(R.drawable.ic_image_error);
							}
						}

					}
					imageView.setVisibility(View.VISIBLE);
				}
			} else if (info.typeTemp == 5) {
				if (!attach.setup && info.isError()) {
					// the message carries no attach info to deserialize, so mark it as failed
					attach.setup = true;
					attach.error = true;
				}
				// Voice rows mirror drawVoice: progress views stay hidden once the attachment is
				// flagged as an error.
				progTxt.setVisibility(attach.error ? View.GONE : View.VISIBLE);
				progBar.setVisibility(attach.error ? View.GONE : View.VISIBLE);
				progBar.setMax(100);
				// State 0 offers a download button except for own non-carbon sends; this handler
				// is attached even in edit mode.
				if (info.state == 0) {
					imageView.setImageResource(R.drawable.ic_voice);
					progBar.setProgress(0);
					progTxt.setVisibility(View.VISIBLE);
					progTxt.setText("0%");
					btnDownload.setVisibility(info.sendOut && !info.carbon ? View.GONE : View.VISIBLE);

					btnDownload.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (readOnly) {
								UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
								return;
							}
							btnDownload.setClickable(false);
							if (!askReveal()) {
								btnDownload.setClickable(true);
								return;
							}
							mService.downFileSecureV2(mTalk.id, info.id, attach);
						}
					});
				} else if (info.state == 1) {
					btnDownload.setVisibility(View.GONE);

					int percent = (int) (info.progress * 100.0);
					progBar.setProgress(percent);
					progTxt.setText(percent + "%");

					updateVoiceIcon(views, attach);
				} else if (info.state == 3) {
					imageView.setImageResource(R.drawable.ic_voice_error);
					imageStatus.setVisibility(View.VISIBLE);
					imageStatus.setTextColor(Color.BLACK);
					imageStatus.setText(R.string.cancelled);
				} else if (info.state == 4) {
					imageView.setImageResource(R.drawable.ic_voice_error);
					progBar.setVisibility(View.VISIBLE);
					progBar.setProgress(0);
					progTxt.setVisibility(View.VISIBLE);
					progTxt.setText(R.string.error_try_again);
					btnDownload.setVisibility(info.sendOut && !info.carbon ? View.GONE : View.VISIBLE);
					btnDownload.setClickable(true);
					btnDownload.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (readOnly) {
								UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
								return;
							}
							if (!askReveal())
								return;
							btnDownload.setClickable(false);
							mService.downFileSecureV2(mTalk.id, info.id, attach);
						}
					});
				} else if (info.state == 5) {
					progBar.setVisibility(View.GONE);
					imageStatus.setVisibility(View.VISIBLE);
					progTxt.setVisibility(View.GONE);
					attach.path = info.pathLocal;

					// Duration is probed once per AttachInfo with a throwaway MediaPlayer that is
					// reset and released in finally whether or not prepare succeeded; an
					// IOException flags the attachment as an error.
					if (!attach.setup && attach.path != null) {
						attach.setup = true;
						MediaPlayer player = new MediaPlayer();
						try {
							player.setDataSource(new FileInputStream(attach.path).getFD());
							player.prepare();
							attach.duration = player.getDuration();
						} catch (IOException e) {
							attach.error = true;
						} finally {
							try {
								player.reset();
								player.release();
							} catch (Exception ignored) {
							}
						}
					}
					// A row redrawn while its note plays copies the shared curItem's playing flag
					// and position, matched by file path, so the icon and elapsed time carry on.
					if (curItem != null && curItem.isPlaying && curItem.path.equals(attach.path)) {
						attach.isPlaying = curItem.isPlaying;
						attach.position = curItem.position;
					}
					updateVoiceIcon(views, attach);
					// The label shows elapsed time while playing and the full length otherwise.
					imageStatus.setText(toDuration(attach.isPlaying ? attach.position : attach.duration));

					if (isEditScreen) {
						imageView.setClickable(false);
					} else {
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!askReveal())
									return;
								if (attach.error)
									return;
								// Any tap stops the note currently playing; if that note was this
								// row, the tap only stops it, otherwise this row becomes curItem
								// and starts.
								if (curItem != null && curItem.isPlaying) {
									stopVoice(curViews, curItem);
									if (attach == curItem) {
										imageStatus.setText(toDuration(attach.duration));
										mChat.notifyChanged();
										return;
									}
								}
								curViews = views;
								curItem = attach;
								// Items whose duration probe failed or never ran are remembered as
								// current but not played.
								if (!attach.setup || attach.error)
									return;
								attach.isPlaying = true;
								info.voicePlaying = true;
								updateVoiceIcon(views, attach);
								// Playback uses the single mPlayer field, so one note plays at a
								// time. A background thread posts a position update to the UI
								// thread every second, ending once isPlaying clears, mPlayer
								// becomes null or the context is gone.
								mPlayer = new MediaPlayer();
								try {
									mPlayer.setDataSource(new FileInputStream(attach.path).getFD());
									mPlayer.prepare();
									mPlayer.start();
									new Thread(new Runnable() {
										@Override
										public void run() {
											while (mPlayer != null && attach.isPlaying && mCtx != null) {
												mCtx.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															if (mPlayer != null) {
																attach.position = mPlayer.getCurrentPosition();
																curItem.position = attach.position;
																attach.duration = mPlayer.getDuration();
																mChat.notifyChanged();
															}
														} catch (Exception ignored) {
														}
													}
												});
												try {
													Thread.sleep(1000);
												} catch (Exception ignored) {
												}
											}

										}
									}).start();

									// On completion the position returns to 0, the label shows the
									// full length and stopVoice releases the player.
									mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											attach.position = 0;
											imageStatus.setText(toDuration(attach.duration));
											stopVoice(views, attach);
											mChat.notifyChanged();
										}
									});
								} catch (IOException e) {
									attach.error = true;
									stopVoice(views, attach);
								}
							}
						});
					}
					imageView.setVisibility(View.VISIBLE);
				}
			} else if (info.typeTemp == 10) {
				// Other files follow the photo states but keep the generic file icon throughout.
				imageView.setImageResource(R.drawable.ic_file_other);
				if (info.state == 3 || info.state == 2) {
					imageStatus.setTextColor(Color.RED);

					imageStatus.setVisibility(View.VISIBLE);
					imageStatus.setText(R.string.aborted);
				} else if (info.state == 4) {
					progBar.setVisibility(View.VISIBLE);
					progBar.setProgress(0);
					progTxt.setVisibility(View.VISIBLE);
					progTxt.setText(R.string.error_try_again);
					btnDownload.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnDownload.setClickable(false);
					} else {
						btnDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (readOnly) {
									UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
									return;
								}
								btnDownload.setClickable(false);
								if (!askReveal())
									return;

								mService.downFileSecureV2(mTalk.id, info.id, attach);
							}
						});
					}
				} else if (info.state == 1) {
					int percent = (int) (info.progress * 100.0);
					progBar.setVisibility(View.VISIBLE);
					progTxt.setVisibility(View.VISIBLE);
					progBar.setProgress(percent);
					progTxt.setText(percent + " %");
					btnCancel.setVisibility(View.GONE);
				} else if (info.state == 0) {
					progBar.setVisibility(View.VISIBLE);
					progBar.setProgress(0);
					progTxt.setVisibility(View.VISIBLE);
					progTxt.setText("0 %");
					if (!info.sendOut) {
						btnDownload.setVisibility(View.VISIBLE);
						if (isEditScreen) {
							btnDownload.setClickable(false);
						} else {
							btnDownload.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									btnDownload.setClickable(false);
									if (readOnly) {
										UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
										btnDownload.setClickable(true);
										return;
									}
									if (!askReveal()) {
										btnDownload.setClickable(true);
										return;
									}
									mService.downFileSecureV2(mTalk.id, info.id, attach);
								}
							});
						}
					} else {
						if (info.carbon) {
							btnDownload.setVisibility(View.VISIBLE);
							if (isEditScreen) {
								btnDownload.setClickable(false);
							} else {
								btnDownload.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (readOnly) {
											UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
											return;
										}
										btnDownload.setClickable(false);
										if (!askReveal())
											return;

										mService.downFileSecureV2(mTalk.id, info.id, attach);
									}
								});
							}
						} else {
							btnCancel.setVisibility(View.VISIBLE);
							if (isEditScreen) {
								btnCancel.setClickable(false);
							} else {
								btnCancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (!askReveal())
											return;

										mService.cancelTransfer(info.getId());
									}
								});
							}
						}
					}
				} else if (info.state == 5) {
					progTxt.setVisibility(View.GONE);
					attach.path = info.pathLocal;

					// State 5 shows the file name under the icon when one is known.
					if (StrUtils.isNotEmpty(attach.name)) {
						imageStatus.setVisibility(View.VISIBLE);
						imageStatus.setText(attach.name);
					}
					if (isEditScreen) {
						imageView.setClickable(false);
					} else {
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!askReveal())
									return;
								// Opens the file with ACTION_VIEW and a MIME type looked up from
								// its extension; a path equal to the text "null" does nothing.
								// When no app handles the type, the alert names the extension or,
								// without one, the file name.
								if (attach == null || attach.path.equals("null"))
									return;

								if (info.fileRemoved) {
									UIUtils.alert(mCtx, R.string.file_has_been_removed);
									return;
								}
								if (mService != null)
									mService.allowDisconnect(false);
								File file = new File(attach.path);
								String ext = fileExt(file.toString());
								String extension = ext == null ? "" : ext.substring(1);
								MimeTypeMap myMime = MimeTypeMap.getSingleton();
								String mimeType = myMime.getMimeTypeFromExtension(extension);
								Intent intentView = new Intent(Intent.ACTION_VIEW);
								intentView.setDataAndType(Uri.fromFile(file), mimeType);
								intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									mCtx.startActivity(intentView);
								} catch (ActivityNotFoundException e) {
									String message = mCtx.getString(R.string.no_handler_for_this_type_of_file);
									if (StrUtils.isNotEmpty(extension)) {
										message = message + ": " + extension;
									} else if (StrUtils.isNotEmpty(attach.name)) {
										message = message + ": " + attach.name;
									}
									UIUtils.alert(mCtx, message);
								}
							}
						});
					}
				}
			}
		}
	}

	private void setImageIcon(ImageView imageView, int resId) {
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(resId);
	}

	private void setMessageError(TextView tv) {
		tv.setVisibility(View.VISIBLE);
		tv.setText(R.string.message_error);
	}

	/**
	 * Plain contact row (type 7): the icon opens ContactViewer with extra as data, requesting a
	 * result under SAVE_CONTACT and allowing saving only for received contacts.
	 */
	private void drawContact(List<View> views, final MsgInfo info) {
		ImageView imageView = (ImageView) views.get(PHOTO_ICON);

		if (isEditScreen) {
			imageView.setClickable(false);
		} else {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!askReveal())
						return;

					if (mService != null && mCtx != null) {
						mService.allowDisconnect(false);
						Intent intent = new Intent(mCtx, ContactViewer.class);
						intent.putExtra("data", info.extra);
						intent.putExtra("save_en", !info.sendOut);
						mCtx.startActivityForResult(intent, SAVE_CONTACT);
					}
				}
			});
		}

		imageView.setImageResource(R.drawable.ic_contacts);
	}

	/**
	 * Plain location row (type 8): the icon opens MapViewerV2 with extra as data and updating
	 * disabled.
	 */
	private void drawLocation(List<View> views, final MsgInfo info) {
		ImageView imageView = (ImageView) views.get(PHOTO_ICON);

		if (isEditScreen) {
			imageView.setClickable(false);
		} else {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!askReveal())
						return;
					if (mService != null)
						mService.allowDisconnect(false);
					Intent intent = new Intent(mCtx, MapViewerV2.class);
					intent.putExtra("data", info.extra);
					intent.putExtra("upt_en", false);

					mCtx.startActivity(intent);
				}
			});
		}

		imageView.setImageResource(R.drawable.ic_map);
	}

	/**
	 * Plain file row (type 10). The transfer option picks the controls: options 1 and 2
	 * (isDropbox, isCCPingServer) are fetched with a download button, while any other option is a
	 * direct offer answered with accept and reject buttons.
	 */
	private void drawOthers(List<View> views, final MsgInfo info) {
		final ImageView imageView = (ImageView) views.get(PHOTO_ICON);
		imageView.setImageResource(R.drawable.ic_file_other);
		imageView.setClickable(false);

		boolean isDropbox = info.option == 1;
		boolean isCCPingServer = info.option == 2;

		final Button btnCancel = (Button) views.get(PHOTO_CANCEL);
		final Button btnAccept = (Button) views.get(PHOTO_ACCEPT);
		final Button btnDownload = (Button) views.get(PHOTO_DOWNLOAD);
		if (btnCancel != null) {
			btnCancel.setVisibility(View.GONE);
			btnCancel.setClickable(false);
		}
		if (btnAccept != null) {
			btnAccept.setVisibility(View.GONE);
			btnDownload.setClickable(false);
		}
		if (btnDownload != null) {
			btnDownload.setVisibility(View.GONE);
			btnDownload.setClickable(false);
		}
		final TextView progTxt = (TextView) views.get(PHOTO_PRO_TXT);
		final ProgressBar progBar = (ProgressBar) views.get(PHOTO_PRO_BAR);
		final TextView imageStatus = (TextView) views.get(PHOTO_STATUS);

		imageStatus.setTextColor(Color.BLACK);
		imageStatus.setVisibility(View.GONE);
		progBar.setVisibility(View.GONE);
		progTxt.setVisibility(View.GONE);
		if (info.state == 3 || info.state == 2) {
			imageStatus.setTextColor(Color.RED);

			imageStatus.setVisibility(View.VISIBLE);
			imageStatus.setText(R.string.aborted);
		} else if (info.state == 4) {
			// A failed option 1 or 2 transfer can be retried; for any other option only a red
			// error label is shown.
			if (isDropbox || isCCPingServer) {
				progBar.setVisibility(View.VISIBLE);
				progBar.setProgress(0);
				progTxt.setVisibility(View.VISIBLE);
				progTxt.setText(R.string.error_try_again);
				btnDownload.setVisibility(View.VISIBLE);
				if (isEditScreen) {
					btnDownload.setClickable(false);
				} else {
					btnDownload.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (readOnly) {
								UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
								return;
							}
							btnDownload.setClickable(false);
							if (!askReveal())
								return;

							// Each download reloads the attachment from AttachDAO and, in an
							// encrypted talk with a thread and secured chat, decrypts its url and
							// key with the session's scheme before passing it to downFile.
							AttachInfo attach = AttachDAO.getAttach(mCtx, info.getId());
							if (mTalk.isEncrypted() && (mTalk.thread != null) && (mChat.mSecuredChat != null)) {
								if (mChat.mSecuredChat.isNewVersion()) {
									attach.url = mChat.mSecuredChat.decryptV2(attach.url, info.getIV(), info.getHMAC());
									if (attach.key != null)
										attach.key = mChat.mSecuredChat.decryptV2(attach.key, info.getIV(), info.getHMAC());
								} else {
									attach.url = mChat.mSecuredChat.decryptV0(attach.url);
									if (attach.key != null)
										attach.key = mChat.mSecuredChat.decryptV0(attach.key);
								}
							}
							mService.downFile(mTalk.id, info.id, attach);
						}
					});
				}
			} else {
				imageStatus.setTextColor(Color.RED);
				imageStatus.setVisibility(View.VISIBLE);
				imageStatus.setText(R.string.error);
			}
		} else if (info.state == 1) {
			int percent = (int) (info.progress * 100.0);
			progBar.setVisibility(View.VISIBLE);
			progTxt.setVisibility(View.VISIBLE);
			progBar.setProgress(percent);
			progTxt.setText(percent + " %");
			// The cancel button is shown only for direct offers; for options 1 and 2 it is hidden
			// but still gets a handler.
			btnCancel.setVisibility(isDropbox || isCCPingServer ? View.GONE : View.VISIBLE);
			if (isEditScreen) {
				btnCancel.setClickable(false);
			} else {
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!askReveal())
							return;

						btnCancel.setClickable(false);
						btnCancel.setEnabled(false);
						mService.cancelTransfer(info.getId());
					}
				});
			}
		} else if (info.state == 0) {
			progBar.setVisibility(View.VISIBLE);
			progBar.setProgress(0);
			progTxt.setVisibility(View.VISIBLE);
			progTxt.setText("0 %");
			if (!info.sendOut) {
				if (isDropbox || isCCPingServer) {
					btnDownload.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnDownload.setClickable(false);
					} else {
						btnDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								btnDownload.setClickable(false);
								if (readOnly) {
									UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
									btnDownload.setClickable(true);
									return;
								}
								if (!askReveal()) {
									btnDownload.setClickable(true);
									return;
								}

								AttachInfo attach = AttachDAO.getAttach(mCtx, info.getId());
								if (mTalk.isEncrypted() && (mTalk.thread != null) && (mChat.mSecuredChat != null)) {
									if (mChat.mSecuredChat.isNewVersion()) {
										attach.url = mChat.mSecuredChat.decryptV2(attach.url, info.getIV(), info.getHMAC());
										if (attach.key != null)
											attach.key = mChat.mSecuredChat.decryptV2(attach.key, info.getIV(), info.getHMAC());
									} else {
										attach.url = mChat.mSecuredChat.decryptV0(attach.url);
										if (attach.key != null)
											attach.key = mChat.mSecuredChat.decryptV0(attach.key);
									}
								}
								mService.downFile(mTalk.id, info.id, attach);
							}
						});
					}
				} else {
					// Direct offer: Accept builds a local path from the attachment's type and
					// name, stores the updated attachment JSON in info.extra and asks the service
					// to accept; a false result shows a toast and re-enables the button. Reject
					// disables itself before calling rejectRequest.
					btnAccept.setVisibility(View.GONE);
					btnAccept.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnAccept.setClickable(false);
						btnCancel.setClickable(false);
					} else {
						btnAccept.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								btnAccept.setClickable(false);
								if (!askReveal())
									return;

								AttachInfo attach = AttachDAO.getAttach(mCtx, info.getId());
								String path = AndroidUtils.getPath(mCtx, attach.type, attach.name, false);
								attach.path = path;
								info.extra = JsonUtils.buildAttach(attach);
								boolean success = mService.acceptRequest(info.getId(), path);
								if (!success) {
									Toast.makeText(mService, "Accept Error!", Toast.LENGTH_SHORT).show();
									btnAccept.setClickable(true);
								}
							}
						});
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!askReveal())
									return;

								btnCancel.setClickable(false);
								btnCancel.setEnabled(false);
								mService.rejectRequest(info.getId());
							}
						});
					}
				}
			} else {
				// Own sends: a carbon copy of an option 1 or 2 transfer can be downloaded here;
				// any other own send in state 0 can be cancelled.
				if (info.carbon && (isDropbox || isCCPingServer)) {
					btnDownload.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnDownload.setClickable(false);
					} else {
						btnDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (readOnly) {
									UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
									return;
								}
								btnDownload.setClickable(false);
								if (!askReveal())
									return;

								AttachInfo attach = AttachDAO.getAttach(mCtx, info.getId());
								if (mTalk.isEncrypted() && (mTalk.thread != null) && (mChat.mSecuredChat != null)) {
									if (mChat.mSecuredChat.isNewVersion()) {
										attach.url = mChat.mSecuredChat.decryptV2(attach.url, info.getIV(), info.getHMAC());
										if (attach.key != null)
											attach.key = mChat.mSecuredChat.decryptV2(attach.key, info.getIV(), info.getHMAC());
									} else {
										attach.url = mChat.mSecuredChat.decryptV0(attach.url);
										if (attach.key != null)
											attach.key = mChat.mSecuredChat.decryptV0(attach.key);
									}
								}
								mService.downFile(mTalk.id, info.id, attach);
							}
						});
					}
				} else {
					btnCancel.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnCancel.setClickable(false);
					} else {
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!askReveal())
									return;

								mService.cancelTransfer(info.getId());
							}

						});
					}
				}
			}
		} else if (info.state == 5) {
			// State 5 reads the attachment from the row itself; tapping opens the file as for
			// encrypted file rows.
			final AttachInfo attach = info.getAttach(false);

			progTxt.setVisibility(View.GONE);
			if (StrUtils.isNotEmpty(attach.name)) {
				imageStatus.setVisibility(View.VISIBLE);
				imageStatus.setText(attach.name);
			}
			if (isEditScreen) {
				imageView.setClickable(false);
			} else {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!askReveal())
							return;
						if (attach == null || attach.path.equals("null"))
							return;

						if (info.fileRemoved) {
							UIUtils.alert(mCtx, R.string.file_has_been_removed);
							return;
						}
						if (mService != null)
							mService.allowDisconnect(false);
						File file = new File(attach.path);
						String ext = fileExt(file.toString());
						String extension = ext == null ? "" : ext.substring(1);
						MimeTypeMap myMime = MimeTypeMap.getSingleton();
						String mimeType = myMime.getMimeTypeFromExtension(extension);
						Intent intentView = new Intent(Intent.ACTION_VIEW);
						intentView.setDataAndType(Uri.fromFile(file), mimeType);
						intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							mCtx.startActivity(intentView);
						} catch (ActivityNotFoundException e) {
							String message = mCtx.getString(R.string.no_handler_for_this_type_of_file);
							if (StrUtils.isNotEmpty(extension)) {
								message = message + ": " + extension;
							} else if (StrUtils.isNotEmpty(attach.name)) {
								message = message + ": " + attach.name;
							}
							UIUtils.alert(mCtx, message);
						}
					}
				});
			}
		}
	}

	/**
	 * Plain photo row (type 6), laid out like drawOthers with the same option rules, plus an image
	 * icon per state and a thumbnail once downloaded; its download handlers decrypt url and key
	 * with the V0 scheme.
	 */
	private void drawPhotos(List<View> views, final MsgInfo info) {
		final ImageView imageView = (ImageView) views.get(PHOTO_ICON);
		imageView.setClickable(false);

		boolean isDropbox = info.option == 1;
		boolean isCCPingServer = info.option == 2;

		final Button btnCancel = (Button) views.get(PHOTO_CANCEL);
		final Button btnAccept = (Button) views.get(PHOTO_ACCEPT);
		final Button btnDownload = (Button) views.get(PHOTO_DOWNLOAD);
		if (btnCancel != null) {
			btnCancel.setVisibility(View.GONE);
			btnCancel.setClickable(false);
		}
		if (btnAccept != null) {
			btnAccept.setVisibility(View.GONE);
			btnDownload.setClickable(false);
		}
		if (btnDownload != null) {
			btnDownload.setVisibility(View.GONE);
			btnDownload.setClickable(false);
		}
		final TextView progTxt = (TextView) views.get(PHOTO_PRO_TXT);
		final ProgressBar progBar = (ProgressBar) views.get(PHOTO_PRO_BAR);
		final TextView imageStatus = (TextView) views.get(PHOTO_STATUS);

		imageStatus.setTextColor(Color.BLACK);
		imageStatus.setVisibility(View.GONE);
		progBar.setVisibility(View.GONE);
		progTxt.setVisibility(View.GONE);
		if (info.state == 3 || info.state == 2) {
			imageView.setImageResource(R.drawable.ic_image_error);

			imageStatus.setVisibility(View.VISIBLE);
			imageStatus.setTextColor(Color.RED);
			imageStatus.setText(R.string.aborted);
		} else if (info.state == 4) {
			imageView.setImageResource(R.drawable.ic_image_error);
			if (isDropbox || isCCPingServer) {
				progBar.setVisibility(View.VISIBLE);
				progBar.setProgress(0);
				progTxt.setVisibility(View.VISIBLE);
				progTxt.setText(R.string.error_try_again);
				btnDownload.setVisibility(View.VISIBLE);
				if (isEditScreen) {
					btnDownload.setClickable(false);
				} else {
					btnDownload.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (readOnly) {
								UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
								return;
							}
							btnDownload.setClickable(false);
							if (!askReveal())
								return;

							AttachInfo attach = AttachDAO.getAttach(mCtx, info.getId());
							if (mTalk.isEncrypted() && (mTalk.thread != null) && (mChat.mSecuredChat != null)) {
								attach.url = mChat.mSecuredChat.decryptV0(attach.url);
								if (attach.key != null)
									attach.key = mChat.mSecuredChat.decryptV0(attach.key);
							}
							mService.downFile(mTalk.id, info.id, attach);
						}
					});
				}
			} else {
				imageStatus.setVisibility(View.VISIBLE);
				imageStatus.setText(R.string.error);
			}
		} else if (info.state == 1) {
			int percent = (int) (info.progress * 100.0);
			imageView.setImageResource(R.drawable.ic_image);
			progBar.setVisibility(View.VISIBLE);
			progTxt.setVisibility(View.VISIBLE);
			progBar.setProgress(percent);
			progTxt.setText(percent + " %");
			btnCancel.setVisibility(isDropbox || isCCPingServer ? View.GONE : View.VISIBLE);
			if (isEditScreen) {
				btnCancel.setClickable(false);
			} else {
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!askReveal())
							return;

						btnCancel.setClickable(false);
						btnCancel.setEnabled(false);
						Log.e(TAG, "info.getId(): " + info.getId());
						mService.cancelTransfer(info.getId());
					}
				});
			}
		} else if (info.state == 0) {
			imageView.setImageResource(R.drawable.ic_image);
			progBar.setVisibility(View.VISIBLE);
			progBar.setProgress(0);
			progTxt.setVisibility(View.VISIBLE);
			progTxt.setText("0 %");
			if (!info.sendOut) {
				if (isDropbox || isCCPingServer) {
					btnDownload.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnDownload.setClickable(false);
					} else {
						btnDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								btnDownload.setClickable(false);
								if (readOnly) {
									UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
									btnDownload.setClickable(true);
									return;
								}
								if (!askReveal()) {
									btnDownload.setClickable(true);
									return;
								}

								AttachInfo attach = AttachDAO.getAttach(mCtx, info.getId());
								if (mTalk.isEncrypted() && (mTalk.thread != null) && (mChat.mSecuredChat != null)) {
									attach.url = mChat.mSecuredChat.decryptV0(attach.url);
									if (attach.key != null)
										attach.key = mChat.mSecuredChat.decryptV0(attach.key);
								}
								mService.downFile(mTalk.id, info.id, attach);
							}
						});
					}
				} else {
					btnAccept.setVisibility(View.GONE);
					btnAccept.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnAccept.setClickable(false);
						btnCancel.setClickable(false);
					} else {
						btnAccept.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								btnAccept.setClickable(false);
								if (!askReveal())
									return;

								// A missing attachment record shows the cannot_download_this_file
								// alert.
								AttachInfo attach = AttachDAO.getAttach(mCtx, info.getId());
								if (attach == null) {
									UIUtils.alert(mCtx, R.string.cannot_download_this_file);
									return;
								}
								String path = AndroidUtils.getPath(mCtx, attach.type, attach.name, false);
								attach.path = path;
								info.extra = JsonUtils.buildAttach(attach);
								boolean success = mService.acceptRequest(info.getId(), path);
								if (!success) {
									Toast.makeText(mService, "Accept Error!", Toast.LENGTH_SHORT).show();
									btnAccept.setClickable(true);
								}
							}
						});
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!askReveal())
									return;

								btnCancel.setClickable(false);
								btnCancel.setEnabled(false);
								mService.rejectRequest(info.getId());
							}
						});
					}
				}
			} else {
				if (info.carbon && (isDropbox || isCCPingServer)) {
					btnDownload.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnCancel.setClickable(false);
					} else {
						btnDownload.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (readOnly) {
									UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
									return;
								}
								btnDownload.setClickable(false);
								if (!askReveal())
									return;

								AttachInfo attach = AttachDAO.getAttach(mCtx, info.getId());
								if (mTalk.isEncrypted() && (mTalk.thread != null) && (mChat.mSecuredChat != null)) {
									attach.url = mChat.mSecuredChat.decryptV0(attach.url);
									if (attach.key != null)
										attach.key = mChat.mSecuredChat.decryptV0(attach.key);
								}
								mService.downFile(mTalk.id, info.id, attach);
							}
						});
					}
				} else {
					btnCancel.setVisibility(View.VISIBLE);
					if (isEditScreen) {
						btnCancel.setClickable(false);
					} else {
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!askReveal())
									return;

								mService.cancelTransfer(info.getId());
							}
						});
					}
				}
			}
		} else if (info.state == 5) {
			// Downloaded photo: a thumbnail is cached in extraObj when content may be revealed, as
			// for encrypted photos.
			final AttachInfo attach = info.getAttach(false);

			progTxt.setVisibility(View.GONE);
			if (shouldReveal()) {
				if (info.extraObj == null) {
					Bitmap bmp = ImageResizer.resizePhotoAsBitmap(attach.path, 110, 110);
					if (bmp == null) {
						info.fileRemoved = true;
					} else {
						info.extraObj = new BitmapDrawable(mCtx.getResources(), bmp);
					}
				}
			}
			imageView.setVisibility(View.GONE);
			if (isEditScreen) {
				imageView.setClickable(false);
			} else {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!askReveal())
							return;

						if (info.fileRemoved) {
							UIUtils.alert(mCtx, R.string.sorry_file_error_or_photo_has_been_removed);
							return;
						}
						if (mService != null)
							mService.allowDisconnect(false);
						Intent intentView = new Intent(Intent.ACTION_VIEW);
						intentView.setDataAndType(Uri.fromFile(new File(attach.path)), "image/*");
						mCtx.startActivity(intentView);
					}
				});
			}
			if (info.fileRemoved) {
				imageView.setImageResource(R.drawable.ic_image_error);
			} else {
				if (!shouldReveal()) {
					// With content hidden in a new-version secured chat, the image is replaced by
					// an excerpt of the stored ciphertext, read once from HistoryDAO into textTemp
					// and cut to 17 characters when longer than 20. The early return skips the
					// padding and visibility steps at the end.
					if (mChat != null && mChat.mSecuredChat != null && mChat.mSecuredChat.isNewVersion()) {
						imageView.setVisibility(View.GONE);
						progTxt.setVisibility(View.GONE);
						imageStatus.setVisibility(View.VISIBLE);
						if (TextUtils.isEmpty(info.textTemp)) {
							String extra = HistoryDAO.getExtra(mService, info.id);
							if (extra.length() > 20) {
								extra = extra.substring(0, 17);
							}
							info.textTemp = extra;
						}
						imageStatus.setText(info.textTemp);
						imageStatus.setTextSize(16);
						imageStatus.setPadding(0, 0, 0, 0);
						return;
					} else {
						imageView.setImageResource(R.drawable.ic_image);
					}
				} else {
					try {
						imageView.setImageDrawable((BitmapDrawable) info.extraObj);
					} catch (Exception e) {
						info.fileRemoved = true;
						imageView.setImageResource(R.drawable.ic_image_error);
					}
				}
			}
			imageStatus.setPadding(0, 4, 0, 4);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plain voice row (type 5). Download, progress, cancel and error states follow the option
	 * rules; a downloaded note goes to the AttachInfo overload of drawVoice unless content is
	 * hidden in a new-version secured chat.
	 */
	private void drawVoice(List<View> views, final MsgInfo info) {
		final AttachInfo attach = info.getAttach(false);

		boolean isDropbox = info.option == 1;
		boolean isCCPingServer = info.option == 2;

		if (!attach.setup && info.isError()) {
			// the message carries no attach info to deserialize, so mark it as failed
			attach.setup = true;
			attach.error = true;
		}
		final ImageView anchor = (ImageView) views.get(VOICE_ICON);
		final TextView progTxt = (TextView) views.get(VOICE_PRO_TXT);
		final ProgressBar progBar = (ProgressBar) views.get(VOICE_PRO_BAR);
		final TextView txtStatus = (TextView) views.get(VOICE_STATUS);
		final Button btnDownload = (Button) views.get(VOICE_DOWNLOAD);

		progTxt.setVisibility(attach.error ? View.GONE : View.VISIBLE);
		progBar.setVisibility(attach.error ? View.GONE : View.VISIBLE);
		progBar.setMax(100);
		txtStatus.setTextColor(attach.error ? Color.RED : Color.BLACK);

		txtStatus.setVisibility(View.GONE);
		btnDownload.setVisibility(View.GONE);

		if (info.state == 0) {
			anchor.setImageResource(R.drawable.ic_voice);
			progBar.setProgress(0);
			progTxt.setVisibility(View.VISIBLE);
			progTxt.setText("0%");
			// The download button needs option 1 or 2 and is hidden for own non-carbon sends; e.g.
			// a received option 2 note shows it, the same note sent without carbon hides it, and
			// any other option hides it.
			btnDownload.setVisibility(((isDropbox || isCCPingServer) ? (info.sendOut && !info.carbon ? View.GONE : View.VISIBLE) : View.GONE));

			btnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (readOnly) {
						UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
						return;
					}
					btnDownload.setClickable(false);
					if (!askReveal()) {
						btnDownload.setClickable(true);
						return;
					}

					// url and key are decrypted with the V0 scheme and written back to attach
					// before downFile is called.
					if (mTalk.isEncrypted() && (mTalk.thread != null) && (mChat.mSecuredChat != null)) {
						attach.url = mChat.mSecuredChat.decryptV0(attach.url);
						if (attach.key != null)
							attach.key = mChat.mSecuredChat.decryptV0(attach.key);
					}
					mService.downFile(mTalk.id, info.id, attach);
				}
			});
		} else if (info.state == 1) {
			btnDownload.setVisibility(View.GONE);

			int percent = (int) (info.progress * 100.0);
			progBar.setProgress(percent);
			progTxt.setText(percent + "%");

			updateVoiceIcon(views, attach);
		} else if (info.state == 3) {
			anchor.setImageResource(R.drawable.ic_voice_error);
			txtStatus.setVisibility(View.VISIBLE);
			txtStatus.setTextColor(Color.BLACK);
			txtStatus.setText(R.string.cancelled);
		} else if (info.state == 4) {
			if (isDropbox || isCCPingServer) {
				anchor.setImageResource(R.drawable.ic_voice_error);
				progBar.setVisibility(View.VISIBLE);
				progBar.setProgress(0);
				progTxt.setVisibility(View.VISIBLE);
				progTxt.setText(R.string.error_try_again);
				btnDownload.setVisibility(info.sendOut && !info.carbon ? View.GONE : View.VISIBLE);
				btnDownload.setClickable(true);
				btnDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (readOnly) {
							UIUtils.alert(mCtx, R.string.you_are_in_offline_mode);
							return;
						}
						if (!askReveal())
							return;
						btnDownload.setClickable(false);
						if (mTalk.isEncrypted() && (mTalk.thread != null) && (mChat.mSecuredChat != null)) {
							attach.url = mChat.mSecuredChat.decryptV0(attach.url);
							if (attach.key != null)
								attach.key = mChat.mSecuredChat.decryptV0(attach.key);
						}
						mService.downFile(mTalk.id, info.id, attach);
					}
				});
			} else {
				txtStatus.setVisibility(View.VISIBLE);
				txtStatus.setText(R.string.error);
			}
		} else if (info.state == 5) {
			// only drawVoice if possible to decrypted or already decrypted ver 2
			// or didn't encrypt this message
			if (shouldReveal() || mChat == null || mChat.mSecuredChat == null || !mChat.mSecuredChat.isNewVersion()) {
				txtStatus.setPadding(10, 0, 10, 0);
				drawVoice(views, attach);
			} else {
				// have encrypt but can't decrypt
				anchor.setVisibility(View.GONE);

				txtStatus.setVisibility(View.VISIBLE);
				progBar.setVisibility(View.GONE);
				progTxt.setVisibility(View.GONE);
				// The ciphertext excerpt is read once per row, cached in textTemp and cut to 17
				// characters when longer than 20.
				if (TextUtils.isEmpty(info.textTemp)) {
					String extra = HistoryDAO.getExtra(mService, info.id);
					if (extra.length() > 20) {
						extra = extra.substring(0, 17);
					}
					info.textTemp = extra;
				}
				txtStatus.setText(info.textTemp);
				txtStatus.setTextSize(16);
				txtStatus.setPadding(0, 0, 0, 0);
			}
		}

	}

	/**
	 * Gate checked before every action: talks without a thread always pass, threaded talks defer
	 * to the secured chat's askReveal, so a threaded talk must have mSecuredChat set.
	 */
	public boolean askReveal() {
		return mTalk.thread != null ? mChat.mSecuredChat.askReveal() : true;
	}

	/**
	 * Same rule as askReveal but reads clearText without prompting; painters use it to decide
	 * whether content may be shown.
	 */
	public boolean shouldReveal() {
		return mTalk.thread != null ? mChat.mSecuredChat.clearText : true;
	}

	/**
	 * Paints a downloaded voice note and wires tap-to-play. The duration is probed once, the label
	 * shows elapsed or total time, and taps toggle playback through the shared mPlayer and curItem
	 * as for encrypted voice rows.
	 */
	public void drawVoice(final List<View> views, final AttachInfo attach) {
		final ImageView anchor = (ImageView) views.get(VOICE_ICON);
		final TextView txtUpdate = (TextView) views.get(VOICE_PRO_TXT);
		final ProgressBar pbUpdate = (ProgressBar) views.get(VOICE_PRO_BAR);
		final TextView txtStatus = (TextView) views.get(VOICE_STATUS);

		txtUpdate.setVisibility(View.GONE);
		pbUpdate.setVisibility(View.GONE);
		txtStatus.setVisibility(View.VISIBLE);
		if (!attach.setup && attach.path != null) {
			attach.setup = true;
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(new FileInputStream(attach.path).getFD());
				player.prepare();
				attach.duration = player.getDuration();
			} catch (IOException e) {
				attach.error = true;
			} finally {
				try {
					player.reset();
					player.release();
				} catch (Exception ignored) {
				}
			}
		}
		updateVoiceIcon(views, attach);
		txtStatus.setText(toDuration(attach.isPlaying ? attach.position : attach.duration));
		anchor.setVisibility(View.GONE);
		if (isEditScreen) {
			anchor.setClickable(false);
		} else {
			anchor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!askReveal())
						return;
					if (attach.error) {
						return;
					}
					if (curItem != null && curItem.isPlaying) {
						stopVoice(curViews, curItem);
						if (attach == curItem) {
							txtStatus.setText(toDuration(attach.duration));
							mChat.notifyChanged();
							return;
						}
					}
					curViews = views;
					curItem = attach;
					if (!attach.setup || attach.error)
						return;
					attach.isPlaying = true;
					updateVoiceIcon(views, attach);
					mPlayer = new MediaPlayer();
					try {
						mPlayer.setDataSource(new FileInputStream(attach.path).getFD());
						mPlayer.prepare();
						mPlayer.start();
						new Thread(new Runnable() {
							@Override
							public void run() {
								while (mPlayer != null && attach.isPlaying && mCtx != null) {
									mCtx.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												if (mPlayer != null) {
													attach.position = mPlayer.getCurrentPosition();
													attach.duration = mPlayer.getDuration();
													mChat.notifyChanged();
												}
											} catch (Exception ignored) {
											}
										}
									});
									try {
										Thread.sleep(1000);
									} catch (Exception ignored) {
									}
								}

							}
						}).start();

						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								attach.position = 0;
								txtStatus.setText(toDuration(attach.duration));
								stopVoice(views, attach);
								mChat.notifyChanged();
							}
						});
					} catch (IOException e) {
						attach.error = true;
						stopVoice(views, attach);
					}
				}
			});
		}
		anchor.setVisibility(View.VISIBLE);
	}

	/**
	 * The item is marked stopped and its row refreshed before the player is released; clearing
	 * isPlaying and nulling mPlayer both end the polling thread's loop.
	 */
	private void stopVoice(final List<View> views, AttachInfo attach) {
		attach.isPlaying = false;
		updateVoiceIcon(views, attach);
		mChat.notifyChanged();
		stopPlaying();
	}

	/**
	 * Releases and forgets the shared player; does nothing when none exists.
	 */
	public void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Starts capturing the microphone to a new .m4a file in MPEG-4 with HE-AAC at 16 kHz and
	 * 131072 bit/s (128 × 1024). Failures of prepare or start are only logged, so mRecorder stays
	 * set and stopRecording later releases it.
	 */
	@SuppressLint({"InlinedApi"})
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void startRecording() {
		if (!askReveal())
			return;
		if (!checkStatus(false, true))
			return;
		// beginVoice is taken before setup, so setup time counts toward the WAIT_BEFORE_UPLOAD
		// threshold.
		beginVoice = DateUtils.nowTime();
		mFilePath = AndroidUtils.nextPath(mCtx, 5) + ".m4a";
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mFilePath);

		mRecorder.setAudioEncodingBitRate(131072);
		mRecorder.setAudioSamplingRate(16000);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
		}
		try {
			mRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "mRecorder start failed");
		}
	}

	/**
	 * Returns true only when a recorder existed and stop succeeded. MediaRecorder.stop throws when
	 * nothing usable was captured, e.g. after a very short press; that is swallowed and finally
	 * still releases the recorder, so the field is null afterwards.
	 */
	public boolean stopRecording() {
		try {
			if (mRecorder != null) {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				return true;
			}
		} catch (Exception ignored) {
		} finally {
			if (mRecorder != null)
				mRecorder.release();
			mRecorder = null;
		}
		return false;
	}

	/**
	 * Opens or closes the media box; from mToggle false the box becomes VISIBLE, the button takes
	 * bg_button_x_toogle and mToggle becomes true.
	 */
	private void toggleMediaBox() {
		mLayout.findViewById(R.id.media_box).setVisibility(mToggle ? View.GONE : View.VISIBLE);
		int toggleId = (mToggle ? R.color.bg_button_add_toogle : R.color.bg_button_x_toogle);
		mLayout.findViewById(R.id.btn_media).setBackgroundResource(toggleId);
		mToggle = !mToggle;
	}

	private void hideMediaBox() {
		mLayout.findViewById(R.id.media_box).setVisibility(View.GONE);
		mLayout.findViewById(R.id.btn_media).setBackgroundResource(R.color.bg_button_add_toogle);
		mToggle = false;
	}

	/**
	 * Every composer click first schedules the emoticon grid to hide and then requires askReveal
	 * to pass; buttons that open something else also hide the soft keyboard and the media box
	 * before acting.
	 */
	@Override
	public void onClick(View v) {

		// For btn_emoticon the hide queued here and the show queued by onPickEmoticon have equal
		// delays, so they run in that order and the grid ends shown.
		hideEmoticon();
		if (!askReveal())
			return;

		switch (v.getId()) {
		case R.id.btn_send:
			hideMediaBox();
			onSend();
			break;
		case R.id.btn_media:
			toggleMediaBox();
			break;
		case R.id.btn_voice:
			txtMsg.hideSoftInput();
			hideMediaBox();
			onPickVoice();
			break;
		case R.id.btn_emoticon:
			txtMsg.hideSoftInput();
			hideMediaBox();
			onPickEmoticon();
			break;
		case R.id.btn_photo:
			txtMsg.hideSoftInput();
			hideMediaBox();
			onPickPhoto();
			break;
		case R.id.btn_camera:
			txtMsg.hideSoftInput();
			hideMediaBox();
			onPickCamera();
			break;
		case R.id.btn_contact:
			txtMsg.hideSoftInput();
			hideMediaBox();
			onPickContact();
			break;
		case R.id.btn_location:
			txtMsg.hideSoftInput();
			hideMediaBox();
			onPickLocation();
			break;
		}
	}

	/**
	 * Stops any playback and any recording still running when the chat is torn down.
	 */
	public void onDestroy() {
		stopPlaying();
		stopRecording();
	}

	/**
	 * Applies the delayed grid change and scrolls the chat. Returning false lets Handler also run
	 * its own handleMessage, which does nothing for a plain Handler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_EMO:
			emoShow = true;
			mLayout.findViewById(R.id.emoti_box).setVisibility(View.VISIBLE);
			mChat.notifyScrollView(false);
			break;
		case HIDE_EMO:
			emoShow = false;
			mLayout.findViewById(R.id.emoti_box).setVisibility(View.GONE);
			mChat.notifyScrollView(false);
			break;
		}
		return false;
	}

	public boolean showEmo() {
		return emoShow;
	}

	/**
	 * Compares the drawn width of newText in the view's paint with its measured width; before the
	 * view is measured that width is 0, so any text counts as too large.
	 */
	public boolean isTooLarge(TextView text, String newText) {
		float textWidth = text.getPaint().measureText(newText);
		return (textWidth >= text.getMeasuredWidth());
	}

	/**
	 * Extracts the lower-cased extension with its dot: a query is dropped first, then the text
	 * from the last dot is cut at any '%' or '/'. E.g. '/files/Report.PDF?x=1' gives '.pdf'; with
	 * no dot it returns null, which callers turn into an empty extension.
	 */
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			// The '/' cut stops a dot in a directory name from returning the rest of the path;
			// e.g. '/my.dir/file' yields '.dir'.
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();

		}
	}

	/**
	 * Sends a contact through the V2 session: the person's contact rows are packed into a
	 * ContactInfo, whose XML is encrypted and sent. The local row is added as type 15 with IV,
	 * HMAC, thread and version copied from the stored line, which drawEncrypted needs to decrypt
	 * it later.
	 */
	private void sendEncryptedContact(final int personId) {
		new AsyncTask<Object, Object, HistoryLine>() {
			@Override
			protected HistoryLine doInBackground(Object... params) {
				final List<Contact> list = ContactDAO.getContactsByPesonId(mService, personId);
				final ContactInfo info = ContactHandler.pack(list);
				final SecuredChat.SecuredV2Info securedInfo = mChat.mSecuredChat.encryptV2(info.toXML());
				HistoryLine line = mService.sendMessageEncrypted(mTalk, securedInfo);
				if (line != null) {
					mService.updateLastMessageOfTalk(mTalk);
				}
				return line;
			}

			@Override
			protected void onPostExecute(HistoryLine line) {
				if (line != null) {
					MsgInfo msgInfo = MsgInfo.msgOut(line.message, line.time, line.packetState);
					msgInfo.type = 15;
					msgInfo.extra = line.extra;
					msgInfo.pid = line.packetId;
					msgInfo.setIV(line.IV);
					msgInfo.setHMAC(line.HMAC);
					msgInfo.setThread(line.thread);
					msgInfo.setVer(line.ver);

					mChat.addLine(msgInfo.withId(line.id));
					mChat.notifyScrollView(false);
				} else {
					Log.e(TAG, "line is null");
				}
				clicking = false;
			}
		}.execute();
	}

	/**
	 * Same flow as sendEncryptedContact for a location's XML; a null location sends nothing and
	 * onPostExecute only clears clicking.
	 */
	private void sendEncryptedLocation(final LocationInfo location) {
		new AsyncTask<Object, Object, HistoryLine>() {
			@Override
			protected HistoryLine doInBackground(Object... params) {
				if (location == null)
					return null;

				final SecuredChat.SecuredV2Info securedInfo = mChat.mSecuredChat.encryptV2(location.toXML());
				HistoryLine line = mService.sendMessageEncrypted(mTalk, securedInfo);
				if (line != null) {
					mService.updateLastMessageOfTalk(mTalk);
				}
				return line;
			}

			@Override
			protected void onPostExecute(HistoryLine line) {
				if (line != null) {
					MsgInfo msgInfo = MsgInfo.msgOut(line.message, line.time, line.packetState);
					msgInfo.type = 15;
					msgInfo.extra = line.extra;
					msgInfo.pid = line.packetId;
					msgInfo.setIV(line.IV);
					msgInfo.setHMAC(line.HMAC);
					msgInfo.setThread(line.thread);
					msgInfo.setVer(line.ver);

					mChat.addLine(msgInfo.withId(line.id));
					mChat.notifyScrollView(false);
				}
				clicking = false;
			}
		}.execute();
	}

	/**
	 * Opens MapViewerV2 for picking a location; the result returns under PICK_LOCATION.
	 */
	private void onPickLocation() {
		if (checkStatus(false, false, 7)) {
			if (mService != null)
				mService.allowDisconnect(false);
			Intent intent = new Intent(mCtx, MapViewerV2.class);
			mChat.startActivityForResult(intent, PICK_LOCATION);
		}
	}

	/**
	 * Sends the location JSON from the picker result. A new-version secured chat takes the
	 * encrypted path before checkStatus runs; otherwise the check for media type 8 must pass and
	 * the service sends a plain type 8 line.
	 */
	public void onLocation(Intent i) {
		if (mCtx == null || mService == null || i == null)
			return;

		String json = i.getStringExtra("location");
		final LocationInfo location = JsonUtils.parseLocation(json);

		if (mChat != null && mChat.mSecuredChat != null && mChat.mSecuredChat.isNewVersion()) {
			sendEncryptedLocation(location);
			return;
		}

		if (!checkStatus(false, false, 8))
			return;

		new AsyncTask<Object, Object, HistoryLine>() {
			@Override
			protected HistoryLine doInBackground(Object... params) {
				// locationTo also receives the talk's expiry type; the last-message summary is
				// updated only when a line comes back.
				HistoryLine line = mService.locationTo(location, mTalk.target, mTalk.thread, mTalk.groupChat(), mTalk.typeExpiry);
				if (line != null) {
					mService.updateLastMessageOfTalk(mTalk);
				}
				return line;
			}

			@Override
			protected void onPostExecute(HistoryLine line) {
				if (line != null) {
					MsgInfo msgInfo = MsgInfo.msgOut(line.message, line.time, line.packetState);
					msgInfo.type = 8;
					msgInfo.extra = line.extra;
					msgInfo.pid = line.packetId;

					mChat.addLine(msgInfo.withId(line.id));
					mChat.notifyScrollView(false);
				}
				clicking = false;
			}
		}.execute();
	}
}
