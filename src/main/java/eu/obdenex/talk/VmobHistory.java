/*
 * Stores call history in SQLite as two tables: one group row per remote number, and log rows that
 * point to it by groupID. writeLog finds or creates the group for a call, refreshes the group's
 * time, inserts the log and then prunes the group to its newest entries. Each public method is
 * synchronized on the instance and opens the database through the overridden getWritableDatabase.
 * When that returns null, the method returns 0, -1, null or an empty list instead of throwing. Log
 * types are 'o' outgoing, 'i' incoming, 'm' missed and 'r' a missed call marked read.
 */
package eu.obdenex.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.obdenex.talk.layout.HistoryGroup;

import java.util.ArrayList;

public class VmobHistory extends SQLiteOpenHelper {

	/**
	 * The number of newest logs clearExceeding keeps in each group.
	 */
	private final static int LIMIT_PER_GROUP = 8;
	/**
	 * Raising this runs onUpgrade, which drops both tables, so stored history is lost.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "vmtalk_history";

	/**
	 * logTime holds seconds, because writeLog divides the millisecond timestamp by 1000. logDura
	 * is the call duration and is stored as 0 for missed calls.
	 */
	final static String CREATE_TABLE_LOGS =
			"CREATE TABLE logs("
			+ "logID INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "logTime INTEGER,"
			+ "groupID INTEGER,"
			+ "logType CHAR(1),"
			+ "logDura INTEGER)";
	
	/**
	 * One row per remote number. logTime is the time of its latest call and gives readGroups its
	 * order.
	 */
	final static String CREATE_TABLE_GROUPS =
			"CREATE TABLE groups("
			+ "groupID INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "logNum TEXT,"
			+ "logTime INTEGER,"
			+ "contactID INTEGER DEFAULT NULL)";
	
	final static String selectMissed = "SELECT COUNT(*) FROM logs WHERE logType = 'm'";
	final static String selectMissedPerGroup = "SELECT COUNT(*) FROM logs WHERE groupID = ? AND logType = 'm'";
	
	final static String selectLogCnt = "SELECT COUNT(logID) FROM logs WHERE groupID = ?";
	/**
	 * Logs are ordered newest first, and the row at OFFSET LIMIT_PER_GROUP is the newest one past
	 * the limit. With logIDs 1..10 the order is 10,9,...,1, and offset 8 gives 2.
	 */
	final static String selectExceedID = "SELECT logID FROM logs WHERE groupID = ? ORDER BY logID DESC LIMIT 1 OFFSET ?";
	/**
	 * Removes that cutoff row and everything older in the same group.
	 */
	final static String deleteExceedID = "groupID = ? AND logID <= ?";
	
	final static String selectGIDbyNum = "SELECT groupID FROM groups WHERE logNum = ?";
	
	final static String selectGID = "SELECT groupID FROM groups";
	
	final static String selectAllGroups = "SELECT groupID,logNum,logTime FROM groups ORDER BY logTime DESC";
	
	final static String selectLogsForGid = "SELECT logTime,logType,logDura,logID FROM logs WHERE groupID = ? ORDER BY logID DESC";
	
	final static String selectNumByGID = "SELECT logNum FROM groups WHERE groupID = ?";
	
