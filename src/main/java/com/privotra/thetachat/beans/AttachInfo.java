/*
 * Holds one message attachment: the file data (name, local path, size, type, remote url and key)
 * plus playback and setup state that a view changes while showing it. Instances come only from the
 * static create factories. Two of them copy fields from the transfer types, and these always set
 * the description to an empty string.
 */
package com.privotra.thetachat.beans;

import com.privotra.xmpp.CCPingFile;
import com.privotra.xmpp.MessageCCPingTransfer;

public class AttachInfo {
	
	public String name;
	public String path;
	public String desc;
	public long size;
    public String key;
	
	// unify attach type
	public int type;
    public String url;
	
	// Attach status
	public int position;
	public int duration;
	public boolean isPlaying;
	public boolean error;
	public boolean setup;
    public Object obj;

	private AttachInfo(String name, String path, String desc, int type, long size) {
		this.name = name;
		this.path = path;
		this.desc = desc;
		this.size = size;
		this.type = type;
	}

    private AttachInfo(String name, String path, String desc, int type, long size, String key, String url) {
        this.name = name;
        this.path = path;
        this.desc = desc;
        this.size = size;
        this.type = type;
        this.key = key;
        this.url = url;
    }

	public static AttachInfo create(String name, String path, String desc, int type, long size) {
		return new AttachInfo(name, path, desc, type, size);
	}

    /**
     * The arguments come as url then key, while the private constructor takes key then url; this
     * factory swaps them back, so callers must pass url before key.
     */
    public static AttachInfo create(String name, String path, String desc, int type, long size, String url, String key) {
        return new AttachInfo(name, path, desc, type, size, key, url);
    }

    /**
     * Unlike the MessageCCPingTransfer version, this copies no key, so key stays null.
     */
    public static AttachInfo create(CCPingFile f) {
        AttachInfo info = AttachInfo.create(f.name, f.localPath, "", f.type,
                f.size);
        info.url = f.url;
        return info;
    }

	public static AttachInfo create(MessageCCPingTransfer ft) {
		AttachInfo info = AttachInfo.create(ft.name, ft.localPath, "", ft.type,
				ft.size);
        info.key = ft.key;
        info.url = ft.url;
        return info;
	}

}
