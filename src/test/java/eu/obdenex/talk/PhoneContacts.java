/*
 * Serves contacts and their phone numbers from an in-memory SQLite database under the platform
 * contacts authority, so the app's contact queries read whatever a test put in with add. register
 * sets the provider up, which runs onCreate and creates both tables before add or query can be
 * used. query picks a table from the URI path, and the write methods change nothing.
 */
package eu.obdenex.talk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** The phone's contacts provider as the tests register it: contacts and their phone rows. */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Returns the registered instance, so a test can call add on the same object whose database
     * the app's queries read.
     */
    public static PhoneContacts register() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database that exists only in memory, for the life of this instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, photo_uri TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        return true;
    }

    /**
     * For example add("Anna", "0888111", "0888222") writes one contact with has_phone_number 1 and
     * two mobile-typed data rows, while add("Nobody") writes has_phone_number 0 and no data rows.
     */
    public void add(String name, String... numbers) {
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("has_phone_number", numbers.length > 0 ? 1 : 0);
        long id = db.insert("contacts", null, c);
        for (String n : numbers) {
            ContentValues d = new ContentValues();
            d.put("contact_id", id);
            d.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            d.put("data1", n);
            d.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            db.insert("data", null, d);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        // Only /contacts and /data honour the caller's selection; /contacts/<id> replaces it with
        // a match on the last segment.
        if (path.equals("/contacts")) return db.query("contacts", projection, selection, args, null, null, sort);
        if (path.startsWith("/contacts/")) return db.query("contacts", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, sort);
        if (path.equals("/data")) return db.query("data", projection, selection, args, null, null, sort);
        // A number matches only when it equals data1 exactly, and each matching data row gives one
        // result row.
        if (path.startsWith("/phone_lookup/")) {
            return db.rawQuery("SELECT contacts._id AS _id, display_name FROM contacts JOIN data ON contacts._id = contact_id"
                    + " WHERE data1 = ?", new String[] {uri.getLastPathSegment()});
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