	/**
	 * Latest outgoing log by logID. Its groupID is then resolved to a number.
	 */
	final static String selectLastOut = "SELECT logID,groupID FROM logs WHERE logType = 'o' ORDER BY logID DESC LIMIT 1";
	
	
	public VmobHistory(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each CREATE runs in its own try, so a failure on one table does not stop the other.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(CREATE_TABLE_GROUPS);
		} catch (Exception e) {
		}
		try {
			db.execSQL(CREATE_TABLE_LOGS);
		} catch (Exception e) {
		}
	}

	/**
	 * Any version change drops both tables and recreates them empty. A failed DROP, for example
	 * when the table is missing, is ignored.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("DROP TABLE logs");
		} catch (Exception e) {
		}
		try {
			db.execSQL("DROP TABLE groups");
		} catch (Exception e) {
		}
		onCreate(db);
	}

	/**
	 * Turns a failure to open the database into null, which every caller checks before use.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getWritableDatabase();
		} catch (Exception e) {
			vmlog("getdb " + e.toString());
			db = null;
		}
		return db;
	}
	
	/**
	 * Two queries: the group of the newest 'o' log, then that group's number. A gid of -1 means no
	 * outgoing call is stored, and the result is null.
	 */
	public synchronized String getLastOutNumber() {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) return null;
		Cursor cr = null;
		try {
			cr = db.rawQuery(selectLastOut, null);
		} catch (Exception e) {
			cr = null;
		}
		long gid = -1;
		if (null != cr) {
			if (cr.moveToFirst()) {
				gid = cr.getLong(1);
			}
			cr.close();			
		}
		String number = null;
		if (gid >= 0) {
			cr = null;
			try {
				cr = db.rawQuery(selectNumByGID, new String[] {String.valueOf(gid)});
			} catch (Exception e) {
				cr = null;
			}
			if (null != cr) {
				if (cr.moveToFirst()) {
					number = cr.getString(0);
				}
				cr.close();			

			}
		}
		return number;
	}
	
	/**
	 * Counts 'm' rows across all groups. Rows that callMarkRead changed to 'r' no longer count.
	 */
	public synchronized int getMissedCallsCount() {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return 0;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectMissed, null);
		} catch (Exception e) {
			cursor = null;
		}
		int result = 0;
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
		}
		return result;
	}
	
	public synchronized int getMissedCallsCount(long gid) {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return 0;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectMissedPerGroup, new String[] {String.valueOf(gid)});
		} catch (Exception e) {
			cursor = null;
		}
		int result = 0;
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns -1 when no group has this number. writeLog reads any value above 0 as an existing
	 * group, and AUTOINCREMENT ids start at 1.
	 */
	public synchronized long getGidByNumber(String number) {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) return -1;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectGIDbyNum, new String[] {number});
		} catch (Exception e) {
			cursor = null;
		}
		long result = -1;
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				result = cursor.getLong(0);
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Changes the group's 'm' logs to 'r' and returns how many rows changed, or 0 on failure.
	 */
	public synchronized int callMarkRead(long gid) {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) return 0;
		ContentValues cv = new ContentValues();
		cv.put("logType", "r");
		int num = 0;
		try {
			num = db.update("logs", cv, "groupID=? AND logType='m'",
					new String[] {String.valueOf(gid)} );
		} catch (Exception e) {
			num = 0;
		}
		return num;
	}
	
	/**
	 * Counts groups by fetching every groupID and taking the cursor's row count.
	 */
	public synchronized int getGroupCount() {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return 0;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectGID, null);
		} catch (Exception e) {
			cursor = null;
		}
		int num = 0;
		if (null != cursor) {
			num = cursor.getCount();
			cursor.close();
		}
		return num;
	}

	// returns null on error
	public synchronized Cursor getLogCursor(long gid) {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectLogsForGid, new String[]{ String.valueOf(gid) });
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}
	
	// returns 0 on error
	public synchronized int getLogCount(long gid) {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return 0;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectLogCnt, new String[]{ String.valueOf(gid) });
		} catch (Exception e) {
			cursor = null;
		}
		int count = 0;
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	// will delete all excessive logs
	public synchronized void clearExceeding(long gid) {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return;
		}
		// find the newest id to be removed
		String[] back = {
				String.valueOf(gid),
				String.valueOf(LIMIT_PER_GROUP),
		};
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectExceedID, back);
		} catch (Exception e) {
			cursor = null;
		}
		if (null == cursor) {
			return;
		}
		long toLeave = -1;
		if (cursor.moveToFirst()) {
			toLeave = cursor.getLong(0); 
		}
		cursor.close();
		// No row at that offset means the group holds at most LIMIT_PER_GROUP logs.
		if (toLeave < 0) {
			// nothing exceeds the limit
			return;
		}
		// The array is reused; its second argument is now the cutoff logID instead of the offset.
		back[0] = String.valueOf(gid);
		back[1] = String.valueOf(toLeave);
		try {
			db.delete("logs", deleteExceedID, back);
		} catch (Exception e) {
		}
	}
	
	// if return value < 0 there is error
	public synchronized long writeLog(VmobCallLog source) {
		
		ContentValues cv = new ContentValues();
		cv.put("logTime", source.timestamp / 1000);

		// first acquire proper groupID
		String number = source.remote;
		long gid = getGidByNumber(number);
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return -1;
		}
		if (gid > 0) {
			// just update the time of the existing group
			try {
				db.update("groups", cv, "groupID=?", new String[] { String.valueOf(gid) });
			} catch (Exception e) {
				gid = -1;
			}
		} else {
			// create a new group for this number
			cv.put("logNum", number);
			try {
				gid = db.insert("groups", null, cv);
			} catch (Exception e) {
				gid = -1;
			}
		}
		if (gid < 0) {
			// no group?
			return -1;
		}

		// we now have proper group ID in gid
		// store new log, with no limit criteria
		// logs are pruned by clearExceeding
		String ltype = "o";
		int ll = source.duration;
		if (source.incoming) {
			ltype = "i";
			if (source.missed) {
				ltype = "m";
				ll = 0;
			}
		}
		// Cleared because it still holds group columns that the logs table lacks.
		cv.clear();
		cv.put("logTime", source.timestamp / 1000);
		cv.put("groupID", gid);
		cv.put("logType", ltype);
		cv.put("logDura", ll);
		long result = -1;
		try {
			result = db.insert("logs", null, cv);
		} catch (Exception e) {
			result = -1;
		}
		// best time to see if limit does not exceed
		clearExceeding(gid);
		return result;
	}
	
	// read a list of existing groups, and return it
	// returned allocated list
	// if something is wrong, then list may be empty
	public synchronized ArrayList<HistoryGroup> readGroups() {
		ArrayList<HistoryGroup> result = new ArrayList<HistoryGroup>();
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return result;
		}
		Cursor cur = null;
		try {
			cur = db.rawQuery(selectAllGroups,  null);
		} catch (Exception e) {
			cur = null;
		}
		if (null != cur) {
			try {
				while (cur.moveToNext()) {
					long gid = cur.getLong(0);
					String num = cur.getString(1);
					HistoryGroup ng = new HistoryGroup(gid, num);
					result.add(ng);
				}
			} catch (Exception e) {
			}
			cur.close();
		}
		return result;
	}
	
	/**
	 * Deletes the group's logs first, then the group row, so no log is left pointing to a removed
	 * group.
	 */
	public synchronized void deleteGroup(long gid) {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return;
		}
		// remove all logs of the group and the group itself
		String[] st = new String[] {
				String.valueOf(gid)
		};
		db.delete("logs", "groupID=?", st);
		db.delete("groups", "groupID=?", st);
	}
	
	/**
	 * Removes a single log by logID. Its group row stays even if this was its last log.
	 */
	public synchronized void deleteLog(long lid) {
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) return;
		db.delete("logs", "logID=?", new String[] { String.valueOf(lid) });
	}
	
	private static void vmlog(String message) {
		VMLog.log(message);
	}
	
}
