/*
 * Finishes phone-number registration or a device change: the user types either the verification
 * code sent to the phone or, when the caller sets byPass, the account password. onCreate reads the
 * phone, request id and mode flags from the starting intent and loads the stored public key,
 * starting background key generation through mHandler when none is stored. Each button press in
 * onClick builds a RemoteMethods URL and runs a CallService tagged with a command name. handleData
 * branches on that name and on the server's result string, and on success saves the phone and
 * username and opens RegisterSyncContact.
 */
package com.privotra.thetachat.scr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.SettingMode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterConfirm extends Activity implements CallService.JsonCallback, View.OnClickListener {
    private static final String TAG = RegisterConfirm.class.getSimpleName();        //Constant for only tag name use for logging error
    protected SharedPreferences mPrefs;                                                        //Shared preferences of this application
    protected String gcmRegId;                                                                //GCM registered id use for receiving Push notification message
    protected String reqId;                                                                    //Request id hold temporary at this time
    protected String phone;                                                            //User's phone number with country code
    protected Boolean isLogin;                                                                //inform that user is using Verification code for login
    protected ProgressDialog mProgressDialog;                                                //progress dialog for longrunning task
    protected String token;                                                                    //User's URL-encoded public key
    protected String androidId;                                                //android device id
    protected EditText etConfirm;                                                            //EditText for confirm code
    /**
     * The only message what-code mHandler acts on; any other code falls through the switch and is
     * ignored.
     */
    private static final int CREATE_KEY = 0;                                                //message execution flag for create public and private key
    protected Button btnSubmit, btnResend, btnLogin;                            //buttons, submit, resend and login
    protected Boolean byPass;                                                                //log in with the account password instead of a verification code
    protected Boolean isNewVersion;                                                        //boolean value tell us we can use gcm or android id
    /**
     * Built with the activity, so it posts to the thread that created it; it only starts the key
     * task and does not wait for it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        /*
         * handle messages from other threads
         *
         *
         * @see android.os.Handler.Callback#handleMessage(android.os.Message)
         */
        public boolean handleMessage(Message msg) {
            // Returning false afterwards lets the Handler's own handleMessage run as well, which
            // does nothing here.
            switch (msg.what) {
                /*
                 * if msg.what is create key generate public and private key
                 * in the background and store them in the preferences
                 */
                case CREATE_KEY:
                    // Key generation runs off the UI thread, so token stays null until this task
                    // finishes and any request built before then carries a null token.
                    new AsyncTask<Object, Object, Void>() {

                        @Override
                        protected Void doInBackground(Object... params) {
                            try {
                                CryptoUtils.Keys keys = CryptoUtils.createKeys();
                                String pubkey = keys.pub;
                                String prikey = keys.pri;
                                // The public key is URL-encoded once here because it is passed as
                                // a URL parameter; token and the stored value therefore always
                                // hold the encoded form.
                                token = URLEncoder.encode(pubkey, "UTF-8");
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putString("pri_key", prikey);
                                // Stores the encoded key, not the raw pubkey, so the value read
                                // back in onCreate can go into a URL without encoding it again.
                                editor.putString("pub_key", token);
                                editor.commit();

                            } catch (Exception e) {
                                // A failure is only logged: nothing is stored, token keeps its old
                                // value, and the next onCreate will find no key and try again.
                                Log.e(TAG, "err", e);
                            }
                            return null;
                        }
                    }.execute();
                    break;
            }
            return false;
        }
    });

    @Override
    /*
     * initialization all variables
     *
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_comfirm);
        // A fresh activity has no dialog yet, so this dismiss matters only if the field was
        // already set on this instance.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        /*
         * create or get public and private key
         */
        mPrefs = Prefs.get(this);
        androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // gcm_id may be absent; onClick fills it in lazily the first time a button is pressed on
        // API 8 or later.
        gcmRegId = mPrefs.getString("gcm_id", null);
        token = mPrefs.getString("pub_key", null);
        // Keys are created only when no public key is stored, so an existing pair is reused across
        // launches and never replaced here.
        if (token == null) {
            mHandler.sendEmptyMessage(CREATE_KEY);
        }
        EditText etPhoneNumber = (EditText) findViewById(R.id.register_comfirm_phone);//use for display our users phone number
        TextView title = (TextView) findViewById(R.id.title);
        TextView titleOption = (TextView) findViewById(R.id.title_options);
        etConfirm = (EditText) findViewById(R.id.register_confirm_enter_code);//verification according phone number

        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnResend = (Button) findViewById(R.id.btn_resend_vcode);
        btnLogin = (Button) findViewById(R.id.btn_login);
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnSubmit.setOnClickListener(this);
        btnResend.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        phone = getIntent().getStringExtra("phone");
        reqId = getIntent().getStringExtra("reqId");
        // login selects which server methods are called: the change-device pair when true, the
        // registration pair when false.
        isLogin = getIntent().getBooleanExtra("login", false);
        byPass = getIntent().getBooleanExtra("byPass", false);

        // byPass switches the whole screen to password mode: text input with masked characters,
        // and only the login button instead of submit and resend.
        title.setText(byPass ? R.string.pls_enter_password_of_your_phone_number : R.string.register_verification_title);
        etConfirm.setHint(byPass ? R.string.enter_password_here : R.string.enter_verification_code_here);
        etConfirm.setInputType(byPass ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
        if (byPass) {
            etConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        titleOption.setVisibility(byPass ? View.GONE : View.VISIBLE);
        btnSubmit.setVisibility(byPass ? View.GONE : View.VISIBLE);
        btnLogin.setVisibility(byPass ? View.VISIBLE : View.GONE);
        btnResend.setVisibility(byPass ? View.GONE : View.VISIBLE);

        // The stored number has no leading plus sign, so one is added only for display.
        etPhoneNumber.setText("+" + phone);
        // In dev mode the caller may pass a path whose last five characters are the code. For
        // example, a path of length 12 gives substring(7), those five characters, which are
        // prefilled into the field.
        if (SettingMode.isOndev()) {
            String path = getIntent().getStringExtra("path");
            if (path != null) {
                int size = path.length();
                if (size != 0) {
                    String code = path.substring((size - 5));
                    etConfirm.setText(code);
                }
            }
        }
        // True on API 8 and later; for example API 7 gives false, and every request then sends the
        // Android id instead of a GCM id as the device id.
        isNewVersion = Build.VERSION.SDK_INT < 8 ? false : true;
    }

    @Override
    /*
     * Called when the activity is becoming visible to the user.
     *
     * @see android.app.Activity#onStart()
     */
    protected void onStart() {
        super.onStart();
        // Starts the analytics session here so it pairs with the end of the session in onStop.
        Utilities.startFlurry(this);
    }

    @Override
    /*
     * This method is called once the activity is no longer visible.
     *
     * @see android.app.Activity#onStop()
     */
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    /*
     *  Called when the activity starts interacting with the user; re-enables the buttons.
     * @see android.app.Activity#onResume()
     */
    protected void onResume() {
        super.onResume();
        // Buttons are disabled while a request is in flight; re-enabling them here restores them
        // after returning from another screen.
        btnSubmit.setEnabled(true);
        btnResend.setEnabled(true);
        btnLogin.setEnabled(true);
    }

    /**
     * Handle data after server and  other module complete task
     *
     * @param cmd  command the response belongs to: "resend", "confirm" or "changeDeviceWithPass"
     * @param json json data
     * @throws org.json.JSONException
     */
    @Override
    public void handleData(String cmd, JSONObject json) throws JSONException {
        // Every response closes the loading dialog shown in onClick, whatever its command or
        // result.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The login button is not re-enabled here; the changeDeviceWithPass branch re-enables it
        // only on failure, so it stays off after a successful login.
        btnSubmit.setEnabled(true);
        btnResend.setEnabled(true);
        String result;
        // The commands are tested in separate ifs, not else-ifs, but each response matches at most
        // one of them, because the name comes from the CallService built in onClick.
        if (cmd.equals("resend")) {
            result = json.get("result").toString();
            if (result.equals("success")) {
                // A resend issues a new request id that replaces the old one, so the next submit
                // confirms against the latest code.
                reqId = json.get("reqId").toString();
                // Same dev-mode prefill as in onCreate, using the path returned by the server.
                if (SettingMode.isOndev()) {
                    String path = json.get("path").toString();
                    int size = path.length();
                    if (size != 0) {
                        String code = path.substring((size - 5));
                        etConfirm.setText(code);
                    }
                }
                UIUtils.alert(this, R.string.request_success_pls_wait);
            } else if (result.equals("reg:existed")) {
                UIUtils.alert(this, getString(R.string.your_phone_number_is_already_registered));

            } else {
                // An unknown result string is shown to the user as it stands.
                UIUtils.alert(this, result);
            }
        }
        if (cmd.equals("confirm")) {
            result = json.get("result").toString();
            if (result.equals("success")) {
                // The phone and server username are saved before moving on so later screens can
                // read them from preferences.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("number", phone);
                editor.putString("user", json.getString("username"));
                editor.commit();
                // Reports success to whichever activity started this one for a result.
                setResult(Activity.RESULT_OK);

                Intent i = new Intent(this.getBaseContext(), RegisterSyncContact.class);
                i.putExtra("login", isLogin);
                // curPass carries whatever the field holds, which is the verification code on this
                // path.
                i.putExtra("curPass", etConfirm.getText().toString());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The same success path serves both flows; only the dialog title and message
                // differ by isLogin.
                int alert = isLogin ? R.string.welcome_back_to_ccping : R.string.activated_ccping_successfully;
                UIUtils.alertAndClose(this, isLogin ? R.string.login_successfully : R.string.welcome_to_ccping, alert, i);

            } else if (result.equals("vc:not-match")) {
                UIUtils.alert(this, getString(R.string.vc_not_match));

            } else if (result.equals("vc:invalid")) {
                UIUtils.alert(this, getString(R.string.vc_invalid));

            } else if (result.equals("vc:verified")) {
                UIUtils.alert(this, getString(R.string.vc_verified));
            } else if (result.equals("vc:expired")) {
                UIUtils.alert(this, getString(R.string.vc_expired));

            } else if (result.equals("dvc:invalid")) {
                UIUtils.alert(this, getString(R.string.dvc_invalid));

            } else if (result.equals("req:invalid")) {
                UIUtils.alert(this, getString(R.string.req_invalid));

            } else if (result.equals("token:invalid")) {
                UIUtils.alert(this, getString(R.string.token_invalid));

            } else if (result.equals("req:not-exist")) {
                UIUtils.alert(this, getString(R.string.req_not_exist));

            } else if (result.equals("req:not-change")) {
                UIUtils.alert(this, getString(R.string.req_not_change));
            } else {
                UIUtils.alert(this, result);
            }
        }
        if (cmd.equals("changeDeviceWithPass")) {
            result = json.get("result").toString();
            if (result.equals("success")) {
                // Same save and hand-off as a successful confirm, except that curPass here is the
                // password the user typed.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("number", phone);
                editor.putString("user", json.getString("username"));
                editor.commit();
                Intent i = new Intent(this, RegisterSyncContact.class);
                i.putExtra("login", isLogin);
                i.putExtra("curPass", etConfirm.getText().toString());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UIUtils.alertAndClose(this, R.string.login_successfully, R.string.welcome_back_to_ccping, i);

            } else if (result.equals("pass:not-match")) {
                // On every failure result the login button is re-enabled so the user can correct
                // the password and retry.
                btnLogin.setEnabled(true);
                UIUtils.alert(this, R.string.wrong_password);

            } else if (result.equals("pass:not-create")) {
                btnLogin.setEnabled(true);
                UIUtils.alert(this, getString(R.string.pass_not_created));

            } else if (result.equals("token:invalid")) {
                btnLogin.setEnabled(true);
                UIUtils.alert(this, getString(R.string.token_invalid));

            } else {
                btnLogin.setEnabled(true);
                UIUtils.alert(this, result);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API 5 the framework does not call onBackPressed, so the first press of the back
        // key is routed to it by hand; the key event is still passed to super afterwards.
        if (Build.VERSION.SDK_INT < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }

        return super.onKeyDown(keyCode, event);

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    @TargetApi(5)
    /*
     * moves the task to the back instead of closing this screen
     */ public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the hardware back key
        // never closes this screen; only the on-screen back button does.
        moveTaskToBack(true);
        return;
    }

    @Override
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(final View v) {
        // Nothing happens, not even for the back button, when the network check fails; otherwise a
        // loading dialog is shown before any branch runs.
        if (Utilities.ensureNetworkInternet(this, true)) {
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
            /*
             * Create gcm registration id
             */
            if (StrUtils.isEmpty(gcmRegId) && isNewVersion) {
                gcmRegId = registerGCM();
                if (!StrUtils.isEmpty(gcmRegId)) {
                    Prefs.setGcmRegId(mPrefs, gcmRegId);
                }
            }
            switch (v.getId()) {
                case R.id.btn_back:
                    // The back button needs no server call, so the dialog just shown is closed at
                    // once.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    finish();
                    break;
                case R.id.btn_submit:
                    /*
                     * send verify code to server
                     */
                    btnSubmit.setEnabled(false);
                    String smsCode = etConfirm.getText().toString();
                    String confirmMethod;
                    if (isLogin) {
                        // isLogin picks the server method; both take the same arguments: request
                        // id, device id, code and token.
                        confirmMethod = RemoteMethods.ConfirmChangeDevice;

                    } else {
                        confirmMethod = RemoteMethods.ConfirmRegister;

                    }
                    try {
                        // The device id is the GCM id on API 8 and later and the Android id below
                        // that, matching the flag set in onCreate.
                        String url = RemoteMethods.get(confirmMethod, reqId, isNewVersion ? gcmRegId : androidId, smsCode, token);
                        CallService cs = new CallService("confirm", this);
                        cs.execute(url);
                    } catch (Exception e) {
                        btnSubmit.setEnabled(true);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                    break;
                case R.id.btn_resend_vcode:
                    btnResend.setEnabled(false);
                    // The locale, such as en_US, is sent with the request along with the phone
                    // number.
                    String language = getResources().getConfiguration().locale.toString();
                    String s = isLogin ? RemoteMethods.RequestChangeDevice : RemoteMethods.RequestRegister;
                    try {
                        // A resend sends only the phone and language; the new request id arrives
                        // in the response and replaces reqId in handleData.
                        String url = RemoteMethods.get(s, phone, language);
                        CallService cs = new CallService("resend", this);
                        cs.execute(url);
                    } catch (Exception e) {
                        btnResend.setEnabled(true);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                    break;
                case R.id.btn_login:
                    btnLogin.setEnabled(false);
                    String pas = etConfirm.getText().toString();
                    // An empty password is rejected locally without a request, and the user sees
                    // the same message as for a wrong password.
                    if (StrUtils.isEmpty(pas)) {
                        btnLogin.setEnabled(true);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        UIUtils.alert(this, getString(R.string.wrong_password));
                    } else {
                        // Only the hash from CryptoUtils.toSHA1 goes into the URL, never the plain
                        // password.
                        String hash = CryptoUtils.toSHA1(pas);

                        try {
                            // Unlike confirm, this call identifies the account by phone rather
                            // than by reqId and sends the hash after the token.
                            String url = RemoteMethods.get(RemoteMethods.ChangeDeviceWithPass, phone, isNewVersion ? gcmRegId : androidId, token, hash);
                            CallService cs = new CallService("changeDeviceWithPass",
                                    this);
                            cs.execute(url);
                        } catch (Exception e) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            btnLogin.setEnabled(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registers this application with GCM and returns the registration id.
     * Falls back to the Android id when GCM is not available.
     */
    public String registerGCM() {
        // Reading the id twice covers both cases: an id already held by GCMRegistrar is returned
        // as is, otherwise registration is requested and the id read again.
        String id = "";
        try {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            id = GCMRegistrar.getRegistrationId(this);
            if (id.equals("")) {
                GCMRegistrar.register(this, Mode.GCM_SENDER_ID);
                // GCMRegistrar.register completes asynchronously, so this read can still return an
                // empty string; the caller then skips saving it.
                id = GCMRegistrar.getRegistrationId(this);
                Log.i(TAG, "GCM Reg id is ======>" + id);
            } else {
                Log.i(TAG, "GCM Reg id is ======>" + id);
            }
        } catch (UnsupportedOperationException e) {
            // Devices that fail the GCM checks fall back to the Android id, which the caller then
            // saves under the GCM id key.
            id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }
}
