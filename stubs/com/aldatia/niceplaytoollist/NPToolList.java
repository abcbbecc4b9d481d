// Stand-in for the publisher's tool list: the floating menu button, the rating dialog and the web
// account look-up from the sign-in SDK's saved state.
package com.aldatia.niceplaytoollist;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldatia.authclient_three.NPPlayGameSDK;

import java.util.UUID;

public class NPToolList {
	public static final int LandScape = 0;
	static final String TAG = "NPToolList";
	private static Button menu;

	public enum CustomDialogCode {
		Rating, Service, Cancel
	}

	public interface onCustomDialogListener {
		void onDialogClick(CustomDialogCode res);
	}

	public interface onToolListListener {
		void onEvent(int ResultCode, String Message, Bundle b);
	}

	public static void Start(Activity activity, String appid, String apikey, String serverId, String roleId, int x, int y) {
		StopMenu(activity);
		menu = new Button(activity);
		menu.setText("Menu");
		activity.addContentView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
		Log.i(TAG, "menu started for server " + serverId + " role " + roleId);
	}

	public static void StopMenu(Activity activity) {
		if (menu != null && menu.getParent() != null) {
			((ViewGroup) menu.getParent()).removeView(menu);
			Log.i(TAG, "menu stopped");
		}
		menu = null;
	}

	public void getWebAccountLogin(Activity activity, String appid, String apikey, onToolListListener listener) {
		SharedPreferences state = NPPlayGameSDK.state(activity);
		String uid = state.getString(NPPlayGameSDK.UID, null);
		activity.runOnUiThread(() -> {
			if (uid == null) {
				listener.onEvent(-1, "no player", null);
			} else if (!state.getBoolean("bound", false)) {
				listener.onEvent(-11, "not bound", null);
			} else {
				String password = state.getString("password." + uid, null);
				if (password == null) {
					password = UUID.randomUUID().toString().substring(0, 8);
					state.edit().putString("password." + uid, password).commit();
				}
				Bundle b = new Bundle();
				b.putString(AldaTiaToolKeys.Account.toString(), uid);
				b.putString(AldaTiaToolKeys.Password.toString(), password);
				listener.onEvent(1, "ok", b);
			}
		});
	}

	public static class RateBuilder {
		private final Activity activity;
		private int ratingImage, serviceImage, cancelImage, bannerImage, backgroundImage;
		private String ratingText, serviceText, cancelText;
		private int textColor, textSize;
		private onCustomDialogListener listener;

		public RateBuilder(Activity activity, int orientation, String appid, String serverId, String roleId) {
			this.activity = activity;
		}

		public RateBuilder setRatingButtonImage(int res) { ratingImage = res; return this; }
		public RateBuilder setServiceButtonImage(int res) { serviceImage = res; return this; }
		public RateBuilder setCancelButtonImage(int res) { cancelImage = res; return this; }
		public RateBuilder setBannerImage(int res) { bannerImage = res; return this; }
		public RateBuilder setDialogBackgroundImage(int res) { backgroundImage = res; return this; }
		public RateBuilder setRatingButtonTxt(String text) { ratingText = text; return this; }
		public RateBuilder setServiceButtonTxt(String text) { serviceText = text; return this; }
		public RateBuilder setCancelButtonTxt(String text) { cancelText = text; return this; }
		public RateBuilder setButtonTextColor(int color) { textColor = color; return this; }
		public RateBuilder setButtonTextSize(int size) { textSize = size; return this; }
		public RateBuilder setCustomDialogListener(onCustomDialogListener l) { listener = l; return this; }

		public Dialog create() {
			Dialog dialog = new Dialog(activity);
			LinearLayout panel = new LinearLayout(activity);
			panel.setOrientation(LinearLayout.VERTICAL);
			panel.setBackgroundResource(backgroundImage);
			if (bannerImage != 0) {
				ImageView banner = new ImageView(activity);
				banner.setImageResource(bannerImage);
				panel.addView(banner);
			}
			panel.addView(button(dialog, ratingImage, ratingText, CustomDialogCode.Rating));
			panel.addView(button(dialog, serviceImage, serviceText, CustomDialogCode.Service));
			panel.addView(button(dialog, cancelImage, cancelText, CustomDialogCode.Cancel));
			dialog.setContentView(panel);
			return dialog;
		}

		private Button button(Dialog dialog, int image, String text, CustomDialogCode code) {
			Button b = new Button(activity);
			b.setBackgroundResource(image);
			b.setText(text);
			b.setTextColor(textColor);
			b.setTextSize(textSize);
			b.setOnClickListener(v -> {
				dialog.dismiss();
				listener.onDialogClick(code);
			});
			return b;
		}
	}
}
