/*
 * Defines the string constants that name intent actions and the keys for their extras, plus two
 * helpers for reading an incoming Intent. Actions are plain strings with a shared prefix, and the
 * nested Extras class holds the keys used with putExtra and the matching get calls. Code that
 * builds an intent and code that receives it must use the same constant, because both action and
 * key matching compare exact, case-sensitive strings. Every field is a compile-time constant, so
 * Java inlines its value into each class that references it. Changing a value therefore needs
 * those classes rebuilt too.
 */
package com.privotra.thetachat.beans;

import android.content.Intent;

public class Actions {

    /**
     * Session and connection lifecycle actions. Each value must stay distinct from every other
     * action here, since is() tells intents apart only by string equality.
     */
    public static final String LOGIN_DONE = "ccping.login_done";
    public static final String LOST_CONNECTION = "ccping.lost_connection";
    public static final String SETUP_DONE = "ccping.setup_done";
    public static final String TURN_SYNC_ON_DONE = "ccping.turn_sync_on_done";

    /**
     * Message-flow actions. A receiver usually reads MSG_ID through getMsgId() and other details
     * from the Extras keys below, so the sender must fill in the extras its receivers expect.
     */
    public static final String GET_MESSAGES_DONE = "ccping.get_messages_done";
    public static final String RECEIVE_MESSAGE = "ccping.receive_message";
    public static final String RECEIVE_ROOM_MESSAGE = "ccping.receive_room_message";
    public static final String PUSH_MESSAGE = "ccping.push_message";
    public static final String RECEIVE_CHAT_STATE = "ccping.chat_state";
    public static final String ACK_STATE_CHANGE ="ccping.ack_state_change";
    /**
     * Separators such as ':' here and '.' in CONTACT_UPLOAD_DONE are just part of the string;
     * nothing parses them, and only the exact whole value matters.
     */
    public static final String BACKGROUND_CHANGED = "ccping.bg:changed";
    public static final String ADD_CONTACT_DONE = "ccping.add_contact:done";
    public static final String REFRESH_CHATLIST = "ccping.refresh_chatlist";
    public static final String REFRESH_CHATSCREEN = "ccping.refresh_chatscreen";
    public static final String TALK_COUNT_DECREASE = "ccping.talk_count_decrease";
    public static final String REMOVE_CHAT = "ccping.rm_chat";
    public static final String REMOVE_SECURED_CHAT = "ccping.secured.rm_chat";
    /**
     * SHOW_LOADING and HIDE_LOADING are separate actions rather than one action with a flag, so a
     * receiver that handles one must also register for the other.
     */
    public static final String SHOW_LOADING = "ccping.show_loading";
    public static final String HIDE_LOADING = "ccping.hide_loading";
    public static final String LOADING_TEXT_CHANGED = "ccping.loading_text_change";
    public static final String CLOSE_CHAT_SCREEN = "ccping.close_chat_screen";
    public static final String CLOSE_CHAT_SCREEN_DONE = "ccping.close_chat_screen_done";
    public static final String CHANGE_TAB = "ccping.change_tab";
    public static final String CONTACT_UPLOAD_DONE = "ccping.contact_upload.done";
    public static final String LINK_NOT_FOUND = "ccping.link_not_found";
    public static final String CONTACT_LOAD = "ccping.contact_load" ;
    public static final String CCPING_CHANGE = "ccping.is_ccping.changed";
    public static final String BLOCKLIST_CHANGE = "ccping.blocklist.changed";
    public static final String START_SERVICE_LOGIN = "ccping.start_service_login";
    public static final String CONNECT_FAIL = "ccping.connect_fail";
    public static final String WAKE_UP_LOCKED_SCREEN = "ccping.wake_up_locked_screen";
    /**
     * The connection result has its own success and failure actions, separate from CONNECT_FAIL
     * above; each is a distinct string, so a receiver sees only the ones it registers for.
     */
    public static final String XMPP_CONNECTION_SUCCESS = "ccping.xmpp.conn_success";
    public static final String XMPP_CONNECTION_FAILED = "ccping.xmpp.conn_failed";
    public static final String AMAZON_SERVICE_EXCEPTION = "ccping.amazon_service_exception";
    public static final String AMAZON_CLIENT_EXCEPTION = "ccping.amazon_client_exception";
    public static final String FILE_SIZE_LIMIT = "ccping.file_size_limit";
    public static final String UNLOCK_SECURE_CHAT = "ccping.unlock_secure_chat";
    public static final String UPDATE_LOCK_SECURE_CHAT = "ccping.update_lock_secure_chat";
    public static final String UPDATE_LOCK_ALL_SECURE_CHAT = "ccping.update_lock_all_secure_chat";
    public static final String SERVER_SHUTDOWN = "ccping.server_shutdown";
    public static final String USER_STATUS_CHANGE = "ccping.user_status_change";
    public static final String USER_STATUS_CLEAR = "ccping.user_status_clear";
    public static final String CURRENT_USER_CHANGE_PRESENCE = "ccping.current_user_change_presence";
    /**
     * Group room actions are separate strings for create, join and exit; a receiver matches each
     * one on its own.
     */
    public static final String ROOM_CREATED = "ccping.room_created";
    public static final String ROOM_JOIN = "ccping.room_join";
    public static final String ROOM_EXIT = "ccping.room_exit";
    public static final String UPDATE_GUEST_NAME = "ccping.update_guest_name";
    public static final String SAVE_VCARD = "ccping.save_vcard";
    public static final String MUC_CHANGE_OWNER = "ccping.change_owner";
    public static final String CLEAR_COUNT = "ccping.clear_count";
    /**
     * Transfer progress and incoming-transfer events use their own actions, apart from the
     * message-state actions that follow.
     */
    public static final String TRANSFER_PROGRESS = "ccping.transfer.progress";
    public static final String TRANSFER_INCOMING = "ccping.transfer.incoming";
    public static final String MESSAGE_OFFLINE_QUEUE_FULL = "ccping.message_offline_queue_full";
    public static final String MESSAGE_STATE_CHANGE = "ccping.message_state_change";
    public static final String MESSAGE_REMOVED = "ccping.message_removed";
    public static final String MESSAGE_EXPIRING = "ccping.message_expiring";
    public static final String MESSAGE_EXPIRED = "ccping.message_expired";
    public static final String NO_MORE_MESSAGES = "ccping.no_more_messages";
    public static final String VIEW_CONTACT_INFO = "ccping.view_contact_info";

