/*
 * Stores and reads account, device, session, presence and setting values in one SharedPreferences
 * file named "appPrefs". Readers mostly take a Context and fetch the file through get. Writers
 * take an already fetched SharedPreferences, open an editor, put or remove keys and commit, so a
 * caller can fetch the file once and pass it to several writers. Each value lives under one of the
 * string key constants below. resetNumber clears most of them in a single commit, while resetKey
 * clears only the three key entries.
 */
package com.privotra.thetachat.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotra.thetachat.util.DateUtils;

import org.jivesoftware.smack.packet.Presence;

public class Prefs {
	/**
	 * Each constant is the storage key for one value; renaming one leaves anything saved under the
	 * old string unread, and resetNumber removes entries by these same names.
	 */
	public static final String VERSION = "mPref_version";
	public static final String TIME_LOGIN = "time_login";
	public static final String LAST_TIME_LOGIN = "last_time_login";
	public static final String GET_ALL_NORMAL_CHAT = "get_all_normal_chats";
	public static final String GET_LAST_20_MESSAGES = "get_last_20_messages";
	
	/**
	 * Written together as longs by saveArchive; resetNumber clears both.
	 */
	public static final String ARCHIVE_START_TIME = "archive_start_time";
	public static final String ARCHIVE_END_TIME = "archive_end_time";
	
	/** Service */
	public static final String SERVICE = "server_service";
	/**
	 * SERVICE holds the running flag set by setServiceRunning, and this key is a separate flag
	 * read by allowStartService; both read as false when unset.
	 */
	public static final String ALLOW_START_SERVICE = "allow_start_service";
	
	public static final String ANDROID_ID = "settings.secure.android_id";
	public static final String GCM_ID = "gcm_id";
	
	/**
	 * Read with a default of true, unlike the other boolean flags here, so allowUpdateGCM answers
	 * true until setAllowUpdateGCM(false) has been saved.
	 */
	public static final String ALLOW_UPDATE_GCM = "allow_update_gcm";
	
	public static final String NUMBER = "number";
	public static final String USER = "user";
	public static final String RESOURCE = "resource";
	
	public static final String SYNC_ALLOW = "sync";
	/**
	 * The sound and vibration flags are not removed by resetNumber, so they keep their values
	 * across an account reset; HOST below is likewise not cleared.
	 */
	public static final String SOUND_ALLOW = "notification_sound";
	public static final String VIBRANT_ALLOW = "notification_vibrant";
	
	/**
	 * KEY, PRI_KEY and PUB_KEY are removed as a group by both resetKey and resetNumber; saveKey
	 * writes only KEY.
	 */
	public static final String KEY = "key";
	public static final String PRI_KEY = "pri_key";
	public static final String PUB_KEY = "pub_key";
	public static final String READY = "ready";
	
	/**
	 * Stored as a long and string pair by rememberChatList in one commit.
	 */
	public static final String CONTACT_RNO = "ctc_rno";
	public static final String CONTACT_RU = "ctc_rnu";
	
	public static final String BG_PATH = "bg_path";
	
	public static final String UPGRADE = "upgrade";
	public static final String SERVER_VER = "server_ver";
	
	/** Saved presence */
	public static final String PRESENCE_TYPE = "presence_type";
	/**
	 * Together with PRESENCE_TYPE these hold the presence written by savePresence; the type is
	 * stored as a boolean rather than as the enum name.
	 */
	public static final String PRESENCE_STATUS = "presence_status";
	public static final String PRESENCE_MODE = "presence_mode";
	
	public static final String SET_VCARD = "set_vcard";
	
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	
	public static final String LINK_DROPBOX = "link_dropbox";
	public static final String LINK_FACEBOOK = "link_facebook";
	public static final String LINK_TWITTER = "link_twitter";
	
	public static final String USER_ID = "user_id";
	
	public static final String HAVE_INVITE_CODE = "have_invite_code";
	
	public static final String HOST = "host";
	
	public static final String OPTION_AUTO_LOCK_SECURE_CHAT = "option_time_auto_lock_secure_chat";
	
	/**
	 * Opens the "appPrefs" file with mode 0, which is Context.MODE_PRIVATE; if the lookup throws,
	 * the exception is swallowed and null is returned.
	 */
	public static SharedPreferences get(Context ctx) {
		SharedPreferences prefs = null;
		try {
			prefs =  ctx.getSharedPreferences("appPrefs", 0);
		} catch (Exception e) {}
		return prefs;
	}
	
	public static String getNumber(Context ctx) {
		SharedPreferences mPrefs = get(ctx);
		return mPrefs.getString(NUMBER, null);
	}
	
	public static String getBgPath(Context ctx) {
		return get(ctx).getString(BG_PATH, null);
	}
	
	public static boolean allowSync(Context ctx) {
		SharedPreferences mPrefs = get(ctx);
		return mPrefs.getBoolean(SYNC_ALLOW, false);
	}
	
	public static String getUser(Context ctx) {
		return get(ctx).getString(USER, null);
	}
	
