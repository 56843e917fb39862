package com.privotra.thetachat.beans;

import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.Mode;

/**
 * URL templates for String.format. Each %s is filled in order from the arguments.
 */
public class RemoteMethods {
	//----------- registration -----------//

	private static String Prefix = Mode.URL;
	/**
	 * Prefix is concatenated when the class initializes, so these constants do not follow later
	 * changes to Prefix.
	 */
	public static final String AddUserId = Prefix + "/account/adduserid/%s/%s?password=%s&invitecode=%s"; //%s = time , phoneNo, password, inviteCode
	/**
	 * Omits the invitecode parameter entirely instead of sending it empty.
	 */
	public static final String AddUserIdWithoutInviteCode = Prefix + "/account/adduserid/%s/%s?password=%s"; //%s = time , phoneNo, password
	public static final String UpdateInviteCode = Prefix + "/account/updateinvitecode/%s/%s?password=%s&invitecode=%s"; //%s = time , phoneNo, password, inviteCode
	public static final String GetPhoneByUserId = Prefix + "/contact/get-byuserid/%s"; //%s = userId
	public static final String AddContactByUserId = Prefix + "/contact/addbyuserid/%s/%s/%s?invitecode=%s"; //%s = target, user, password, inviteCode,
	/**
	 * Three values, against four for the invite-code variant above.
	 */
	public static final String AddContactByUserIdWithoutInviteCode = Prefix + "/contact/addbyuserid/%s/%s/%s"; //%s = target, user, password
	public static final String GetListUserIDByListUserName = Prefix + "/contact/getuserids?usernames=%s"; //%s = usernames = [username1Json]
	public static final String GetUserIDByUserName = Prefix + "/contact/getuserid/%s"; //%s = username

	public static final String RequestForCreatingOrForgotPass = Prefix + "/password/request/%s?create=%s"; //%s = phoneNo, create = true | false
	public static final String ConfirmRequestForCreatingOrForgotPass = Prefix + "/password/confirm/%s?verifyCode=%s&hash=%s&create=%s"; //%s = phoneNo, verifyCode, hash, create = true | false
	public static final String RequestChangePass = Prefix + "/password/change/%s?curPass=%s&newPass=%s"; // %s = phoneNo, curPass, newPass

	public static final String RequestRegister = Prefix + "/register/request/%s?l=%s";//%s = userId (=phone), lang
	public static final String ConfirmRegister = Prefix +"/register/confirm/%s?dvcId=%s&dvcType=adr&verifyCode=%s&token=%s"; //%s = reqId,dvcId,verifyCode,token
	/**
	 * Identical to ConfirmRegister except for ver=2.
	 */
	public static final String ConfirmRegisterV2 = Prefix +"/register/confirm/%s?dvcId=%s&dvcType=adr&verifyCode=%s&token=%s&ver=2"; //%s = reqId,dvcId,verifyCode,token

	public static final String UserInfo = Prefix + "/account/info/%s?wuserid=true"; //%s = userId (phoneNo)
	public static final String RequestAttachPhone = Prefix + "/attach/request/%s?regPhone=%s&l=%s";//%s = userId (=phone), regPhone= phoneNO, l = ja | en
	/**
	 * The template takes five values in order: reqId, dvcId, vc, regvc, token.
	 */
	public static final String ConfirmAttachPhoneNonPass = Prefix +"/attach/confirm/%s?dvcType=adr&dvcId=%s&vc=%s&regvc=%s&token=%s"; //%s = reqId,dvcId,verifyCode

	public static final String ConfirmAttachPhonePass = Prefix +"/attach/confirm-pass/%s?dvcType=adr&dvcId=%s&vc=%s&regPhone=%s&regPass=%s&token=%s";
	//%s = reqId,dvcId,vc,regPhone,regPass,token

	public static final String RequestChangeDevice = Prefix +"/change/request/%s?l=%s";
	/**
	 * dvcType is fixed to adr in every device template.
	 */
	public static final String ConfirmChangeDevice = Prefix +"/change/confirm/%s?dvcType=adr&dvcId=%s&verifyCode=%s&token=%s";
	public static final String ChangeDeviceWithPass = Prefix +"/change/with-pass/%s?dvcType=adr&dvcId=%s&token=%s&hash=%s";

	public static final String LoginQuery = Prefix +"/account/login-query/%s?token=%s&wuserid=true";


	/** ----------------  CONTACT ------------------ */
	public static final String GetContactList = Prefix + "/contact/list-all/%s"; //%s = userId
	/**
	 * Takes three values: the path user, then n and u.
	 */
	public static final String GetChatContact = Prefix + "/contact/chat-list/%s?n=%s&u=%s&noccode=true&wuserid=true";
	public static final String SendContactList = Prefix + "/contact/send/%s?plist=%s"; //%s = userFrom, plist = [phone1Json,phone2Json]
	public static final String RemoveContactList = Prefix + "/contact/remove-list/%s?plist=%s"; //%s = userIdTarget, plist = [userId1Json, userId2Json]
	public static final String RemoveSingleContact = Prefix + "/contact/remove/%s?contactNo=%s"; //%s = userId, contactNo = phoneNo