    /**
     * Keys for intent extras. Bundle keys are case-sensitive, so "MESSAGE", "NUMBER", "JID" and
     * "Time" must be written exactly as given; always go through these constants rather than
     * retyping the text.
     */
    public static class Extras {
        public static final String XMPP = "xmpp";
        /**
         * The key string differs from the constant's name, so code that reads this extra by
         * literal text must use the value, not the name.
         */
        public static final String CONNECTED = "final";
        public static final String CONNECT_ERROR = "connect_err";
        public static final String CONFLICT = "conflict";
        public static final String MESSAGE = "MESSAGE";
        /**
         * Data and DATA_INFO (below) share the same string, so a value stored under either is read
         * back under the other and one overwrites the other in the same intent.
         */
        public static final String Data = "data";
        public static final String ContactId = "contact_id";
        public static final String USERNAME = "username";
        public static final String NUMBER = "NUMBER";
        public static final String PersonId = "p_id";
        public static final String STATUS = "status";
        public static final String TIME = "Time";
        public static final String DELAY = "delay";
        public static final String ATTACH_TYPE = "att_type";
        public static final String ATTACH_NAME = "att_name";
        public static final String THREAD = "thread";
        public static final String SEND_OUT = "send_out";
        public static final String MSG_ID = "msg_id";
        public static final String CHAT_STATE = "chat_state";
        public static final String STATE = "msg_state";
        public static final String NOTIFICATION_ID = "notification_id";
        public static final String NOTIFICATION_CONTENT = "notification_content";
        public static final String NOTIFICATION_GROUP = "notification_group";
        public static final String NOTIFICATION_JID = "notification_jid";
        public static final String NOTIFICATION_ENCRYPT = "notification_encrypt";
        public static final String HMAC = "hmac_message";
        public static final String IV = "iv_message";
        public static final String UpdateEnabled = "upt_en";
        public static final String SaveEnabled = "save_en";
        public static final String UPDATE_TALK = "update_talk";
        public static final String VER_THREAD = "ver_thread";
        public static final String MSG_PID = "msg_pid";
        public static final String TYPE = "type";
        public static final String LOADING_PROGRESS = "loading_progress";
        public static final String LOADING_TEXT = "loading_text";
        public static final String ERROR = "err";
        public static final String TAB_NAME = "tab_name";
        public static final String CARBON = "carbon";
        public static final String IN_GROUP = "in_group";
        public static final String PROGRESS = "progress";
        public static final String IS_TYPING = "is_typing";
        public static final String ERR_MSG = "err_msg";
        public static final String AVAILABLE = "avail";
        public static final String CountryCode = "ctry_code";
        public static final String CountryIndex = "ctry_idx";
        /**
         * The dots in these keys are plain characters; the two coordinates are stored as separate
         * extras.
         */
        public static final String GPS_LAT = "gps.lat";
        public static final String GPS_LONG = "gps.long";
        public static final String DATA_INFO = "data";
        public static final String OPTION = "option";
        public static final String JID = "JID";
        public static final String TIME_DELIVER = "time_deliver";
        public static final String TIME_READ = "time_read";
        /**
         * Like CONNECTED, the stored key text differs from the constant name.
         */
        public static final String REVOKE_ME = "exit_me";
        public static final String TALK_ID = "talk_id";
        public static final String TALK_COUNT = "talk_count";
        public static final String LOCKED = "locked";
        public static final String IS_OWNER = "i_owner";
        public static final String LOCATION_JSON = "location";
        public static final String TYPE_EXPIRY = "type_expiry";
        public static final String TIME_WAIT_EXPIRY = "time_wait_expiry";
        public static final String IS_EXPIRING = "is_expiring";
        public static final String TARGET = "target";
        public static final String SECURE_THREAD = "secure_thread";
        public static final String FILE_PATH = "file_path";
        public static final String FILE_ATTACH_TYPE = "file_attach_type";
        public static final String USER_ID = "user_id";
        public static final String ADD_BY_USER_ID = "add_by_user_id";
    }

    /**
     * Needs an intent whose action is set, because it calls equals on getAction(). The match is
     * exact and case-sensitive, with no prefix or pattern matching.
     */
    public static boolean is(Intent intent, String action) {
        return intent.getAction().equals(action);
    }

    /**
     * Returns -1 when no long extra is stored under MSG_ID, so callers can test for -1 to tell
     * that no id was sent.
     */
    public static long getMsgId(Intent intent) {
        return intent.getLongExtra(Extras.MSG_ID,-1);
    }
}
