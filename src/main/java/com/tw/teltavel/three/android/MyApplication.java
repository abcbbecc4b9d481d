/*
 * Activates Facebook app events and starts NPPlayGameSDK services when the process creates its
 * Application, before any activity runs.
 */
package com.tw.teltavel.three.android;

import android.app.Application;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.aldatia.authclient_three.NPPlayGameSDK;

public class MyApplication extends Application{
	private String appid = "YOUR_APP_ID";
	private String apikey = "YOUR_API_KEY";

	@Override
	public void onCreate() 
	{
	    super.onCreate();
	     AppEventsLogger.activateApp(this);
	     NPPlayGameSDK.setSSL(true); 
	    // Passes the same appid and apikey literals that KZPlatformContext uses, plus
	    // MainActivity's fully qualified name.
	    NPPlayGameSDK.getInstance().initPlayGameServices(this, appid, apikey, "com.tw.teltavel.three.android.MainActivity");
	}
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	}
}
