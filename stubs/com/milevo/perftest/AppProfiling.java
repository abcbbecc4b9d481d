// Stand-in for the log-and-crash profiling service: keeps one session and logs each measurement
// as a record; the collector address is kept but never contacted.
package com.milevo.perftest;

import android.content.Context;
import android.util.Log;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AppProfiling {
	static final String TAG = "AppProfiling";
	private static String session;
	private static long startTime;

	public static void timeCheck(String server, String appKey, long time, String memberNo, int type,
			String gameId, String gameVersion, Context context) {
		startTime = System.currentTimeMillis();
		session = "appKey=" + appKey + " member=" + memberNo + " game=" + gameId;
		Log.i(TAG, "session " + session + " version=" + gameVersion + " collector=" + server + " package="
				+ context.getPackageName());
	}

	public static void queryCheck() {
		record("query elapsedMs=" + (System.currentTimeMillis() - startTime));
	}

	public static void memCheck() {
		Runtime rt = Runtime.getRuntime();
		record("memory usedBytes=" + (rt.totalMemory() - rt.freeMemory()));
	}

	/** The process's user and system CPU time, from /proc/self/stat in clock ticks of 10 ms. */
	public static void cpuCheck() {
		try {
			String[] stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat"))).split("\\) ")[1].split(" ");
			record("cpu cpuMs=" + (Long.parseLong(stat[11]) + Long.parseLong(stat[12])) * 10);
		} catch (Exception e) {
			Log.w(TAG, "cpu time unreadable", e);
		}
	}

	private static void record(String measure) {
		if (session != null)
			Log.i(TAG, measure + " " + session);
	}
}
