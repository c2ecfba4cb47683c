/*
 * Writes tagged log lines to a file under external storage, filtered by a level threshold. Debug
 * messages also go to logcat. Every write goes through the synchronized saveLog, which shares one
 * append-mode FileWriter across calls. Once the file grows past 100KB it is rotated to a single
 * backup.
 */
package com.bravenix.hfresistancenetwork.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

public class KLog {

	/**
	 * Lower numbers are more severe. A message is kept when its level is at most mLogLevel.
	 */
	private enum LOG_LEVEL {
		ERROR(0),
		WARNING(1),
		INFO(2),
		DEBUG(3);

		private int level;

		private LOG_LEVEL(int val) {
			setLevel(val);
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}
	}

	private static final int maxFileSizeAllowed = 100 * 1024; // 100KB

	/**
	 * With DEBUG (3) as the threshold, every level from 0 to 3 passes.
	 */
	private static LOG_LEVEL mLogLevel = LOG_LEVEL.DEBUG;
	private static String mLogFileName = "onek-log.txt";
	private static String mLogFileFullPath = Constants.sdCardDir + Constants.dataDir + mLogFileName;
	private static String mBackupLogFilePath = Constants.sdCardDir + Constants.dataDir + "onek-back-log.txt";
	private static FileWriter outfile = null;

	private static synchronized void saveLog(String tag, String msg, LOG_LEVEL logLevel) {
		try {
			File file = new File(mLogFileFullPath);
			// Past 102,400 bytes the old backup is deleted and the current file becomes the
			// backup, so at most two files exist. The open writer is closed so the next write
			// starts a fresh file instead of following the renamed one.
			if (file.length() > maxFileSizeAllowed) {
				File backupFile = new File(mBackupLogFilePath);
				backupFile.delete();
				file.renameTo(backupFile);
				if (outfile != null) {
					outfile.close();
					outfile = null;
				}
			}
			// The writer is opened lazily in append mode. Exceptions here or on write are caught
			// and printed, so a log call does not throw and that line is lost.
			if (outfile == null) {
				// true means to append to same file if it exists
				outfile = new FileWriter(mLogFileFullPath, true);
			}
			// Each line holds the current time, level name, tag and message, separated by commas.
			String output = "" + Calendar.getInstance().getTime() + ", " + logLevel.name() + ", tag: " + tag
					+ ", msg: " + msg + "\n";
			outfile.write(output);
			// Flushing each line keeps the file current even if the writer is never closed.
			outfile.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void d(String tag, String msg) {

		if (mLogLevel.getLevel() >= LOG_LEVEL.DEBUG.getLevel()) {
			Log.d(tag, msg);
			saveLog(tag, msg, LOG_LEVEL.DEBUG);
		}
	}

	public static void d(String tag, Exception e) {

		if (mLogLevel.getLevel() >= LOG_LEVEL.DEBUG.getLevel()) {
			Log.d(tag, getStackTrace(e));
			saveLog(tag, getStackTrace(e), LOG_LEVEL.DEBUG);
		}
	}

	public static void i(String tag, String msg) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.INFO.getLevel()) {
			saveLog(tag, msg, LOG_LEVEL.INFO);
		}
	}

	public static void i(String tag, Exception e) {

		if (mLogLevel.getLevel() >= LOG_LEVEL.INFO.getLevel()) {
			saveLog(tag, getStackTrace(e), LOG_LEVEL.INFO);
		}
	}

	public static void w(String tag, String msg) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.WARNING.getLevel()) {
			saveLog(tag, msg, LOG_LEVEL.WARNING);
		}
	}

	public static void e(String tag, String msg) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.ERROR.getLevel()) {
			saveLog(tag, msg, LOG_LEVEL.ERROR);
		}
	}

	public static void e(String tag, String msg, Exception e) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.ERROR.getLevel()) {
			saveLog(tag, msg + ", e:" + getStackTrace(e), LOG_LEVEL.ERROR);
		}
	}

	/**
	 * Prints the throwable, with its causes, into an in-memory writer and returns the text.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	public static void e(String tag, Exception e) {
		if (mLogLevel.getLevel() >= LOG_LEVEL.ERROR.getLevel()) {
			saveLog(tag, "e:" + getStackTrace(e), LOG_LEVEL.ERROR);
		}
	}

	public static void dumpStackTrace(String tag) {
		try {
			// Throwing and catching captures the current call stack, with this method as the top
			// frame, and logs it at debug level.
			throw new Exception("dump stack trace"); 
		} catch (Exception e) {
			KLog.d(tag, getStackTrace(e));
		}
	}

}
