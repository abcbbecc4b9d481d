// Stand-in for the publisher's event analytics: logs each event with its name, value and parameters.
package com.aldatia.niceplayevent;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AldaTiaEvent {
	static final String TAG = "AldaTiaEvent";

	public AldaTiaEvent(Context context) {
	}

	public void logEvent(String name) {
		Log.i(TAG, name);
	}

	public void logEvent(String name, Bundle parameters) {
		Log.i(TAG, name + " " + parameters);
	}

	public void logEvent(String name, double value, Bundle parameters) {
		Log.i(TAG, name + " " + value + " " + parameters);
	}
}