	/**
	 * Takes the SharedPreferences rather than a Context and reads false when READY has never been
	 * written.
	 */
	public static boolean isReady(SharedPreferences mPrefs) {
		return mPrefs.getBoolean(READY, false);
	}
	
	/**
	 * Removes only the three key entries in one commit; number, user and every other setting stay.
	 */
	public static void resetKey(Context ctx) {
		SharedPreferences.Editor editor = get(ctx).edit();
		editor.remove(PRI_KEY);
		editor.remove(PUB_KEY);
		editor.remove(KEY);
		editor.commit();
	}
	
	public static void rememberChatList(SharedPreferences mPrefs, long newVal, String newUser) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(CONTACT_RNO, newVal);
		editor.putString(CONTACT_RU, newUser);
		editor.commit();
	}
	public static void saveKey(SharedPreferences mPrefs, String newKey) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(KEY, newKey);
		editor.commit();
	}
	public static void saveBackgroundPath(SharedPreferences mPrefs, String newPath) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(Prefs.BG_PATH, newPath);
		editor.commit();
	}
	
	public static String getFirstName(Context ctx) {
		return get(ctx).getString(FIRST_NAME, null);
	}
	
	public static String getLastName(Context ctx) {
		return get(ctx).getString(LAST_NAME, null);
	}
	
	/**
	 * Fetches the file through get and delegates to the SharedPreferences overload.
	 */
	public static void resetNumber(Context ctx) {
		SharedPreferences mPrefs = get(ctx);
		resetNumber(mPrefs);
	}
	/**
	 * Clears nearly every key through one editor, so all removals land in a single commit.
	 * SOUND_ALLOW, VIBRANT_ALLOW and HOST are not listed and keep their values. A new key that
	 * must be dropped on an account reset has to be added here.
	 */
	public static void resetNumber(SharedPreferences mPrefs) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(VERSION);
		editor.remove(TIME_LOGIN);
		editor.remove(LAST_TIME_LOGIN);
		editor.remove(GET_ALL_NORMAL_CHAT);
		editor.remove(GET_LAST_20_MESSAGES);
		editor.remove(SERVICE);
		editor.remove(ALLOW_START_SERVICE);
		editor.remove(ANDROID_ID);
		editor.remove(GCM_ID);
		editor.remove(ALLOW_UPDATE_GCM);
		editor.remove(NUMBER);
		editor.remove(USER);
		editor.remove(RESOURCE);
		editor.remove(READY);
		editor.remove(KEY);
		editor.remove(PRI_KEY);
		editor.remove(PUB_KEY);
		editor.remove(SYNC_ALLOW);
		editor.remove(CONTACT_RNO);
		editor.remove(CONTACT_RU);
		editor.remove(BG_PATH);
		editor.remove(UPGRADE);
		editor.remove(SERVER_VER);
		editor.remove(ARCHIVE_START_TIME);
		editor.remove(ARCHIVE_END_TIME);
		
		editor.remove(PRESENCE_TYPE);
		editor.remove(PRESENCE_STATUS);
		editor.remove(PRESENCE_MODE);
		
		editor.remove(SET_VCARD);
		
		editor.remove(FIRST_NAME);
		editor.remove(LAST_NAME);
		
		editor.remove(LINK_DROPBOX);
		editor.remove(LINK_FACEBOOK);
		editor.remove(LINK_TWITTER);
		
		editor.remove(USER_ID);
		editor.remove(HAVE_INVITE_CODE);
		
		editor.remove(OPTION_AUTO_LOCK_SECURE_CHAT);
		// commit writes to storage on the calling thread before returning, unlike apply.
		editor.commit();
	}
	
	public static boolean isServiceRunning(Context ctx) {
		return get(ctx).getBoolean(SERVICE, false);
	}
	public static void setServiceRunning(SharedPreferences mPrefs, boolean isRuning) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(SERVICE, isRuning);
		editor.commit();
	}
	
	public static boolean allowStartService(Context ctx) {
		return get(ctx).getBoolean(ALLOW_START_SERVICE, false);
	}
	
	public static void setAllowStartService(SharedPreferences mPrefs, boolean allow) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(ALLOW_START_SERVICE, allow);
		editor.commit();
	}
	
	public static boolean allowUpdateGCM(Context ctx) {
		return get(ctx).getBoolean(ALLOW_UPDATE_GCM, true);
	}
	
	public static void setAllowUpdateGCM(SharedPreferences mPrefs, boolean allow) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(ALLOW_UPDATE_GCM, allow);
		editor.commit();
	}
	
	public static void saveSync(SharedPreferences mPrefs, boolean allow) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Prefs.SYNC_ALLOW, allow);
		editor.commit();
	}
	public static void saveNotificationSound(SharedPreferences mPrefs, boolean allow) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Prefs.SOUND_ALLOW, allow);
		editor.commit();
	}
	public static void saveNotificationVibrant(SharedPreferences mPrefs, boolean allow) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Prefs.VIBRANT_ALLOW, allow);
		editor.commit();
	}
	
	public static void setGcmRegId(SharedPreferences mPrefs, String regId) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(Prefs.GCM_ID, regId);
		editor.commit();
	}
	
	public static String getGCMRegId(Context ctx) {
		return get(ctx).getString(Prefs.GCM_ID, null);
	}
	
	public static void setAlreadyGetLast20Messages(SharedPreferences mPrefs, boolean isAlreadyGet20Messages) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Prefs.GET_LAST_20_MESSAGES, isAlreadyGet20Messages);
		editor.commit();
	}
	
	public static void setAlreadyGetAllNormalChats(SharedPreferences mPrefs, boolean isAlreadyGetAllNormalChat) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Prefs.GET_ALL_NORMAL_CHAT, isAlreadyGetAllNormalChat);
		editor.commit();
	}
	
	/**
	 * Stores the caller's timestamp as a long, whereas markTimeLastLogin stores a formatted string
	 * from DateUtils under a different key.
	 */
	public static void markTimeLoginSuccess(SharedPreferences mPrefs, long timeLogin) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(TIME_LOGIN, timeLogin);
		editor.commit();
	}
	
	public static void markTimeLastLogin(SharedPreferences mPrefs) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(LAST_TIME_LOGIN, DateUtils.beforeNowTimeFewSecondsFullFormat());
		editor.commit();
	}
	
	public static void setHaveInviteCode(SharedPreferences mPrefs, boolean have) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Prefs.HAVE_INVITE_CODE, have);
		editor.commit();
	}
	
	/**
	 * Writes the user id and the invite-code flag in one commit, so HAVE_INVITE_CODE is
	 * overwritten every time an id is saved.
	 */
	public static void setHaveUserId(SharedPreferences mPrefs, String userId, boolean have) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(Prefs.USER_ID, userId);
		editor.putBoolean(Prefs.HAVE_INVITE_CODE, have);
		editor.commit();
	}
	
	public static void saveArchive(SharedPreferences mPrefs, long start, long end) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(Prefs.ARCHIVE_START_TIME, start);
		editor.putLong(Prefs.ARCHIVE_END_TIME, end);
		editor.commit();
	}
	
	/**
	 * Normalises the presence before storing it: a null status becomes the empty string, and the
	 * type is reduced to whether it equals available. For example, Type.unavailable or any other
	 * non-available type saves false and comes back from getPresence as unavailable.
	 */
	public static void savePresence(SharedPreferences mPrefs, Presence presence) {
		SharedPreferences.Editor editor = mPrefs.edit();
		
		String status = presence.getStatus() != null ? presence.getStatus() : "";
		String mode = presence.getMode().name() != null ? presence.getMode().name() : Presence.Mode.chat.name();
		editor.putBoolean(Prefs.PRESENCE_TYPE, presence.getType() == Presence.Type.available);
		editor.putString(Prefs.PRESENCE_STATUS, status);
		// The mode is saved by its enum name so that getPresence can restore it with valueOf.
		editor.putString(Prefs.PRESENCE_MODE, mode);
		editor.commit();
	}
	/**
	 * Rebuilds a Presence from the saved keys; when nothing has been saved it yields an available
	 * presence with a null status and mode available. The stored mode string must match a
	 * Presence.Mode name, since valueOf throws IllegalArgumentException on any other value.
	 */
	public static Presence getPresence(SharedPreferences mPrefs) {
		boolean available = mPrefs.getBoolean(Prefs.PRESENCE_TYPE, true);
		String status = mPrefs.getString(Prefs.PRESENCE_STATUS, null);
		String mode = mPrefs.getString(Prefs.PRESENCE_MODE, Presence.Mode.available.toString());
		
		Presence presence = new Presence(available ? Presence.Type.available : Presence.Type.unavailable);
		presence.setStatus(status);
		presence.setMode(Presence.Mode.valueOf(mode));
		return presence;
	}
	
	/**
	 * Reads false until setVCard(true) has been saved.
	 */
	public static boolean isSetVCard(Context ctx) {
		return get(ctx).getBoolean(SET_VCARD, false);
	}
	
	public static void setVCard(SharedPreferences mPrefs, boolean isSet) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(Prefs.SET_VCARD, isSet);
		editor.commit();
	}
	
	/**
	 * Both names are written in one commit; with Android's editor, a null value removes that key,
	 * and the matching getter then returns null.
	 */
	public static void saveName(SharedPreferences mPrefs, String firstName, String lastName) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(FIRST_NAME, firstName);
		editor.putString(LAST_NAME, lastName);
		editor.commit();
	}
	
	/**
	 * Reads false when the flag has never been written.
	 */
	public static boolean isLinkDropbox(Context ctx) {
		return get(ctx).getBoolean(LINK_DROPBOX, false);
	}
	
	public static void setLinkDropbox(SharedPreferences mPrefs, boolean isLinked) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(LINK_DROPBOX, isLinked);
		editor.commit();
	}
	
	public static void setLinkFacebook(SharedPreferences mPrefs, boolean isLinked) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(LINK_FACEBOOK, isLinked);
		editor.commit();
	}
	
	public static void setLinkTwitter(SharedPreferences mPrefs, boolean isLinked) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(LINK_TWITTER, isLinked);
		editor.commit();
	}
	
}
