package com.privotra.thetachat.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import com.privotra.thetachat.AppHost;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.SecuredTalk;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.service.ServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecuredChatTest {
    /**
     * What decryptV2 returns when the HMAC does not match.
     */
    private static final String WRONG = "Wrong Message Secured";
    /* scrypt(N=16384, r=8, p=1, 32 bytes) of "open sesame" with salt 00..0f, and HMAC-SHA512 of bytes 100..131
       under that key, both from python3 hashlib. */
    private static final String SALT = "AAECAwQFBgcICQoLDA0ODw==";
    private static final String MESSAGE = "ZGVmZ2hpamtsbW5vcHFyc3R1dnd4eXp7fH1+f4CBgoM=";
    private static final String KEY = "fTfzoLyPAH2olSiLhfKjA92Q4XpKw0fGakH5MUTuB24=";
    private static final String HMAC = "McLxleUF9o1O1jV+i+ub7aMDXGsilmZrLXaVdyIbiV/IKx+siDQql9ip0VYesHt19toQw+Ct9cHKLZFoE+kteQ==";

    /** The password box of a V2 secured chat derives the key with scrypt and checks it against the stored HMAC. */
    @Test
    public void passwordGivesTheScryptKeyOnlyWhenRight() {
        TalkLine talk = new TalkLine();
        talk.securedTalk = new SecuredTalk();
        // Type 2 selects the V2 scheme, which checkPasswordV2 handles.
        talk.securedTalk.type = 2;
        talk.securedTalk.token = SALT;
        talk.securedTalk.message = MESSAGE;
        talk.securedTalk.hmac = HMAC;
        SecuredChat.PasswordBox box = new SecuredChat.PasswordBox(RuntimeEnvironment.getApplication(), null, null);
        assertEquals(KEY, box.checkPasswordV2(talk, "open sesame"));
        // A wrong password yields null rather than a key.
        assertNull(box.checkPasswordV2(talk, "open sesame!"));
    }

    /** A message sent in a V2 secured chat is stored encrypted with its IV and HMAC, and reads back only unchanged and with its key. */
    @Test
    public void storedSecuredMessageDecryptsOnlyUnchangedWithItsKey() {
        Context app = RuntimeEnvironment.getApplication();
        // The account's number and user are stored before the service is made, so the talk and the
        // sent line belong to it.
        Prefs.get(app).edit().putString("number", "84900000001").putString("user", "alice").commit();
        ServerService service = new AppHost().serverService();
        TalkLine talk = service.findOrCreateTalk("bob@localhost/84911111111", "t-1", 2, "84911111111", false);
        SecuredChat chat = new SecuredChat(KEY, 2);
        SecuredChat.SecuredV2Info sent = chat.encryptV2("meet at noon");
        service.sendText(talk, sent.getEncryptedText(), sent);

        MsgInfo stored = HistoryDAO.getChatByTalkId(service, talk.id, 0, 20).get(0);
        // IV and HMAC are stored with the body, and all three are needed to read it back.
        assertEquals("meet at noon", chat.decryptV2(stored.getMsgBody(), stored.getIV(), stored.getHMAC()));
        byte[] changed = Base64.decode(stored.getMsgBody(), Base64.NO_WRAP);
        // One bit flipped in the first byte of the ciphertext is enough to fail the HMAC check.
        changed[0] ^= 1;
        assertEquals(WRONG, chat.decryptV2(Base64.encodeToString(changed, Base64.NO_WRAP), stored.getIV(), stored.getHMAC()));
        String otherKey = Base64.encodeToString(new byte[32], Base64.NO_WRAP);
        // The same stored message under another key also reads as WRONG.
        assertEquals(WRONG, new SecuredChat(otherKey, 2).decryptV2(stored.getMsgBody(), stored.getIV(), stored.getHMAC()));

        // the older chats: password-based cipher both ways
        SecuredChat v0 = new SecuredChat("open sesame", 0);
        String secret = v0.encryptV0("http://localhost:8090/f/k-1");
        // The ciphertext must differ from the text, and decryptV0 must give the text back.
        assertNotEquals("http://localhost:8090/f/k-1", secret);
        assertEquals("http://localhost:8090/f/k-1", v0.decryptV0(secret));
    }
}
