/*
 * Static helpers over the Android contacts provider. Each wraps its query in a catch and treats a
 * failure like an empty result: a null name, photo or cursor, or an id of -1. Single-value lookups
 * read only the first row and close their cursor. Methods returning a Cursor hand it to the
 * caller, who must check it for null and close it.
 */
package org.linphone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class VmobContacts
{

public static String getName(Context c, long id) {
	String name = null;
	// Appending the id to the contacts URI selects exactly one contact row.
	Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
	ContentResolver res = c.getContentResolver();
	Cursor crs = null;
	try {crs = res.query(uri, new String[] {Contacts.DISPLAY_NAME}, null, null, null);}
	catch (Exception e) {}

	if(crs != null) {
		if(crs.moveToFirst()) {name = crs.getString(0);}
		crs.close();
	}

	return name;
}

public static Bitmap getPhoto(Context c, long id) {
	// The photo subdirectory of the contact holds its thumbnail blob.
	Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), Contacts.Photo.CONTENT_DIRECTORY);

	ContentResolver res = c.getContentResolver();
	Cursor crs = null;
	try {crs = res.query(uri, new String[] {Contacts.Photo.PHOTO}, null, null, null);}
	catch (Exception e) {}

	if(crs == null) return null;

	byte[] data = null;
	if(crs.moveToFirst()) data = crs.getBlob(0);
	crs.close();

	// Returns null when there is no row or no blob. BitmapFactory also returns null for data it
	// cannot decode.
	if(data == null) return null;
	return BitmapFactory.decodeByteArray(data, 0, data.length);
}

public static Cursor getContactsByFilter(Context c, String filter) {
	String[] projection = new String[] {Contacts._ID, Contacts.DISPLAY_NAME};
	String selection = Contacts.HAS_PHONE_NUMBER + " > 0";
	String[] selectionArgs = null;
	// The filter is a name prefix passed as a bound argument. For example, "Jo" becomes LIKE
	// "Jo%". A null or empty filter lists every contact with at least one phone number.
	if(filter != null && filter.length() > 0) {
		selection += " AND " + Contacts.DISPLAY_NAME + " LIKE ?";
		selectionArgs = new String[] {filter+"%"};
	}

	// Results come back sorted by display name, A to Z.
	String sortOrder = Contacts.DISPLAY_NAME + " ASC";

	ContentResolver cr = c.getContentResolver();	
	Cursor cur = null;
	try {cur = cr.query(Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);}
	catch (Exception e) {}
	return cur;
}

public static String getNameByNumber(Context c, String num) {
	// Uri.encode escapes characters such as '+' or '#' so the number stays one path segment. When
	// several contacts share the number, only the first row's name is returned.
	Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
	ContentResolver res = c.getContentResolver();
	Cursor crs = null;
	try {crs = res.query(uri, new String[] {Contacts.DISPLAY_NAME}, null, null, null);}
	catch (Exception e) {}

	String name = null;
	if(crs != null) {
		if(crs.moveToFirst()) {name = crs.getString(0);}
		crs.close();
	}

	return name;
}

public static long getIdByNumber(Context c, String num) {
	Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
	ContentResolver res = c.getContentResolver();
	Cursor crs = null;
	try {
		crs = res.query(uri, new String[] {Contacts._ID}, null, null, null);
	}
	catch (Exception e) {}

	// -1 signals no match or a failed query. IncomingCallActivity tests for id >= 0.
	if(crs == null) return -1;

	long id = -1;
	if(crs.moveToFirst()) {id = crs.getLong(0);}
	crs.close();

	return id;
}

// returns {_id, phone_number, phone_type, phone_label}; _id is the number's id; phone_type values are those of ContactsContract.CommonDataKinds.Phone
public static Cursor getPhonesCursor(Context c, long id) {
	ContentResolver res = c.getContentResolver();
	Cursor crs = null;
	try {
		// Limits data rows to the given contact and the phone MIME type. The id is bound as an
		// argument, and the MIME constant is quoted inline.
		crs = res.query(Data.CONTENT_URI,
			new String[] {Data._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL},
			Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
			new String[] {String.valueOf(id)} , null);
	}
	catch (Exception e) {}

	return crs;
}

// returns {contact_id, phone_number}
public static Cursor getPhonesCursor(Context c) {
	ContentResolver res = c.getContentResolver();
	Cursor crs = null;
	try {
		// Returns every phone row of every contact, with no sort order requested.
		crs = res.query(Data.CONTENT_URI,
			new String[] {Data.CONTACT_ID, Phone.NUMBER},
			Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'", null, null);
	}
	catch (Exception e) {}

	return crs;
}

}
