// Stand-in for the store's billing activity: it first resends pending receipts, then answers
// unpaid. Only a test's own call to setPaid makes it pay and hand the receipt to verification.
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AldaTiaGBillingV3 extends Activity {
	public static final int GBilling_REQUEST = 10001;
	public static final String base64EncodedPublicKey = "base64EncodedPublicKey";
	public static final String ItemID = "ItemID";
	public static final String User_ID_9s = "User_ID_9s";
	public static final String Server = "Server";
	public static final String DebugMode = "DebugMode";
	public static final String APPID = "APPID";
	public static final String Role = "Role";
	public static final String Order = "Order";
	public static final String Message = "Message";

	private static String paidVerifyUrl;

	/** For tests only: the next purchases are paid, and their receipts verified at verifyUrl. */
	public static void setPaid(String verifyUrl) {
		paidVerifyUrl = verifyUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AldaTiaGBillingInBackGroundV3.CheckBackground(getApplicationContext());
		Bundle extras = getIntent().getExtras();
		if (paidVerifyUrl == null) {
			Log.i("AldaTiaGBilling", "not paid: " + extras.getString(ItemID));
			setResult(RESULT_CANCELED, new Intent().putExtra(Message, "not paid"));
		} else {
			Bundle receipt = new Bundle();
			receipt.putString("tradeid", extras.getString(Order));
			for (String key : new String[] { ItemID, User_ID_9s, Server, Role, APPID })
				receipt.putString(key, extras.getString(key));
			AldaTiaGBillingInBackGroundV3 verify = new AldaTiaGBillingInBackGroundV3();
			verify.setContext(getApplicationContext(), paidVerifyUrl);
			verify.execute(receipt);
			setResult(1, new Intent().putExtra(Message, "paid"));
		}
		finish();
	}
}
