package com.privotra.thetachat.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.privotra.thetachat.beans.Prefs;

/**
 * Replaces the Twitter client, whose sign-in service can't be had here. Linking and unlinking
 * only keep the link state in the app's preferences ("link_twitter", read by MoreScr), and a
 * tweet goes out through the device's plain text share intent.
 */
public class TwitterHandler {
	private static TwitterHandler instance;
	private Context mCtx;

	public TwitterHandler(Context ctx) {
		// The singleton holds the application context so that no Activity is kept alive by it.
		mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/**
	 * The context of the first caller creates the instance; later contexts are ignored.
	 */
	public static synchronized TwitterHandler get(Context ctx) {
		if (instance == null) {
			instance = new TwitterHandler(ctx);
		}
		return instance;
	}

	public boolean isLinked() {
		return Prefs.get(mCtx).getBoolean(Prefs.LINK_TWITTER, false);
	}

	public void login(Activity activity) {
		Prefs.setLinkTwitter(Prefs.get(activity), true);
	}

	public void logout(Activity activity) {
		Prefs.setLinkTwitter(Prefs.get(activity), false);
	}

	public void twitt(Activity activity, String msg) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		// A chooser with no title lets the user pick the sharing app every time.
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
