/*
 * Keeps a SQLite call history in which each remote number has one row in groups, holding the time
 * of its latest call, and each call has a row in logs linked to it by groupID. A separate
 * phonebook table is keyed by contact id. writeLinphoneLog is the main write path: it finds or
 * creates the group for the call's number, refreshes the group's time, inserts a typed log row and
 * then trims the group to its newest entries through clearExceeding. The read methods query these
 * tables, and a missed call stays type 'm' until markAsRead changes it to 'r'. The data methods
 * are synchronized on this helper, and most of them swallow database errors and return -1, 0, null
 * or an empty list instead.
 */
package org.linphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;

public class VmobHistory extends SQLiteOpenHelper {
/**
 * Used as the OFFSET in selectExceedID, so clearExceeding keeps the 8 newest logs of a group. For
 * example, with logIDs 1 to 10, sorting by ID descending and skipping 8 rows yields ID 2, and
 * deleting logIDs up to 2 leaves IDs 3 to 10.
 */
private static final int LIMIT_PER_GROUP = 8;
private static final String DATABASE_NAME = "vmtalk_history";
/**
 * logType holds 'o', 'i' or 'm' as set by writeLinphoneLog, or 'r' after markAsRead. logTime is
 * stored in seconds.
 */
static final String CREATE_TABLE_LOGS = "CREATE TABLE logs(" +
				                          "logID INTEGER PRIMARY KEY AUTOINCREMENT," +
				                          "logTime INTEGER," +
				                          "groupID INTEGER," +
				                          "logType CHAR(1)," +
				                          "logDura INTEGER)";
/**
 * One row per remote number. logTime is overwritten with the newest call's time, and readGroups
 * sorts on it.
 */
static final String CREATE_TABLE_GROUPS = "CREATE TABLE groups(" +
				                      "groupID INTEGER PRIMARY KEY AUTOINCREMENT," +
				                      "logNum TEXT," +
				                      "logTime INTEGER," +
				                      "contactID INTEGER DEFAULT NULL)";
/**
 * bid is not autoincremented; writePhonebook supplies it, and getPhonebookId reads the current
 * maximum.
 */
static final String CREATE_PHONEBOOK = "CREATE TABLE phonebook(" +
                                   "bid INTEGER PRIMARY KEY," +
                                   "mobile INTEGER," +
                                   "sipuser VARCHAR(64)," +
                                   "vmobile INTEGER," +
                                   "contact_id INTEGER DEFAULT 0)";
static final String selectGIDbyNum = "SELECT groupID FROM groups WHERE logNum = ?";
static final String selectAllGroups = "SELECT groupID,logNum,logTime FROM groups ORDER BY logTime DESC";
static final String selectGID = "SELECT groupID FROM groups";
static final String selectLogsForGid = "SELECT logTime,logType,logDura,logID FROM logs WHERE groupID = ? ORDER BY logID DESC";
static final String selectMissedPerGroup = "SELECT COUNT(*) FROM logs WHERE groupID = ? AND logType = 'm'";
static final String selectLastOut = "SELECT logID,groupID FROM logs WHERE logType = 'o' ORDER BY logID DESC LIMIT 1";
static final String selectNumByGID = "SELECT logNum FROM groups WHERE groupID = ?";
static final String selectLogCnt = "SELECT COUNT(logID) FROM logs WHERE groupID = ?";
/**
 * Yields the logID of the ninth newest row of the group, or no row when the group holds eight or
 * fewer.
 */
static final String selectExceedID = "SELECT logID FROM logs WHERE groupID = ? ORDER BY logID DESC LIMIT 1 OFFSET ?";
/**
 * Because logIDs only grow, deleting IDs up to the cut-off removes that row and every older row of
 * the same group.
 */
static final String deleteExceedID = "groupID = ? AND logID <= ?";
static final String selectMissed = "SELECT COUNT(*) FROM logs WHERE logType = 'm'";
static final String selectBookForCid = "SELECT sipuser,vmobile FROM phonebook WHERE contact_id = ?";
static final String hasVmobForCid = "SELECT COUNT(*) FROM phonebook WHERE contact_id = ?";

public VmobHistory(Context context) {
	// Schema version 3; onUpgrade branches on the old and new version numbers.
	super(context, DATABASE_NAME, null, 3);
}

@Override
public void onCreate(SQLiteDatabase db) {
	// Each CREATE runs in its own try block, so a failure in one table does not stop the others
	// from being created.
	try {
		db.execSQL(CREATE_TABLE_GROUPS);
		}
	catch (Exception e) {
		}
	try {
		db.execSQL(CREATE_TABLE_LOGS);
		}
	catch (Exception e) {
		}
	try {
		db.execSQL(CREATE_PHONEBOOK);
		}
	catch (Exception e) {
		}
	}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	// Coming from version 1, the logs table is dropped and recreated, which loses its rows while
	// groups is kept. Errors are ignored, so an existing phonebook table does not abort the
	// upgrade.
	if (oldVer == 1) {
		try {
			db.execSQL("DROP TABLE logs");
			}
		catch (Exception e) {
			}
		try {
			db.execSQL(CREATE_TABLE_LOGS);
			}
		catch (Exception e) {
			}
		}
	if (newVer == 3) {
		try {
			db.execSQL(CREATE_PHONEBOOK);
			}
		catch (Exception e) {
			}
		}
	}

