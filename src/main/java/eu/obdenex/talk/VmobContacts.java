/*
 * Static helpers that query the Android contacts provider through the context's ContentResolver.
 * They look up names, ids and photos by contact id or phone number. Single-value lookups read only
 * the first row, close their cursor, and return null or -1 when the query throws or finds nothing.
 * Methods that return a Cursor hand it to the caller, who must close it.
 */
package eu.obdenex.talk;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Helpers for reading contacts from the native android address book.
 */
public class VmobContacts {
	
	/**
	 * Reads DISPLAY_NAME from the contact's own URI. Returns null if the query fails or the id
	 * matches no contact.
	 */
	public static String getName(Context context, long id) {

		String name = null;
		Uri openedContact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(openedContact, new String[] {
					ContactsContract.Contacts.DISPLAY_NAME,			
			}, null, null, null);
		} catch (Exception e) {
			c = null;
		}
		if (null == c) {
			return name;
		}
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		return name;
	}
	
	/**
	 * Reads the small PHOTO blob from the contact's photo sub-directory and decodes it. Returns
	 * null when the query fails, there is no row, or the blob is null.
	 */
	public static Bitmap getPhotoThumb(Context context, long id) {
		byte[] bytesPhoto = null;
		Uri openedContact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		Uri photoUri = Uri.withAppendedPath(openedContact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(photoUri, new String[] {
					ContactsContract.CommonDataKinds.Photo.PHOTO,
			}, null, null, null);
		} catch (Exception e) {
			c = null;
		}
		if (null == c) {
			return null;
		}
		if (c.moveToFirst()) {
			bytesPhoto = c.getBlob(0);
		}
		c.close();
		if (bytesPhoto == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytesPhoto, 0, bytesPhoto.length);
	}

	/**
	 * Two steps: read the PHOTO_FILE_ID of the contact's photo row, then open that display photo
	 * as a file and decode all of its bytes. Any exception goes to vmlog and yields null.
	 */
	private static Bitmap getPhotoFull_14(Context context, long id) {
		try {
			Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			contactPhotoUri = Uri.withAppendedPath(contactPhotoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			ContentResolver resolver = context.getContentResolver();
		    Cursor cursor = resolver.query(contactPhotoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID}, null, null, null);
		    long photoId = -1;
		    if (cursor.moveToFirst()) {
		    	photoId = cursor.getLong(0);
		    }
		    cursor.close();

		    // The -1 start value stays only when the photo directory has no row.
		    if (photoId < 0) {
		    	return null;
		    }
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoId);
			AssetFileDescriptor fd = resolver.openAssetFileDescriptor(photoUri, "r");
			InputStream is = fd.createInputStream();
			// The buffer is sized from available() and filled by one read call, so the decode
			// works on whatever that single read delivered.
			int size = is.available();
			byte[] data = new byte[size];
			is.read(data);
			is.close();
			fd.close();
			return BitmapFactory.decodeByteArray(data, 0, size);
		} catch (Exception e) {
			vmlog(e.toString());
			return null;
		}
	}

	/**
	 * Looks up the contact's PHOTO_URI through an _ID filter built into the selection string. The
	 * URI only reaches vmlog, and the method returns null on every path.
	 */
	private static Bitmap getPhotoFull_11(Context context, long id) {
		String filter = ContactsContract.Contacts._ID + " = " + id;
		String[] select = new String[] {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.PHOTO_URI,	
		};
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(ContactsContract.Contacts.CONTENT_URI, select, filter, null, null);
		} catch (Exception e) {
			c = null;
		}
		if (c == null) {
			return null;
		}
		String furi = null;
		if (c.moveToFirst()) {
			furi = c.getString(1);
		}
		c.close();
		if (furi == null) {
			return null;
		}
		vmlog("furi " + furi);
		return null;
	}

	/**
	 * Chooses a route by platform level. API 14 and up reads the full display photo, API 11 to 13
	 * takes the PHOTO_URI path, and older levels fall back to the thumbnail.
	 */
	public static Bitmap getPhotoFull(Context context, long id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return getPhotoFull_14(context, id);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return getPhotoFull_11(context, id);
		}
		return getPhotoThumb(context, id);
	}
	
	/**
	 * Always limits the result to contacts with at least one phone number. A non-empty filter adds
	 * a prefix match on the display name through a bound argument: "Jo" becomes "Jo%" and matches
	 * names that start with Jo. The cursor holds _ID and DISPLAY_NAME sorted by name; it is null
	 * on failure and the caller closes it.
	 */
	public static Cursor getContactsByFilter(Context context, String filter) {
		StringBuilder sb = new StringBuilder();
		String[] args = null;
		sb.append(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		sb.append(" > 0");
		if (null != filter && filter.length() > 0) {
			sb.append(" AND ");
			sb.append(ContactsContract.Contacts.DISPLAY_NAME);
			sb.append(" LIKE ?");
			args = new String[] {filter + "%"};
		}

		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
			}, sb.toString(), args, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		} catch (Exception e) {
			c = null;
		}
		return c;
	}
	
	/**
	 * Uses PhoneLookup with the URI-encoded number. The provider matches numbers itself, and the
	 * first match's name is returned.
	 */
	public static String getNameByNumber(Context context, String number) {

		Uri uriNumber2Contacts = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(uriNumber2Contacts, new String[] {
					ContactsContract.PhoneLookup.DISPLAY_NAME,
			}, null, null, null);
		} catch (Exception e) {
			c = null;
		}
		if (null == c) {
			return null;
		}
		String name = null;
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		return name;
	}

	/**
	 * Same lookup as getNameByNumber but returns the contact _ID. The result is -1 when the query
	 * fails or nothing matches.
	 */
	public static long getIdByNumber(Context context, String number) {		
		Uri uriNumber2Contacts = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(uriNumber2Contacts, new String[] {
					ContactsContract.PhoneLookup._ID,
			}, null, null, null);
		} catch (Exception e) {
			c = null;
		}
		if (null == c) {
			return -1L;
		}
		long id = -1L;
		if (c.moveToFirst()) {
			id = c.getLong(0);
		}
		c.close();
		return id;
	}

	/**
	 * Data rows of one contact, restricted to the phone MIME type, with columns _ID, NUMBER, TYPE
	 * and LABEL. The id is bound as an argument, and the cursor is null on failure.
	 */
	public static Cursor getPhonesCursor(Context context, long id) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
					ContactsContract.Data._ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.LABEL,
			}, ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
			new String[] {String.valueOf(id)}, null);
		} catch (Exception e) {
			c = null;
		}
		return c;
	}
	
	/**
	 * Every phone row of every contact as CONTACT_ID and NUMBER pairs, unsorted. The cursor is
	 * null on failure.
	 */
	public static Cursor getPhonesCursor(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
					ContactsContract.Data.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
			}, ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
			null, null);
		} catch (Exception e) {
			c = null;
		}
		return c;
	}

	private static void vmlog(String message) {
		VMLog.log(message);
	}

}
