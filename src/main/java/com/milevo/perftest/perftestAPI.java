/*
 * Static entry points that forward to AppProfiling. Each init overload passes the cloud
 * log-and-crash address and starts timing only on the first call, because the initialized flag
 * blocks later ones. The overloads differ only in where the Context comes from.
 */
package com.milevo.perftest;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.unity3d.player.UnityPlayer;

public class perftestAPI {

	/**
	 * Among these addresses, init only passes TOAST_CLOUD_LOGCRASH_SERVER.
	 */
	public static final String DEFAULT_NELO_SERVER = "log-collector.example:80";
	public static final String JP_LINEGAME_NELO_SERVER = "log-collector-jp.example:10006";
	
	public static final String TOAST_CLOUD_LOGCRASH_SERVER = "api-logncrash.cloud.toast.com:80";
	public static final String TOAST_CLOUD_LOGCRASH_SERVER_ALPHA = "10.24.136.205:10006";
	
	/**
	 * Set before timeCheck runs, so a throwing timeCheck still blocks further init calls.
	 */
	public static boolean initialized = false;
	private static Activity activity = null;
	private static Context context = null;
	private static String appVersion = "N/A";
	private static int state = 0;
	private static String message = "";
	private static String signature = "N/A";
	
	/**
	 * Stores the first signing certificate as text in signature. Returns false only when the
	 * package lookup fails.
	 */
	public static boolean loadSignature(Context context) {
		// load the signature.
		boolean result = false;
	
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] sig = info.signatures;
			signature = new String(sig[0].toChars());
			
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	
   	 /**
   	  * Later calls are ignored, even with different arguments.
   	  */
   	 public static void init(String AppKey, String sMemberNo, String GameID, String GameVersion, Context GameContext)
        {
   		 if(!initialized)
			{
			initialized = true;
			AppProfiling.timeCheck(
				TOAST_CLOUD_LOGCRASH_SERVER,
				AppKey,
				0L,
				sMemberNo,
				1,
				GameID,
				GameVersion,
				GameContext);
			}
   		 
   	 }
   	 
   	 /**
   	  * Takes its context from UnityPlayer.currentActivity, which must be non-null.
   	  */
   	 public static void init(String AppKey, String sMemberNo, String GameID, String GameVersion)
   	 {
   		 if(!initialized)
			{
			initialized = true;
			AppProfiling.timeCheck(
				TOAST_CLOUD_LOGCRASH_SERVER,
				AppKey,
				0L,
				sMemberNo,
				1,
				GameID,
				GameVersion,
				UnityPlayer.currentActivity.getApplicationContext());
			}
   		 
   	 }
   	 
   	 /**
   	  * These check methods do not consult initialized.
   	  */
   	 public static void checkQuery()
   	 {	 
   		 AppProfiling.queryCheck(); 
   	 }
   	 
   	 public static void checkMemory()
   	 {	 
   		 AppProfiling.memCheck(); 
   	 }
   	 
   	 public static void checkCpu()
   	 {	 
   		 AppProfiling.cpuCheck(); 
   	 }

}
