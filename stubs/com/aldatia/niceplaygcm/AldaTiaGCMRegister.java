// Stand-in for the push service: gives the install one registration id, kept, and logs it.
package com.aldatia.niceplaygcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AldaTiaGCMRegister {
	public static void register(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("AldaTiaGCM", Context.MODE_PRIVATE);
		String id = prefs.getString("regId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("regId", id).commit();
		}
		Log.i("AldaTiaGCM", "registered " + id);
	}
}
