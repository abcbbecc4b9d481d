/*
 * Keeps a queue of purchase records in the private SharedPreferences file "GoogleBilling", under
 * key "niceplaykeyjson", as a JSON array of entries that each hold a verify URL and the purchase
 * fields. Each record is posted, one at a time, from an AsyncTask to its verify URL. setContext
 * must run before execute, because the task reads its context and URL from static fields shared by
 * every instance. When the reply is parsed, onPostExecute updates the stored queue and starts a
 * new task for the next entry. So each run of the chain drains or retries what CheckBackground or
 * getTradeInfoWithGet put in.
 */
package com.aldatia.niceplaygb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AldaTiaGBillingInBackGroundV3 
       extends AsyncTask <Bundle, Void, JSONObject> {

	/**
	 * Reassigned by each read and write, so it holds whichever preferences object was fetched
	 * last.
	 */
	private static SharedPreferences settings;
	/**
	 * Static, so the latest setContext call overwrites these for every running task, not just its
	 * own.
	 */
	private static Context mApplicationContext;
	private static String VerifyUrl = "";
	String TAG = "BACKGROUND";	
	/**
	 * Tradeid of the most recent request, which onPostExecute uses to find the queue entry to
	 * remove.
	 */
	private static String mTradeid ="";
	
	/**
	 * Resumes the chain from the first queued entry. Nothing happens when the queue is missing,
	 * empty or unparseable, and a malformed entry is silently skipped.
	 */
	public static void CheckBackground(Context mCon){
		
		JSONArray jary = readData(mCon);
		if(jary!=null && jary.length() > 0)
		{
			JSONObject savearyjobj;
			try {
				savearyjobj = (JSONObject) jary.get(0);
				String verurl = (String)savearyjobj.get("niceplayverifyurl");
	    		JSONObject jsonobj = (JSONObject)savearyjobj.get("jobj");
	    		Bundle b1 = jSONtoBundle(jsonobj);
	    		
	    		AldaTiaGBillingInBackGroundV3 npgib = new AldaTiaGBillingInBackGroundV3();
	    		npgib.setContext(mCon, verurl);
	    		npgib.execute(b1);			
		
			} catch (JSONException e) {
			}   		
		}		

	}
	
    /**
     * Returns null when the key is absent or the stored text is not a JSON array. This includes
     * the empty string written once the queue drains, since parsing "" throws.
     */
    public static JSONArray readData(Context c){
    	
    	settings = c.getSharedPreferences("GoogleBilling", Context.MODE_PRIVATE);
        JSONArray b = null;
        if(settings.contains("niceplaykeyjson")){
			try
			{
		    	NPGBLog.i("readData data = "+settings.getString("niceplaykeyjson", ""));
				b =  new JSONArray(settings.getString("niceplaykeyjson", ""));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
    	return b;
    }
    /**
     * Wraps url and fields into one entry and appends it only if no queued entry has the same
     * tradeid. A resubmitted purchase is therefore not queued twice. If the fields lack a tradeid,
     * num stays -1 and the entry is appended. commit writes synchronously.
     */
    public static void saveData(Context c,String url,JSONObject jsonstr){
    	
    	settings = c.getSharedPreferences("GoogleBilling", Context.MODE_PRIVATE);
    	
    	JSONObject jobj = new JSONObject ();
    	try {
			jobj.put("niceplayverifyurl", url);
			jobj.put("jobj", jsonstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
       	JSONArray ary = readData(c);
       	if(ary==null){//無資料
       		ary = new JSONArray();
        	ary.put(jobj);    		       		
       	}else{
       		
       		int num = -1;
			try {
				num = CompareTradeidgetID(jsonstr.getString("tradeid"),ary);
			} catch (JSONException e) {
				e.printStackTrace();
			}
       		if(num==-1)
       			ary.put(jobj);
       	}

       	NPGBLog.i("AldaTiaGBillingInBackGround save data = "+ary.toString());
        settings.edit().putString("niceplaykeyjson", ary.toString()).commit();
       	NPGBLog.i("AldaTiaGBillingInBackGround data = "+settings.getString("niceplaykeyjson", ""));

    }	  
    /**
     * Replaces the whole queue, and mApplicationContext must already be set by setContext.
     */
    public static void saveData(JSONArray jary){
    	
    	settings = mApplicationContext.getSharedPreferences("GoogleBilling", Context.MODE_PRIVATE);
    	settings.edit().putString("niceplaykeyjson", jary.toString()).commit();
       	
     	
    }	
    /**
     * Linear scan returning the first index whose jobj.tradeid matches, or -1 for a null array or
     * no match. Entries missing those fields are skipped.
     */
    private static int CompareTradeidgetID(String comparetradeid,JSONArray ary){

    	int cn = -1;
    	if(ary==null)return cn;
		
    	for(cn = 0;cn<ary.length();cn++)
		{
			try {
				String tradeid = ((JSONObject)ary.get(cn)).getJSONObject("jobj").getString("tradeid");
				
				if(tradeid.compareTo(comparetradeid)==0){
					return cn;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return -1;		
    }
	 /**
	  * Values are read with getString, so only String values in the Bundle carry over as text.
	  */
	 public static JSONObject BundletoJson(Bundle b) throws JSONException {
		    JSONObject jobj = new JSONObject();
		    Set<String> keySet = b.keySet();
		    Iterator<String> iter = keySet.iterator();
		    
		    while (iter.hasNext()) {
		        String key = iter.next();
		        
		        jobj.put(key, b.getString(key));
		    }
		    
		    return jobj;
		}	 
	 
	private static Bundle jSONtoBundle(JSONObject Jobj) throws JSONException {
        Bundle b = new Bundle();
        Iterator<String> iter = Jobj.keys();
        
        while (iter.hasNext()) {
        	String key = iter.next();

        	b.putString(key, Jobj.getString(key));
        }
        
        return b;
	}    
    
    
    /**
     * Mutates b in place. For example, tradeid "T1" and ts "1234" give sign = MD5("T11234buy"). A
     * missing tradeid is concatenated as "null".
     */
    private static void processBundle(Bundle b) {
    	String timestamp = getTimestamp();
    	b.putString("ts", timestamp);
    	b.putString("sign", MD5(b.getString("tradeid") + timestamp + "buy"));
    }
    
	private static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis());
    }
    
	/**
	 * Returns 32 lowercase hex digits, or an empty string if MD5 is unavailable.
	 */
	private static String MD5(String str) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
		char[] charArray = str.toCharArray();
		// Each char is cast to byte, keeping only its low 8 bits, so the digest matches a UTF-8
		// one only for ASCII input.
		byte[] byteArray = new byte[charArray.length];
		
		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];
		
		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = md5Bytes[i] & 0xff;
			// Pads single-digit values, e.g. byte 0x0a becomes "0a" instead of "a".
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		
		return hexValue.toString();
	}    
	/**
	 * Only adds ts and sign to b. The URL is returned unchanged, and that same signed b is what
	 * gets posted.
	 */
	private static String generateHttpGetURL(Context context, Bundle b, String url) {
        processBundle(b);
        
        return url;
	}
	
 
	public void setContext(Context c,String url)
    {
		mApplicationContext = c;
		VerifyUrl = url;
    }

	
	/**
	 * Only the first Bundle is used.
	 */
	@Override
	protected JSONObject doInBackground(Bundle... params) {
		return getTradeInfoWithGet(mApplicationContext,params[0],VerifyUrl);
	}

	/**
	 * Flattens b into a string map and posts it, then parses the body at result[1] as JSON. Any
	 * exception returns null, which onPostExecute handles by restarting the queue head.
	 */
	private static JSONObject httpPostStart(String endpoint, Bundle b) {
		JSONObject object = null;
		
		Map<String, String> map = new HashMap<String, String>();
		
		Set<String> keySet = b.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			map.put(key, b.getString(key));
		}
		
		NPGBLog.d("Post Body " + map.toString());
		
		try {
			String [] result = NPConnectJavaHttp.httpPost(endpoint, map);
			
			object = new JSONObject(result[1]);
		} catch (Exception e) {
			// catch any errors and print
			e.printStackTrace();
		}
		
		return object;
	}

	
    /**
     * The entry is saved before processBundle runs, so stored entries lack ts and sign, and each
     * retry signs afresh with a new timestamp. The save uses mApplicationContext, not the context
     * parameter.
     */
    public static JSONObject getTradeInfoWithGet(Context context, Bundle b,String VerifyUrl) {

        try {
        	mTradeid = b.getString("tradeid");
			saveData(mApplicationContext,VerifyUrl,BundletoJson(b));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        String url = generateHttpGetURL(context, b,VerifyUrl);
        
        NPGBLog.i("URL " + url);
        
        return httpPostStart(VerifyUrl, b);
    }

    /**
     * Runs on the UI thread. Status 1 removes the entry matching mTradeid and starts the next one.
     * Any other status only logs, leaving the entry queued. A missing Status, a JSON error or a
     * null reply restarts the first queued entry.
     */
    @Override
    protected void onPostExecute(JSONObject jObj) {
        super.onPostExecute(jObj);
        if(jObj!=null){
	        NPGBLog.d(TAG + " msg1:" + jObj.toString());
			try{
				int code = jObj.getInt("Status");
				
				if(code!=1){//fail
					NPGBLog.d(TAG + " VerifyReceiptError: " + code);			
		    	}
				else{//success
					
					 NPGBLog.d(TAG + " VerifyReceipt success");
				     JSONArray Jary = readData(mApplicationContext);
				     
				     JSONArray newsaveary = new JSONArray();
				     int num = CompareTradeidgetID(mTradeid,Jary);
				     // If nothing matches, newsaveary stays empty and the else branch below clears
				     // the stored queue.
				     if(num!=-1){
				    	 for(int cn = 0;cn<Jary.length();cn++){
				    		 if(num!=cn)
				    			 newsaveary.put(Jary.get(cn));
				    	 }
				    	
				     }
				     
				     if(newsaveary.length()!=0){					    	
				    	 saveData(newsaveary);
						 JSONObject savearyjobj;
		
						 savearyjobj = (JSONObject) newsaveary.get(0);
						 
						 String verurl = (String)savearyjobj.get("niceplayverifyurl");
						
					     JSONObject jsonobj = (JSONObject)savearyjobj.get("jobj");	
					     
					     Bundle b1 = jSONtoBundle(jsonobj);						     
					    AldaTiaGBillingInBackGroundV3 npgib = new AldaTiaGBillingInBackGroundV3();
					    npgib.setContext(mApplicationContext, verurl);
						npgib.execute(b1);
					    
				     }else{
				    	// Writes an empty string rather than removing the key; readData then
				    	// returns null for it.
				    	settings = mApplicationContext.getSharedPreferences("GoogleBilling", Context.MODE_PRIVATE);
				       	settings.edit().putString("niceplaykeyjson", "").commit();				
				     }				     
				}
			}catch (JSONException e)
			{
								
				// Reached when Status is missing or a queued entry is malformed.
				JSONArray Jary = readData(mApplicationContext);
								
				if(Jary!=null){
					JSONObject savearyjobj;
					try {
						savearyjobj = (JSONObject) Jary.get(0);
						String verurl = (String)savearyjobj.get("niceplayverifyurl");
			    		JSONObject jsonobj = (JSONObject)savearyjobj.get("jobj");
			    		Bundle b1 = jSONtoBundle(jsonobj);
			    		
			    		AldaTiaGBillingInBackGroundV3 npgib = new AldaTiaGBillingInBackGroundV3();
			    		npgib.setContext(mApplicationContext, verurl);
			    		npgib.execute(b1);			
					
					} catch (JSONException e1) {
					}   		
				}			
			}
        }
        else{
			// Null reply from httpPostStart.
			JSONArray Jary = readData(mApplicationContext);
			
			if(Jary!=null){
				JSONObject savearyjobj;
				try {
					savearyjobj = (JSONObject) Jary.get(0);
					String verurl = (String)savearyjobj.get("niceplayverifyurl");
		    		JSONObject jsonobj = (JSONObject)savearyjobj.get("jobj");
		    		Bundle b1 = jSONtoBundle(jsonobj);
		    		
		    		AldaTiaGBillingInBackGroundV3 npgib = new AldaTiaGBillingInBackGroundV3();
		    		npgib.setContext(mApplicationContext, verurl);
		    		npgib.execute(b1);			
				
				} catch (JSONException e) {
				}   		
			}				
         }
    }

}
