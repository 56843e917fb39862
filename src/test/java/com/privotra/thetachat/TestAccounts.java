package com.privotra.thetachat;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.service.httpclient.HttpUtils;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.Mode;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

/** Accounts on the backend stand-in and ejabberd, made through the same calls the registration screens make. */
public class TestAccounts {
    public String phone, user, key, priKey, pubKey;

    public static String newPhone() {
        // 100000000 plus 0..899999998 gives nine digits, so numbers run from "84100000000" to
        // "84999999998".
        return "84" + (100000000 + new Random().nextInt(899999999));
    }

    /** The last verification code the backend wrote for a number. */
    public static String lastCode(String phone) throws Exception {
        // The backend's log directory comes from THETACHAT_SERVERS_DIR, else a fixed path under
        // /tmp.
        String dir = System.getenv().getOrDefault("THETACHAT_SERVERS_DIR", "/tmp/thetachat-servers");
        List<String> lines = Files.readAllLines(new File(dir, "backend/backend.log").toPath());
        String code = null;
        // The trailing space keeps "841" from matching "8412"; the last match wins, so the newest
        // code is returned; null if none.
        for (String l : lines)
            if (l.startsWith("CODE " + phone + " "))
                code = l.split(" ")[2];
        return code;
    }

    /** Registers a new number (v2, as RegisterVerificationCode does) and fetches its XMPP key as RegisterSyncContact does. */
    public static TestAccounts register() throws Exception {
        return register(newPhone());
    }

    /** Registers the given number (e.g. one already in someone's address book). */
    public static TestAccounts register(String phone) throws Exception {
        TestAccounts a = new TestAccounts();
        a.phone = phone;
        CryptoUtils.Keys keys = CryptoUtils.createKeys();
        a.priKey = keys.pri;
        // The key is URL-encoded once, for the query URLs, and stored in the preferences in that
        // form.
        a.pubKey = URLEncoder.encode(keys.pub, "UTF-8");
        JSONObject req = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.RequestRegister, a.phone, "en")));
        // Read after the request, as the backend writes the code when the request arrives.
        String code = lastCode(a.phone);
        JSONObject conf = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.ConfirmRegisterV2,
                req.get("reqId"), "test-device", code, a.pubKey)));
        a.user = conf.getString("username");
        JSONObject login = new JSONObject(HttpUtils.request(RemoteMethods.get(RemoteMethods.LoginQuery, a.phone, a.pubKey)));
        // The token, decrypted with the private key, is the XMPP password that connect() logs in
        // with.
        a.key = CryptoUtils.decrypt(a.priKey, login.getString("token"));
        return a;
    }

    /** Writes the account into the app's preferences as the end of registration does: the next start is a ready account. */
    public TestAccounts install(Context ctx) {
        SharedPreferences.Editor e = Prefs.get(ctx).edit();
        e.putString("host", Mode.SERVER);
        e.putString("number", phone).putString("user", user).putString("key", key);
        e.putString("pri_key", priKey).putString("pub_key", pubKey);
        // commit() writes at once, so the values are in place before the app starts.
        e.putBoolean("ready", true).commit();
        return this;
    }

    /** A plain XMPP login of this account from another device: the other side of a conversation. */
    public XMPPConnection connect(String resource) throws Exception {
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration(Mode.SERVER, Mode.PORT));
        c.connect();
        c.login(user, key, resource);
        return c;
    }

    /** Gives the account a user ID, as the registration's user-ID step does. */
    public TestAccounts userId(String id) throws Exception {
        HttpUtils.request(RemoteMethods.get(RemoteMethods.AddUserIdWithoutInviteCode, jid(), id, key));
        return this;
    }

    public String jid() {
        return user + Mode.JID_TAG;
    }
}
