/*
 * Settings tab fragment that shows the user's phone, presence and preferences and turns taps into
 * dialogs, sub-screens or calls on the host activity's ServerService. updateView copies
 * SharedPreferences and login state into the checkboxes and labels, and most other paths end by
 * calling it again. A local BroadcastReceiver refreshes the screen on connection, presence and tab
 * events: a switch to this tab loads the vCard in an AsyncTask, and a successful login starts
 * checkUserInfo, whose CallService reply comes back through handleData. Background images flow
 * from the options menu through onActivityResult to a saved JPEG, and a delayed Handler message
 * then broadcasts the change. Before any external activity is launched, allowDisconnect(false) is
 * set, and onActivityResult sets it back to true.
 */
package com.privotra.thetachat.scr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.DbUtils;
import com.privotra.thetachat.mgr.ContactManager;
import com.privotra.thetachat.mgr.TwitterHandler;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.RegisterWelcome;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.AndroidUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;

import java.io.File;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the Handler.Callback for the delayed background broadcast,
 * and as the JsonCallback that receives CallService results in handleData.
 */
public class MoreScr extends TabFragment implements View.OnClickListener, Handler.Callback, CallService.JsonCallback {

	public static final String TAG = MoreScr.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; SEND_MAIL
	 * has no case there, so its only effect on return is the allowDisconnect(true) done for every
	 * result.
	 */
	private static final int TAKE_NEW_PHOTO_REQUEST = 0;
	private static final int SELECT_IMAGE_DIALOG = 1;
	private static final int SEND_MAIL = 2;

	/**
	 * Message "what" value posted to mHandler after a new background is saved and handled in
	 * handleMessage.
	 */
	private static final int BACKGROUND_CHANGED = 0;
   
	private ViewGroup mLayout;
    /**
     * Shared by showOptionContactUs and showOptionTimeLockSecure; onClick declares its own local
     * builder that shadows this field.
     */
    private AlertDialog.Builder builder;
	private CheckBox cbSyznContact, cbSound, cbVibrant;
	
	/**
	 * Cached result of the last isConnected call.
	 */
	private boolean isLoggedIn = false;
	private boolean isLinkDropBox = false;
	private boolean isLinkTwitter = false;
	private boolean isLinkFacebook = false;
	/**
	 * Allows checkUserInfo a single retry per successful login; reset on each login_done
	 * broadcast.
	 */
	private boolean userInfoRetried = false;
	
	/**
	 * Holds the most recent vCard-loading task so logout and onDetach can cancel it.
	 */
	private AsyncTask<Object, Object, Boolean> doInBackground;
	
	private SharedPreferences mPrefs;
	private LocalBroadcastManager mLocalBroadcastManager;
	private ServerService mServerService;
	
	/**
	 * Index 0..3 into the lock-time choices, used as the preselected item in the dialog and mapped
	 * to a label by getTimeLockSecure.
	 */
	private int optLockSecureChat;
	
	private Handler mHandler;
	
	private Uri imageUri = null;
	private String phoneNo, mUserId;

	// Delay (in milliseconds) before broadcasting the background change.
	private static final int WAIT_BEFORE_BROADCAST = 1000;
	
