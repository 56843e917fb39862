/*
 * Presents the phone-number login and registration screen, or forwards straight to SplashSrceen
 * when Prefs.isReady reports saved account data. On the first path it pre-fills the country code
 * and number from the SIM and starts key-pair generation in the background through mHandler. Each
 * button click checks the number, makes sure a GCM id exists, builds a RemoteMethods URL and runs
 * a CallService only after Upgrader allows it. The server reply comes back to handleData, keyed by
 * the command name given to CallService. The fields phoneNo, token and creatingPass are set before
 * a request and read again when its reply arrives.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.scr.view.CountrySelector;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.SettingMode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Upgrader;
import com.privotra.thetachat.util.Utilities;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWelcome extends Activity implements CallService.JsonCallback,
        View.OnClickListener {

    private static final String TAG = RegisterWelcome.class.getSimpleName();
    /**
     * What code for mHandler's only message; onCreate sends it once to start key generation.
     */
    private static final int CREATE_KEY = 0;

    protected Button btnLogin;
    protected Button btnRegister;
    /**
     * Set by forgotPassword and forwarded to RegisterVerificationCode when the "creatingOrForgot"
     * reply succeeds, so it always matches the last request sent.
     */
    private boolean creatingPass;

    protected EditText etCode, etPhoneNo, etPassword;
    protected TextView tvForgotPass;

    protected CountrySelector countrySelector;
    protected ProgressDialog mProgressDialog;
    private String gcmRegId;
    private SharedPreferences mPrefs;

    /**
     * Filled once by the background task; a null pubkey means no key pair has been made yet.
     */
    private String pubkey, prikey;

    /**
     * URL-encoded public key sent with the login request; it stays null if generation failed or is
     * still running when the user taps login.
     */
    private String token;
    private String code, number;
    /**
     * Country code joined to the local number at click time; forgotPassword and handleData reuse
     * it, so replies always refer to the number from the latest click.
     */
    private String phoneNo;

    /**
     * Runs on the thread that built the activity, the main thread, and hands key creation to an
     * AsyncTask so the UI is not blocked.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case CREATE_KEY:
                try {
                    new AsyncTask<Object, Object, Void>() {

                        @Override
                        protected Void doInBackground(Object... params) {
                            // Guards against a second CREATE_KEY message making a new pair and
                            // overwriting the stored one.
                            if (pubkey == null) {
                                try {
                                    CryptoUtils.Keys keys = CryptoUtils.createKeys();
                                    pubkey = keys.pub;
                                    prikey = keys.pri;
                                    token = URLEncoder.encode(pubkey, "UTF-8");

                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putString("pri_key", prikey);
                                    // The public key is saved in its URL-encoded form, the same
                                    // value held in token, while the private key is saved raw.
                                    editor.putString("pub_key", token);
                                    editor.commit();
                                } catch (Exception e) {
                                    Log.e(TAG, "err", e);
                                }
                            }
                            return null;
                        }
                    }.execute();

                } catch (Exception e) {
                }
                break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing here.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = Prefs.get(this);
        // Only unready prefs show the form; otherwise none of the views are looked up and the
        // button fields stay null.
        if (!Prefs.isReady(mPrefs)) {

            setContentView(R.layout.register_welcome);
            countrySelector = new CountrySelector(this);
            countrySelector.setup(R.id.countries, R.id.register_code_country);

            btnLogin = (Button) findViewById(R.id.btn_login);
            btnRegister = (Button) findViewById(R.id.btn_register_new);
            tvForgotPass = (TextView) findViewById(R.id.btn_forgot_your_password);

            btnLogin.setOnClickListener(this);
            btnRegister.setOnClickListener(this);
            tvForgotPass.setOnClickListener(this);

            etCode = (EditText) findViewById(R.id.register_code_country);
            etPhoneNo = (EditText) findViewById(R.id.et_phone_no);
            etPassword = (EditText) findViewById(R.id.et_password);

            // Must run after etCode and etPhoneNo are looked up, because it writes into both.
            setPhoneNumber();

            gcmRegId = mPrefs.getString("gcm_id", null);
            // Starts key generation while the user is still typing, so token is usually ready by
            // the time login is tapped.
            mHandler.sendEmptyMessage(CREATE_KEY);
        } else {
            Intent i = new Intent(this, SplashSrceen.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        UIUtils.hideSoftInput(v);

        // A null country code ends the click with no message.
        code = countrySelector.getCode();
        if (code != null) {
            number = etPhoneNo.getText().toString();
            if (StrUtils.isEmpty(number)) {
                UIUtils.alert(this, R.string.please_enter_your_phone_number);
            } else if (number.length() < 8) {
                UIUtils.alert(this, R.string.invalid_phone_number_length);
            } else {
                enableButton(true);
                if (Utilities.ensureNetworkInternet(this, true)) {
                    mProgressDialog = ProgressDialog.show(this, null,
                            getString(R.string.loading));
                    // Reuses the id saved in onCreate; it is fetched only if empty and is then
                    // saved so later launches skip this step.
                    if (StrUtils.isEmpty(gcmRegId)) {
                        gcmRegId = registerGCM();
                        Prefs.setGcmRegId(mPrefs, gcmRegId);
                    }

                    // With code "65" and number "12345678", phoneNo becomes "6512345678".
                    phoneNo = code + number;
                    switch (v.getId()) {
                    case R.id.btn_login:
                        String password = etPassword.getText().toString();
                        if (StrUtils.isEmpty(password)) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            UIUtils.alert(this, getString(R.string.password_incorrect));
                        } else {
                            enableButton(false);
                            // Only the SHA-1 of the password goes into the URL.
                            String tmpToken = CryptoUtils.toSHA1(password);
                            try {
                                String url = RemoteMethods.get(
                                        RemoteMethods.ChangeDeviceWithPass, phoneNo, gcmRegId,
                                        token, tmpToken);
                                CallService cs = new CallService("changeDeviceWithPass", this);
                                // The request starts only when Upgrader reports neither a required
                                // update nor a server failure.
                                checkUpgrade(this, cs, url);
                            } catch (Exception e) {
                                enableButton(true);
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        }
                        break;
                    case R.id.btn_register_new:
                        enableButton(false);
                        try {
                            // The device locale string, such as "en_US", tells the server which
                            // language to use.
                            String language = getResources().getConfiguration().locale.toString();
                            String url = RemoteMethods.get(RemoteMethods.RequestRegister, phoneNo,
                                    language);
                            CallService cs = new CallService("register", this);
                            checkUpgrade(this, cs, url);
                        } catch (Exception e) {
                            enableButton(true);
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                        break;
                    case R.id.btn_forgot_your_password:
                        // Reuses the progress dialog already shown above; forgotPassword only
                        // shows it when it is hidden.
                        forgotPassword(false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * create is false from the forgot-password link and true when the user accepts the "not
     * created" prompt in handleData.
     */
    private void forgotPassword(boolean create) {
        // handleData dismisses the dialog before a prompt can call this method, so it is shown
        // again here; a dialog that was never created stays null and nothing is shown.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        try {
            creatingPass = create;
            String url = RemoteMethods.get(RemoteMethods.RequestForCreatingOrForgotPass, phoneNo,
                    creatingPass);
            CallService cs = new CallService("creatingOrForgot", this);
            checkUpgrade(this, cs, url);
        } catch (Exception e) {
            enableButton(true);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void handleData(String mCmd, JSONObject json) throws JSONException {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        enableButton(true);

        if (mCmd.equals("changeDeviceWithPass")) {
            String result = json.get("result").toString();
            if (result.equals("success")) {

                // Phone P, version name V and Android id X give "P_VadrX"; if the package lookup
                // fails the result is "P_adrX".
                String resource = phoneNo;
                try {

                    String versionName = getPackageManager().getPackageInfo(
                            getApplicationContext().getPackageName(), 0).versionName;
                    resource += "_" + versionName + "adr";
                } catch (PackageManager.NameNotFoundException e) {
                    resource += "_" + "adr";
                }

                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (android_id != null) {
                    resource += android_id;
                }

                // getString throws if the reply has no username, and then nothing below is saved.
                String username = json.getString("username");
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("number", phoneNo);
                editor.putString("resource", resource);
                editor.putString("user", username);
                editor.commit();

                // open sync contact screen
                Intent i = new Intent(this, RegisterSyncContact.class);
                i.putExtra("login", true);
                // The plain password is read again from the field and passed on to
                // RegisterSyncContact.
                String password = etPassword.getText().toString();
                i.putExtra("curPass", password);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                UIUtils.alertAndClose(this, R.string.login_successfully,
                        R.string.welcome_back_to_ccping, i);

            } else {
                if (result.equals("p:not-exist")) {
                    UIUtils.alert(this, R.string.this_number_has_not_joined_ccping);
                } else if (result.equals("pass:not-match")) {
                    UIUtils.alert(this, R.string.password_incorrect);
                } else if (result.equals("pass:not-create")) {
                    // Choosing yes sends the same number again with create set to true.
                    UIUtils.alert(this, R.string.you_have_not_created_a_password_for_this_account,
                            true, R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    forgotPassword(true);
                                }
                            }, R.string.no, null);
                } else if (result.equals("token:invalid")) {
                    UIUtils.alert(this, R.string.token_invalid);
                } else {
                    // Unknown result codes are shown to the user as raw text.
                    UIUtils.alert(this, result);
                }
            }
        } else if (mCmd.equals("register")) {
            String result = json.get("result").toString();
            if (result.equals("success")) {

                String reqId = json.get("reqId").toString();
                Intent i = new Intent(getBaseContext(), RegisterVerificationCode.class);
                i.putExtra("phone", phoneNo);
                i.putExtra("reqId", reqId);

                // The "path" key is read only in dev mode; json.get throws if it is missing.
                if (SettingMode.isOndev()) {
                    String path = json.get("path").toString();
                    i.putExtra("path", path);
                }

                startActivity(i);

            } else if (result.equals("reg:existed")) {
                UIUtils.alert(this, getString(R.string.the_number_already_exists_in_ccPing, phoneNo));
            } else if (result.equals("reg:invalid")) {
                UIUtils.alert(this, R.string.incorrect_phone_number);
            } else {
                UIUtils.alert(this, result);
            }
        } else if (mCmd.equals("creatingOrForgot")) {

            String result = json.get("result").toString();
            if (result.equals("success")) {

                String reqId = json.get("reqId").toString();
                Intent i = new Intent(getBaseContext(), RegisterVerificationCode.class);
                i.putExtra("phone", phoneNo);
                i.putExtra("reqId", reqId);
                // These extras tell the verification screen that this is a password flow, not a
                // new registration.
                i.putExtra("notRegistration", true);
                i.putExtra("creatingPass", creatingPass);

                if (SettingMode.isOndev()) {
                    String path = json.get("path").toString();
                    i.putExtra("path", path);
                }

                startActivity(i);

            } else if (result.equals("pass:created")) {
                UIUtils.alert(this, R.string.pass_created);
            } else if (result.equals("p:not-exist")) {
                UIUtils.alert(this, R.string.registered_phone_not_existed);
            } else if (result.equals("p:invalid")) {
                UIUtils.alert(this, R.string.invalid_phone_number);
            } else {
                UIUtils.alert(this, result);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on so CountrySelector can apply the country the user picked.
        countrySelector.onSelected(requestCode, resultCode, data);
    }

    /**
     * Pre-fills the form from the SIM; code and number set here are replaced on the next click.
     */
    private void setPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String fullNumber = tMgr.getLine1Number();
        String simCountryIso = tMgr.getSimCountryIso();

        // With no SIM country the default code is shown and the number is left blank.
        if (simCountryIso == null) {
            etCode.setText(CountrySelector.Default_Country_Code);
        } else {
            code = countrySelector.getCountryCodeByIso(simCountryIso.toUpperCase());
            etCode.setText(code);
            if (fullNumber != null) {
                // "0812345678" becomes "812345678". For a "+" number, the length of code plus one
                // is cut off, so with code "65", "+6512345678" becomes "12345678".
                if (fullNumber.startsWith("0")) {
                    number = fullNumber.substring(1);
                } else if (fullNumber.startsWith("+")) {
                    int len = code.length() + 1;
                    number = fullNumber.substring(len);
                } else {
                    number = fullNumber;
                }
                etPhoneNo.setText(number);
            }
        }
    }

    /**
     * Runs service with params only when the upgrade result is not 0 or 1. Each CallService is
     * new, since an AsyncTask can only be executed once.
     */
    private void checkUpgrade(final Activity activity,
            final AsyncTask<String, Integer, String> service, final String... params) {
        Upgrader.checkUpgrade(activity, new Upgrader.UpgradeHandler() {

            @Override
            public void onUpgarde(int upgradeVal) {
                // 1 means an update is required and 0 means the server could not be reached; both
                // close the dialog and unlock the buttons.
                if (upgradeVal == 1) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    UIUtils.alert(RegisterWelcome.this, R.string.pls_update_version);
                    enableButton(true);
                } else if (upgradeVal == 0) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    UIUtils.alert(RegisterWelcome.this, R.string.cannot_connect_server);
                    enableButton(true);
                } else if (service != null) {
                    service.execute(params);
                }
            }
        });
    }

    /**
     * The null checks matter because onResume calls this even when onCreate skipped the views.
     */
    private void enableButton(boolean enable) {
        if (btnLogin != null)
            btnLogin.setEnabled(enable);
        if (btnRegister != null)
            btnRegister.setEnabled(enable);
        if (tvForgotPass != null)
            tvForgotPass.setEnabled(enable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Buttons locked by an earlier click are unlocked on return from a following screen.
        enableButton(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utilities.startFlurry(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utilities.stopFlurry(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // for api < 5
        if (Build.VERSION.SDK_INT < 5) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so this screen stays alive under
        // the app's task.
        this.moveTaskToBack(true);
    }

    /**
     * Returns the GCM registration id, or the device's ANDROID_ID if the GCM checks or
     * registration throw.
     */
    public String registerGCM() {
        String regId = null;
        try {
            GCMRegistrar.checkDevice(this);

            GCMRegistrar.checkManifest(this);

            regId = GCMRegistrar.getRegistrationId(this);
            // An empty id means the device is not registered yet, so registration is requested and
            // the id is read again.
            if (regId.equals("")) {
                GCMRegistrar.register(this, Mode.GCM_SENDER_ID);
                regId = GCMRegistrar.getRegistrationId(this);
                Log.i(TAG, "GCM Reg id is ======>" + regId);
            } else {
                Log.i(TAG, "GCM Reg id is ======>" + regId);
            }
        } catch (UnsupportedOperationException ex) {
            // Any failure, including an unsupported device, falls back to ANDROID_ID so the
            // request still has an id.
            regId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            regId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return regId;
    }
}
