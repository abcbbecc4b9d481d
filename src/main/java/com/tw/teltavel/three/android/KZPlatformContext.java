/*
 * Connects the shared PlatformContext layer to NPPlayGameSDK login, AldaTia event logging,
 * NPToolList menus and dialogs, and AldaTiaGBillingV3 purchases. Init builds a context and loads
 * channel settings from m_config only while m_instance is null. Login takes two steps. login marks
 * m_blogin and asks the SDK to refresh its token. setUserIdAndToken then stores the uid and token
 * and sends LoginCallback. setGameData stores the role data that the tool list, billing and
 * dialogs read later. requestPay stores the order id that CompletePayment reports back.
 */
package com.tw.teltavel.three.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.vellavik.wormhole.PaymentTransaction;
import com.vellavik.wormhole.PlatformContext;
import com.vellavik.wormhole.PlatformStatus;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.niceplayevent.AldaTiaEvent;
import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.aldatia.niceplaygcm.AldaTiaGCMRegister;
import com.aldatia.niceplaytoollist.NPToolList;
import com.aldatia.niceplaytoollist.AldaTiaToolKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the shared platform layer to the NPPlayGameSDK, AldaTia event logging, tool list and
 * billing libraries; one instance is created through Init.
 */
public class KZPlatformContext extends PlatformContext {
	private String appid = "YOUR_APP_ID";
	private String apikey = "YOUR_API_KEY";
	/**
	 * Created by InitLogger. destroyContext, ResumeLogger, setGameData and requestPay all call it,
	 * so InitLogger has to run before any of them.
	 */
	AldaTiaEvent logger;

	 int m_cpId;
	 String m_channelID;
     int m_gameId;
     
     boolean m_debug = false;
     boolean m_enableGameAccount = false;
     String m_gameAccountTitle;

    

     /**
      * Filled by setGameData. roleId goes to the tool list, billing and rating dialog, and
      * roleLevel goes to the level event and the transfer dialog.
      */
     String roleId = null;
     String roleName = null;
     int roleLevel   = 0;
     int zoneId = 0;
     String zoneName = null;
     int balance = 0;
     int vip = 0;
     String partyName = null;
 	 String gameId = "54";
 	 long roleCTime = 0;
     String m_uid;
     String m_token;
     /**
      * Set by requestPay and reported by CompletePayment, so it only ever holds the most recently
      * started purchase.
      */
     String m_orderId;
     
     /**
      * Set by login. setUserIdAndToken sends LoginCallback only while this is true, and isLogin
      * returns it.
      */
     boolean  m_blogin = false;
     
     public static void Init(){

     	// Only creates and configures a context while no instance exists, so repeated calls do
     	// nothing.
     	if(m_instance == null)
     	{
     		KZPlatformContext context = new KZPlatformContext("");
     		context.initPlatform();
     	}
     }

	public KZPlatformContext(String target)
	{
		super(target, "KZ");
	}

	
	/**
	 * Before login has run, this only stores the uid and token. Afterwards it also reports a
	 * SUCCESS LoginCallback carrying the token, the uid and m_channelSid.
	 */
	public void setUserIdAndToken(String uid, String token)
	{
		m_uid = uid;
		m_token= token;
		NPPlayGameSDK.getInstance().settingLanguage(1);
		if(m_blogin)
		{
			JSONObject jobj = new JSONObject();
		    try {
		        jobj.put("Status", PlatformStatus.SUCCESS.getCode());
		        jobj.put("Session", m_token);
		        jobj.put("Account", m_uid);
		        jobj.put("ExtraInfo", m_channelSid);
		}catch (JSONException e) {
				e.printStackTrace();
			}
			log("login success..." + jobj);
			
			invoke("LoginCallback", jobj);
		}
		
	}
	

    /**
     * Each config key is read in its own try block. A missing or mistyped key only logs and leaves
     * that field at its default (0, null or false), while the other keys still load.
     */
    protected void  initPlatform(){

		try {
			m_cpId = m_config.getInt("cpId");
			log("cpId " + m_cpId);
		} catch (JSONException e) {
			log("cpId not set");
		}
		try {
			m_gameId = m_config.getInt("gameId");
			log("gameId " + m_gameId);
		} catch (JSONException e) {
			log("gameId not set");
		}

		try {
			m_channelID = m_config.getString("id");
			log("m_channelID " + m_channelID);
		} catch (JSONException e) {
			log("m_channelID not set");
		}
		
		try {
			m_debug = m_config.getBoolean("debug");
			log("debug " + m_debug);
		} catch (JSONException e) {
			log("gameId not set");
			 m_debug = false;
		}
		try {
			m_enableGameAccount = m_config.getBoolean("enableAccount");
			log("enableGameAccount " + m_enableGameAccount);
		} catch (JSONException e) {
			log("enableAccount not set");
			m_enableGameAccount = false;
		}
		try {
			m_gameAccountTitle = m_config.getString("title");
			log("title " + m_gameAccountTitle);
		} catch (JSONException e) {
			log("title not set");
		}

    }

