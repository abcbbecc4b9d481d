package com.aldatia.niceplaygb;

import android.util.Log;

/**
 * The billing package's log, under one tag.
 */
public class NPGBLog {
	/**
	 * Both i and d log under this tag.
	 */
	static final String TAG = "NPGB";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
