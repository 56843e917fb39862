package com.privotra.thetachat.scr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.service.ServerService;

/**
 * Starts ServerService after boot when the app allows it, and keeps whether the user can see the
 * screen (on and unlocked): read receipts are sent only then. The screen-off side is set by the
 * service, the unlock here, which also tells open chats through "ccping.wake_up_locked_screen".
 */
public class AutostartService extends BroadcastReceiver {
	public static final String TAG = AutostartService.class.getSimpleName();

	/**
	 * The flag is static, so it is shared within the process. It is false again after the process
	 * restarts.
	 */
	private static boolean wakeUpScreen = false;

	public static void setWakeUpScreen(boolean wakeUp) {
		wakeUpScreen = wakeUp;
	}

	public static boolean isWakeUpScreen() {
		return wakeUpScreen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Starting the service after boot depends on Prefs.allowStartService.
			if (Prefs.allowStartService(context)) {
				Log.i(TAG, "boot completed: start service");
				context.startService(new Intent(context, ServerService.class));
			}
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			// The flag is set before the broadcast, so receivers of the broadcast already read
			// true.
			setWakeUpScreen(true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ccping.wake_up_locked_screen"));
		}
	}
}