	/**
	 * Passes null to TabFragment, tags the fragment as the More tab, and binds mHandler to the
	 * looper of the thread that constructs it.
	 */
	public MoreScr() {
		super(null);
		mTabTag = MoreTab.TAG;
		mHandler = new Handler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			mLayout = (ViewGroup) inflater.inflate(
					R.layout.more_layout_new, container, false);
			// mPrefs must be set before updateView, which reads every stored setting from it.
			mPrefs = Prefs.get(getActivity());
			cbSyznContact = (CheckBox) mLayout.findViewById(R.id.settings_syzn);
			cbSound = (CheckBox)mLayout.findViewById(R.id.settings_sound);
			cbVibrant = (CheckBox)mLayout.findViewById(R.id.settings_vibrant);
			updateView();
			mLayout.findViewById(R.id.change_password).setOnClickListener(this);
			mLayout.findViewById(R.id.logout).setOnClickListener(this);
			mLayout.findViewById(R.id.user_name).setOnClickListener(this);
			mLayout.findViewById(R.id.user_presence).setOnClickListener(this);
			mLayout.findViewById(R.id.image_presence).setOnClickListener(this);
			mLayout.findViewById(R.id.text_presence).setOnClickListener(this);
			mLayout.findViewById(R.id.user_status).setOnClickListener(this);
			// The background entry is hidden, so its click case is never reached from this layout;
			// background choices come from the options menu instead.
			mLayout.findViewById(R.id.change_background).setVisibility(View.GONE);
			mLayout.findViewById(R.id.view_auto_lock).setOnClickListener(this);
			mLayout.findViewById(R.id.view_auto_lock1).setOnClickListener(this);
			mLayout.findViewById(R.id.time_auto_lock_secure).setOnClickListener(this);
			cbSyznContact.setOnClickListener(this);
			cbSound.setOnClickListener(this);
			cbVibrant.setOnClickListener(this);
			mLayout.findViewById(R.id.link_dropbox).setOnClickListener(this);
			mLayout.findViewById(R.id.link_facebook).setOnClickListener(this);
			mLayout.findViewById(R.id.link_twitter).setOnClickListener(this);			
			mLayout.findViewById(R.id.contact_us).setOnClickListener(this);
			mLayout.findViewById(R.id.about).setOnClickListener(this);

			mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
			
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ccping.lost_connection");
			intentFilter.addAction("ccping.login_done");
			intentFilter.addAction("ccping.setup_done");
			intentFilter.addAction("ccping.connect_fail");
			intentFilter.addAction("ccping.xmpp.conn_success");
			intentFilter.addAction("ccping.xmpp.conn_failed");
			intentFilter.addAction("ccping.current_user_change_presence");
			intentFilter.addAction("ccping.change_tab");
			intentFilter.addAction("ccping.save_vcard");
			intentFilter.addAction("ccping.turn_sync_on_done");
			
			// Unregistering before registering keeps a recreated view from leaving the receiver
			// registered twice.
			if (mLocalBroadcastManager != null) {
				mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
				mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);	
			}
			
  			// The host activity is cast to ITabHost; if the cast fails, the outer catch logs it
  			// and the partly built layout is still returned.
  			if(mServerService == null)
  				mServerService = ((ITabHost)getActivity()).getService();
			
