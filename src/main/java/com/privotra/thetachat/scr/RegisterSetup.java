package com.privotra.thetachat.scr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the login handler when the server no longer knows this device's token; number and
 * database are already wiped. It tells the user and starts the registration again.
 */
public class RegisterSetup extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so OK is the only way out, and it always restarts registration.
		new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.phone_change_another_device)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(RegisterSetup.this, RegisterWelcome.class);
						// If RegisterWelcome is already in the task, the screens above it are
						// dropped instead of stacking a second copy.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				}).create().show();
	}
}
