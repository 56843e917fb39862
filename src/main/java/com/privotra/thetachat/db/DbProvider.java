/*
 * Serves the app's SQLite database through Android's ContentProvider interface. A static
 * UriMatcher turns each content URI into a code, and tableName plus the routing switches map that
 * code to one of nine tables. The insert, bulkInsert, query, update and delete methods run the
 * matching SQL and then call notifyChange, so cursors from query, which carry the same URI, can
 * refresh. The nested column classes give callers each table's column names, MIME types and
 * CONTENT_URI. DatabaseHelper builds the schema on first open and moves older files forward step
 * by step. onCreate must run first, because every method goes through mOpenHelper.
 */
package com.privotra.thetachat.db;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Every public nested class here is a static contract for callers, while the instance methods need
 * the helper created in onCreate; the annotation only tells lint which API level the class's
 * platform calls target.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class DbProvider extends ContentProvider {

    private static final String TAG = "DB";

    /**
     * File name handed to SQLiteOpenHelper; a different name makes the helper open a separate
     * file, so rows stored under this name would no longer be read.
     */
    public static final String DATABASE_NAME = "thetachat.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the file's version is lower; it must equal the highest "oldVersion < N" guard in onUpgrade
     * (17), so a new schema step means raising both together.
     */
    public static final int DATABASE_VERSION = 17;

    /**
     * Authority part of every CONTENT_URI below and of every pattern in sUriMatcher; it has to
     * match the authority the provider is registered under, or resolver calls will not reach it.
     */
    public static final String AUTHORITY = "com.privotra.thetachat.db";

    /**
     * Match codes returned by sUriMatcher. Each table has a collection code, and the five tables
     * with item URIs (history, room, contact, person, talk) also have an ID code; the values only
     * need to be distinct and different from UriMatcher.NO_MATCH.
     */
    private static final int HISTORIES = 1;

    private static final int HISTORY_ID = 2;

    private static final int ROOMS = 3;

    private static final int ROOM_ID = 4;

    private static final int CONTACTS = 5;

    private static final int CONTACT_ID = 6;

    private static final int TALKS = 7;

    private static final int TALK_ID = 8;

    private static final int PERSONS = 9;

    private static final int PERSON_ID = 10;

    /**
     * Archive, delivery, secured-talk and guest have collection codes only, so a URI with an id
     * appended for one of them does not match and the routing switches throw.
     */
    private static final int ARCHIVES = 11;

    private static final int DELIVERY = 12;

    private static final int SECURED_TALKS = 13;

    private static final int GUEST = 14;

    /**
     * Starts from NO_MATCH, so any URI not registered in the static block yields that value and
     * lands in the default branch of each switch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {

        // Tables with item access are registered twice: the plain path for the whole table and
        // "path/#", where "#" accepts only a numeric segment; e.g. historyprovider/42 matches
        // HISTORY_ID, while historyprovider/abc matches nothing.
        sUriMatcher.addURI(AUTHORITY, "historyprovider", HISTORIES);

        sUriMatcher.addURI(AUTHORITY, "historyprovider/#", HISTORY_ID);

        sUriMatcher.addURI(AUTHORITY, "roomprovider", ROOMS);

        sUriMatcher.addURI(AUTHORITY, "roomprovider/#", ROOM_ID);

        sUriMatcher.addURI(AUTHORITY, "contactprovider", CONTACTS);

        sUriMatcher.addURI(AUTHORITY, "contactprovider/#", CONTACT_ID);

        sUriMatcher.addURI(AUTHORITY, "personprovider", PERSONS);

        sUriMatcher.addURI(AUTHORITY, "personprovider/#", PERSON_ID);
        
        sUriMatcher.addURI(AUTHORITY, "talkprovider", TALKS);

        sUriMatcher.addURI(AUTHORITY, "talkprovider/#", TALK_ID);

        sUriMatcher.addURI(AUTHORITY, "archiveprovider", ARCHIVES);

        // This code is also what insert checks to send rows to saveDelivered instead of
        // insertItem.
        sUriMatcher.addURI(AUTHORITY, "deliveryprovider", DELIVERY);

        sUriMatcher.addURI(AUTHORITY, "securedtalkprovider", SECURED_TALKS);

        sUriMatcher.addURI(AUTHORITY, "guestprovider", GUEST);
        
    }

    /**
     * Contract for the history table; the nested classes hold its column names and the integer
     * codes stored in its type, state, option and p_state columns.
     */
    public static final class History {

        private History() {

        }

        /**
         * getType returns this for historyprovider and CONTENT_ITEM_TYPE for historyprovider/#.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.history";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.privotra.history";

        /**
         * Collection URI; appending a row id with ContentUris gives the HISTORY_ID form that
         * insertItem returns.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/historyprovider");

        /**
         * Newest first by the time column, which has its own index, his_time_idx, created in
         * DatabaseHelper.onCreate.
         */
        public static final String DEFAULT_SORT_ORDER = "time DESC";

        /**
         * BaseColumns adds _id, which onCreate declares as the INTEGER PRIMARY KEY of the history
         * table.
         */
        public static class Columns implements BaseColumns {

            public static final String BARE_JID = "bare_jid";

            public static final String CONTACT_NO = "contact_no";

            public static final String TALK_ID = "talk_id";

            public static final String PHONE_NO = "phone_no";

            public static final String ROOM_NAME = "room_name";

            public static final String ROOM_JID = "room_jid";

            public static final String MESSAGE = "message";

            public static final String TIME = "time";

            /**
             * Declared with type LONG in the CREATE statements; under SQLite's affinity rules that
             * type name gives NUMERIC affinity, unlike the INTEGER columns beside it.
             */
            public static final String DELAYED_TIME = "delayed_time";

            public static final String SEND_OUT = "send_out";

            public static final String TYPE = "type";

            public static final String ENCRYTED = "encrypt";

            public static final String IS_GROUP = "is_group";

            public static final String OPTION = "option";

            public static final String IS_CARBON = "is_carbon";

            public static final String STATE = "state";

            public static final String THREAD_ID = "t_id";

            public static final String EXTRA = "extra";

            public static final String PROGRESS = "progress";

            /**
             * Present in onCreate for new files and added by the oldVersion < 17 step for existing
             * ones.
             */
            public static final String PATH_LOCAL = "path_local";

            /**
             * p_id has the unique index his_packetId_unq_idx, so inserting a second row with a
             * non-null packet id already present fails; SQLite treats NULLs as distinct in a
             * unique index, so rows without a packet id may repeat.
             */
            public static final String PACKET_ID = "p_id";

            public static final String PACKET_STATE = "p_state";

            public static final String TYPE_EXPIRY = "type_expiry";

            public static final String TIME_WAIT_EXPIRY = "time_wait_expiry";

            public static final String TIME_EXPIRY = "time_expiry";

            public static final String IS_EXPIRING = "is_expiring";

            public static final String ACCOUNT_NAME = "acc_name";

            public static final String VERSION_THREAD = "version_thread";

            public static final String IV = "iv";

            public static final String HMAC = "hmac";

            public static final String TIME_READ = "time_read";

            public static final String TIME_DELIVER = "time_deliver";

        }

        /**
         * Integer codes stored in the history type column, plus the text labels that getAttachType
         * and getAttachDesc convert to and from for the four attachment kinds.
         */
        public static class Type {

            public static final int BREAKER = -1;

            public static final int CHAT = 0;

            public static final int JOINED = 1;

            public static final int LEFT = 2;

            public static final int OWNER = 3;

            public static final int VIDEO = 4;

            public static final int VOICE = 5;

            public static final int PHOTO = 6;

            public static final int CONTACT = 7;

            public static final int LOCATION = 8;

            public static final int FRIEND_JOIN = 9;

            public static final int OTHERS = 10;

            public static final int MSG_REMOVED_EVERYWHERE = 11;

            public static final int SHOW_DEVICE_TYPING = 12;

            public static final int MSG_ALREADY_CLEAR = 13;

            public static final int MSG_EXPIRED = 14;

            public static final int MSG_ENCRYPTED = 15;

            public static final String OTHER_DESC = "other";

            public static final String PHOTO_DESC = "photo";

            public static final String VIDEO_DESC = "video";

            public static final String VOICE_DESC = "voice";

            /**
             * True only for PHOTO, VOICE, VIDEO and OTHERS, the same four codes getAttachDesc has
             * labels for; e.g. isAttach(6) is true, while isAttach(7) for CONTACT and isAttach(0)
             * for CHAT are false.
             */
            public static boolean isAttach(int type) {

                boolean result = false;

                switch (type) {

                    case Type.PHOTO:

                    case Type.VOICE:

                    case Type.VIDEO:

                    case Type.OTHERS:

                        result = true;

                        break;

                }

                return result;

            }

            /**
             * Parses a label into one of the four attachment codes and falls back to OTHERS for
             * null or any unrecognised text, so it never returns a code outside that set.
             */
            public static int getAttachType(String type) {

                int result = Type.OTHERS;

                if (type != null) {

                    // The patterns are the two-character sequences backslash-n and backslash-r,
                    // not real line breaks; real whitespace at the ends is removed by the trim
                    // that follows, so a label of a space, Photo, a backslash and n becomes
                    // "photo" and maps to PHOTO.
                    String value = type.replace("\\n", "");

                    value = value.replace("\\r", "");

                    // Lower-casing makes the match case-insensitive, so "VOICE" and "Voice" both
                    // give VOICE; toLowerCase here uses the default locale.
                    value = value.trim().toLowerCase();

                    if (Type.VOICE_DESC.equals(value)) {

                        result = Type.VOICE;

                    } else if (Type.PHOTO_DESC.equals(value)) {

                        result = Type.PHOTO;

                    } else if (Type.VIDEO_DESC.equals(value)) {

                        result = Type.VIDEO;

                    } else if (Type.OTHER_DESC.equals(value)) {

                        result = Type.OTHERS;

                    }

                }

                return result;

            }

            /**
             * Inverse of getAttachType for the four attachment codes; any other code falls to the
             * default branch and still yields "other", e.g. CONTACT (7) gives "other", which
             * getAttachType turns back into OTHERS (10), not 7.
             */
            public static String getAttachDesc(int type) {

                String result = "other";

                switch (type) {

                    case VIDEO:

                        result = "video";

                        break;

                    case PHOTO:

                        result = "photo";

                        break;

                    case VOICE:

                        result = "voice";

                        break;

                    case OTHERS:

                        result = "other";

                        break;

                    default:

                        break;
                }

                return result;
            }

        }

        /**
         * Codes stored in the history state column; the FILE_ values run 0 to 6 and NAN lies
         * outside that range, so a range test over the FILE_ codes does not include it.
         */
        public static class State {

            public static final int NAN = 15;

            public static final int FILE_INIT = 0;

            public static final int FILE_IN_PROG = 1;

            public static final int FILE_REJECTED = 2;

            public static final int FILE_CANCELLED = 3;

            public static final int FILE_ERROR = 4;

            public static final int FILE_DONE = 5;

            public static final int FILE_UPLOADED = 6;

        }

        /**
         * Codes stored in the history option column; NORMAL is 0.
         */
        public static class Options {

            public static final int NORMAL = 0;

            public static final int DROPBOX = 1;

            public static final int CCPING_SERVER = 2;

        }

        /**
         * Codes stored in the history p_state column, running 0 to 7 without gaps.
         */
        public static class PacketState {

            public static final int INIT = 0;

            public static final int SENT = 1;

            public static final int DELIVERED = 2;

            public static final int FWD_SENT = 3;

            public static final int FWD_DELIVERED = 4;

            public static final int NONE = 5;

            public static final int OFFLINE = 6;

            public static final int ALREADY_READ = 7;

        }

    }

    /**
     * Contract for the room table: the columns created in onCreate, the MIME types getType returns
     * for roomprovider URIs, and the collection URI.
     */
    public static final class RoomColumns implements BaseColumns {

        private RoomColumns() {

        }

        public static final String TIME = "time";

        public static final String IS_OWNER = "is_owner";

        public static final String ROOM_JID = "room_jid";

        public static final String ROOM_NAME = "room_name";

        public static final String ROOM_MEMBERS = "room_members";
        
        public static final String OWNER = "owner";

        public static final String ROOM_READ = "room_read";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.room";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.privotra.room";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/roomprovider");

    }

    /**
     * Contract for the contact table; its NUMBER, USERNAME and USER_ID names also serve as the
     * guest table's columns in onCreate and in the version 10 step.
     */
    public static final class ContactColumns implements BaseColumns {

        private ContactColumns() {

        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.contact";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.privotra.contact";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contactprovider");

        public static final String NUMBER = "number";

        public static final String USER_ID = "user_id";

        public static final String PRIORITY_USER_ID = "priority_user_id";

        public static final String USERNAME = "username";

        public static final String SYS_ID = "sys_id";

        public static final String SYS_PID = "sys_pid";

        public static final String PERSON_ID = "pid";

        public static final String NAME = "name";

        public static final String NICK_NAME = "nick";

        public static final String IS_CCPING = "is_ccping";

        public static final String ACCOUNT_NO = "acc_no";

        public static final String DEFAULT_SORT_ORDER = "time DESC";

    }

    /**
     * Contract for the person table; n_list and u_list are TEXT columns, so any list stored there
     * is a single string whose format the callers decide.
     */
    public static final class PersonColumns implements BaseColumns {

        private PersonColumns() {

        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.person";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.privotra.person";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/personprovider");

        public static final String SYS_ID = "sys_id";

        public static final String NUMBER_LIST = "n_list";

        public static final String USER_LIST = "u_list";

        public static final String NAME = "name";

        public static final String NUMBER_COUNT = "pno_cnt";

        public static final String CCPING_COUNT = "ccp_cnt";

        public static final String AVATAR = "avatar";

        public static final String ACCOUNT_NO = "acc_no";

    }

    /**
     * SQL table names shared by the CREATE and ALTER statements and the routing switches; the
     * fields are package-private. Changing one changes the SQL name, so existing files would not
     * contain that table unless an upgrade step renamed it.
     */
    public static class Tables {

        static final String History = "history";

        static final String Talk = "talk";

        static final String Room = "room";

        static final String Contact = "contact";

        static final String Person = "person";

        static final String Archive = "archive";

        static final String Delivery = "delivery";

        static final String SecuredTalk = "secured_talk";

        static final String Guest = "guest";

    }

    /**
     * Deletes the single row whose _id is the URI's second path segment: .../roomprovider/42 has
     * segments roomprovider and 42, giving the clause _id=42. Only ID match codes reach it, and
     * their "#" pattern ensures that segment is numeric; the caller's selection is not used.
     */
    private static int deleteById(SQLiteDatabase db, Uri uri, String tabName) {

        String itemId = uri.getPathSegments().get(1);

        return db.delete(tabName, BaseColumns._ID + "=" + itemId, null);

    }

    /**
     * Same path-segment rule as deleteById, applied to an update; the count is 1 when the row
     * exists and 0 when it does not, and the caller's selection is not used.
     */
    private static int updateById(SQLiteDatabase db, Uri uri, String tabName, ContentValues values) {

        String itemId = uri.getPathSegments().get(1);

        return db.update(tabName, values, BaseColumns._ID + "=" + itemId, null);

    }

    /**
     * Creates and migrates the schema; SQLiteOpenHelper calls onCreate for a file with no tables
     * yet and onUpgrade when the stored version is below DATABASE_VERSION, both on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

            super(context, name, factory, version);

            Log.i(TAG, "get helper with " + name);

        }

        /**
         * Builds the current schema in one pass, so it must describe the same tables, columns and
         * indexes that running every onUpgrade step produces; a column added in a new upgrade step
         * has to be added here too.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Holds every column History.Columns defines, including version_thread, iv, hmac,
            // time_deliver, time_read and the expiry columns that upgrade steps add, so a new file
            // needs no upgrade step.
            db.execSQL("CREATE TABLE " + Tables.History + " (" +

                    BaseColumns._ID + " INTEGER PRIMARY KEY," + History.Columns.TALK_ID + " INTEGER," +

                    History.Columns.BARE_JID + " TEXT," +

                    History.Columns.CONTACT_NO + " TEXT," +

                    History.Columns.DELAYED_TIME + " LONG," +

                    History.Columns.ENCRYTED + " INTEGER," +

                    History.Columns.EXTRA + " TEXT," +

                    History.Columns.PATH_LOCAL + " TEXT," +

                    History.Columns.IS_GROUP + " INTEGER," +

                    History.Columns.MESSAGE + " TEXT," +

                    History.Columns.OPTION + " INTEGER," +

                    History.Columns.IS_CARBON + " INTEGER," +

                    History.Columns.PACKET_ID + " TEXT, " +

                    History.Columns.PACKET_STATE + " INTEGER, " +

                    History.Columns.PHONE_NO + " TEXT, " +

                    History.Columns.PROGRESS + " REAL, " +

                    History.Columns.ROOM_NAME + " TEXT, " +

                    History.Columns.ROOM_JID + " TEXT, " +

                    History.Columns.SEND_OUT + " INTEGER, " +

                    History.Columns.STATE + " INTEGER, " +

                    History.Columns.THREAD_ID + " TEXT, " +

                    History.Columns.VERSION_THREAD + " INTEGER DEFAULT 0, " +

                    History.Columns.IV + " TEXT, " +

                    History.Columns.HMAC + " TEXT, " +

                    History.Columns.TIME + " INTEGER, " +

                    History.Columns.TYPE + " INTEGER," + History.Columns.TIME_DELIVER +
                    " INTEGER," + History.Columns.TIME_READ + " INTEGER," + History.Columns.TYPE_EXPIRY +
                    " TEXT," + History.Columns.TIME_WAIT_EXPIRY + " INTEGER," + History.Columns.TIME_EXPIRY +
                    " INTEGER," + History.Columns.IS_EXPIRING + " INTEGER," + History.Columns.ACCOUNT_NAME + " TEXT" +
                    ");");

            // type_thread and type_expiry default to 0, so talk rows inserted without them read as
            // 0; count has no default in this statement.
            db.execSQL("CREATE TABLE " + Tables.Talk + " (" +

                    BaseColumns._ID + " INTEGER PRIMARY KEY," + TalkColumns.THREAD + " TEXT," +

                    TalkColumns.TYPE_THREAD + " INTEGER DEFAULT 0," +

                    TalkColumns.NAME + " TEXT," +

                    TalkColumns.TITLE + " TEXT," +

                    TalkColumns.TARGET + " TEXT," +

                    TalkColumns.TYPE + " INTEGER," +

                    TalkColumns.OPTION + " INTEGER," +
                    
                    TalkColumns.TOKEN + " TEXT," +

                    TalkColumns.LAST_TIME + " INTEGER," +

                    TalkColumns.FIRST_TIME + " INTEGER," +

                    TalkColumns.LAST_JID + " TEXT," +

                    TalkColumns.LAST_TYPE + " TEXT," +

                    TalkColumns.LAST_MSGID + " TEXT," +

                    TalkColumns.LAST_MESSAGE + " TEXT," +

                    TalkColumns.COUNT + " INTEGER," +

                    TalkColumns.TYPE_EXPIRY + " INTEGER DEFAULT 0," + 
                    
                    TalkColumns.ACCOUNT_NAME + " TEXT" + 
                    
                    ");");

            db.execSQL("CREATE TABLE " + Tables.Room + " (" +

                    BaseColumns._ID + " INTEGER PRIMARY KEY," + RoomColumns.IS_OWNER + " INTEGER," +

                    RoomColumns.TIME + " INTEGER," +

                    RoomColumns.ROOM_NAME + " TEXT, " +

                    RoomColumns.ROOM_JID + " TEXT, " +

                    RoomColumns.ROOM_MEMBERS + " TEXT, " +

                    RoomColumns.ROOM_READ + " INTEGER, " + 
                    
                    RoomColumns.OWNER + " TEXT" +
                    
                    ");");

            // Contact rows keep both the local _id and separate sys_id and sys_pid integers, plus
            // pid; the schema does not link these to the person table.
            db.execSQL("CREATE TABLE " + Tables.Contact + " (" +

                    BaseColumns._ID + " INTEGER PRIMARY KEY, " + ContactColumns.NUMBER + " TEXT, " +

                    ContactColumns.SYS_ID + " INTEGER, " +

                    ContactColumns.SYS_PID + " INTEGER, " +

                    ContactColumns.PERSON_ID + " INTEGER, " +

                    ContactColumns.NAME + " TEXT, " +

                    ContactColumns.NICK_NAME + " TEXT, " +

                    ContactColumns.USERNAME + " TEXT, " +

                    ContactColumns.USER_ID + " TEXT, " +

                    ContactColumns.PRIORITY_USER_ID + " INTEGER, " +

                    ContactColumns.IS_CCPING + " INTEGER, " +

                    ContactColumns.ACCOUNT_NO + " TEXT" +

                    ")");

            // Reuses ContactColumns names, which equal the GuestColumns values number, username
            // and user_id, so either class reads guest rows.
            db.execSQL("CREATE TABLE " + Tables.Guest + " (" +

                    BaseColumns._ID + " INTEGER PRIMARY KEY, " + ContactColumns.NUMBER + " TEXT, " +
                    
                    ContactColumns.USERNAME + " TEXT, " +
                    
                    ContactColumns.USER_ID + " TEXT " +
                    
                    ")");

            db.execSQL("CREATE TABLE " + Tables.Person + " (" +

                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +

                    PersonColumns.SYS_ID + " INTEGER, " +

                    PersonColumns.NAME + " TEXT, " +

                    PersonColumns.AVATAR + " TEXT, " +

                    PersonColumns.CCPING_COUNT + " INTEGER, " +

                    PersonColumns.NUMBER_COUNT + " INTEGER, " +

                    PersonColumns.NUMBER_LIST + " TEXT, " +

                    PersonColumns.ACCOUNT_NO + " TEXT, " +

                    PersonColumns.USER_LIST + " TEXT" +

                    ")");

            // Archive rows refer to a talk through talk_id; no foreign key is declared, so
            // deleting a talk leaves its archive rows in place.
            db.execSQL("CREATE TABLE " + Tables.Archive + " (" +

                    BaseColumns._ID + " INTEGER PRIMARY KEY, " +

                    ArchiveColumns.TALK_ID + " INTEGER, " +

                    ArchiveColumns.START_TIME + " INTEGER, " +

                    ArchiveColumns.RETRIEVED_TIME + " INTEGER, " +

                    ArchiveColumns.CHANGED_TIME + " INTEGER, " +

                    ArchiveColumns.NOT_MORE + " INTEGER, " +

                    ArchiveColumns.THREAD_ID + " TEXT" +

                    ")");

            // Keyed by packet_id instead of _id, so at most one row per packet exists;
            // saveDelivered relies on this key for its replace-on-conflict insert.
            db.execSQL("CREATE TABLE " + Tables.Delivery + " (" +

                    DeliveryColumns.PACKET_ID + " TEXT PRIMARY KEY, " +

                    DeliveryColumns.TALK_ID + " INTEGER, " +

                    DeliveryColumns.DELIVERED + " INTEGER" +

                    ")");

            // Keyed by thread with no _id column; the INT type name gives INTEGER affinity, and
            // type defaults to 0.
            db.execSQL("CREATE TABLE " + Tables.SecuredTalk + " (" +

                    SecuredTalkColumns.USER + " TEXT, " + SecuredTalkColumns.THREAD +
                    
                    " TEXT PRIMARY KEY, " + SecuredTalkColumns.TITLE +
                    
                    " TEXT, " + SecuredTalkColumns.STATUS +
                    
                    " INT, " + SecuredTalkColumns.TYPE +
                    
                    " INT DEFAULT 0, " + SecuredTalkColumns.TOKEN + " TEXT , " + SecuredTalkColumns.MESSAGE +
                    
                    " TEXT, " + SecuredTalkColumns.HMAC + " TEXT)");
            
            // Because of this unique index, a history insert with a packet id already stored
            // fails; in bulkInsert, insertOrThrow turns that into an exception and the whole batch
            // rolls back.
            db.execSQL("CREATE UNIQUE INDEX his_packetId_unq_idx " + "ON history(p_id);");

            // Serves ordering by time, as in History.DEFAULT_SORT_ORDER.
            db.execSQL("CREATE INDEX his_time_idx " + "ON history(time);");
            
            // Column order talk_id then time lets queries that filter on one talk and order or
            // range by time use this index.
            db.execSQL("CREATE INDEX his_talkid_time_idx " + "ON history (talk_id,time);");
                        
        }

        /**
         * Runs each block whose guard is above the stored version, in ascending order: a file at
         * version 3 runs every block from < 4 to < 17, while one at 16 runs only < 17. newVersion
         * is only logged, so the blocks assume it equals DATABASE_VERSION, and each must leave the
         * tables as onCreate would build them at that point.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.w(TAG,

            "Upgrading database from version " + oldVersion + " to " +

            newVersion + ", which will destroy all old data\n" +

            db.getVersion() + " / " + db.getPath());

            // ADD COLUMN with DEFAULT 0 fills rows written before this step, so not_more and count
            // read as 0 for them; thread_id has no default and reads as NULL.
            if (oldVersion < 4) {

                db.execSQL("ALTER TABLE " + Tables.Archive + " ADD COLUMN " +

                ArchiveColumns.NOT_MORE + " INTEGER DEFAULT 0");

                db.execSQL("ALTER TABLE " + Tables.Archive + " ADD COLUMN " +

                ArchiveColumns.THREAD_ID + " TEXT");

                db.execSQL("ALTER TABLE " + Tables.Talk + " ADD COLUMN " +

                TalkColumns.COUNT + " INTEGER DEFAULT 0");

            }

            if (oldVersion < 5) {

                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " +

                History.Columns.TIME_READ + " INTEGER DEFAULT 0");

            }

            // Rebuilds history instead of altering it: create TEMP_TABLE, copy every row, drop the
            // old table, rename the copy. INSERT ... SELECT * copies by column position, so this
            // column list must match the history table left by the earlier steps in both count and
            // order.
            if (oldVersion < 6) {
                
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "TEMP_TABLE" + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +

                History.Columns.TALK_ID + " INTEGER," + History.Columns.BARE_JID + " TEXT," +

                History.Columns.CONTACT_NO + " TEXT," + History.Columns.DELAYED_TIME + " LONG," +

                History.Columns.ENCRYTED + " INTEGER," + History.Columns.EXTRA + " INTEGER," +

                History.Columns.IS_GROUP + " INTEGER," + History.Columns.MESSAGE + " TEXT," +

                History.Columns.OPTION + " INTEGER," + History.Columns.IS_CARBON + " INTEGER," +

                History.Columns.PACKET_ID + " TEXT, " + History.Columns.PACKET_STATE + " INTEGER, " +

                History.Columns.PHONE_NO + " TEXT, " + History.Columns.PROGRESS + " REAL, " +

                History.Columns.ROOM_NAME + " TEXT, " + History.Columns.ROOM_JID + " TEXT, " +

                History.Columns.SEND_OUT + " INTEGER, " + History.Columns.STATE + " INTEGER, " +

                History.Columns.THREAD_ID + " TEXT, " + History.Columns.TIME + " INTEGER, " +

                History.Columns.TYPE + " INTEGER," + History.Columns.TIME_READ + " INTEGER," + 

                History.Columns.ACCOUNT_NAME + " TEXT" + ");");
                
                db.execSQL("INSERT INTO " + "TEMP_TABLE" + " SELECT * FROM " + Tables.History + ";");
                
                // Dropping history also drops its indexes; for files below version 6, the later <
                // 11 and < 13 blocks create them again on the renamed table.
                db.execSQL("DROP TABLE " + Tables.History + ";");
                
                db.execSQL("ALTER TABLE " + "TEMP_TABLE" + " RENAME TO " + Tables.History + ";");
                
            }

            // time_expiry and is_expiring default to 0 on existing rows, while type_expiry and
            // time_wait_expiry read as NULL; talk gains type_expiry with default 0.
            if (oldVersion < 7) {

                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " + History.Columns.TYPE_EXPIRY + " TEXT");

                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " +

                History.Columns.TIME_WAIT_EXPIRY + " INTEGER");

                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " + History.Columns.TIME_EXPIRY +
                        " INTEGER  DEFAULT 0");

                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " + History.Columns.IS_EXPIRING +
                        " INTEGER  DEFAULT 0");

                db.execSQL("ALTER TABLE " + Tables.Talk + " ADD COLUMN " + TalkColumns.TYPE_EXPIRY +
                        " INTEGER DEFAULT 0");

            }

            // Existing history rows get time_deliver 0.
            if (oldVersion < 8) {

                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " + History.Columns.TIME_DELIVER +
                        " INTEGER DEFAULT 0");

            }

            // Existing contacts get a NULL user_id and a priority_user_id of 0.
            if (oldVersion < 9) {

                db.execSQL("ALTER TABLE " + Tables.Contact + " ADD COLUMN " + ContactColumns.USER_ID + " TEXT");

                db.execSQL("ALTER TABLE " + Tables.Contact + " ADD COLUMN " + ContactColumns.PRIORITY_USER_ID +
                        " INTEGER DEFAULT 0");

            }

            // IF NOT EXISTS makes this step a no-op when the guest table is already there.
            if (oldVersion < 10) {
                
                db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.Guest + " (" +

                        BaseColumns._ID + " INTEGER PRIMARY KEY, " + ContactColumns.NUMBER + " TEXT, " +
                        
                        ContactColumns.USERNAME + " TEXT, " +
                        
                        ContactColumns.USER_ID + " TEXT" +
                        
                        ")");
                
            }

            if (oldVersion < 11) {

                db.execSQL("CREATE INDEX his_talkid_time_idx " + "ON history (talk_id,time);");
                
            }
            
            // Existing talks read l_msgid as NULL until it is written.
            if (oldVersion < 12) {

                db.execSQL("ALTER TABLE " + Tables.Talk + " ADD COLUMN " + TalkColumns.LAST_MSGID + " TEXT");
                
            }
            
            // IF NOT EXISTS skips the step when the index already exists; otherwise building a
            // unique index requires the existing non-null p_id values to be distinct already.
            if (oldVersion < 13) {

                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS his_packetId_unq_idx " + "ON history(p_id);");
                
            }
            
            // secured_talk gains type (default 0) plus message and hmac, which read as NULL on
            // existing rows.
            if (oldVersion < 14) 
            {
                db.execSQL("ALTER TABLE " + Tables.SecuredTalk + " ADD COLUMN " + SecuredTalkColumns.TYPE + " INTEGER DEFAULT 0");

                db.execSQL("ALTER TABLE " + Tables.SecuredTalk + " ADD COLUMN " + SecuredTalkColumns.MESSAGE +  " TEXT");
                
                db.execSQL("ALTER TABLE " + Tables.SecuredTalk + " ADD COLUMN " + SecuredTalkColumns.HMAC +  " TEXT");
            }
            
            // Existing history rows get version_thread 0, with iv and hmac NULL.
            if (oldVersion < 15) 
            {
                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " + History.Columns.VERSION_THREAD + " INTEGER  DEFAULT 0");

                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " + History.Columns.IV +  " TEXT");
                
                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " + History.Columns.HMAC +  " TEXT");
            }
            
            // Existing talks get type_thread 0, the same default onCreate declares.
            if (oldVersion < 16) 
            {
                db.execSQL("ALTER TABLE " + Tables.Talk + " ADD COLUMN " + TalkColumns.TYPE_THREAD + " INTEGER  DEFAULT 0");
            }
            
            // Last block; its guard value equals DATABASE_VERSION, so the next schema change needs
            // a "< 18" block and a higher version.
            if (oldVersion < 17) 
            {
                db.execSQL("ALTER TABLE " + Tables.History + " ADD COLUMN " + History.Columns.PATH_LOCAL + " TEXT");
            }


        }

    }

    /**
     * Opened in onCreate and reused only by bulkInsert, which reopens it when null; the other
     * methods ask mOpenHelper each time, which hands back its cached database while it stays open.
     */
    private SQLiteDatabase db;

    /**
     * Inserts every row in one transaction, so either all are stored or none: insertOrThrow or the
     * rowId check can throw, which skips setTransactionSuccessful so endTransaction rolls back.
     * tableName throws for unknown URIs before any row is written. On success it sends one
     * notification for the given URI and returns values.length, e.g. 3 for three rows; an empty
     * array returns 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        if (db == null) {

            db = mOpenHelper.getWritableDatabase();

        }

        db.beginTransaction();

        try {

            // The three branches run the same loop; the first two compare URI references, so only
            // the CONTENT_URI constants themselves select them, and any other URI object takes the
            // else branch with the same effect.
            if (uri == PersonColumns.CONTENT_URI) {

                for (int i = 0; i < values.length; i++) {

                    long rowId = db.insertOrThrow(tableName(uri), null, values[i]);

                    // insertOrThrow already throws on failure; this check also treats a returned
                    // id of 0 or less as a failure.
                    if (rowId <= 0) {

                        throw new SQLException("Failed to insert row into " + uri);

                    }

                }

            } else if (uri == ContactColumns.CONTENT_URI) {

                for (int i = 0; i < values.length; i++) {

                    long rowId = db.insertOrThrow(tableName(uri), null, values[i]);

                    if (rowId <= 0) {

                        throw new SQLException("Failed to insert row into " + uri);

                    }

                }

            } else {

                for (ContentValues value : values) {

                    long rowId = db.insertOrThrow(tableName(uri), null, value);

                    if (rowId <= 0) {

                        throw new SQLException("Failed to insert row into " + uri);

                    }

                }

            }

            // Must follow the loop and precede endTransaction, or the whole batch is rolled back.
            db.setTransactionSuccessful();

            getContext().getContentResolver().notifyChange(uri, null);

            return values.length;

        } finally {

            db.endTransaction();

        }

    }

    /**
     * Collection codes pass the caller's selection and arguments straight to
     * SQLiteDatabase.delete, so a null selection removes every row of that table; ID codes ignore
     * the selection and delete one row through deleteById. Archive, delivery, secured-talk and
     * guest support only the collection form.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;

        switch (sUriMatcher.match(uri)) {

            case HISTORIES:
                count = db.delete(Tables.History, selection, selectionArgs);
                break;

            case ROOMS:
                count = db.delete(Tables.Room, selection, selectionArgs);
                break;

            case CONTACTS:
                count = db.delete(Tables.Contact, selection, selectionArgs);
                break;

            case PERSONS:
                count = db.delete(Tables.Person, selection, selectionArgs);
                break;

            case TALKS:
                count = db.delete(Tables.Talk, selection, selectionArgs);
                break;

            case ARCHIVES:
                count = db.delete(Tables.Archive, selection, selectionArgs);
                break;

            case DELIVERY:
                count = db.delete(Tables.Delivery, selection, selectionArgs);
                break;

            case SECURED_TALKS:
                count = db.delete(Tables.SecuredTalk, selection, selectionArgs);
                break;

            case GUEST:
                count = db.delete(Tables.Guest, selection, selectionArgs);
                break;

            case HISTORY_ID:
                count = deleteById(db, uri, Tables.History);
                break;

            case ROOM_ID:
                count = deleteById(db, uri, Tables.Room);
                break;

            case CONTACT_ID:
                count = deleteById(db, uri, Tables.Contact);
                break;

            case PERSON_ID:
                count = deleteById(db, uri, Tables.Person);
                break;

            case TALK_ID:
                count = deleteById(db, uri, Tables.Talk);
                break;

            // Unknown URIs throw before anything is deleted or notified.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }

        // Runs even when count is 0; observers of this URI, and cursors registered on its parent
        // collection URI, are told to refresh.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;

    }

    /**
     * Set in onCreate; every database method goes through it, so all of them require onCreate to
     * have run.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Gives the dir type for a collection code and the item type for an ID code; tables without
     * item URIs only ever return their dir type, and unmatched URIs throw instead of returning
     * null.
     */
    @Override
    public String getType(Uri uri) {

        String type = null;

        switch (sUriMatcher.match(uri)) {

            case HISTORIES:
                type = History.CONTENT_TYPE;
                break;

            case HISTORY_ID:
                type = History.CONTENT_ITEM_TYPE;
                break;

            case ROOMS:
                type = RoomColumns.CONTENT_TYPE;
                break;

            case ROOM_ID:
                type = RoomColumns.CONTENT_ITEM_TYPE;
                break;

            case CONTACTS:
                type = ContactColumns.CONTENT_TYPE;
                break;

            case CONTACT_ID:
                type = ContactColumns.CONTENT_ITEM_TYPE;
                break;

            case PERSONS:
                type = PersonColumns.CONTENT_TYPE;
                break;

            case PERSON_ID:
                type = PersonColumns.CONTENT_ITEM_TYPE;
                break;
            case TALKS:
                type = TalkColumns.CONTENT_TYPE;
                break;

            case TALK_ID:
                type = TalkColumns.CONTENT_ITEM_TYPE;
                break;

            case ARCHIVES:
                type = ArchiveColumns.CONTENT_TYPE;
                break;

            case DELIVERY:
                type = DeliveryColumns.CONTENT_TYPE;
                break;

            case SECURED_TALKS:
                type = SecuredTalkColumns.CONTENT_TYPE;
                break;

            case GUEST:
                type = GuestColumns.CONTENT_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }

        return type;

    }

    /**
     * Upserts a delivery row: with CONFLICT_REPLACE, an insert whose packet_id already exists
     * deletes the old row and writes the new one, so repeated writes for one packet leave a single
     * row. PACKET_ID as the null-column hack lets empty values still form a valid INSERT. Unlike
     * insertItem, it sends no change notification and does not test the returned id.
     */
    private Uri saveDelivered(Uri uri, ContentValues values) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long rowId = db.insertWithOnConflict(Tables.Delivery, DeliveryColumns.PACKET_ID, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        // The id appended is SQLite's rowid; no ID pattern exists for deliveryprovider, so the
        // returned URI does not match sUriMatcher.
        return ContentUris.withAppendedId(uri, rowId);

    }

    /**
     * SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so the rowId > 0
     * test decides success; the new row's URI is the given URI plus the id, e.g. talkprovider plus
     * id 7 gives talkprovider/7, and that item URI is both notified and returned.
     */
    private Uri insertItem(Uri uri, String tabName, ContentValues values) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long rowId = db.insert(tabName, null, values);

        if (rowId > 0) {

            Uri noteUri = ContentUris.withAppendedId(uri, rowId);

            getContext().getContentResolver().notifyChange(noteUri, null);

            return noteUri;

        }

        throw new SQLException("Failed to insert row into " + uri);

    }

    /**
     * Delivery rows go to saveDelivered's replace path; every other URI goes to insertItem with
     * the table from tableName, which throws IllegalArgumentException for an unmatched URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        if (sUriMatcher.match(uri) == DELIVERY) {

            return saveDelivered(uri, initialValues);

        }

        return insertItem(uri, tableName(uri), initialValues);

    }

    /**
     * Opens the writable database at once, so schema creation or upgrade runs when the provider
     * starts, not on the first request; the handle is kept in db for bulkInsert, and returning
     * true reports the provider as loaded.
     */
    @Override
    public boolean onCreate() {

        mOpenHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);

        db = mOpenHelper.getWritableDatabase();

        return true;

    }

    /**
     * Maps a match code to its table, treating collection and item codes alike, e.g. both
     * historyprovider and historyprovider/5 give history; insert, bulkInsert and query use it, and
     * it throws for unmatched URIs before they touch the database.
     */
    private String tableName(Uri uri) {

        String tabName = null;

        switch (sUriMatcher.match(uri)) {

            case HISTORIES:
                tabName = Tables.History;
                break;

            case HISTORY_ID:
                tabName = Tables.History;
                break;

            case ROOMS:
                tabName = Tables.Room;
                break;

            case ROOM_ID:
                tabName = Tables.Room;
                break;

            case CONTACTS:
                tabName = Tables.Contact;
                break;

            case CONTACT_ID:
                tabName = Tables.Contact;
                break;

            case PERSONS:
                tabName = Tables.Person;
                break;

            case PERSON_ID:
                tabName = Tables.Person;
                break;

            case TALKS:
                tabName = Tables.Talk;
                break;

            case TALK_ID:
                tabName = Tables.Talk;
                break;

            case ARCHIVES:
                tabName = Tables.Archive;
                break;

            case DELIVERY:
                tabName = Tables.Delivery;
                break;

            case SECURED_TALKS:
                tabName = Tables.SecuredTalk;
                break;

            case GUEST:
                tabName = Tables.Guest;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }

        return tabName;

    }

    /**
     * Builds the query from the URI's table plus, for item codes, an _id condition;
     * SQLiteQueryBuilder joins that condition and the caller's selection with AND, so
     * talkprovider/7 with the selection type=? returns row 7 only if its type matches. Group-by
     * and having are always null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(tableName(uri));

        switch (sUriMatcher.match(uri)) {

            // Item codes restrict the query to the numeric second path segment, as deleteById and
            // updateById do.
            case HISTORY_ID:
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case ROOM_ID:
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case CONTACT_ID:
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case PERSON_ID:
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;

            case TALK_ID:
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
                
            // Collection codes add no condition, so the caller's selection alone filters the rows.
            default:

        }

        // getReadableDatabase normally returns the same database getWritableDatabase opened in
        // onCreate.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // setNotificationUri also listens for descendant URIs, so a cursor over a whole table
        // hears notifyChange on its item URIs, such as those insertItem sends.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;

    }

    /**
     * DbUtils.findSQL may turn the values into a raw SQL statement; if it returns one, that string
     * runs with selectionArgs as bind arguments, the result stays 0 and nothing is notified.
     * Otherwise the URI is routed like delete: item codes update one row by _id and collection
     * codes use the selection.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String sql = DbUtils.findSQL(values);

        int result = 0;

        if (sql != null) {

            // execSQL returns nothing, so this path has no affected-row count to report.
            db.execSQL(sql, selectionArgs);

        } else {

            switch (sUriMatcher.match(uri)) {

                case HISTORIES:
                    result = db.update(Tables.History, values, selection, selectionArgs);
                    break;

                case HISTORY_ID:
                    result = updateById(db, uri, Tables.History, values);
                    break;

                case ROOMS:
                    result = db.update(Tables.Room, values, selection, selectionArgs);
                    break;

                case ROOM_ID:
                    result = updateById(db, uri, Tables.Room, values);
                    break;

                case CONTACTS:
                    result = db.update(Tables.Contact, values, selection, selectionArgs);
                    break;

                case CONTACT_ID:
                    result = updateById(db, uri, Tables.Contact, values);
                    break;

                case TALKS:
                    result = db.update(Tables.Talk, values, selection, selectionArgs);
                    break;

                case TALK_ID:
                    result = updateById(db, uri, Tables.Talk, values);
                    break;

                case PERSONS:
                    result = db.update(Tables.Person, values, selection, selectionArgs);
                    break;

                case PERSON_ID:
                    result = updateById(db, uri, Tables.Person, values);
                    break;

                case ARCHIVES:
                    result = db.update(Tables.Archive, values, selection, selectionArgs);
                    break;

                case DELIVERY:
                    result = db.update(Tables.Delivery, values, selection, selectionArgs);
                    break;

                case SECURED_TALKS:
                    result = db.update(Tables.SecuredTalk, values, selection, selectionArgs);
                    break;

                case GUEST:
                    result = db.update(Tables.Guest, values, selection, selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);

            }

            // Only the routed path notifies, and only after the switch, so unknown URIs throw
            // first.
            getContext().getContentResolver().notifyChange(uri, null);

        }

        return result;

    }

    /**
     * Contract for the guest table; its three column names equal the ContactColumns names onCreate
     * uses to build that table.
     */
    public static final class GuestColumns implements BaseColumns {
        private GuestColumns() {

        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.guest";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.privotra.guest";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/guestprovider");

        public static final String NUMBER = "number";

        public static final String USER_ID = "user_id";

        public static final String USERNAME = "username";

        public static final String DEFAULT_SORT_ORDER = "time DESC";

    }

    /**
     * Contract for the talk table: column names, MIME types returned by getType for talkprovider
     * URIs, and the collection URI.
     */
    public static final class TalkColumns implements BaseColumns {

        private TalkColumns() {

        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.talk";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.privotra.talk";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/talkprovider");

        public static final String THREAD = "thread";

        public static final String TYPE_THREAD = "type_thread";

        public static final String NAME = "name";

        public static final String TITLE = "title";

        public static final String TARGET = "target";

        public static final String TYPE = "type";     
        
        public static final String OPTION = "opt";

        public static final String ACCOUNT_NAME = "acc_name";
        
        public static final String TOKEN = "token";

        public static final String LAST_TIME = "l_time";

        public static final String FIRST_TIME = "f_time";

        public static final String LAST_JID = "l_jid";

        public static final String LAST_TYPE = "l_type";

        public static final String LAST_MSGID = "l_msgid";
        
        public static final String LAST_MESSAGE = "l_msg";

        public static final String COUNT = "count";

        public static final String TYPE_EXPIRY = "type_expiry";

        /**
         * Codes for the talk type_expiry column, which defaults to DISABLED (0). They form three
         * groups of three, SENT 1 to 3, READ 4 to 6 and DELIVERY 7 to 9; within a group the
         * suffixes 60, 180 and 300 take the first, second and third value, although 300 is
         * declared before 180, so READ_180 is 5.
         */
        public static class TypeExpiry {

            public static final int DISABLED = 0;

            public static final int SENT_60 = 1;

            public static final int SENT_300 = 3;

            public static final int SENT_180 = 2;

            public static final int READ_60 = 4;

            public static final int READ_300 = 6;

            public static final int READ_180 = 5;

            public static final int DELIVERY_60 = 7;

            public static final int DELIVERY_300 = 9;

            public static final int DELIVERY_180 = 8;

        }

    }

    /**
     * Contract for the archive table; it has only a dir MIME type and a collection URI, matching
     * the single ARCHIVES code.
     */
    public static final class ArchiveColumns implements BaseColumns {

        public static final String TALK_ID = "talk_id";

        public static final String START_TIME = "start_time";

        public static final String RETRIEVED_TIME = "retrieved_time";

        public static final String CHANGED_TIME = "chg_time";

        public static final String NOT_MORE = "not_more";

        public static final String THREAD_ID = "thread_id";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.archive";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/archiveprovider");

    }

    /**
     * Does not extend BaseColumns because the delivery table has no _id column; packet_id is its
     * key.
     */
    public static final class DeliveryColumns {

        public static final String TALK_ID = "talk_id";

        public static final String PACKET_ID = "packet_id";

        public static final String DELIVERED = "delivered";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.delivery";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deliveryprovider");

    }

    /**
     * Contract for the secured_talk table, keyed by thread with no _id column; getType returns its
     * dir type for securedtalkprovider.
     */
    public static final class SecuredTalkColumns {

        private SecuredTalkColumns() {

        }

        public static final String USER = "user";

        public static final String THREAD = "thread";

        public static final String TITLE = "title";

        public static final String STATUS = "status";

        public static final String TYPE = "type";
        
        public static final String TOKEN = "token";
        
        public static final String MESSAGE = "message";
        
        public static final String HMAC = "hmac";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.privotra.securedtalk";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.privotra.securedtalk";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/securedtalkprovider");

    }

}