			setHasOptionsMenu(true);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return mLayout;
	}

	/**
	 * Dispatches on the clicked view id; most network actions first require internet access and
	 * then a logged-in service, and show an alert when the service is not connected.
	 */
	public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (v.getId()) {
		case R.id.user_name:
			launch(new VCardScr(getTag(), null));
			break;
		case R.id.change_password:
			if(Utilities.ensureNetworkInternet(getActivity(), true))
				launch(new ChangePassword(getTag()));
			break;
		case R.id.logout:	
			
	        String message = this.getString(R.string.confirm_logout);
	        builder.setMessage (message)
	       	.setCancelable (true) //boleh ditutup dengan back key
	       	.setPositiveButton (R.string.yes, new DialogInterface.OnClickListener() {
	    		// Logout runs in order: cancel the vCard task, tear down service state (Dropbox
	    		// link, GCM, acks, auto-lock, presence, notifications), stop the service, reset
	    		// the stored number, wipe the database, then open the welcome screen and leave
	    		// this tab.
	    		public void onClick(DialogInterface dialog, int id) {
	    			if(doInBackground != null)
	    				doInBackground.cancel(true);
	    			
	    			if(mServerService != null) {
	    				mServerService.unlinkDropbox();
		    			mServerService.unregisterGCM();
		    			mServerService.clearAckList();
		    			mServerService.stopAutoLockSecure();
		    			mServerService.setLastPresence();
		    			mServerService.cancelAllNotification();
	    				mServerService.onDestroy();
	    			}
	    			// Stops the service by an intent whose action is the service class name.
	    			getActivity().stopService(new Intent(ServerService.class.getName()));
	    			
					Prefs.resetNumber(mPrefs);
					DbUtils.cleanDB(getActivity());
					Intent i = new Intent(getActivity(), RegisterWelcome.class);
					startActivity(i);
	    			onBack();
	    		}
	    	})
	       	.setNegativeButton (R.string.no, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    		}
	    	});
	        builder.create();
			builder.show();
			break;
		// All four presence widgets open the same presence screen, but only with internet access
		// and a logged-in service.
		case R.id.user_presence:
		case R.id.image_presence:
		case R.id.text_presence:
		case R.id.user_status:
			if(Utilities.ensureNetworkInternet(getActivity(), true)) { //check internet connection
				if(!isConnected()) {
					UIUtils.alert(getActivity(), this.getString(R.string.connect_server_fail), getString(R.string.ok));
					break;
				}
				launch(new PresenceScr(getTag(), null));
			}
			break;
		case R.id.change_background:
			openMenuOpts();
			break;
		case R.id.view_auto_lock:
		case R.id.view_auto_lock1:
		case R.id.time_auto_lock_secure:
			showOptionTimeLockSecure();
			break;
		// The checkbox state is saved first; turning sync on starts ContactManager, which reports
		// back through the turn_sync_on_done broadcast.
		case R.id.settings_syzn:
			boolean autoSync = cbSyznContact.isChecked();
			Prefs.saveSync(mPrefs, autoSync);
			if (autoSync) {
				ContactManager.turnAutoSyncOn(mServerService, phoneNo);
			}
			break;
		case R.id.settings_sound:
			Prefs.saveNotificationSound(mPrefs, cbSound.isChecked());
			break;
		case R.id.settings_vibrant:
			Prefs.saveNotificationVibrant(mPrefs, cbVibrant.isChecked());
			break;
		// When Dropbox is linked, a confirmation dialog unlinks it; otherwise linking is started,
		// but only with internet access and a connected service.
		case R.id.link_dropbox:							
			if(isLinkDropBox) {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		        String msg = this.getString(R.string.confirm_unlink_dropbox);
		        builder1.setMessage (msg)
		       	.setCancelable (true) //boleh ditutup dengan back key
		       	.setPositiveButton (R.string.yes, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) { 
		    			mServerService.unlinkDropbox();
		    			// Reads the link state back from the service and saves it, so the label
		    			// matches what the service reports.
		    			updateDropbox();
		    		}
		    	})
		       	.setNegativeButton (R.string.no, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    		}
		    	});
		        builder1.create();
				
				builder1.show();				  
			} else {									
				if (Utilities.ensureNetworkInternet(getActivity(), true)) {
					if(isConnected()) {
						if(!isLinkDropBox) {
							mServerService.linkDropbox(getActivity());
						}
					} else 
						UIUtils.alert(getActivity(), this.getString(R.string.connect_server_fail), getString(R.string.ok));		
				}
			}			
			break;
		
		case R.id.link_facebook:	
			if(Utilities.ensureNetworkInternet(getActivity(), true)) {
				if(isConnected()) {
	
				}
				else {
					UIUtils.alert(getActivity(), this.getString(R.string.connect_server_fail), getString(R.string.ok));
				}
			}
			break;
		// When Twitter is linked, a popup lets the user post the typed status (OK) or unlink
		// (negative button); when it is not linked, a login is started instead.
		case R.id.link_twitter:
			if(Utilities.ensureNetworkInternet(getActivity(), true)) {
				if(isConnected()) {
					final LayoutInflater inflater = LayoutInflater.from(getActivity());
					final View confirmView = inflater.inflate(R.layout.twitt_popup, null);		
					if(isLinkTwitter) {						
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.twitter_update)
						.setView(confirmView)
						.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {                                
							@Override
							public void onClick(DialogInterface dialog,int which) {
								EditText status = (EditText)confirmView.findViewById(R.id.et_status);;
								String msg = status.getText().toString();
								TwitterHandler.get(getActivity()).twitt(getActivity(), msg);
								dialog.dismiss();
							}
						})
						.setNegativeButton(this.getString(R.string.unlink), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TwitterHandler.get(getActivity()).logout(getActivity());
								dialog.dismiss();
							}
						})
						;
						alert.setInverseBackgroundForced(true).create();
						alert.show();
					} else {
						TwitterHandler.get(getActivity()).login(getActivity());
					}
				}
				else {
					UIUtils.alert(getActivity(), this.getString(R.string.connect_server_fail), getString(R.string.ok));
				}
			}
			break;	
		case R.id.contact_us:
			showOptionContactUs();
			break;
		case R.id.about:
			launch(new AboutScr(getTag(), null));
			break;
		}
	}
	
	/**
	 * The chosen list index selects the mailto target: items 1 and 2 have their own address, and
	 * any other index keeps the default one.
	 */
	private void showOptionContactUs() {	
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_an_option);
		builder.setItems(R.array.mailto_array, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {	  	    	
		        String mailto="mailto:general@support.example";
		        switch (item) {
	        	case 1:
	        		mailto = "mailto:bugs@support.example";
		            break;
	        	case 2:
	        		mailto = "mailto:suggestion@support.example";
		            break;
		        }
		        // Send an email to the support
		        Uri uri = Uri.parse(mailto.replace(" ", "%20"));
		   	    final Intent i = new Intent(Intent.ACTION_SENDTO);
		   	    i.setData(uri);
		   	    try {	  
		   	    	// Keeps the service connected while the chooser is open; onActivityResult, or
		   	    	// the catch below when no mail app exists, turns this back on.
		   	    	if(mServerService != null)
		   	    		mServerService.allowDisconnect(false);
		   	    	startActivityForResult(Intent.createChooser(i,MoreScr.this.getString(R.string.send_mail)),
		   							SEND_MAIL);
		   	    } catch (ActivityNotFoundException ex) {
		   	    	if(mServerService != null)
		   	    		mServerService.allowDisconnect(true);	
		   	        Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		   	    }
		   	    dialog.dismiss();	   	    
		    }
		});
		builder.show();
	}
	
	/**
	 * Supplies the background menu (take photo, pick from library, reset) for this tab.
	 */
	@Override
	public void updateMenuOptions(Menu menu) {
		getActivity().getMenuInflater()
				.inflate(R.menu.change_chat_background_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_take_new_photo:
			try {
				if(mServerService != null)
					mServerService.allowDisconnect(false);
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				
				// The camera writes to the bare bgPath only if media is mounted; otherwise no
				// EXTRA_OUTPUT is set, imageUri keeps any earlier value, and onActivityResult
				// depends on the URI returned in the result intent.
				String bgPath = AndroidUtils.bgPath(getActivity());
				if(Utilities.isMediaMounted()) {
					imageUri = Uri.fromFile(new File(bgPath));
					intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );				
				}
				startActivityForResult(intent, TAKE_NEW_PHOTO_REQUEST);
			} catch (Exception ex) {
				// If launching the camera fails, disconnects are allowed again because
				// onActivityResult will not be called.
				if(mServerService != null)
					mServerService.allowDisconnect(true);
				Log.e(TAG, "Error occured ", ex);
			}
			return true;
		case R.id.btn_from_library:
			if(mServerService != null)
				mServerService.allowDisconnect(false);
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			// HTC models get an extra folder hint for their gallery picker.
			if (android.os.Build.MODEL.startsWith("HTC")) {
				i.putExtra("folderType",
						"com.htc.HTCAlbum.ALL_PHOTOS");
			}
			startActivityForResult(i, SELECT_IMAGE_DIALOG);
			return true;
		case R.id.btn_reset_to_default:
			// A null path clears the custom background, and the change is broadcast at once,
			// without the delay used after saving a photo.
			Prefs.saveBackgroundPath(mPrefs, null);
			mLocalBroadcastManager.sendBroadcast(new Intent("ccping.bg:changed"));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Allows disconnects again for every request code and result, including SEND_MAIL and
	 * cancelled ones, before handling the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// allow disconnect
		if(mServerService != null)
			mServerService.allowDisconnect(true);
		switch (requestCode) {
		case TAKE_NEW_PHOTO_REQUEST :
			if (resultCode != Activity.RESULT_OK)
				break;
			try {
				// A URI returned in the result intent takes precedence over the file URI set
				// before the camera was launched.
				if( data != null && data.getData() != null ) {
					imageUri = data.getData();
				}
				
				String mBgPath = AndroidUtils.bgPath(getActivity());
				// The image is re-encoded to bgPath plus ".jpg", a separate file from the camera's
				// output at bgPath; that new path is the one saved.
				Utilities.saveAsJPEG(getActivity(), imageUri,new File(mBgPath+".jpg"));	
				
				Prefs.saveBackgroundPath(mPrefs, mBgPath+".jpg");
				imageUri = null;
				// The broadcast goes out 1000 ms later through handleMessage, not right away.
				mHandler.sendEmptyMessageDelayed(BACKGROUND_CHANGED, WAIT_BEFORE_BROADCAST);
			} catch (Exception ex) {
				Log.e("Camera", ex.toString(), ex);
			}
			break;
		case SELECT_IMAGE_DIALOG:
			if (resultCode != Activity.RESULT_OK)
				break;
			try {
				Log.i(TAG, "PICK PHOTOS result " + data);
				// A null result intent throws here; the exception is caught and logged, and
				// nothing is saved.
				Uri image = data.getData();
				
				String mBgPath = AndroidUtils.bgPath(getActivity());
				Utilities.saveAsJPEG(getActivity(), image,new File(mBgPath+".jpg"));
				
				Prefs.saveBackgroundPath(mPrefs, mBgPath+".jpg");
				mHandler.sendEmptyMessageDelayed(BACKGROUND_CHANGED, WAIT_BEFORE_BROADCAST);

			} catch (Exception ex) {
				Log.e("Photos", ex.toString(), ex);
			}
			break;
		}
	}

	/**
	 * Rebuilds every label and checkbox from preferences and the service; if any step throws, the
	 * exception is swallowed and the widgets after it keep their old state.
	 */
	private void updateView () {
		try {
			phoneNo = mPrefs.getString("number", null);
			mUserId = mPrefs.getString("user_id", null);
			optLockSecureChat = mPrefs.getInt("option_time_auto_lock_secure_chat", 0);
			Boolean syncAllow = mPrefs.getBoolean("sync", false);
			Boolean soundAllow = mPrefs.getBoolean("notification_sound", true);
			Boolean vibrantAllow = mPrefs.getBoolean("notification_vibrant", true);
			isLinkDropBox = mPrefs.getBoolean("link_dropbox", false);
			isLinkFacebook = mPrefs.getBoolean("link_facebook",false);
			isLinkTwitter = mPrefs.getBoolean("link_twitter", false);
			Presence presence = Prefs.getPresence(mPrefs);
			// Presence shows as offline in black unless the service is logged in and the stored
			// presence is available; only then do its mode's icon, text and a dark blue color
			// apply.
			int icon = R.drawable.offline;
			int status = R.string.offline;
			int color = Color.BLACK;
			
			if(isConnected()) {
				if(presence.isAvailable()) {
					icon = UIUtils.statusResId(presence.getMode());
					status = UIUtils.statusTextId(presence.getMode());
					color = Color.parseColor("#151B54");
				}
			}
			((TextView)mLayout.findViewById(R.id.user_phone)).setText("+"+phoneNo);
			((ImageView)mLayout.findViewById(R.id.image_presence)).setImageResource(icon);
			((TextView)mLayout.findViewById(R.id.text_presence)).setText(status);
			((TextView)mLayout.findViewById(R.id.text_presence)).setTextColor(color);
			((TextView)mLayout.findViewById(R.id.user_status)).setText(presence.getStatus());
			((TextView)mLayout.findViewById(R.id.time_auto_lock_secure)).setText(getTimeLockSecure(optLockSecureChat));
			cbSyznContact.setChecked(syncAllow);
			cbSound.setChecked(soundAllow);
			cbVibrant.setChecked(vibrantAllow);
			((TextView)mLayout.findViewById(R.id.link_dropbox)).setText(
					getString((isLinkDropBox == true)? R.string.unlink_dropbox : R.string.link_dropbox));
			((TextView)mLayout.findViewById(R.id.link_facebook)).setText(
					getString((isLinkFacebook == true)? R.string.unlink_facebook : R.string.link_facebook));
			((TextView)mLayout.findViewById(R.id.link_twitter)).setText(
					getString((isLinkTwitter == true)? R.string.unlink_twitter : R.string.link_twitter));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Maps a lock option index to its label resource; any value outside 0..3, for example 5, falls
	 * back to time_option_0.
	 */
	private int getTimeLockSecure (int option) {
		int time = R.string.time_option_0;
		switch (option) {
		case 0:
			time = R.string.time_option_0;
			break;
		case 1:
			time = R.string.time_option_1;
			break;
		case 2:
			time = R.string.time_option_2;
			break;
		case 3:
			time = R.string.never;
			break;
		}
		return time;
	}
	
	private void showOptionTimeLockSecure() {
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.auto_lock_secure_chat_in);
		builder.setIcon(null);

		// The order of these choices must match the indices in getTimeLockSecure and the integer
		// the service receives.
		String[] array = {	getString(R.string.time_option_0),
							getString(R.string.time_option_1),
							getString(R.string.time_option_2),
							getString(R.string.never) };
		
		// A selection updates the label and is stored under the same key updateView reads; the new
		// option is then passed to the service, which runs the lock timer.
		builder.setSingleChoiceItems(array, optLockSecureChat, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
				optLockSecureChat = item;
				((TextView)mLayout.findViewById(R.id.time_auto_lock_secure)).setText(getTimeLockSecure(optLockSecureChat));	
				
				// Save in App
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt("option_time_auto_lock_secure_chat", optLockSecureChat);
				editor.commit();
				// Update thread in Server Service			  	   
			  	if(mServerService != null)
			  		mServerService.setOptionUnlockThread(optLockSecureChat);
				dialog.dismiss();
		    }
		});
		
		builder.show();
	}
	
	/**
	 * Stops listening for broadcasts and cancels a running vCard load, so the task cannot call
	 * updateView after the fragment has left its activity.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	    if (mLocalBroadcastManager != null) {
	    	mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
	    }
	    if(doInBackground != null && !doInBackground.isCancelled()) {
			doInBackground.cancel(true);
		}
	}
	
	/**
	 * Fetches the service from the host activity on first use; any exception (no activity, wrong
	 * host type, null service) is reported as not logged in.
	 */
	private boolean isConnected() {
		try {
			if(mServerService == null)
				mServerService = ((ITabHost)getActivity()).getService();
			isLoggedIn = mServerService.isLoggedIn();
		} catch (Exception e) {
			isLoggedIn = false;
		}
		return isLoggedIn;
	}
			
	/**
	 * Routes local broadcasts by action; actions without a case of their own fall through to a
	 * plain updateView.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("ccping.change_tab")) {
				if(isConnected()) {
					// The vCard is loaded only when this tab becomes current and the service is
					// logged in; loadVCard runs off the main thread and updateView runs after it.
					String tabName = intent.getStringExtra("tab_name");
					if(tabName.equals(MoreTab.TAG)) {
						doInBackground = new AsyncTask<Object, Object, Boolean>() {
							@Override
							protected Boolean doInBackground(Object... params) {
								mServerService.loadVCard();							
								return true;
							}
	
							@Override
							protected void onPostExecute(Boolean result) {
								updateView();	
							}
						};
						if (doInBackground.getStatus() != AsyncTask.Status.RUNNING) {
							doInBackground.execute();
						}
					}
				}			
			} else if(intent.getAction().equals("ccping.turn_sync_on_done")) {
				// If the sync request reported an error, sync is started again using the activity
				// as context.
				boolean error = intent.getBooleanExtra("err", false);
				if (error) {
					ContactManager.turnAutoSyncOn(getActivity(), phoneNo);
				}			
			} else if(intent.getAction().equals("ccping.login_done")) {
				// Each successful login resets the retry flag, so checkUserInfo gets one fresh
				// retry.
				boolean error = intent.getBooleanExtra("err", false);
				if(!error) {
					userInfoRetried = false;
					checkUserInfo();
				}		
			} else {
				updateView();	
			}		
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the Dropbox link state each time the fragment resumes, so a link completed
		// while it was paused appears on the screen.
		updateDropbox();
	}
	
	
	/**
	 * Asks the service to mark the Dropbox link, stores the state it reports and refreshes the
	 * view; does nothing while the service is null.
	 */
	public void updateDropbox() {
		if(mServerService!= null) {
			mServerService.markDropBoxLinked();
			isLinkDropBox = mServerService.isLinkedDropbox();
			Prefs.setLinkDropbox(mPrefs, isLinkDropBox);
			updateView();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case BACKGROUND_CHANGED :
			if(mLocalBroadcastManager != null) {
				mLocalBroadcastManager.sendBroadcast(new Intent("ccping.bg:changed"));
			}
		}
		// Returning false tells the Handler that the message was not fully consumed here.
		return false;
	}
	
	/**
	 * Requests user info from the server only when no user id is stored and the service is logged
	 * in; the command name given to CallService is the key handleData matches.
	 */
	private void checkUserInfo() {
		if(!StrUtils.isNotEmpty(mUserId)) {
			if(isConnected()) {
				String url = RemoteMethods.get(RemoteMethods.UserInfo, phoneNo);			
				CallService cs = new CallService("checkUserInfo", this);
				cs.execute(new String[] {url});
			} else {
				Log.e(TAG+":CheckUserID", "isConnected: False");
			}
		} else {
			Log.e(TAG+":CheckUserID", "Don't need check ! Already have userId: " + mUserId);
		}
	}
	
	/**
	 * On "success", stores the user id and an invite-code flag that is true only when
	 * "hasinvitecode" is "1" (false when missing or anything else); other results trigger at most
	 * one retry unless they are "p:not-exist" or "Cannot Connect To Server".
	 */
	@Override
	public void handleData(String mCmd, JSONObject json) throws JSONException {
		if(mCmd.equals("checkUserInfo")) {	
			Log.e(TAG+":checkUserInfo", "json: " + json.toString());
			String result = json.get("result").toString();
			if(result.equals("success")) {
				String usrId = json.getString("userid");
				boolean hasInviteCode = false;
				try {
					hasInviteCode = json.getString("hasinvitecode").equals("1")?true:false;
				} catch (Exception ex) {}
				if(mPrefs != null) {
					Prefs.setHaveUserId(mPrefs, usrId, hasInviteCode);
				}
			} else if(!userInfoRetried && !result.equals("p:not-exist") && !result.equals("Cannot Connect To Server")){
				// check user info again, once a login: a server that keeps failing is not asked over and over
				userInfoRetried = true;
				checkUserInfo();
			}
		}
	}
}