	/** ----------------  SECURE CHAT ------------------ */
	public static final String RegisterSecuredChat = Prefix + "/secured-chat/create/%s?target=%s&token=%s&title=%s"; //%s = userFrom, userTo
	/**
	 * Seven values in order: userFrom, target, token, title, password, message, hmac.
	 */
	public static final String RegisterSecuredChatV2 = Prefix + "/secured-chat/create/%s?target=%s&token=%s&title=%s&ver=2&password=%s&message=%s&hmac=%s"; //%s = userFrom, userTo

	public static final String GetSecuredChatV2 = Prefix + "/secured-chat/get/%s?wuserid=true&ver=2&user=%s&password=%s"; //%s = threadId
	public static final String GetListSecuredChatWithPhoneNoByUsernameV2 = Prefix + "/secured-chat/list-wphoneno/%s?wuserid=true&ver=2&password=%s"; //%s = username
	public static final String RemoveSecuredChatsV2 = Prefix + "/secured-chat/remove-list/%s?user=%s&password=%s";
	public static final String GetSecuredChatByNamesV2 = Prefix + "/secured-chat/get-by-usernames/%s?target=%s&wuserid=true&ver=2&password=%s"; //%s=username , %s=[username1Json]

	/**
	 * No placeholders; asyncCheckVersion passes it without formatting.
	 */
	public static final String CheckVersion = Prefix + "/version/android/0.3.5";

	/**
	 * Three path values followed by ver.
	 */
	public static final String SetLastPresence = Prefix + "/presence/set/%s/%s/android?ver=%s";
	public static final String GetLastPresenceOfUser = Prefix + "/presence/get/%s"; // %s = userId
	public static final String GetAllPresenceContactByUsername = Prefix + "/rest/presence/getcontact/%s"; // %s = username

	public static final String UpdateDeviceToken = Prefix + "/account/update-devicetoken/%s?pubkey=%s&devicetoken=%s"; //= username, pubkey, devicetoken
	public static final String DeleteDeviceToken = Prefix + "/account/delete-devicetoken/%s?pubkey=%s&dvctoken=%s"; //= username, pubkey, devicetoken

	//----------------------------------Message ApiService - Start----------------------------------------------------------------------
	public static final String GetLastMessageForAllConversation = Prefix + "/archive/lastmsgs/%s/%s?row=%s&from=%s&readstatus=true";
	/**
	 * Five values: two path values, then from, page and cur.
	 */
	public static final String GetAllNewMessagesFromTime = Prefix + "/archive/all-bytime/%s/%s?from=%s&page=%s&sort=desc&readstatus=true&cur=%s";
	/**
	 * Eight values. The extra threadid is the only difference from the normal-talk template below,
	 * which takes seven.
	 */
	public static final String GetAllMessageWithUserSecureTalk = Prefix + "/archive/all-bywithuser/%s/%s/%s?from=%s&to=%s&threadid=%s&sort=desc&page=%s&readstatus=true&cur=%s";
	public static final String GetAllMessageWithUserNormalTalk = Prefix + "/archive/all-bywithuser/%s/%s/%s?from=%s&to=%s&sort=desc&page=%s&readstatus=true&cur=%s";

	public static final String GetAllNormalChat = Prefix + "/archive/withusers/%s/%s";
	public static final String DeleteAllMessageByUser = Prefix + "/deletemsg/all-byuser/%s/%s/%s"; //Delete All message (%s1: will delete), (%s2: delete in someone else) //(%s 3 = userFrom)
	public static final String DeleteAllMessageByUserWithThreadId = Prefix + "/deletemsg/all-byuser/%s/%s/%s?threadid=%s"; //Delete All message (%s1: will delete), (%s2: delete in someone else), if Secure Talk, must put thread id on %s 3
	/**
	 * msgids takes several ids joined by commas.
	 */
	public static final String DeleteMessageByUserAndMessageId = Prefix + "/deletemsg/bymsgid/%s/%s/%s?msgids=%s"; //Delete message by msgId (%s1: will delete), (%s2: delete in someone else), (%s3: may be threadId or userTo on Conversation, list msgId separated by comma if delete more message)
	//----------------------------------Message ApiService - End----------------------------------------------------------------------
	//----------------------------------FileTransfer ApiService - Start----------------------------------------------------------------------
	//UserName, FileExtension
	public static final String UploadFileTransfer = Prefix + "/filetransfer/upload/%s/%s";
	public static final String GetFileTransfer = Prefix + "/filetransfer/get/%s";
	//----------------------------------FileTransfer ApiService - End----------------------------------------------------------------------

	public static String get(String svcName, Object... params) {
		// Fewer arguments than %s markers throws MissingFormatArgumentException. Extra arguments
		// are ignored.
		return String.format(svcName, params);
	}

	/** REGISTER */

	public static void asyncReqRegister(String phoneNo, String lang, CallService.JsonCallback callback) {
		String cmd = String.format(RequestRegister, phoneNo, lang);
		CallService.call("", callback, cmd);
	}

	public static void asyncConfirmRegister(long reqId, String dvcId, String verifyCode, String token, CallService.JsonCallback callback) {
		// %s formats the long reqId in decimal, e.g. 42 becomes "42".
		String cmd = String.format(ConfirmRegister, reqId, dvcId, verifyCode, token);
		CallService.call("", callback, cmd);
	}

	public static void asyncCheckVersion(CallService.JsonCallback callback) {
		CallService.call("", callback, CheckVersion);
	}
}