/**
 * Returns null instead of throwing when the database cannot be opened. Each data method checks for
 * null before using the result.
 */
public SQLiteDatabase getWritableDatabase() {
	SQLiteDatabase db = null;
	try {
		db = super.getWritableDatabase();
		}
	catch (Exception e) {
		}
	return db;
	}

/**
 * Works in two steps: the newest 'o' log by logID gives its groupID (column 1), and that group's
 * logNum is the result. Returns null when there is no outgoing call or a query fails.
 */
public synchronized String getLastOutNumber() {
	String number = null;
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		Cursor res = null;
		try {
			res = db.rawQuery(selectLastOut, null);
			}
		catch (Exception e) {
			}
		long gidLast = -1;
		if (res != null) {
			if (res.moveToFirst()) {
				gidLast = res.getLong(1);
				}
			res.close();
			}
		if (gidLast >= 0) {
			res = null;
			try {
				res = db.rawQuery(selectNumByGID, new String[]{String.valueOf(gidLast)});
				}
			catch (Exception e) {
				}
			if (res != null) {
				if (res.moveToFirst()) {
					number = res.getString(0);
					}
				res.close();
				}
			}
		}
	return number;
	}

public synchronized int getMissedCallsCount() {
	int count = 0;
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		Cursor cu = null;
		try {
			cu = db.rawQuery(selectMissed, null);
			}
		catch (Exception e) {
			}
		if (cu != null) {
			if (cu.moveToFirst()) {
				count = cu.getInt(0);
				}
			cu.close();
			}
		}
	return count;
	}

public synchronized int getMissedCallsCount(long gid) {
	int count = 0;
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		Cursor cu = null;
		try {
			cu = db.rawQuery(selectMissedPerGroup, new String[]{String.valueOf(gid)});
			}
		catch (Exception e) {
			}
		if (cu != null) {
			if (cu.moveToFirst()) {
				count = cu.getInt(0);
				}
			cu.close();
			}
		}
	return count;
	}

/**
 * Looks up an exact match on logNum; returns -1 when no group has this number.
 */
public synchronized long getGidByNumber(String num) {
	long gid = -1;
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		Cursor cu = null;
		try {
			cu = db.rawQuery(selectGIDbyNum, new String[]{num});
			}
		catch (Exception e) {
			}
		if (cu != null) {
			if (cu.moveToFirst()) {
				gid = cu.getLong(0);
				}
			cu.close();
			}
		}
	return gid;
	}

/**
 * Changes only the missed ('m') rows of the group to 'r', so they drop out of both missed counts
 * but stay in the history. Returns how many rows changed.
 */
public synchronized int markAsRead(long gid) {
	int affected = 0;
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		ContentValues updateVal = new ContentValues();
		updateVal.put("logType", "r");
		try {
			affected = db.update("logs", updateVal, "groupID=? AND logType='m'", new String[]{String.valueOf(gid)});
			}
		catch (Exception e) {
			}
		}
	return affected;
	}

