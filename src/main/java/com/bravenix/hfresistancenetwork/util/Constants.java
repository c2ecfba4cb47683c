/*
 * Holds shared constants. sdCardDir ends with a separator, so dataDir can be appended to form the
 * directory KLog writes to.
 */
package com.bravenix.hfresistancenetwork.util;

import android.os.Environment;

import java.io.File;

public class Constants {
	
	public static final String sdCardDir = Environment.getExternalStorageDirectory().getPath() + File.separator;

	public static final String dataDir = ".hftr" + File.separator;
	
	public static final String NOTIFIER_ACTION = "notifier_action";
	
	/**
	 * Equals 14,400,000 milliseconds.
	 */
	public static final int CONVENTION_CENTER_NOTIFICATION_REFRESH_TIME = 4 * 60 * 60 * 1000; //4 hours
}