    /**
     * Reports SUCCESS with an empty message straight away and returns true, without reading
     * config.
     */
    protected boolean initContext(JSONObject config)
	{
		initCallback(PlatformStatus.SUCCESS, "");
		return true;
	}
	/**
	 * Logs the quit event and closes the tool list menu, then reports Destroy_Fail with the
	 * channel id and returns false.
	 */
	public boolean destroyContext()
	{
	    
		log("destroyContext...");
		logger.logEvent("EventGameQuit");
	    NPToolList.StopMenu(getActivity());
		exitCallback(PlatformStatus.Destroy_Fail, m_channelID);
		return false;
	}
	public void InitLogger(){
		logger = new AldaTiaEvent(getActivity());
		logger.logEvent("fb_mobile_activate_app");
	}
	public void ResumeLogger(){
		logger.logEvent("EventGameResume");
	}
	/**
	 * First half of login: the LoginCallback itself is sent from setUserIdAndToken once the SDK
	 * supplies a uid and token.
	 */
	public void login(int anonymousLogin)
	{
		log("login...");
		m_blogin = true;
		NPPlayGameSDK.getInstance().refreshToken();
	}
	/**
	 * Dispatches on data's key. enterServer, createrole and levelup each log a matching event, and
	 * any other key only updates the role fields. Keys are read in order, so a missing one stops
	 * reading there and keeps the values already read in this call.
	 */
	public void setGameData(JSONObject data)
	{
		String key = null;
		try
		{
			key = data.getString("key");
			roleId = data.getString("roleId");
			roleName = data.getString("roleName");
			roleLevel = data.getInt("roleLevel");
			zoneId = data.getInt("zoneId");
			data.getString("zoneName");
			data.getInt("balance");
			data.getInt("vip");
			data.getString("partyName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		log("data : " + data);
		if(key.equals("enterServer"))
		{
			Bundle parameters = new Bundle();
			// ServerID takes zoneId from data (zoneId 3 sends "3"), while NPToolList.Start below
			// uses m_serverId instead.
			parameters.putString("ServerID", ""+zoneId );
			logger.logEvent("EventGameStart", parameters );
			// Posted to the UI thread after roleId was stored above, so the tool list starts with
			// this call's role.
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					NPToolList.Start(getActivity(), appid, apikey, m_serverId, roleId, 0, 0);
					AldaTiaGCMRegister.register(getActivity());
				}
			});
			
		}else if(key.equals("createrole")) {
				Bundle parameters = new Bundle();
				parameters.putString("Type", "1" );
				logger.logEvent("EventRoleCreate", parameters ); 	

		}else if(key.equals("levelup")) {
				Bundle parameters = new Bundle();
				parameters.putString("Type", "0" );
				// Amount is the new level as text; roleLevel 15 sends "15".
				parameters.putString("Amount", ""+roleLevel);
				logger.logEvent("EventGetLevel", parameters );
		}
	}
	public void logout()
	{
		log("logout...");
		
		
	}

	public void pingjia() {

	}
	
	public void switchAccount()
	{

    	 // Switching account is handled by relaunching the whole app.
    	 onRestartGame();
	}
	public void onRestartGame()
	{

     	// Rebuilds a launcher intent for the current activity class, with CLEAR_TOP so the
     	// relaunched activity replaces those on top of it.
     	Intent intent = new Intent(getInstance().getActivity(),getInstance().getActivity().getClass());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent restartIntent =PendingIntent.getActivity(getInstance().getActivity().getApplication().getBaseContext(), 0, intent, 0);
        // AlarmManager holds the pending intent outside this process, which is why it can still
        // start the activity after finish and System.exit below end the process.
        AlarmManager mgr = (AlarmManager) getInstance().getActivity().getApplication().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        getInstance().getActivity().finish();
       System.exit(0);
	}
	
	public boolean isLogin()
	{
		return m_blogin;
	}
	public boolean isDelayLogin()
	{
		return true;
	}

    protected String getSession() {
        return m_token;
    }
    protected String getGameId(){
        return String.valueOf(m_gameId);
    }
 	
    public int getChannelId()
    {
    	// If the config id was missing or is not an integer, parseInt throws
    	// NumberFormatException.
    	return Integer.parseInt(m_channelID);
    }

    public void setUserInfo(String id, String nickname, String channelUserInfo)
    {
    	 super.setUserInfo(id, nickname, channelUserInfo);
    	//设置用户信息
    } 




	protected PaymentTransaction createPaymentTransaction(String name, String productId, String price, String desc, String gameInfo, int count, boolean sync) {
		PaymentTransaction payment = new PaymentTransaction();
		setPaymentTransaction(payment, name, productId, price, desc, gameInfo, count, sync);
		return payment;
	}

	/**
	 * Falls back to defaultValue only when getStringValue returns null.
	 */
	protected String getJSONStringValue(JSONObject json, String key, String defaultValue) {
		String value = getStringValue(json, key);
		if(value != null) {
			return value;
		}
		else {
			return defaultValue;
		}
	}
	
	/**
	 * Handled on the UI thread. Code -11 shows a toast about binding a Google Play account, code 1
	 * reports SUCCESS for the m_orderId saved by requestPay, and any other code is only logged.
	 */
	public void CompletePayment(int code, String message){
		getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				log("code==" + code + "message =="+ message);
				if (code == -11)
					Toast.makeText(getActivity(), "此帳號為未綁定Google Play帳號，需綁定方可充值",
							Toast.LENGTH_LONG).show();
				 else if(code == 1)
	                {
	                	completePay(PlatformStatus.SUCCESS,m_orderId,"");
	                }
			}
			
		});

   }
	/**
	 * Maps a SKU to the coin amount logged with EventGetStoreCoin; android.mod630 gives 1320, and
	 * both gift SKUs and any unknown id give 0.
	 */
	public int GetProductNum(String productidGet){
		int iNum = 0;
		switch(productidGet){
		case "android.mod150":
			iNum = 300;	break;
		case "android.mod300":
			iNum = 620;	break;
		case "android.mod630":
			iNum = 1320;break;
		case "android.mod990":
			iNum = 2100;break;
		case "android.mod1490":
			iNum = 3200;break;
		case "android.mod2990":
			iNum = 6580;break;
		case "android.mod5990":
			iNum = 13500;break;
		case "android.gift1":
		case "android.gift2":
		default: break;
		}
		return iNum;
		
	}
	protected void requestPay(PaymentTransaction payment) {

	       log("orderId:"+payment.m_orderId);
	       log("roleId:"+roleId);
	       log("gameUid:"+m_uid);
	        String SKU_GAS;
	        // Saved so that CompletePayment can report this order when the store answers.
	        m_orderId = payment.m_orderId;
	        // The store item id comes from m_gameInfo, not productId; string concatenation turns a
	        // null into "null".
	        SKU_GAS = ""+payment.m_gameInfo;
		          String base64EncodedPublicKey =
		          "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ" +
		          "8AMIIBCgKCAQEAmp7cadvAYw++WBQ" +
		          "pcsQalsQHYEqsO54laHPKgOGHwldM" +
		          "swTuWxUGTxSoKD0+xpyYSUezPOfQL" +
		          "rtotYVT84jglZ+MWOJizRTkuev+JO" +
		          "gOZ3srPEwPABSmaeak7nwjDPwoZ1u" +
		          "HM9cQuYvSfDhfEn6WwkQfLnFUyHT7" +
		          "O+XBkyPU5vp6BIrbC9j+KLHvB2UtZ" +
		          "ncWw6oAKIqDg1e4S5T8OdWc4Y1FeG" +
		          "2lJkIUP8B5cfZGD6xPpGraWM5vSuK" +
		          "YUM61GuZgJiKIvCDuiKQXLWi7+Etia" +
		          "LhaO8uyXu7SCoeNP5yrLL794lAH08" +
		          "2k3CxplO/58yQ+9s4+f/0UR5KRtoY" +
		          "Y625qpQIDAQAB" ;
	        	     
	      	// All purchase details go to the billing activity in one Bundle, and it is started for
	      	// a result under the GBilling_REQUEST code.
	      	Intent i = new Intent(getActivity(),AldaTiaGBillingV3.class);
			Bundle b=new Bundle();
			b.putString(AldaTiaGBillingV3.base64EncodedPublicKey, base64EncodedPublicKey);
			b.putString(AldaTiaGBillingV3.ItemID, SKU_GAS);
			b.putString(AldaTiaGBillingV3.User_ID_9s, m_uid);
			b.putString(AldaTiaGBillingV3.Server, m_serverId);
			b.putBoolean(AldaTiaGBillingV3.DebugMode, true);
			b.putString(AldaTiaGBillingV3.APPID, appid);
			b.putString(AldaTiaGBillingV3.Role, roleId);
			b.putString(AldaTiaGBillingV3.Order, m_orderId);

			i.putExtras(b);
			getActivity().startActivityForResult(i, AldaTiaGBillingV3.GBilling_REQUEST);	
	        // This event is logged as soon as the billing screen is launched, before any purchase
	        // result is known.
	        Bundle parameters = new Bundle();
	        parameters.putString("Type", "1" );
	        //StoreCoin Amount, ex: 5000 StoreCoin
	        parameters.putString( "Amount", ""+GetProductNum(SKU_GAS));
	        //Currency Type, ISO4217 Currency Code
	        parameters.putString( "Currency", "TWD" );
	        
	        // m_price must be a numeric string; otherwise Double.parseDouble throws, after the
	        // billing activity has already started.
	        logger.logEvent("EventGetStoreCoin", Double.parseDouble(payment.m_price), parameters ); 
	        
	}
	
	//复制文字
	public void CopyText(final String text){
		getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
		    ClipboardManager clipboardManager =  (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		    clipboardManager.setText(text);
			}
			
		});
	}
	//评价
		public void Show9sPlayEvaluate(int id){
			log("评价ID："+id);	
			// Declared final so the Runnable can capture it. Ids 1000 to 1004 pick banner_1 to
			// banner_5 (1002 gives banner_3), and any other id passes 0 to setBannerImage.
			final int banner;
			switch (id) {
			case 1000:
				banner = R.drawable.banner_1;
				break;

			case 1001:
				banner = R.drawable.banner_2;
				break;
			case 1002:
				banner = R.drawable.banner_3;
				break;
			case 1003:
				banner = R.drawable.banner_4;
				break;
			case 1004:
				banner = R.drawable.banner_5;
				break;
			default:
				banner = 0;
				break;
			}
  
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					new NPToolList.RateBuilder(getActivity(),NPToolList.LandScape,appid,m_serverId,roleId)
			        .setRatingButtonImage(R.drawable.btn_big)
			        .setServiceButtonImage(R.drawable.btn_small)
			        .setCancelButtonImage(R.drawable.btn_small)
			        .setBannerImage(banner)
			        .setDialogBackgroundImage(R.drawable.bg)
			        .setCancelButtonTxt("取消")
			        .setRatingButtonTxt("前往評價")
			        .setServiceButtonTxt("提供意見")
			        .setButtonTextColor(Color.YELLOW)
			        .setButtonTextSize(12)
			        .setCustomDialogListener(new NPToolList.onCustomDialogListener(){

						@Override
						public void onDialogClick(NPToolList.CustomDialogCode res) {
							switch (res) {
							case Rating:
								log("click rating button");
								break;
							case Service:
								log("click Service button");
								break;
							case Cancel:
								log("click cancel button");
								break;
							default:
								break;
							}
						}
			        })
			        .create().show();
				}
			});
			
		}
		
	   public void Get9sPlayWebAcount(){
		   getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					   // On result 1, the Account and Password in the bundle go to
					   // GetWebAcountCallback; -1, -11 and any other code only show a toast.
					   new NPToolList().getWebAccountLogin(getActivity(), appid, apikey ,new NPToolList.onToolListListener() {
						
						@Override
						public void onEvent(int ResultCode, String Message, Bundle b) {
							switch(ResultCode){
				    		case 1:
				    			String Account = b.getString(AldaTiaToolKeys.Account.toString());
				    			String Password = b.getString(AldaTiaToolKeys.Password.toString());
				    			JSONObject jobj = new JSONObject();
				    		    try {
				    		        jobj.put("Account", Account);
				    		        jobj.put("Password", Password);
				    		}catch (JSONException e) {
				    				e.printStackTrace();
				    			}
				    			log("get success..." + jobj);
				    			
				    			invoke("GetWebAcountCallback", jobj);
				    			break;
				    		case -1:
				    			Toast.makeText(getActivity(), "獲取失敗", Toast.LENGTH_LONG).show();
				    			break;
				    		case -11:
				    			Toast.makeText(getActivity(), "尚未綁定GOOGLE，請至設定綁定GOOGLE。", Toast.LENGTH_LONG).show();
				    			break;
				    		default:
				    			Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
				    		}
						}
					} );
				}

			});
	   }
	   public void Binding9sPlayAcount(){
		   getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					   NPPlayGameSDK.getInstance().showSwitchAndBindDialog();
				}
			});
	   }

	   public int getPurchaseType(){

	   	return 2;
	   }
	   public void Transfer9sPlayAcount(){
		   // Passes the SDK uid and the level last stored by setGameData. Unlike the bind dialog,
		   // this call is not posted to the UI thread.
		   NPPlayGameSDK.getInstance().showTransferCustomDialog(m_uid,""+roleLevel);
	   }
	   protected void ShareFaceBook(String title,String desc,String link, String img) {
	    }

	   @Override
	   protected void ShareTwitter(String title, String desc, String link, String image) {

	   }

}