public synchronized int getGroupCount() {
	int count = 0;
	SQLiteDatabase db = getWritableDatabase();
	if (db == null) {
		count = 0;
		}
	else {
		Cursor cu = null;
		try {
			cu = db.rawQuery(selectGID, null);
			}
		catch (Exception e) {
			}
		if (cu != null) {
			// The group count is the number of rows the cursor returns.
			count = cu.getCount();
			cu.close();
			}
		}
	return count;
	}

/**
 * The caller owns the returned cursor and must close it. Rows come newest first, with columns
 * logTime, logType, logDura and logID; the result is null if the database or the query fails.
 */
public synchronized Cursor getLogCursor(long gid) {
	Cursor cu = null;
	SQLiteDatabase db = getWritableDatabase();
	if (db == null) {
		cu = null;
		}
	else {
		try {
			cu = db.rawQuery(selectLogsForGid, new String[]{String.valueOf(gid)});
			}
		catch (Exception e) {
			}
		}
	return cu;
	}

public synchronized int getLogCount(long gid) {
	int count = 0;
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		Cursor cu = null;
		try {
			cu = db.rawQuery(selectLogCnt, new String[]{String.valueOf(gid)});
			}
		catch (Exception e) {
			}
		if (cu != null) {
			if (cu.moveToFirst()) {
				count = cu.getInt(0);
				}
			cu.close();
			}
		}
	return count;
	}

public synchronized void clearExceeding(long gid) {
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		long logIDup = -1;
		Cursor cu = null;
		String[] args = new String[2];
		args[0] = String.valueOf(gid);
		args[1] = String.valueOf(LIMIT_PER_GROUP);
		try {
			cu = db.rawQuery(selectExceedID, args);
			}
		catch (Exception e) {
			}
		if (cu != null) {
			if (cu.moveToFirst()) {
				logIDup = cu.getLong(0);
				}
			cu.close();
			}
		// logIDup stays -1 when the query yields no row, so small groups are left untouched.
		if (logIDup >= 0) {
			args[0] = String.valueOf(gid);
			args[1] = String.valueOf(logIDup);
		try {
			db.delete("logs", deleteExceedID, args);
			}
		catch (Exception e) {
			}
			}
		}
	}

/**
 * Returns the new logID, or -1 when the database is unavailable, the group cannot be written or
 * the insert fails.
 */
public synchronized long writeLinphoneLog(LinphoneCallLog log, boolean declined) {
	long logID = -1;
	long groupID = -1;
	int dura = 0;
	String type = "";
	ContentValues values = new ContentValues();
	// The call timestamp is converted from milliseconds to seconds and used for both the group row
	// and the log row.
	long time = log.getTimestamp() / 1000;
	values.put("logTime", time);
	String num = log.getRemoteUser();
	// Every number beginning with "180#" is filed under the single group "180".
	if (num.startsWith("180#")) {
		num = "180";
		}
	// The lookup runs before the database is opened here. It takes the same monitor, which Java
	// allows to be re-entered.
	groupID = getGidByNumber(num);
	SQLiteDatabase db = getWritableDatabase();
	
	if (db == null) {
		logID = -1;
		}
	else {
		if (groupID >= 0) {
			// If updating the group's time fails, groupID becomes -1, so no log row is written.
			try { db.update("groups", values, "groupID=?", new String[]{String.valueOf(groupID)}); }
			catch (Exception e) { groupID = -1; }
			}
		else {
			// values already holds logTime, so a new group gets both its number and its time.
			// SQLiteDatabase.insert returns -1 on failure, which skips the log insert.
			values.put("logNum", num);
			try { groupID = db.insert("groups", null, values); }
			catch (Exception e) {
				}
			}
		if (groupID >= 0) {
			// A declined call is stored with zero duration but keeps its direction-based type.
			if (declined) {
				dura = 0;
				}
			else {
				dura = log.getCallDuration();
				}
			// The type defaults to outgoing. An incoming call is 'i', or 'm' with duration 0 when
			// its status is Missed.
			type = "o";
			if (log.getDirection() == CallDirection.Incoming) {
				type = "i";
				if (log.getStatus() == LinphoneCallLog.CallStatus.Missed) {
					type = "m";
					dura = 0;
					}
				}
			// values is cleared because it still holds the groups columns (logTime, and logNum for
			// a new group).
			values.clear();
			values.put("logTime", time);
			values.put("groupID", groupID);
			values.put("logType", type);
			values.put("logDura", dura);
			try {
				logID = db.insert("logs", null, values);
				}
			catch (Exception e) {
				}
			// Trimming runs even when the log insert failed.
			clearExceeding(groupID);
			}
		}
	return logID;
	}
	
