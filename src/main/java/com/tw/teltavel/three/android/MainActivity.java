/*
 * Passes the results Android hands the launcher to the shared platform context, cast to
 * KZPlatformContext. A billing result with GBilling_REQUEST goes to CompletePayment with its
 * message, and an intent carrying both uid and token goes to setUserIdAndToken.
 */
package com.tw.teltavel.three.android;

import android.content.Intent;

import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.vellavik.wormhole.PlatformContext;

/**
 * The launcher: hands the billing result and the signed-in player back to KZPlatformContext.
 */
public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AldaTiaGBillingV3.GBilling_REQUEST) {
			// A null data intent still completes the payment, with a null message.
			String message = data == null ? null : data.getStringExtra(AldaTiaGBillingV3.Message);
			((KZPlatformContext) PlatformContext.getInstance()).CompletePayment(resultCode, message);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String uid = intent.getStringExtra(NPPlayGameSDK.UID);
		String token = intent.getStringExtra(NPPlayGameSDK.TOKEN);
		// An intent missing either extra, such as a plain relaunch, changes nothing.
		if (uid != null && token != null) {
			((KZPlatformContext) PlatformContext.getInstance()).setUserIdAndToken(uid, token);
		}
	}
}
