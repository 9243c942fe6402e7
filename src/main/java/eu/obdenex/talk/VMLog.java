/*
 * Writes timestamped lines to a text file in a folder under the shared Documents directory and
 * keeps only a few such files. The constructor opens a fresh file and prunes old ones, and write
 * prefixes each line with the time. The public log entry point has an empty body, so nothing
 * reaches the file through it.
 */
package eu.obdenex.talk;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VMLog {

	private static VMLog instance = null;

	// logging is disabled
	public static synchronized void log( String s ) {
	}
	
	public static synchronized void close() {
		if (null != instance) {
			instance.destroy();
			instance = null;
		}
	}
	
	private FileWriter writer = null;
	private File dir;
	private File file;
	private SimpleDateFormat dateFormatter;
	private Calendar calendar;

	public VMLog() {
		// Without mounted external storage the writer stays null, and write then returns at once.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		
		File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		dir = new File(documents, "VMobileTalk");
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				return;
			}
		}
		
		// prepare stuff for file writing
		calendar = Calendar.getInstance();
		dateFormatter = new SimpleDateFormat("yyMMdd-HHmmss");		
		
		// prepare default file
		file = new File(dir, String.format( "log-%s.txt", dateFormatter.format(calendar.getTime())));
		try {
			writer = new FileWriter(file, false);
		} catch (Exception e) {
		}
		// The first pattern only names the file; this one becomes the prefix written before every
		// line.
		dateFormatter = new SimpleDateFormat("dd MMM HH:mm:ss ");

		// we have to store MAX_LOGS ... remove excessive ones
		final int MAX_LOGS = 8;
		// Each pass deletes the file with the lexicographically smallest path. Names embed the
		// creation time as yyMMdd-HHmmss, so that is the oldest log. The loop repeats until fewer
		// than eight entries remain, counting the file just opened.
		while (true) {
			File[] allLogs = dir.listFiles();
			if (allLogs.length < MAX_LOGS) {
				break;
			}
			// find the oldest one
			int iMinDate = 0;
			for (int i = 1; i < allLogs.length; i++) {
				if (allLogs[i].compareTo(allLogs[iMinDate]) < 0) {
					iMinDate = i;
				}
			}
			// now delete it
			allLogs[iMinDate].delete();
		}
	}
	
	private void destroy() {
		if (null != writer) {
			try {
				writer.close();
			} catch (Exception e) {				
			}
			writer = null;
		}
	}
	
	private void write(String s) {
		if (null == writer) return;
		try {
			writer.write(formatDate(System.currentTimeMillis()));
			writer.write(s);
			writer.write('\n');
			writer.flush();
		} catch (Exception e) {
		}

		// ensure that the log does not go overlimit
		// if so, close it
		if (file.length() > 128 * 1024) {
			VMLog.close();
		}
	}
	
	private String formatDate(long milliseconds) {
		calendar.setTimeInMillis(milliseconds);
		return dateFormatter.format(calendar.getTime());
	}
}
