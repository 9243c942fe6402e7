/*
 * Keeps chat history in one SQLite table with one row per message, keyed by an autoincrement id
 * and grouped into conversations by the remoteContact column. Every method is synchronized on the
 * instance and opens the writable database per call. Most methods catch exceptions and return -1,
 * an empty list or "error". deleteChatRoom, both chatMarkRead methods and both unread counters
 * have no try/catch, so their exceptions reach the caller. Direction and read state are stored as
 * integer flags, using the constants below.
 */
package eu.obdenex.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.obdenex.talk.layout.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatStorage extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "linphone-android";
	/**
	 * onUpgrade drops the table, so raising this version deletes all stored history.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "chat";

	private static final int INCOMING = 1;
	private static final int OUTGOING = 0;
	private static final int READ = 1;
	private static final int NOT_READ = 0;

	public ChatStorage(Context context) {
		super(context,DATABASE_NAME, null, DATABASE_VERSION);

	}

	public void onCreate(SQLiteDatabase db) {
		// status starts at 1 for outgoing and 0 for incoming rows saved by saveTextMessage;
		// updateMessageStatus can change it later.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, localContact TEXT NOT NULL, remoteContact TEXT NOT NULL, direction INTEGER, message TEXT, image BLOB, url TEXT, time NUMERIC, read INTEGER, status INTEGER);");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
		onCreate(db);
	}

/**
 * Nothing tells the caller if the database cannot be opened or the update fails; the call simply
 * has no effect.
 */
public synchronized void updateMessageStatus(int id, int status) {
    SQLiteDatabase db = null;
    try {
        db = getWritableDatabase();
    } catch (Exception exception) {
    }

    if (db == null) {
        return;
    }

    ContentValues values = new ContentValues();
    values.put("status", status);

    try
    {
      db.update(TABLE_NAME, values, "id = ?", new String[] { String.valueOf(id) });
    } catch (Exception exception) {
   }
}

/**
 * Returns the new row id as an int, or -1 if the database is unavailable, both contacts are empty,
 * or the insert fails.
 */
public synchronized int saveTextMessage(String destinationContact, String from, String message) {
    SQLiteDatabase db = null;
    try {
        db = getWritableDatabase();
    } catch (Exception exception) {
    }


    if (db == null) {
        return -1;
    }
    ContentValues values = new ContentValues();
    // from wins when both arguments are non-empty: ("bob", "alice", "hi") is stored as outgoing
    // and read, with remoteContact "alice".
    if ((from != null) && (from.length() > 0)) {
        // outgoing message
        values.put("remoteContact", from);
        values.put("direction", OUTGOING);
        values.put("read", READ);
        values.put("status", 1);
    } else if ((destinationContact != null) && (destinationContact.length() > 0)) {
        // incoming message
        values.put("remoteContact", destinationContact);
        values.put("direction", INCOMING);
        values.put("read", NOT_READ);
        values.put("status", 0);
    }
    else
    {
        return -1;
    }
    values.put("localContact", "");
    values.put("message", message);
    // Time is stored in epoch milliseconds.
    values.put("time", Long.valueOf(System.currentTimeMillis()));

    long id;

    try {
        id = db.insert(TABLE_NAME, null, values);
    }
    catch (Exception exception)
    {
        return -1;
    }

    return (int) id;
}



public synchronized List<ChatMessage> getMessages(String sipUri) {
	List<ChatMessage> messages = new ArrayList<ChatMessage>();
	Cursor c = null;
	SQLiteDatabase db = null;
	try {
		db = getWritableDatabase();
	} catch (Exception exception) {
	}

	if (db == null) {
		return messages;
	}


	try {
		// Rows come back oldest first, in id order.
		c = db.query(TABLE_NAME, null, "remoteContact = ?", new String[]{sipUri}, null, null, "id ASC");
	} catch (Exception exception) {
	}

	if (c != null) {
		while (c.moveToNext()) {
			try {
				int id = c.getInt(c.getColumnIndex("id"));
				int incoming = c.getInt(c.getColumnIndex("direction"));
				String message = c.getString(c.getColumnIndex("message"));
				long time = c.getLong(c.getColumnIndex("time"));
				int status = c.getInt(c.getColumnIndex("status"));
				int isRead = c.getInt(c.getColumnIndex("read"));

				ChatMessage chatMessage;

				// The image is always null here; the integer flags become booleans by comparison
				// with INCOMING and READ.
				chatMessage = new ChatMessage(id, message, null, time, incoming==INCOMING, status, isRead==READ);


				messages.add(chatMessage);
			} catch (Exception e)
			{
				// A row that cannot be read stops the loop, and the rows read so far are returned.
				break;
			}
		}
		c.close();
	}

	return messages;
}

