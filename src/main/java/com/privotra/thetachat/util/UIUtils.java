/*
 * Static Android UI helpers: alert dialogs, soft-keyboard control, fragment swapping, dial and SMS
 * intents, emoticon rendering, presence and chat-type resource lookups, and chat background
 * images. For emoticons, ICONS and ICON_IDS are parallel arrays of 84 entries that share one
 * index. findIconIndexes walks text through findBestIndex to locate codes, and getSmiledText,
 * setSmiledText and addSmiledText cover each match with an ImageSpan. Those spans draw bitmaps
 * from getIconBitmap, which caches them in the static map. That map is the only mutable state the
 * class shares between calls.
 */
package com.privotra.thetachat.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.view.ChatEditText;
import com.privotra.thetachat.widget.TabFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class UIUtils {
	/**
	 * Blocks the calling thread for t milliseconds. An interrupt ends the wait early and is
	 * swallowed, so callers cannot tell a full sleep from a cut-short one.
	 */
	public static void sleep(long t) {
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {

		}
	}

	public static boolean isPointInsideView(final float x, final float y,
			final View view) {
		// getLocationOnScreen fills this array with screen coordinates, so x and y must also be
		// raw screen coordinates, such as MotionEvent.getRawX/getRawY, not view-local ones.
		final int[] location = new int[2];
		view.getLocationOnScreen(location);
		final int viewX = location[0];
		final int viewY = location[1];

		// point is inside view bounds
		return ((x > viewX && x < (viewX + view.getWidth()))
				&& (y > viewY && y < (viewY + view.getHeight())));

	}

	public static void popupChatOptions(Context ctx,
			DialogInterface.OnClickListener oclistener) {
		final LayoutInflater inflater = LayoutInflater.from(ctx);
		final View confirmView = inflater.inflate(R.layout.secure_chat_popup,
				null);
		// Uses the given listener for OK and sets no negative button. Because the dialog is
		// cancelable, back or an outside tap closes it without calling oclistener.
		AlertDialog ad = new AlertDialog.Builder(ctx)
				.setTitle("Secured Chat").setView(confirmView)
				.setPositiveButton(R.string.ok, oclistener).setCancelable(true)
				.setInverseBackgroundForced(true).create();
		ad.show();

	}

	public static final String TAG = UIUtils.class.getSimpleName();

	public static void replaceFragement(FragmentActivity activity,
			TabFragment curOne, TabFragment newOne) {
		// Detach and attach are queued in one transaction, so both take effect together on commit.
		// Any exception from these steps is logged and dropped, and the current fragment then
		// stays as it was.
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		if (ft != null)
			try {
				ft.detach(curOne);
				ft.attach(newOne);
				ft.commit();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
	}

	public static void renewFragement(FragmentActivity activity,
			TabFragment curOne) {
		// Passes the same fragment as both old and new, so one transaction detaches and
		// re-attaches it, which makes the FragmentManager rebuild its view.
		replaceFragement(activity, curOne, curOne);
	}

	public static void alertAndClose(final Activity activity, int resId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so back and outside taps are ignored. The only way out is OK, which
		// dismisses the dialog and finishes the activity.
		builder.setMessage(resId)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								activity.finish();
							}
						}).create().show();
	}

	public static void alertAndClose(final Activity activity, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								activity.finish();
							}
						}).create().show();
	}

	public static void alertAndClose(final Activity activity, int titleId,
			int resId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Same flow as the message-only overloads, with a title resource added.
		builder.setTitle(titleId).setMessage(resId).setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								activity.finish();
							}
						}).create().show();
	}

	public static void alertAndClose(final Activity activity, int titleId,
			int resId, final Intent i) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// On OK the dialog is dismissed and i is started before the activity finishes, so the next
		// screen is launched while this one is still alive. Because the start goes through the
		// Application context, which is not an Activity, i generally needs FLAG_ACTIVITY_NEW_TASK.
		builder.setTitle(titleId).setMessage(resId).setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								activity.getApplication().startActivity(i);
								activity.finish();
							}
						}).create().show();
	}

	public static void alert(Context ctx, int on,
			DialogInterface.OnClickListener click) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// click may be null, in which case OK just closes the dialog.
		builder.setMessage(on).setCancelable(true)
				.setPositiveButton(R.string.ok, click).create().show();
	}

	public static void alert(Context ctx, int title, int on) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// A null OK listener is enough here because AlertDialog's buttons dismiss the dialog by
		// default.
		builder.setTitle(title).setMessage(on).setCancelable(true)
				.setPositiveButton(R.string.ok, null).create().show();
	}

	public static void alert(Context ctx, int on,
			DialogInterface.OnClickListener click, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(on).setCancelable(cancelable)
				.setPositiveButton(R.string.ok, click).create().show();
	}

	public static void alert(Context ctx, String on,
			DialogInterface.OnClickListener click) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(on).setCancelable(true)
				.setPositiveButton(R.string.ok, click).create().show();
	}

	public static void alert(Context ctx, String on, String positiveButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// The button label comes from the caller as a string, not from R.string.ok, and the button
		// only dismisses.
		builder.setMessage(on)
				.setCancelable(true)
				.setPositiveButton(positiveButton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create().show();
	}

	public static void alert(Context ctx, String on) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(on).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

	}

	public static void alert(Context ctx, int on) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(on).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

	}

	public static void alert(Context ctx, int on, boolean setCancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(on).setCancelable(setCancelable)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

	}

	/**
	 * Two-button form. Each button runs its own listener, and cancelable decides whether back or
	 * an outside tap may close the dialog without either one.
	 */
	public static void alert(Context ctx, int msg, boolean cancelable,
			int positiveButtonText, DialogInterface.OnClickListener click1,
			int negativeButtonText, DialogInterface.OnClickListener click2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg).setCancelable(cancelable)
				.setPositiveButton(positiveButtonText, click1)
				.setNegativeButton(negativeButtonText, click2).create().show();
	}

	public static void alert(Context ctx, String string, boolean cancelable,
			int positiveButtonText, DialogInterface.OnClickListener click1,
			int negativeButtonText, DialogInterface.OnClickListener click2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(string).setCancelable(cancelable)
				.setPositiveButton(positiveButtonText, click1)
				.setNegativeButton(negativeButtonText, click2).create().show();
	}

	public static void closeDialog(Dialog dlg) {
		// Safe to call with null or with a dialog already closed, since dismiss runs only while it
		// is showing.
		if (dlg != null && dlg.isShowing())
			dlg.dismiss();
	}

	/**
	 * 
	 * @param ctx
	 * @param iBinder
	 *            Use via etText.getWindowToken()
	 */
	public static void hideSoftInput(Context ctx, IBinder iBinder) {
		// Hides the keyboard for the window that owns the token; flag 0 requests no extra hide
		// conditions.
		InputMethodManager inputMgr = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(iBinder, 0);
	}

	public static void showSoftInput(Context ctx, IBinder iBinder) {
		InputMethodManager inputMgr = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInputFromInputMethod(iBinder, 0);
	}

	public static void hideSoftInput(View v) {
		InputMethodManager inputMgr = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showSoftInput(View v) {
		InputMethodManager inputMgr = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInputFromInputMethod(v.getWindowToken(), 0);
	}

	public static void hideSoftInput(Context ctx, View v) {
		InputMethodManager inputMgr = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showSoftInput(Context ctx, View v) {
		InputMethodManager inputMgr = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInputFromInputMethod(v.getWindowToken(), 0);
	}

	/**
	 * Same behavior as hideSoftInput(Context, IBinder).
	 */
	public static void hideTheKeyboard(Context context, IBinder iBinder) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(iBinder, 0);
	}

	public static void showTheKeyboard(Context context, IBinder iBinder) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(iBinder,
				InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showSoftInput(Activity act, View v) {
		InputMethodManager inputMgr = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Unlike the token-based show methods, this asks the keyboard to open for view v itself.
		// SHOW_IMPLICIT marks the request as not explicitly made by the user.
		inputMgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showTheKeyboardWhenQWERTY(Context context,
			IBinder iBinder) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state, so a call while the keyboard is
		// visible hides it instead.
		imm.toggleSoftInput(0, 0);
	}

	public static void startCall(Context ctx, String number) {
		Intent dial = new Intent(Intent.ACTION_DIAL);
		// number must be non-null. A number starting with "0" is dialed as given, and any other
		// gets a "+" prefix: "0123" becomes "tel:0123" and "12345" becomes "tel:+12345".
		number = number.startsWith("0") ? number : "+" + number;
		dial.setData(Uri.parse("tel:" + number));
		// With a null ctx the intent is built but nothing is started. ACTION_DIAL only opens the
		// dialer with the number filled in and does not place the call.
		if (ctx != null)
			ctx.startActivity(dial);
	}

	public static void startSMS(Context ctx, String number) {
		startSMS(ctx, number, null);
	}

	public static void startSMS(Context ctx, String number, String msgBody) {
		// The "smsto:" scheme opens a messaging app addressed to number. "sms_body" pre-fills the
		// text and is added only when msgBody is non-null.
		Intent sendSMS = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ number));
		if (msgBody != null)
			sendSMS.putExtra("sms_body", msgBody);
		ctx.startActivity(sendSMS);
	}

	public static TextView setText(ViewGroup layout, int resId,
			String textdata) {
		// resId must name a TextView inside layout, since the cast and the setText call assume one
		// is found.
		TextView view = (TextView) layout.findViewById(resId);
		view.setText(textdata);
		return view;
	}

	/**
	 * Holds every icon index, 0 through 83, matching the 84 entries of ICONS and ICON_IDS.
	 */
	public static final int[] SAMPLE_EMO_INDEXES = new int[] { 0, 1, 2, 3, 4,
			5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
			40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
			57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
			74, 75, 76, 77, 78, 79, 80, 81, 82, 83 };

	/**
	 * Arrays.copyOf needs API 9, hence the annotation.
	 */
	@TargetApi(9)
	public static int[] removeAt(final int[] arr, int ix) {
		// The shift happens in arr itself, so the caller's array changes too. For arr {4,5,6} and
		// ix 0, arr becomes {5,6,6} and the returned copy is {5,6}.
		for (int i = ix; i < arr.length - 1; i++)
			arr[i] = arr[i + 1];
		return Arrays.copyOf(arr, arr.length - 1);
	}

	public static CharSequence getSmiledText(Context context, String txt) {
		// Uses 45 as the emoticon bitmap width and height, the same size addSmiledText and
		// setSmiledText use.
		return getSmiledText(context, txt, 45);
	}

	public static CharSequence getSmiledText(Context context, final String s,
			int emoSize) {
		CharSequence stext = s;
		// A null input gives null. Input with no codes is returned as the same String with no
		// spans.
		if (s == null) {
			stext = null;
		} else {
			List<IconIndex> indexes = findIconIndexes(s);

			// replace all found icons and images with corresponding code
			if (!indexes.isEmpty()) {
				SpannableStringBuilder builder = new SpannableStringBuilder(s);
				for (int i = 0; i < indexes.size(); i++) {
					IconIndex m = indexes.get(i);
					Bitmap bmp = getIconBitmap(context, ICON_IDS[m.iconIndex],
							emoSize);
					ImageSpan imgspan = new ImageSpan(context, bmp);
					// Each span covers exactly the characters of the matched code, so the text
					// still holds the code but shows the image in its place. The spans are set on
					// a copy, so s is left untouched.
					builder.setSpan(imgspan, m.charIndex, m.charIndex
							+ ICONS[m.iconIndex].length(),
							289);
				}
				stext = builder;
			}

		}
		return stext;
	}

	public static void addSmiledText(Context context, ChatEditText txt,
			String i) {
		Editable editable = txt.getEditableText();
		// A negative selection start means there is no cursor. The cursor is then moved to the end
		// so the insert below appends.
		int start = txt.getSelectionStart();
		if (start < 0) {
			txt.setSelection(txt.length());
			start = txt.length();
		}
		// Reads the selection again, which by now is either the original cursor or the end set
		// above, so the insert lands at start.
		editable.insert(txt.getSelectionStart(), i);
		// Only an exact, case-sensitive match with an ICONS entry gets an image. Unknown text is
		// still inserted but stays plain, and the miss is logged.
		int idx = findIcon(i);
		if (idx == -1) {
			Log.e(TAG, "missing icon " + i);
		} else {
			Bitmap bmp = getIconBitmap(context, ICON_IDS[idx], 45);
			ImageSpan imgspan = new ImageSpan(context, bmp);
			// The span runs from start to start plus the inserted length, so it covers the new
			// code only.
			editable.setSpan(imgspan, start, start + i.length(),
					289);
			txt.setUpdateIcons(true);
		}
	}

	public static void setSmiledText(Context context, TextView txtView,
			String txt) {
		if (context != null && txtView != null) {
			// getEditableText returns null for a TextView that is not editable, and in that case
			// nothing happens.
			Editable editable = txtView.getEditableText();
			if (editable != null) {

				// Spans are added to the view's existing text in place, so no setText call is
				// needed to show them.
				List<IconIndex> indexes = findIconIndexes(editable.toString());

				// replace all found icons and images with corresponding code
				if (!indexes.isEmpty()) {
					for (int i = 0; i < indexes.size(); i++) {
						IconIndex m = indexes.get(i);
						Bitmap bmp = getIconBitmap(context,
								ICON_IDS[m.iconIndex], 45);
						ImageSpan imgspan = new ImageSpan(context, bmp);
						editable.setSpan(imgspan, m.charIndex, m.charIndex
								+ ICONS[m.iconIndex].length(),
								289);
					}
				}
			}
		}
	}

	/**
	 * Cache of decoded emoticon bitmaps keyed by resource id and size. Entries are never removed,
	 * so each id and size pair is decoded once per process.
	 */
	private static HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();

	/**
	 * Synchronized so that concurrent callers do not decode the same key twice or write to the
	 * HashMap at the same time.
	 */
	private synchronized static Bitmap getIconBitmap(Context ctx, int resId,
			int size) {
		// The key joins id and size, so the same icon at two sizes is cached as two separate
		// bitmaps.
		String key = resId + "@" + size;
		Bitmap bmp = map.get(key);
		if (bmp == null) {
			Log.i(TAG, "decode bmp emoticons " + resId);
			bmp = ImageResizer.createScaledBitmap(ctx.getResources(), resId,
					size, size);
			map.put(key, bmp);
		}
		return bmp;
	}

	public static int statusTextId(Presence.Mode mode) {
		// A null mode, or any mode not tested below, falls through to the chat string.
		int resId = R.string.mode_chat;
		if (mode != Presence.Mode.chat) {
			if (mode == Presence.Mode.available)
				resId = R.string.mode_available;
			else if (mode == Presence.Mode.away)
				resId = R.string.mode_away;
			else if (mode == Presence.Mode.dnd)
				resId = R.string.mode_dnd;
			else if (mode == Presence.Mode.xa)
				resId = R.string.mode_xa;
		}
		return resId;
	}

	/**
	 * Type numbers not listed, including 1, 2 and 9, which chatTextId handles, get the default
	 * comments icon.
	 */
	public static int chatResId(int type) {
		int resId;
		switch (type) {
		case 5:
			resId = R.drawable.ic_voice;
			break;
		case 8:
			resId = R.drawable.ic_map;
			break;
		case 7:
			resId = R.drawable.ic_contacts;
			break;
		case 6:
			resId = R.drawable.ic_image;
			break;
		case 10:
			resId = R.drawable.ic_action_attach;
			break;
		case 11:
			resId = R.drawable.ic_msg_delete_everywhere;
			break;
		case 14:
			resId = R.drawable.ic_msg_expired;
			break;
		default:
			resId = R.drawable.ic_comments;
			break;
		}
		return resId;
	}

	public static int statusResId(Presence.Mode mode) {
		// Both chat and available map to the same chat drawable, as does a null mode.
		int resId = R.drawable.chat;
		if (mode != Presence.Mode.chat) {
			if (mode == Presence.Mode.available)
				resId = R.drawable.chat;
			else if (mode == Presence.Mode.away)
				resId = R.drawable.away;
			else if (mode == Presence.Mode.dnd)
				resId = R.drawable.dnd;
			else if (mode == Presence.Mode.xa)
				resId = R.drawable.xa;
		}
		return resId;
	}

	public static int statusCheckBox(Presence.Mode mode) {
		// chat and available share the cb_available checkbox, which is also the default for null
		// or any other mode.
		int resId = R.id.cb_available;
		if (mode != Presence.Mode.chat) {
			if (mode == Presence.Mode.available)
				resId = R.id.cb_available;
			else if (mode == Presence.Mode.away)
				resId = R.id.cb_away;
			else if (mode == Presence.Mode.dnd)
				resId = R.id.cb_dnd;
			else if (mode == Presence.Mode.xa)
				resId = R.id.cb_xa;
		}
		return resId;
	}

	public static int chatTextId(int type, boolean sendOut) {
		// Types with no case return 0, which is not a valid resource id, so callers must check for
		// 0 before using the result.
		int resId = 0;
		switch (type) {
		case 5:
			resId = R.string.voice;
			break;
		case 8:
			resId = R.string.location;
			break;
		case 7:
			resId = R.string.contact;
			break;
		case 6:
			resId = R.string.image;
			break;
		case 10:
			resId = R.string.file_other;
			break;
		case 2:
			resId = R.string.has_left;
			break;
		case 1:
			resId = R.string.has_joined;
			break;
		case 9:
			resId = R.string.newly_joined;
			break;
		case 11:
			resId = R.string.message_removed;
			break;
		case 14:
			resId = R.string.message_expired;
			break;
		}
		return resId;
	}

	/**
	 * Codes are matched against lower-cased text, so letters in each code must be lowercase to
	 * match. The backslashes are Java escapes: for example ":\\\">" is the four characters colon,
	 * backslash, quote and greater-than.
	 */
	private static final String[] ICONS = { "{adore}", "{ah}", "{angry}",
			"x(", ":-&", ":-s", ">\"<", "><!", "><\"", "{beated}", ":x", ":d",
			"b-)", "{canny}", "'+_+", "{confident}", ":-/", "{cool}", ":((",
			":-?", "8->", ":\\\">", ":-j", "{go}", "{haha}", "<3", ">:)",
			"{hungry}", ":*", ";))", "{matrix}", ":-w", "{nosebleed}", ":-o",
			"{ops}", "{pray}", "{pudency}", "{rap}", ":-(", "{sexygirl}", "[-x",
			":)", "{spiderman}", "=p~", ":|", "{supernosebleed}", ":-bd",
			"{surrender}", "--\\\"", ":-<", ":'(", "{wa}", ":-h", ">_<#",
			"{boom}", "x-(", "-_-", "{beaten}", "{blackheart}", ":-\\", ":?",
			":-\">", ":]>", "{frown}", "{girl}", ":-p", "{grin}", "^^",
			"{horror}", "{incredible}", "{innocent}", "{ironman}", "$_$",
			">-[", "{scorn}", "{secretsmile}", "{shock}", "{shocked}", ":-)",
			":-|", "{superhero}", "8-)", ";-)", "{wow}" };

	/**
	 * Must stay in the same order and length as ICONS, because a matched index into one array is
	 * used directly on the other.
	 */
	private static final Integer[] ICON_IDS = { R.drawable.adore, R.drawable.ah,
			R.drawable.angry, R.drawable.angry2, R.drawable.bad_smelly,
			R.drawable.baffle, R.drawable.beat_brick, R.drawable.beat_plaster,
			R.drawable.beat_shot, R.drawable.beated, R.drawable.beauty,
			R.drawable.big_smile, R.drawable.boss, R.drawable.canny,
			R.drawable.cold, R.drawable.confident, R.drawable.confuse,
			R.drawable.cool, R.drawable.crying, R.drawable.doubt,
			R.drawable.dribble, R.drawable.embarassed, R.drawable.feel_good,
			R.drawable.go, R.drawable.haha, R.drawable.heart,
			R.drawable.hell_boy, R.drawable.hungry, R.drawable.kiss,
			R.drawable.look_down, R.drawable.matrix, R.drawable.misdoubt,
			R.drawable.nosebleed, R.drawable.oh, R.drawable.ops,
			R.drawable.pray, R.drawable.pudency, R.drawable.rap,
			R.drawable.sad, R.drawable.sexy_girl, R.drawable.shame,
			R.drawable.smile, R.drawable.spiderman, R.drawable.still_dreaming,
			R.drawable.straight_face, R.drawable.super_nosebleed,
			R.drawable.sure, R.drawable.surrender, R.drawable.sweat,
			R.drawable.tire, R.drawable.too_sad, R.drawable.waaaht,
			R.drawable.wave, R.drawable.what, R.drawable.after_boom,
			R.drawable.angry1, R.drawable.bah, R.drawable.beaten,
			R.drawable.black_heart, R.drawable.confused, R.drawable.crying1,
			R.drawable.dreamer, R.drawable.embarassed1, R.drawable.frown,
			R.drawable.girl, R.drawable.grimace, R.drawable.grin,
			R.drawable.happy, R.drawable.horror, R.drawable.incredible,
			R.drawable.innocent, R.drawable.iron_man, R.drawable.money,
			R.drawable.nervous, R.drawable.scorn, R.drawable.secret_smile,
			R.drawable.shock, R.drawable.shocked, R.drawable.smile1,
			R.drawable.straight_face1, R.drawable.superhero,
			R.drawable.victory, R.drawable.wink, R.drawable.wow };

	public static String iconText(int index) {
		// index must be within 0 to 83, or the array access throws.
		return ICONS[index];
	}

	public static int iconResId(int index) {
		return ICON_IDS[index];
	}

	/**
	 * Linear exact-match search that returns the ICONS index, or -1 when txt is not a code.
	 */
	public static int findIcon(String txt) {
		int idx = -1;
		for (int i = 0; i < ICONS.length; i++)
			if (ICONS[i].equals(txt)) {
				idx = i;
				break;
			}
		return idx;
	}

	private static List<IconIndex> findIconIndexes(String input) {
		// Matching runs on a lower-cased copy, and the found offsets are applied to the original
		// string, so ":D" is matched by ":d".
		final String s = input.toLowerCase();

		ArrayList<IconIndex> list = new ArrayList<IconIndex>();
		// The loop ends when findBestIndex finds no more codes, which also covers empty input.
		for (int i = 0; i < s.length();) {
			IconIndex best = findBestIndex(s, i);
			if (best == null)
				break;
			list.add(best);
			// Scanning resumes just past the match, so matches never overlap. For ":x(", ":x" is
			// found at 0 and the search restarts at 2, where "(" alone matches nothing.
			i = best.charIndex + ICONS[best.iconIndex].length();

		}
		return list;
	}

	private static IconIndex findBestIndex(String input, int offset) {
		// Starts at input.length(), which is beyond any real match position, so the first code
		// found at or after offset always wins the first comparison.
		int bestCharIdx = input.length();
		int bestIconIdx = -1;
		for (int i = 0; i < ICONS.length; i++) {
			int charIndex = input.indexOf(ICONS[i], offset);
			if (charIndex == -1)
				continue;
			// The earliest position wins. For ">:)", the code ">:)" at 0 beats ":)" at 1.
			if (charIndex < bestCharIdx) {
				bestCharIdx = charIndex;
				bestIconIdx = i;
			} else if (charIndex == bestCharIdx) {
				// When two codes start at the same position, the longer one wins, so a code is not
				// cut short by a shorter code that is its prefix.
				if (ICONS[i].length() > ICONS[bestIconIdx].length()) {
					bestCharIdx = charIndex;
					bestIconIdx = i;
				}
			}
		}
		return bestIconIdx == -1 ? null : new IconIndex(bestCharIdx, bestIconIdx);
	}

	/**
	 * Holds one match: charIndex is the position in the text, and iconIndex is the shared index
	 * into ICONS and ICON_IDS.
	 */
	private static class IconIndex {
		int charIndex;
		int iconIndex;

		IconIndex(int charIndex, int iconIndex) {
			this.charIndex = charIndex;
			this.iconIndex = iconIndex;
		}

		public String toString() {
			return "(" + charIndex + ", " + ICONS[iconIndex] + ")";
		}

	}

	public static int getMaxWidth(Context ctx) {
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Returns the default display's width in pixels in its current orientation.
		int width = display.getWidth();
		return width;
	}

	@SuppressLint("NewApi")
	public static void setChatBackground(Context ctx, View layout) {
		// With no saved path the view gets the solid background color.
		String bgPath = Prefs.getBgPath(ctx);
		if (bgPath != null) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			Display display = ((WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			display.getMetrics(displaymetrics);
			// Decodes the saved image at about screen size, with 48 pixels taken off the height. A
			// null result, when decoding fails, falls back to the solid color.
			Bitmap bmp = ImageResizer.resizePhotoAsBitmap(bgPath,
					displaymetrics.widthPixels,
					displaymetrics.heightPixels - 48);
			if (bmp == null)
				layout.setBackgroundResource(R.color.background_solid);
			else {
				BitmapDrawable bd = new BitmapDrawable(ctx.getResources(), bmp);
				// The bitmap becomes the view's background drawable, scaled to the view's bounds.
				layout.setBackgroundDrawable(bd);
			}
		} else
			layout.setBackgroundResource(R.color.background_solid);
	}

	public static void setChatImageBackground(Context ctx, ImageView imageView) {
		String bgPath = Prefs.getBgPath(ctx);
		if (bgPath != null) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			Display display = ((WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			display.getMetrics(displaymetrics);
			// Unlike setChatBackground, this uses the full screen height. The image is set as the
			// ImageView's background, not its image content.
			Bitmap bm = ImageResizer.resizePhotoAsBitmap(bgPath,
					displaymetrics.widthPixels, displaymetrics.heightPixels);
			if (bm == null)
				imageView.setBackgroundResource(R.color.background_solid);
			else {
				BitmapDrawable bd = new BitmapDrawable(ctx.getResources(), bm);
				imageView.setBackgroundDrawable(bd);
			}
		} else
			imageView.setBackgroundResource(R.color.background_solid);
	}

}
