// Stand-in for the publisher's sign-in SDK: signs in this device's guest, returns to the main
// activity with its uid and token, and shows the bind and transfer dialogs.
package com.aldatia.authclient_three;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class NPPlayGameSDK {
	public static final String UID = "uid";
	public static final String TOKEN = "token";
	static final String TAG = "NPPlayGameSDK";

	private static NPPlayGameSDK instance;
	private static boolean ssl;
	private Context context;
	private String mainActivity;

	public static void setSSL(boolean enabled) {
		ssl = enabled;
	}

	public static NPPlayGameSDK getInstance() {
		if (instance == null)
			instance = new NPPlayGameSDK();
		return instance;
	}

	public void initPlayGameServices(Context context, String appId, String apiKey, String mainActivityClass) {
		this.context = context.getApplicationContext();
		mainActivity = mainActivityClass;
		Log.i(TAG, "init " + appId + " " + mainActivityClass + " ssl=" + ssl);
	}

	public void settingLanguage(int language) {
		Log.i(TAG, "language " + language);
	}

	/** The SDK's saved state: the guest signed in on this device and whether it is bound. */
	public static SharedPreferences state(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	public void refreshToken() {
		String uid = state(context).getString(UID, null);
		if (uid == null) {
			uid = "guest-" + UUID.randomUUID();
			state(context).edit().putString(UID, uid).commit();
		}
		Intent intent = new Intent().setClassName(context, mainActivity)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(UID, uid).putExtra(TOKEN, UUID.randomUUID().toString());
		Log.i(TAG, "signed in " + uid);
		context.startActivity(intent);
	}

	public void showSwitchAndBindDialog() {
		Log.i(TAG, "bind dialog");
		new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("Bind account")
				.setPositiveButton("Bind", (dialog, which) -> {
					state(context).edit().putBoolean("bound", true).commit();
					Log.i(TAG, "bound " + state(context).getString(UID, null));
				})
				.setNegativeButton("Cancel", null).show();
	}

	public void showTransferCustomDialog(String uid, String level) {
		Log.i(TAG, "transfer dialog uid " + uid + " level " + level);
		new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("Transfer account")
				.setMessage("UID: " + uid + "\nLevel: " + level)
				.setPositiveButton("OK", null).show();
	}
}
