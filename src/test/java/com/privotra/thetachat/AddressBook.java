package com.privotra.thetachat;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import org.robolectric.Robolectric;

/**
 * The host's part: the device's address book. Robolectric 4.18.1 has no contacts provider, so this
 * small one serves the ContactsContract authority over SQLite: raw contacts and their data rows (name,
 * phones), the contacts and phones views read from them (one contact per raw contact; as on a device
 * whose contacts were joined or synced, a contact's id is not its raw contact's id), and a change
 * notice to the observers of the contacts and phones URIs after each write, as the device's provider
 * notifies its whole authority.
 */
public class AddressBook extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        // Contacts calls made through the resolver reach this provider instead of a device's.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person with mobile numbers the way a contacts app does (one batch); returns the raw contact id. */
    public static long add(Context ctx, String first, String last, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Null account type and name make a local raw contact that belongs to no sync account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        // Back reference 0: each data row takes the id of the raw contact inserted by the first
        // operation of the same batch.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, first).withValue(StructuredName.FAMILY_NAME, last).build());
        for (String n : numbers)
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .withValue(Phone.NUMBER, n).build());
        // Result 0 is the raw contact insert; its URI ends with the id that insert() appended.
        return ContentUris.parseId(ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
    }

    @Override
    public boolean onCreate() {
        // An in-memory database, so every provider, and with it every test, starts with an empty
        // address book.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        // display_name is data1 if set, else given and family name joined and trimmed ("Ann", null
        // gives "Ann"); has_phone_number is 1 when any phone row exists.
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, (SELECT coalesce(n.data1,"
                + " trim(coalesce(n.data2, '') || ' ' || coalesce(n.data3, ''))) FROM data n WHERE n.raw_contact_id = r._id"
                + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r");
        // Phones carry their raw contact's contact_id, so a phone is found by its contact's id and
        // not the raw one.
        db.execSQL("CREATE VIEW phones AS SELECT d._id AS _id, r.contact_id AS contact_id, d.raw_contact_id AS"
                + " raw_contact_id, d.data1 AS data1, d.data2 AS data2 FROM data d JOIN raw_contacts r"
                + " ON r._id = d.raw_contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    private static String table(Uri uri) {
        // /data/phones goes to the phones view; every other URI names its table by its first path
        // segment (/raw_contacts, /data, /contacts).
        return uri.getPath().startsWith("/data/phones") ? "phones" : uri.getPathSegments().get(0);
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        if (table(uri).equals("raw_contacts"))
            db.execSQL("UPDATE raw_contacts SET contact_id = _id + 1000 WHERE _id = " + id);
        // Observers are notified after every write, even one that changed no row.
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(table(uri), values, selection, args);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(table(uri), selection, args);
        changed();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