/**
 * Groups come newest first by logTime, but only the id and number are used. If reading a row
 * throws, the loop stops and the groups read so far are returned.
 */
public synchronized ArrayList<HistoryGroup> readGroups() {
	ArrayList<HistoryGroup> groups = new ArrayList<HistoryGroup>();
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		Cursor cu = null;
		try {
			cu = db.rawQuery(selectAllGroups, null);
			}
		catch (Exception e) {
			}
		if (cu != null) {
			while (cu.moveToNext()) {
				try {
					long gid = cu.getLong(0);
					String numTech = cu.getString(1);
					HistoryGroup group = new HistoryGroup(gid, numTech);
					groups.add(group);
					}
				catch (Exception e) {
					break;
					}
				}
			cu.close();
			}
		}
	return groups;
	}

public synchronized void deleteGroup(long groupID) {
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		String[] args = new String[1];
		args[0] = String.valueOf(groupID);
		// Logs are deleted before their group. Neither delete is inside a try block, so errors
		// reach the caller.
		db.delete("logs", "groupID=?", args);
		db.delete("groups", "groupID=?", args);
		}
	}

public synchronized void deleteLog(long logID) {
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		String[] args = new String[1];
		args[0] = String.valueOf(logID);
		db.delete("logs", "logID=?", args);
		} 
	}

/**
 * True when at least one phonebook row has this contact_id.
 */
public synchronized boolean hasVmobForCid(long cid) {
	boolean has = false;
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		Cursor cu = null;
		try {
			cu = db.rawQuery(hasVmobForCid, new String[]{String.valueOf(cid)});
			}
		catch (Exception e) {
			}
		if (cu != null) {
			int count = 0;
			if (cu.moveToFirst()) {
				count = cu.getInt(0);
				}
			cu.close();
			if (count > 0) {
				has = true;
				} 
			}
		} 
	return has;
	}

/**
 * The caller must close the returned cursor, which has columns sipuser and vmobile; it is null if
 * the database or the query fails.
 */
public synchronized Cursor getPhonebookCursor(long cid) {
	Cursor cu = null;
	SQLiteDatabase db = getWritableDatabase();
	if (db == null) {
		cu = null;
		}
	else {
		try {
			cu = db.rawQuery(selectBookForCid, new String[]{String.valueOf(cid)});
			}
		catch (Exception e) {
			}
		}
	return cu;
	} 
	
/**
 * Returns -1 when the database or the query fails, 0 when the cursor has no row, and otherwise the
 * value read from MAX(bid).
 */
public synchronized int getPhonebookId() {
	int id = -1;
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		Cursor cu = null;
		try {
			cu = db.rawQuery("SELECT MAX(bid) FROM phonebook WHERE 1", null);
			}
		catch (Exception e) {
			}
		if (cu != null) {
			id = 0;
			if (cu.moveToFirst()) {
				id = cu.getInt(0);
				} 
			cu.close();
			}
		}
	return id;
	}
	
public synchronized void writePhonebook(int bid, int mob, String sip, int vmob, long cid) {
	SQLiteDatabase db = getWritableDatabase();
	if (db != null) {
		// When vmob is 0, rows with this mobile are removed and the new row is stored with mobile
		// 0. Otherwise, any rows with mobile 0 are removed first.
		if (vmob == 0) {
			String[] arr = new String[1];
			arr[0] = String.valueOf(mob);
			db.delete("phonebook", "mobile = ?", arr);
			mob = 0;
			}
		else {
			db.delete("phonebook", "mobile = 0", null);
			}
		ContentValues cv = new ContentValues();
		cv.put("bid", bid);
		cv.put("mobile", mob);
		cv.put("sipuser", sip);
		cv.put("vmobile", vmob);
		cv.put("contact_id", cid);
		try {
			// A row whose bid already exists violates the primary key and is not inserted.
			db.insert("phonebook", null, cv);
			}
			
		catch (Exception e) {
			} 
		}
	}
}
