/*
 * Collects a first or last name and one phone number, checks them locally, then passes them to
 * ContactManager.addContact while a progress dialog shows. Sending does not close the screen by
 * itself. The receiver registered in onCreate dismisses the dialog, then either alerts and leaves
 * the form open for another try, or toasts and answers RESULT_OK. The bound ServerService is
 * needed for the readiness, own-number and sending steps.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.mgr.ContactManager;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a phone number as a new contact. Extras in: "number", and optionally "first" and "last".
 * It saves through ContactManager.addContact and answers RESULT_OK once the local
 * "ccping.add_contact:done" broadcast reports no error.
 */
public class AddContact extends Activity implements View.OnClickListener {
	public static final String TAG = AddContact.class.getSimpleName();

	private ServerService mServerService;
	private EditText etFirst, etLast, etNumber;
	private ProgressDialog mProgressDialog;
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * mServerService stays null until the bind in onCreate connects, and becomes null again after
	 * a disconnect, so every use of it in save sits behind the null check.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName arg0) {
			mServerService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mServerService = ((ServerService.LocalBinder) service).getService();
		}
	};

	/**
	 * On an error the dialog goes away but the screen keeps the typed values, so Done can be
	 * pressed again.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (intent.getBooleanExtra("err", false)) {
				UIUtils.alert(AddContact.this, R.string.add_contact_failed);
			} else {
				Toast.makeText(AddContact.this, R.string.add_contact_success, Toast.LENGTH_SHORT).show();
				AddContact.this.setResult(RESULT_OK);
				AddContact.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact_layout);
		bindService(new Intent(ServerService.class.getName()), mServiceConnection, BIND_AUTO_CREATE);

		((TextView) findViewById(R.id.tv_header)).setText(R.string.add_contact);
		((TextView) findViewById(R.id.btn_cancel)).setText(R.string.cancel);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_done).setOnClickListener(this);

		etFirst = (EditText) findViewById(R.id.et_first_name);
		etLast = (EditText) findViewById(R.id.et_last_name);
		etNumber = (EditText) findViewById(R.id.et_phone_no);
		etNumber.setHint(R.string.phone_number);
		etFirst.setText(getIntent().getStringExtra("first"));
		etLast.setText(getIntent().getStringExtra("last"));
		etNumber.setText(getIntent().getStringExtra("number"));

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered here rather than when sending, so a done broadcast is caught whenever it
		// arrives while the screen lives; onDestroy removes it.
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("ccping.add_contact:done"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		// unbindService throws IllegalArgumentException when the binding is not registered; the
		// empty catch lets onDestroy finish either way.
		try {
			unbindService(mServiceConnection);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_done:
			save();
			break;
		}
	}

	/**
	 * The checks run in order and stop at the first that fails, each with its own alert. The
	 * offline check comes before the own-number test because that test calls mServerService. For
	 * example, both names empty alerts please_fill_your_details before the number is looked at.
	 */
	private void save() {
		UIUtils.hideSoftInput(etNumber);
		String first = etFirst.getText().toString().trim();
		String last = etLast.getText().toString().trim();
		String number = StrUtils.trimNumber(etNumber.getText().toString());
		if (StrUtils.isEmpty(first) && StrUtils.isEmpty(last)) {
			UIUtils.alert(this, R.string.please_fill_your_details);
		} else if (!StrUtils.validNumberLength(number)) {
			UIUtils.alert(this, R.string.invalid_phone_number);
		} else if (mServerService == null || !mServerService.isReady()) {
			UIUtils.alert(this, R.string.you_are_in_offline_mode);
		} else if (number.equals(mServerService.getAccountNo())) {
			UIUtils.alert(this, R.string.cannot_add_your_phone_number);
		} else if (ContactDAO.getContactByPhoneNo(this, number) != null) {
			UIUtils.alert(this, R.string.error_number_already_existed);
		} else if (Utilities.ensureNetworkInternet(this, true)) {
			// The three-argument ProgressDialog.show is not cancelable, so the dialog stays until
			// the receiver dismisses it. The number goes in a one-element list.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
			List<String> numbers = new ArrayList<String>();
			numbers.add(number);
			ContactManager.addContact(mServerService, first, last, numbers);
		}
	}
}
