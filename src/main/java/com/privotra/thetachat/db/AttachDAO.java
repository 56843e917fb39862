/*
 * Attachment metadata is kept as JSON inside a history row: getAttach parses the row's extra
 * field, and updatePath rewrites that field with the whole re-serialised object after replacing
 * its path.
 */
package com.privotra.thetachat.db;

import android.content.Context;

import com.privotra.thetachat.beans.AttachInfo;
import com.privotra.thetachat.util.JsonUtils;

public class AttachDAO {

	public static boolean updatePath(Context context, long _id, String newPath) {
		AttachInfo attachInfo = getAttach(context, _id);
		// Returns false without writing anything when the row's JSON does not parse to an
		// attachment.
		if (attachInfo != null) {
			attachInfo.path = newPath;
			HistoryDAO.updateExtra(context, _id, JsonUtils.buildAttach(attachInfo));
			return true;
		}
		return false;
	}
	
	public static AttachInfo getAttach(Context context, long _id) {
		String extra = HistoryDAO.getExtra(context, _id);
		return JsonUtils.parseAttach(extra);
	}
	
	/**
	 * Parses the row's local path value from HistoryDAO rather than its extra field.
	 */
	public static AttachInfo getAttachSecuredV2(Context context, long _id) {
		String extraLocal = HistoryDAO.getPathLocal(context, _id);
		return JsonUtils.parseAttach(extraLocal);
	}
}
