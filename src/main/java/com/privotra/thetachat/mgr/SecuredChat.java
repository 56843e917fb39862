/*
 * Holds the lock state of one encrypted conversation and the dialogs that create, find and unlock
 * such conversations. Two schemes sit side by side and the type value picks one. Type 2 keeps a
 * Base64 key made from the passphrase with scrypt, checks a passphrase by recomputing an HMAC over
 * a stored random message, and seals each text with a fresh IV plus an HMAC over ciphertext and
 * IV. Other types use a Cryptor built from the raw passphrase and check it against a SHA-1 token.
 * An instance needs init before setClearText, askReveal or the touch listener run, because those
 * use fields set there, and close releases the screen receiver that init registers.
 */
package com.privotra.thetachat.mgr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.SecuredTalk;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.SecuredTalkDAO;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatBox;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;
import com.lambdaworks.konekta.AES256Cipher;
import com.lambdaworks.konekta.HMACSHAUtils;
import com.lambdaworks.konekta.RandomUtils;
import com.lambdaworks.konekta.SCryptUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SecuredChat {
    public static final String TAG = SecuredChat.class.getSimpleName();
    /**
     * True once the conversation is unlocked. It decides whether the decrypt methods return plain
     * text, and which lock icon is drawn. The constructor sets it when it is handed a password.
     */
    public boolean clearText = false;
    /**
     * The value 2 selects the key/HMAC scheme (see isNewVersion). Any other value uses the Cryptor
     * path.
     */
    private int type = 0;

    /**
     * Used only by the non-2 scheme. onSuccess builds it just once, and keeps an existing one.
     */
    private CryptoUtils.Cryptor cryptor;
    /**
     * Base64 text of the derived AES key bytes, not the typed passphrase. encryptV2 and decryptV2
     * Base64-decode it straight into key bytes.
     */
    private String passwordV2 = null;


    private View lockBtn;
    private TalkLine talk;
    private ChatBox chatBox;
    private FragmentActivity activity;
    private BroadcastReceiver mScreenReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Carries the three Base64 strings that encryptV2 produces. decryptV2 takes the same three
     * values (ciphertext, IV, HMAC) as separate arguments.
     */
    public static class SecuredV2Info {
        private String IV;
        private String encryptedText;
        private String HMAC;

        public SecuredV2Info() {

        }

        public SecuredV2Info(String IV, String encryptedText, String HMAC) {
            this.IV = IV;
            this.encryptedText = encryptedText;
            this.HMAC = HMAC;
        }

        public String getIV() {
            return IV;
        }

        public void setIV(String IV) {
            this.IV = IV;
        }

        public String getEncryptedText() {
            return encryptedText;
        }

        public void setEncryptedText(String encryptedText) {
            this.encryptedText = encryptedText;
        }

        public String getHMAC() {
            return HMAC;
        }

        public void setHMAC(String HMAC) {
            this.HMAC = HMAC;
        }
    }

    /**
     * The meaning of data depends on the caller: the derived Base64 key for type 2, the typed
     * passphrase otherwise, or null when the user ignores the prompt.
     */
    public interface Callback {
        public void handle(TalkLine talk, String data);
    }

    /**
     * Passed to PasswordBox as its success handler. For type 2 it stores the verified key.
     * Otherwise it builds a Cryptor only if none exists, so a Cryptor made earlier keeps its own
     * password. Either way it then unlocks through setClearText.
     */
    Callback onSuccess = new Callback() {
        @Override
        public void handle(TalkLine talk, String data) {
            if (isNewVersion()) {
                SecuredChat.this.passwordV2 = data;
            } else {
                if (cryptor == null) {
                    cryptor = new CryptoUtils.Cryptor(data);
                }
            }
            setClearText(true);
        }
    };

    /**
     * Only puts the locked icon back. clearText and the stored keys are left as they are.
     */
    Callback onIgnore = new Callback() {

        @Override
        public void handle(TalkLine talk, String data) {
            lockBtn.setBackgroundResource(R.drawable.ic_lock);
        }
    };

    /**
     * A prompt that checks a passphrase against the SecuredTalk record of a TalkLine and reports
     * through two callbacks. One instance keeps at most one dialog open, because showUp dismisses
     * the previous one first.
     */
    public static class PasswordBox {
        Context ctx;
        Callback onSuccess;
        Callback onIgnore;
        AlertDialog alert;
        private String username;
        private CryptoUtils.Cryptor cryptor;

        public PasswordBox(Context ctx, CryptoUtils.Cryptor cryptor, Callback onSuccess, Callback onIgnore) {
            this.onSuccess = onSuccess;
            this.onIgnore = onIgnore;
            this.cryptor = cryptor;
            this.ctx = ctx;
            // Read once here, and used as one of the names in the token that checkPasswordV0
            // rebuilds.
            this.username = Prefs.getUser(ctx);
        }

        public PasswordBox(Context ctx, Callback onSuccess, Callback onIgnore) {
            this(ctx, null, onSuccess, onIgnore);
        }

        /**
         * Returns the Base64 derived key when the passphrase is right, otherwise null. It also
         * returns null for a missing talk or record, or for any type other than 2. It redoes the
         * creation steps: decode the salt, derive key bytes with scrypt, and HMAC the stored
         * random message under that key. A wrong passphrase gives different key bytes, so the HMAC
         * differs from the stored one.
         */
        final String checkPasswordV2(final TalkLine talk, final String password) {
            if (talk == null || talk.securedTalk == null || talk.securedTalk.type != 2) {
                return null;
            }
            // In type-2 records the token field holds the Base64 salt, not a hash;
            // startSecuredChatV2 stores it that way.
            byte[] saltBytes = Base64.decode(talk.securedTalk.token, Base64.NO_WRAP);
            byte[] AESKeyBytes = SCryptUtils.scrypt(password, saltBytes);
            byte[] messageBytes = Base64.decode(talk.securedTalk.message, Base64.NO_WRAP);
            byte[] hmacshaBytes = HMACSHAUtils.createByteArrayHMACSHA512(messageBytes, AESKeyBytes);
            String hmacTemp = Base64.encodeToString(hmacshaBytes, Base64.NO_WRAP);

            // An exact string match of the two Base64 HMACs. Only on a match is the derived key
            // handed back, for storage in passwordV2.
            if (hmacTemp.equals(talk.securedTalk.hmac)) {
                return Base64.encodeToString(AESKeyBytes, Base64.NO_WRAP);
            }
            return null;
        }

        /**
         * Returns true only for a match. If a Cryptor exists, the passphrase is compared with the
         * one it was built from. Otherwise, for an encrypted talk, the SHA-1 token is rebuilt and
         * compared without regard to case, first in the order own name, passphrase, target, then
         * with the two names swapped. When neither case applies the result is false.
         */
        final boolean checkPasswordV0(final TalkLine talk, final String password) {
            boolean valid = false;
            if (cryptor != null) {
                valid = password.equals(cryptor.password);
            } else if (talk != null && talk.isEncrypted()) {
                // Uses the luser part of the parsed target jid as the other name in the token.
                JidUtils.Jid jid = JidUtils.parse(talk.target);
                String token = buildToken(username, password, jid.luser);
                Log.i(TAG, "token is " + talk.securedTalk.token + " " + username + " target " + talk.target + " ->> build token " + token);
                if (token.equalsIgnoreCase(talk.securedTalk.token)) {
                    valid = true;
                } else {
                    // startSecuredChatV0 builds the token as creator@pass@target. A record created
                    // by the other party therefore matches only with the names swapped. For
                    // example, user alice, target bob and pass x try "alice@x@bob" first and then
                    // "bob@x@alice".
                    token = buildToken(jid.luser, password, username);

                    valid = token.equalsIgnoreCase(talk.securedTalk.token);
                }
            }
            return valid;

        }

        /**
         * Shows the unlock dialog for talk and returns it. talk and talk.securedTalk must be
         * non-null, since both are read before any check. The buttons are created with null
         * listeners and then given View listeners once shown. That stops AlertDialog from closing
         * itself on every click, so a wrong passphrase leaves the dialog open for another try.
         */
        @TargetApi(Build.VERSION_CODES.FROYO)
        public AlertDialog showUp(final TalkLine talk) {
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
            }
            final View confirmView = LayoutInflater.from(ctx).inflate(R.layout.secure_chat_popup, null);

            TextView txtTitle = (TextView) confirmView.findViewById(R.id.tv_title);
            TextView txtName = (TextView) confirmView.findViewById(R.id.tv_name);
            // When the talk has no display name, it takes the contact's short name and stores it
            // on the talk. With no contact either, the title view is hidden.
            if (talk.displayName == null) {
                if (talk.contact != null) {
                    talk.displayName = talk.contact.getShortName();
                } else {
                    txtTitle.setVisibility(View.GONE);
                }
            }
            txtTitle.setText(talk.displayName);
            txtName.setText(talk.securedTalk.title);
            alert =
                    new AlertDialog.Builder(ctx)
                            .setIcon(0)
                            .setView(confirmView)
                            .setPositiveButton(R.string.unlock, null)
                            .setNegativeButton(R.string.ignore, null)
                            .setCancelable(true)
                            .setInverseBackgroundForced(true)
                            .create();
            // getButton returns the buttons only after the dialog is shown, so the listeners are
            // attached here.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(final DialogInterface dialog) {
                    Button yesBtn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button noBtn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

                    // Ignore hides the keyboard, closes the dialog and calls onIgnore with null
                    // data.
                    noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText passView = (EditText) confirmView.findViewById(R.id.et_password);
                            UIUtils.hideSoftInput(passView);
                            dialog.dismiss();
                            onIgnore.handle(talk, null);
                        }
                    });
                    // Unlock picks the check by record type: 2 goes to checkPasswordV2, anything
                    // else to checkPasswordV0. On success it passes the derived key (type 2) or
                    // the raw passphrase to onSuccess, then dismisses. On failure it shows an
                    // alert and clears the field while the dialog stays up.
                    yesBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            EditText passView = (EditText) confirmView.findViewById(R.id.et_password);

                            String password = passView.getText().toString();
                            // If the talk is not encrypted, the click does nothing and the dialog
                            // stays open.
                            if (talk != null && talk.isEncrypted()) {
                                if (talk != null && talk.securedTalk != null && talk.securedTalk.type == 2) {
                                    String key = checkPasswordV2(talk, password);
                                    if (key != null) {
                                        UIUtils.hideSoftInput(passView);
                                        onSuccess.handle(talk, key);
                                        alert.dismiss();
                                    } else {
                                        UIUtils.alert(ctx, R.string.invalid_secret_phrase);
                                        passView.getText().clear();
                                    }
                                } else {
                                    if (checkPasswordV0(talk, password)) {
                                        UIUtils.hideSoftInput(passView);
                                        onSuccess.handle(talk, password);
                                        alert.dismiss();
                                    } else {
                                        UIUtils.alert(ctx, R.string.invalid_secret_phrase);
                                        passView.getText().clear();
                                    }
                                }
                            }

                        }
                    });
                }
            });
            // Asks for the soft keyboard to appear as soon as the dialog shows, so the user can
            // type the passphrase at once.
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.show();
            return alert;
        }
    }

    /**
     * Created in init. askReveal and the touch listener use it, so they need init to have run.
     */
    PasswordBox passwordBox = null;

    /**
     * With type 2 the password is taken as the Base64 key itself. With any other type it seeds a
     * Cryptor. A non-null password marks the chat unlocked. With null the chat stays locked and
     * holds no key. The lock button is not touched here, because init has not yet supplied it.
     */
    public SecuredChat(final String password, int typeSecure) {
        this.type = typeSecure;
        if (type == 2) {
            if (password != null) {
                passwordV2 = password;
                cryptor = null;
                this.clearText = true;
            }
        } else {
            if (password != null) {
                cryptor = new CryptoUtils.Cryptor(password);
                this.clearText = true;
            }
        }

    }

    public boolean isNewVersion() {
        return type == 2;
    }

    /**
     * Updates the icon and the flag, then asks the chat box to redraw so its lines pass through
     * the decrypt methods again. A local broadcast goes out only on unlock. This method needs
     * lockBtn, chatBox and the broadcast manager from init.
     */
    public void setClearText(boolean value) {
        lockBtn.setBackgroundResource(value ? R.drawable.ic_unlock : R.drawable.ic_lock);
        this.clearText = value;
        chatBox.notifyChanged();
        if (clearText) {
            mLocalBroadcastManager.sendBroadcast(new Intent("ccping.unlock_secure_chat"));
        }
    }

    /**
     * Opens the passphrase dialog when locked, but returns the state at call time. A locked call
     * returns false, and a later unlock arrives through onSuccess.
     */
    public boolean askReveal() {
        if (!clearText) {
            passwordBox.showUp(talk);
        }
        return clearText;
    }

    public boolean getClearText() {
        return clearText;
    }


    /**
     * Opens an encrypted chat with a contact. If the local database has an active secured talk for
     * the contact, the user confirms and then enters the passphrase. Otherwise the server is asked
     * with a progress dialog shown. On "success" the returned list is parsed and saved, then the
     * same prompt follows. On "thread:not-exist" the create-chat form opens. Any other result only
     * closes the progress dialog.
     */
    public static void launchEncrypt(final TabFragment screen, final ServerService service, final Contact contact) {
        final String username = Prefs.getUser(service);
        final SecuredTalk securedTalk = SecuredTalkDAO.getActiveTalkByUser(screen.getActivity(), contact.getUsername());
        // Serves as both success and ignore handler. On ignore data is null, so the chat opens
        // without a secure thread being registered. The type comes from the record, or 0 without
        // one.
        SecuredChat.Callback onSubmit = new SecuredChat.Callback() {
            @Override
            public void handle(TalkLine talk, String data) {
                ChatScr chatBox = new ChatScr(talk.target);
                if (data != null) {
                    // Registers the thread with the service, using the key or passphrase from the
                    // prompt and 0 as the last argument.
                    service.addSecureThread(talk.thread, data, 0);
                }

                chatBox.setSecure(talk.thread, data, talk.securedTalk != null ? talk.securedTalk.type : 0);
                screen.launch(chatBox);
            }
        };
        if (securedTalk != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(screen.getActivity());
            String message = screen.getResources().getString(R.string.there_is_aldready_existed_an_encrypted_conversation_with_this_number_in) + " '" + securedTalk.title + "'. " + screen.getResources().getString(R.string.please_click_ok_to_enter_password);
            builder
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            PasswordBox passBox =
                                    new PasswordBox(screen.getActivity(), onSubmit, onSubmit);

                            // Finds or creates the talk for the saved thread and type, passing
                            // false as the last argument. showUp needs that talk to carry its
                            // SecuredTalk.
                            TalkLine talk = service.findOrCreateTalk(contact.getJid(), securedTalk.thread, securedTalk.type, contact.getPhoneNo(), false);

                            passBox.showUp(talk);
                        }
                    })
                    .create().show();
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(screen.getActivity(), null, screen.getString(R.string.loading));
            CallService cs = new CallService("", new CallService.JsonCallback() {
                @Override
                public void handleData(String cmd, JSONObject json) throws JSONException {
                    String result = json.getString("result");
                    if ("success".equals(result)) {
                        JSONArray jArr = json.getJSONArray("list");
                        // The record built from the server list replaces the one that was missing
                        // locally, and its title fills the message.
                        final SecuredTalk securedTalk = SecuredChatManager.parseAndSave(screen.getActivity(),
                                username,
                                jArr);
                        AlertDialog.Builder builder = new AlertDialog.Builder(screen.getActivity());
                        String message = screen.getResources().getString(R.string.there_is_aldready_existed_an_encrypted_conversation_with_this_number_in) + " '" + securedTalk.title + "'. " + screen.getResources().getString(R.string.please_click_ok_to_enter_password);
                        builder
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        PasswordBox passBox =
                                                new PasswordBox(screen.getActivity(), onSubmit, onSubmit);

                                        TalkLine talk = service.findOrCreateTalk(contact.getJid(), securedTalk.thread, securedTalk.type, contact.getPhoneNo(), false);

                                        passBox.showUp(talk);
                                    }
                                })
                                .create().show();
                    } else if ("thread:not-exist".equals(result)) {
                        new ChatOptions(screen).popupChatOptions(contact);
                    }
                    // Runs after whichever branch matched, so the progress dialog closes for every
                    // result string.
                    progressDialog.dismiss();
                }
            });

            // The lookup URL is filled with the own username, the contact's username and the
            // service key, in that order.
            String url = String.format(RemoteMethods.GetSecuredChatByNamesV2,
                    username,
                    contact.getUsername(), service.getKey());
            cs.execute(url);
        }
    }

    /**
     * The same lookup and prompt flow as launchEncrypt, placed behind a warning that asks Yes or
     * No. On No with isLaunch set, a plain ChatScr opens for the contact's jid. Without isLaunch,
     * No just cancels the warning.
     */
    public static void askForEncrypt(final TabFragment screen, final ServerService service, final Contact contact, final boolean isLaunch) {
        AlertDialog.Builder builder = new AlertDialog.Builder(screen.getActivity());
        final String username = Prefs.getUser(service);
        builder
                .setMessage(R.string.warning_user_about_encrypt_chat)
                .setTitle(R.string.warning)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The database is read when Yes is clicked, so the result reflects the
                        // state at that moment, not when the warning opened.
                        final SecuredTalk securedTalk = SecuredTalkDAO.getActiveTalkByUser(screen.getActivity(), contact.getUsername());

                        // As in launchEncrypt, one handler covers both unlock and ignore. A null
                        // data value opens the chat with no secure thread registered.
                        SecuredChat.Callback onSubmit = new SecuredChat.Callback() {
                            @Override
                            public void handle(TalkLine talk, String data) {
                                ChatScr chatBox = new ChatScr(talk.target);
                                if (data != null) {
                                    service.addSecureThread(talk.thread, data, 0);
                                }

                                chatBox.setSecure(talk.thread, data, talk.securedTalk != null ? talk.securedTalk.type : 0);
                                screen.launch(chatBox);
                            }
                        };
                        if (securedTalk != null) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(screen.getActivity());
                            String message = screen.getResources().getString(R.string.there_is_aldready_existed_an_encrypted_conversation_with_this_number_in) + " '" + securedTalk.title + "'. " + screen.getResources().getString(R.string.please_click_ok_to_enter_password);
                            builder
                                    .setMessage(message)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            PasswordBox passBox =
                                                    new PasswordBox(screen.getActivity(), onSubmit, onSubmit);

                                            TalkLine talk = service.findOrCreateTalk(contact.getJid(), securedTalk.thread, securedTalk.type, contact.getPhoneNo(), false);

                                            passBox.showUp(talk);
                                        }
                                    })
                                    .create().show();
                        } else {
                            final ProgressDialog progressDialog = ProgressDialog.show(screen.getActivity(), null, screen.getString(R.string.loading));
                            CallService cs = new CallService("", new CallService.JsonCallback() {
                                @Override
                                public void handleData(String cmd, JSONObject json) throws JSONException {
                                    String result = json.getString("result");
                                    if ("success".equals(result)) {
                                        JSONArray jArr = json.getJSONArray("list");
                                        final SecuredTalk securedTalk = SecuredChatManager.parseAndSave(screen.getActivity(),
                                                username,
                                                jArr);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(screen.getActivity());
                                        String message = screen.getResources().getString(R.string.there_is_aldready_existed_an_encrypted_conversation_with_this_number_in) + " '" + securedTalk.title + "'. " + screen.getResources().getString(R.string.please_click_ok_to_enter_password);
                                        builder
                                                .setMessage(message)
                                                .setCancelable(true)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        PasswordBox passBox =
                                                                new PasswordBox(screen.getActivity(), onSubmit, onSubmit);

                                                        TalkLine talk = service.findOrCreateTalk(contact.getJid(), securedTalk.thread, securedTalk.type, contact.getPhoneNo(), false);

                                                        passBox.showUp(talk);
                                                    }
                                                })
                                                .create().show();
                                    } else if ("thread:not-exist".equals(result)) {
                                        new ChatOptions(screen).popupChatOptions(contact);
                                    }
                                    progressDialog.dismiss();
                                }
                            });

                            String url = String.format(RemoteMethods.GetSecuredChatByNamesV2,
                                    username,
                                    contact.getUsername(), service.getKey());
                            Log.e(TAG + ":GetSecureChatByNamesVer2", url);
                            cs.execute(url);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // isLaunch decides whether declining encryption still opens a chat.
                        if (isLaunch) {
                            screen.launch(new ChatScr(contact.getJid()));
                        } else {
                            dialog.cancel();
                        }
                    }
                });
        builder.create();
        builder.show();

    }


    /**
     * Collects a title, a passphrase and its confirmation, then registers a new secured chat.
     * title and password keep the last submitted values, and the network callbacks read them
     * later.
     */
    public static class ChatOptions {

        TabFragment mHost;
        String title;
        String password;

        public ChatOptions(TabFragment host) {
            this.mHost = host;
        }

        /**
         * The OK listener given to the builder does nothing. The real listener is attached after
         * show, so a failed check leaves the form open. Checks run in order: title not empty,
         * passphrase not empty, then confirmation equal. The button is disabled while they run and
         * enabled again on every branch.
         */
        @SuppressLint("NewApi")
        public void popupChatOptions(final Contact contact) {
            final Context ctx = mHost.getActivity();
            final View confirmView = LayoutInflater.from(ctx).inflate(R.layout.create_secured_chat, null);

            final AlertDialog alert =
                    new AlertDialog.Builder(ctx)
                            .setTitle(R.string.secured_chat)
                            .setView(confirmView)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setCancelable(true)
                            .setInverseBackgroundForced(true)
                            .create();

            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    final Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            b.setEnabled(false);
                            EditText etPassword = (EditText) confirmView.findViewById(R.id.et_password);
                            EditText etPassAgain = (EditText) confirmView.findViewById(R.id.et_passconfirm);
                            EditText etTitle = (EditText) confirmView.findViewById(R.id.et_title);
                            password = etPassword.getText().toString();
                            String confirm = etPassAgain.getText().toString();
                            title = etTitle.getText().toString();

                            if (StrUtils.isEmpty(title)) {
                                UIUtils.alert(ctx, R.string.err_title_required);
                                b.setEnabled(true);
                            } else if (StrUtils.isEmpty(password)) {
                                UIUtils.alert(ctx, R.string.err_password_required);
                                b.setEnabled(true);
                            } else if (!password.equals(confirm)) {
                                UIUtils.alert(ctx, R.string.err_pass_confirm_not_match);
                                b.setEnabled(true);
                            } else {
                                b.setEnabled(true);
                                dialog.dismiss();
                                // Runs only after all three checks pass and the form is dismissed.
                                // password and title are already set.
                                startSecuredChat(contact, alert);
                            }
                        }
                    });
                }
            });
            alert.show();
        }

        /**
         * Delegates to startSecuredChatV2, so new chats made here are type 2.
         */
        final void startSecuredChat(final Contact contact, final AlertDialog alert) {
            startSecuredChatV2(contact, alert);
        }

        /**
         * Builds the SHA-1 token from own name, passphrase and target, and registers it with the
         * server. On "success" it saves a type-0 record holding that token and the returned thread
         * id. It then registers the thread with the typed passphrase and opens the chat. Any other
         * result only closes the form.
         */
        private void startSecuredChatV0(final Contact contact, final AlertDialog alert) {
            final Context ctx = mHost.getActivity();
            final ServerService service = ((ITabHost) ctx).getService();
            final String username = Prefs.getUser(ctx);
            final String targetJid = contact.getJid();
            final String contactNo = contact.getPhoneNo();
            final String target = contact.getUsername();
            final String token = buildToken(username, password, target);

            CallService caller = new CallService("..", new CallService.JsonCallback() {
                @Override
                public void handleData(String cmd, JSONObject json) throws JSONException {
                    if ("success".equals(json.getString("result"))) {
                        ChatScr chatBox = new ChatScr(contact.getJid());
                        String thread = json.getString("thread");

                        SecuredTalk securedTalk = new SecuredTalk();
                        securedTalk.status = 0;
                        securedTalk.thread = thread;
                        securedTalk.user = target;
                        securedTalk.title = title;
                        securedTalk.token = token;
                        securedTalk.type = 0;

                        Log.i(TAG, "Creating talk " + targetJid + contactNo + thread + token);
                        SecuredTalkDAO.save(ctx, securedTalk);

                        if (password != null) {
                            service.addSecureThread(thread, password, 0);
                        }

                        chatBox.setSecure(thread, password, securedTalk.type);
                        mHost.launch(chatBox);
                    }
                    if (alert != null) {
                        alert.dismiss();
                    }
                }
            });

            caller.execute(RemoteMethods.get(RemoteMethods.RegisterSecuredChat, username, target, token, title));
        }

        /**
         * Makes what checkPasswordV2 later needs, without storing the passphrase. A random salt
         * feeds scrypt to derive the key, and a random message is HMACed under that key. The
         * record and the request carry the salt, message and HMAC. The derived key is not among
         * the request parameters, and stays local as the thread's secret. scrypt runs right here
         * in the click path, before the request starts.
         */
        private void startSecuredChatV2(final Contact contact, final AlertDialog alert) {
            final Context ctx = mHost.getActivity();
            final ServerService service = ((ITabHost) ctx).getService();
            final String username = Prefs.getUser(ctx);
            final String target = contact.getUsername();

            byte[] saltBytes = RandomUtils.generateSaltBytes();
            byte[] AESKeyBytes = SCryptUtils.scrypt(password, saltBytes);
            byte[] messageByte = RandomUtils.randomMessageBytes();
            byte[] hmacshaByte = HMACSHAUtils.createByteArrayHMACSHA512(messageByte, AESKeyBytes);
            final String pass = Base64.encodeToString(AESKeyBytes, Base64.NO_WRAP);
            final String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
            final String message = Base64.encodeToString(messageByte, Base64.NO_WRAP);
            final String hmac = Base64.encodeToString(hmacshaByte, Base64.NO_WRAP);

            CallService caller = new CallService("..", new CallService.JsonCallback() {
                @Override
                public void handleData(String cmd, JSONObject json) throws JSONException {
                    if ("success".equals(json.getString("result"))) {
                        ChatScr chatBox = new ChatScr(contact.getJid());
                        String thread = json.getString("thread");

                        SecuredTalk securedTalk = new SecuredTalk();
                        securedTalk.status = 0;
                        securedTalk.thread = thread;
                        securedTalk.user = target;
                        securedTalk.title = title;
                        // The salt goes into the token field, which checkPasswordV2 decodes as the
                        // salt.
                        securedTalk.token = salt;
                        securedTalk.type = 2;
                        securedTalk.message = message;
                        securedTalk.hmac = hmac;

                        SecuredTalkDAO.save(ctx, securedTalk);

                        // pass is the Base64 of the derived key, and the service gets it instead
                        // of the typed passphrase.
                        if (pass != null) {
                            service.addSecureThread(thread, pass, 0);
                        }

                        chatBox.setSecure(thread, pass, securedTalk.type);
                        mHost.launch(chatBox);
                    }
                    if (alert != null) {
                        alert.dismiss();
                    }
                }
            });

            try {
                // The Base64 values are URL-encoded because Base64 may contain '+', '/' and '='.
                String url = RemoteMethods.get(RemoteMethods.RegisterSecuredChatV2, username, target, URLEncoder.encode(salt, "UTF-8"), title, service.getKey(), URLEncoder.encode(message, "UTF-8"), URLEncoder.encode(hmac, "UTF-8"));
                caller.execute(url);
            } catch (UnsupportedEncodingException e) {
                UIUtils.alert(ctx, R.string.cannot_create_new_secure_chat_your_device_not_support_encoding_url);
            }
        }
    }

    /**
     * Returns the SHA-1 of the three values joined with '@'. Order matters: ("alice", "x", "bob")
     * hashes "alice@x@bob". checkPasswordV0 tries both name orders.
     */
    public static String buildToken(String username, String password, String target) {
        return CryptoUtils.toSHA1(String.format("%s@%s@%s", username, password, target));
    }

    /**
     * Binds this lock state to a chat screen. It calls close first, so a second init releases the
     * receiver of the previous activity. The talk comes from the chat box, the icon is set from
     * the current state, and the lock button and the icon image share one touch listener.
     */
    public void init(ChatBox chatBox, ImageButton lockBtn, ImageView iconImage) {
        this.close();
        this.lockBtn = lockBtn;
        this.chatBox = chatBox;
        this.talk = chatBox.mTalk;
        this.activity = chatBox.getActivity();

        this.passwordBox = new PasswordBox(activity, onSuccess, onIgnore);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
        lockBtn.setBackgroundResource(clearText ? R.drawable.ic_unlock : R.drawable.ic_lock);
        // receiver for screen on/off events
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // nothing is done on screen off
                }
            }
        };

        // Registered on the activity, and must be paired with close to unregister it.
        activity.registerReceiver(mScreenReceiver, filter);
        lockBtn.setOnTouchListener(onTouchButtonEncrypt);
        iconImage.setOnTouchListener(onTouchButtonEncrypt);
    }

    /**
     * Unregisters only when both the activity and the receiver are set. It then clears activity,
     * so a second close does not unregister again; Android throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void close() {
        if (activity != null && mScreenReceiver != null) {
            activity.unregisterReceiver(mScreenReceiver);
        }
        activity = null;
    }

    /**
     * On down and up it redraws the icon from the current state. On up it toggles: unlocked goes
     * to locked and the service drops the thread's unlock, while locked opens the passphrase
     * dialog. Returning true consumes every event, so click listeners on these views never fire.
     * Other actions such as cancel do not toggle.
     */
    public View.OnTouchListener onTouchButtonEncrypt = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lockBtn.setBackgroundResource(clearText ? R.drawable.ic_unlock : R.drawable.ic_lock);
                    break;
                case MotionEvent.ACTION_UP:
                    lockBtn.setBackgroundResource(clearText ? R.drawable.ic_unlock : R.drawable.ic_lock);
                    if (clearText) {
                        // Locking only flips the flag. passwordV2 and cryptor keep their values,
                        // so the encrypt methods go on working while locked.
                        setClearText(false);
                        ((ITabHost) activity).getService().removeSecureThreadUnlock(talk.thread);
                    } else {
                        passwordBox.showUp(talk);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Base64-decodes the text, then decrypts it. Each listed checked exception is printed, and
     * null is returned.
     */
    private byte[] decryptText(String encryptedText, byte[] IVBytes, byte[] keyBytes) {
        byte[] textBytes = Base64.decode(encryptedText, Base64.NO_WRAP);
        byte[] clearTextBytes = null;
        try {
            clearTextBytes = AES256Cipher.decrypt(IVBytes, keyBytes, textBytes);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return clearTextBytes;
    }

    /**
     * Takes ciphertext that is already decoded. Each listed exception gives a printed stack trace
     * and a null result.
     */
    private byte[] decryptText(byte[] textBytes, byte[] IVBytes, byte[] keyBytes) {
        byte[] clearTextBytes = null;
        try {
            clearTextBytes = AES256Cipher.decrypt(IVBytes, keyBytes, textBytes);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return clearTextBytes;
    }

    /**
     * When locked it shows a short stub instead of text. A 24-character ciphertext comes back as
     * its first 17 characters, and one of 20 or fewer comes back whole. When unlocked it
     * recomputes the HMAC over ciphertext and IV under the stored key, in the same argument order
     * as encryptV2. It decrypts and decodes UTF-8 only on a match, and returns a fixed marker
     * string on a mismatch.
     */
    public String decryptV2(String encryptedText, String IV, String HMAC) {
        if (clearText) {
            byte[] AESKeyBytesTemp = Base64.decode(passwordV2, Base64.NO_WRAP);
            byte[] IVBytesTemp = Base64.decode(IV, Base64.NO_WRAP);
            byte[] encryptedTextBytesTemp = Base64.decode(encryptedText, Base64.NO_WRAP);
            byte[] hmacshaByteTemp = HMACSHAUtils.createByteArrayHMACSHA512(encryptedTextBytesTemp, IVBytesTemp, AESKeyBytesTemp);
            String hmacTemp = Base64.encodeToString(hmacshaByteTemp, Base64.NO_WRAP);

            // The HMAC is checked before decryption, so a changed message or a wrong key never
            // reaches the AES step.
            if (hmacTemp.equals(HMAC)) {
                byte[] decryptedTextBytes = decryptText(encryptedTextBytesTemp, IVBytesTemp, AESKeyBytesTemp);
                return new String(decryptedTextBytes, Charset.forName("UTF-8"));
            } else {
                return "Wrong Message Secured";
            }
        }
        return encryptedText.length() > 20 ? encryptedText.substring(0, 17) : encryptedText;
    }

    /**
     * When locked the input comes back unchanged. When unlocked the Cryptor decrypts it, so a
     * Cryptor must exist by then.
     */
    public String decryptV0(String base64) {
        return clearText ? cryptor.decrypt(base64) : base64;
    }

    /**
     * Depends on whether a Cryptor exists, not on clearText. It encrypts even while locked once a
     * Cryptor exists, and returns the text unchanged without one.
     */
    public String encryptV0(String text) {
        return cryptor != null ? cryptor.encrypt(text) : text;
    }

    /**
     * Returns null for any type other than 2. A fresh random IV per call means the same text gives
     * a different ciphertext each time. The HMAC covers ciphertext and IV under the key, so
     * decryptV2 can reject a change to either.
     */
    public SecuredV2Info encryptV2(String text) {
        SecuredV2Info securedV2Info = null;
        if (type == 2) {
            byte[] IVBytes = RandomUtils.generateIVBytes();
            byte[] AESKeyBytes = Base64.decode(passwordV2, Base64.NO_WRAP);
            byte[] encryptedTextBytes = AES256Cipher.encrypt(IVBytes, AESKeyBytes, text);
            byte[] hmacshaByte = HMACSHAUtils.createByteArrayHMACSHA512(encryptedTextBytes, IVBytes, AESKeyBytes);
            String IV = Base64.encodeToString(IVBytes, Base64.NO_WRAP);
            String encryptedText = Base64.encodeToString(encryptedTextBytes, Base64.NO_WRAP);
            String hmac = Base64.encodeToString(hmacshaByte, Base64.NO_WRAP);
            securedV2Info = new SecuredV2Info(IV, encryptedText, hmac);
        }
        return securedV2Info;
    }

}
