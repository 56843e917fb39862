package com.privotra.thetachat.mgr;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.beans.ArchiveInfo;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.ArchiveDAO;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JidUtils;

import java.io.StringReader;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pages a talk's history for the chat screen. When the stored history of a one-to-one talk runs
 * out, the next older page is fetched from the backend's archive and saved; a broadcast then tells
 * the screen to page again, or that there is nothing older ("err" true when the archive could not
 * be read).
 */
public class ArchiveHandler extends XmppHandler {
	private static String TAG = ArchiveHandler.class.getSimpleName();

	public ArchiveHandler(ServerService service) {
		super(service);
	}

	/**
	 * Newest first, limit rows from offset; never null. A short page starts an archive fetch.
	 */
	public List<MsgInfo> getMessages(TalkLine talk, int offset, int limit) {
		// Rows come newest first, so the last row of the page is the oldest one shown so far.
		List<MsgInfo> list = HistoryDAO.getChatByTalkId(mService, talk.id, offset, limit);
		// A page shorter than limit means the stored history ran out. With no internet connection,
		// no fetch is made and no broadcast is sent.
		if (list.size() < limit && mService.isInternetActive()) {
			// 0 stands for "no known time" when the page is empty. Only an empty page leaves the
			// screen waiting for a broadcast.
			fetchOlder(talk, list.isEmpty() ? 0 : list.get(list.size() - 1).time, list.isEmpty());
		}
		return list;
	}

	/**
	 * Asks the archive for the page before the oldest time known for the talk. The screen waits
	 * for a broadcast only when its page came back empty.
	 */
	private void fetchOlder(final TalkLine talk, long oldest, final boolean waiting) {
		final JidUtils.Jid peer = JidUtils.parse(talk.target);
		// Group talks, targets that cannot be parsed, and a missing key never use the archive.
		if (talk.groupChat() || peer == null || mService.getKey() == null) {
			if (waiting) {
				broadcastNoMore(false);
			}
			return;
		}
		ArchiveInfo found = ArchiveDAO.getArchive(mService, talk.id);
		if (found == null) {
			found = new ArchiveInfo(talk);
			ArchiveDAO.insert(mService, found);
		}
		final ArchiveInfo archive = found;
		// notMore is set once the archive returns nothing older. It stays set, so later short
		// pages end here.
		if (archive.notMore == 1) {
			if (waiting) {
				broadcastNoMore(false);
			}
			return;
		}
		// The cursor is the oldest archived time fetched so far, or now when there is none. An
		// older stored line moves it back. Example: retrievedTime 5000 and oldest 4000 give 4000;
		// oldest 6000 keeps 5000.
		long to = archive.retrievedTime > 1 ? archive.retrievedTime : DateUtils.nowTime();
		if (oldest > 0 && oldest < to) {
			to = oldest;
		}
		String url;
		if (talk.thread != null) {
			url = RemoteMethods.get(RemoteMethods.GetAllMessageWithUserSecureTalk, mService.getAccountUserBareJid(),
					mService.getKey(), peer.luser, 0, to, talk.thread, 0, DateUtils.nowTime());
		} else {
			url = RemoteMethods.get(RemoteMethods.GetAllMessageWithUserNormalTalk, mService.getAccountUserBareJid(),
					mService.getKey(), peer.luser, 0, to, 0, DateUtils.nowTime());
		}
		final long before = to;
		CallService cs = new CallService("", new CallService.JsonCallback() {
			@Override
			public void handleData(String mCmd, JSONObject json) throws JSONException {
				if (!"success".equals(json.optString("result"))) {
					Log.e(TAG, "archive of talk " + talk.id + ": " + json.optString("result"));
					broadcastNoMore(true);
					return;
				}
				JSONArray arr = json.optJSONArray("list");
				// Items without a time count as the cursor time, so they cannot move the cursor.
				long oldestTime = before;
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject item = arr.optJSONObject(i);
					if (item == null) {
						continue;
					}
					long time = item.optLong("time", before);
					oldestTime = Math.min(oldestTime, time);
					save(talk, peer, item.optString("xml"), time, item.optBoolean("read"));
				}
				// Nothing older than the cursor: the archive is used up for this talk.
				if (oldestTime >= before) {
					archive.notMore = 1;
					ArchiveDAO.update(mService, archive);
					broadcastNoMore(false);
					return;
				}
				// The next fetch asks for lines before the oldest time saved in this batch.
				archive.retrievedTime = oldestTime;
				ArchiveDAO.updateRetrieve(mService, talk.id, oldestTime);
				// The screen pages again from the store, where the saved lines now are.
				LocalBroadcastManager.getInstance(mService).sendBroadcast(new Intent("ccping.get_messages_done"));
			}
		});
		cs.execute(url);
	}

	/**
	 * Stores one archived stanza in the talk unless a line with its packet id is already there.
	 */
	private void save(TalkLine talk, JidUtils.Jid peer, String xml, long time, boolean read) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			parser.next();
			Message message = (Message) PacketParserUtils.parseMessage(parser);
			// Without a packet id a duplicate cannot be detected, so the stanza is skipped.
			if (message.getPacketID() == null) {
				return;
			}
			// A stanza counts as sent out when its sender's bare JID matches the account, ignoring
			// case.
			boolean sendOut = mService.getAccountUserBareJid().equalsIgnoreCase(StringUtils.parseBareAddress(message.getFrom()));
			HistoryLine line = HistoryLine.buildSingleArchive(peer, message, message.getPacketID(), sendOut);
			if (line == null) {
				return;
			}
			// The archive's time replaces any time taken from the stanza.
			line.time = time;
			line.delayedTime = time;
			line.packetState = read ? 7 : (sendOut ? 1 : 2);
			if (talk.thread != null) {
				line.thread = talk.thread;
				// IV and HMAC are copied only for threaded talks whose stanza carries an Integer
				// "ver" of 2.
				if (message.getProperty("ver") instanceof Integer && (Integer) message.getProperty("ver") == 2) {
					line.ver = 2;
					line.IV = (String) message.getProperty("IV");
					line.HMAC = (String) message.getProperty("HMAC");
				}
			}
			mService.saveMessage(line, false, true);
		} catch (Exception e) {
			Log.e(TAG, "cannot read archived message " + xml, e);
		}
	}

	private void broadcastNoMore(boolean err) {
		LocalBroadcastManager.getInstance(mService).sendBroadcast(new Intent("ccping.no_more_messages").putExtra("err", err));
	}
}
