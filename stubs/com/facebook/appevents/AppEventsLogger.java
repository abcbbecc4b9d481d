// Stand-in for the ad service's app events logger: logs the activation with the package name.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Application application) {
		// This only writes to the log, unlike the Facebook SDK, which also reports the activation
		// to Facebook.
		Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
	}
}