public synchronized List<String> getChatRooms() {
	ArrayList<String> rooms = new ArrayList<String>();
	Cursor c = null;
	SQLiteDatabase db = null;
	try {
		db = getWritableDatabase();
	} catch (Exception exception) {
	}

	if (db == null) {
		return rooms;
	}


	try {
		// Grouping by remoteContact gives one entry per conversation; column 1 of this projection
		// is remoteContact.
		c = db.query(TABLE_NAME, new String[]{"id", "remoteContact"}, null, null, "remoteContact", null, "id DESC");
	} catch (Exception exception) {
	}

	if (c != null) {
		while (c.moveToNext()) {
			try {
				rooms.add(c.getString(1));
			} catch (Exception e) {
				break;
			}
		}
		c.close();
	}
	return rooms;
}

public synchronized void deleteChatRoom(String sipUriKey) {
	SQLiteDatabase db = getWritableDatabase();

	if (db == null) {
		return;
	}

	db.delete(TABLE_NAME, "remoteContact = ?", new String[]{sipUriKey});
}

public synchronized void chatMarkRead(int msgId) {
	SQLiteDatabase db = getWritableDatabase();

	if (db == null) {
		return;
	}

	ContentValues values = new ContentValues();
	values.put("read", READ);

	// Marks one message as read; the String overload marks a whole conversation.
	db.update(TABLE_NAME, values, "id = ?", new String[]{String.valueOf(msgId)});
}

public synchronized void chatMarkRead(String sipUri) {
	SQLiteDatabase db = getWritableDatabase();

	if (db == null) {
		return;
	}

	ContentValues values = new ContentValues();
	values.put("read", READ);

	db.update(TABLE_NAME, values, "remoteContact = ?", new String[] { sipUri });
}

public synchronized int getUnreadChatsCount() {
	SQLiteDatabase db = getWritableDatabase();

	if (db == null) {
		return 0;
	}

	int nbUnreadMessages = 0;

	// Counts every unread row across all conversations by the cursor's row count.
	Cursor c = db.query(TABLE_NAME, new String[]{"id"}, "read = 0", null, null, null, null);
	if (c != null) {
		nbUnreadMessages = c.getCount();
		c.close();
	}

	return nbUnreadMessages;
}

public synchronized int getUnreadChatsCount(String sipUri) {
	SQLiteDatabase db = getWritableDatabase();

	if (db == null) {
		return 0;
	}

	int nbUnreadMessages = 0;

	Cursor c = db.query(TABLE_NAME, new String[]{"id"}, "remoteContact = ? AND read = 0", new String[]{sipUri}, null, null, null);
	if (c != null) {
		nbUnreadMessages = c.getCount();
		c.close();
	}

	return nbUnreadMessages;
}

public synchronized String getLastMessage(String sipUri) {
	Cursor c = null;
	SQLiteDatabase db = null;
	try {
		db = getWritableDatabase();
	} catch (Exception exception) {
	}

	if (db == null) {
		// "error" means the database or query failed, "none" means the conversation has no rows.
		return "error";
	}

	try {
		// Ordering by id descending with limit "1" selects only the newest message.
		c = db.query(TABLE_NAME, new String[]{"id", "message"}, "remoteContact = ?", new String[]{sipUri}, null, null, "id DESC", "1");
	} catch (Exception exception) {
	}

	String msg = "error";
	if (c != null) {
		msg = "none";
		if (c.moveToFirst()) {
			msg = c.getString(1);
		}
		c.close();
	}
	return msg;
}

}
