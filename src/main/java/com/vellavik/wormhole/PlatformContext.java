/*
 * Bridges a Unity game to an Android channel implementation: subclasses supply login, payment and
 * sharing, while this base reads channel settings from channel.json, gathers device and package
 * details, and reports results to a Unity game object as JSON through UnitySendMessage.
 * Construction needs a live Unity activity and makes the new instance the shared one; initContext
 * then caches config URLs before the subclass initialises. A purchase runs purchase,
 * createPaymentTransaction, requestOrder, an HTTP order request, then a listener that stores the
 * returned order id, tells Unity and calls requestPay. Pending transactions sit in two tables
 * keyed by order id, and the confirm table can be saved and reloaded.
 */
package com.vellavik.wormhole;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlatformContext {

    /**
     * Set by every constructor, so getInstance returns the most recently constructed context, or
     * null before any exists.
     */
    protected static PlatformContext m_instance = null;
    

    
    private Activity m_activity;
    private Context m_ctx;
    
    /**
     * Tag under which log() writes debug output.
     */
    protected String m_tag;
    /**
     * Name of the Unity game object that receives messages; while it is null, the invoke overloads
     * that check it send nothing.
     */
    protected String m_target;
    
	public static PlatformContext getInstance() {
        return m_instance;
    }

    protected void setGameObject(String go) {
    	m_target = go;
    }
    
    /**
     * Takes its activity from UnityPlayer.currentActivity, so it must run once Unity has an
     * activity. A failed package lookup falls back to version "0" rather than failing
     * construction, and both the config and the HTTP helper are set up before the constructor
     * returns.
     */
    protected PlatformContext(String target, String tag) {
    	m_instance = this;
        
        m_activity = UnityPlayer.currentActivity;
        m_ctx = m_activity.getApplicationContext();
        // The factory is created once per instance and its UUID string becomes m_imei, which is
        // sent as the imei field of order requests.
        if (m_DeviceUuidFactory == null) {
        	m_DeviceUuidFactory = new DeviceUuidFactory(m_ctx);
        }
        m_imei = m_DeviceUuidFactory.getDeviceUuid().toString();
        
        if (m_imei == null) {
        	m_imei = getMacAddress();
        }
        // m_pkgid is the Java package of the activity class, which can differ from the application
        // package name stored in m_packageName.
        m_pkgid = m_activity.getClass().getPackage().getName();
        m_packageName = m_activity.getPackageName();
        try {
			m_version = m_activity.getPackageManager().getPackageInfo(m_packageName, 0).versionName;
		} catch (Exception e1) {
			m_version = "0";
		} 
    	m_config = loadConfig();
    	
        initHttpRequest();
    }
    
    /**
     * Same setup as the other constructor, and also clears mRequestScheduleTimer.
     */
    protected PlatformContext(String tag) {
        m_instance = this;
        mRequestScheduleTimer = null;
        
        m_activity = UnityPlayer.currentActivity;
        m_ctx = m_activity.getApplicationContext();
        
        if (m_DeviceUuidFactory == null) {
        	m_DeviceUuidFactory = new DeviceUuidFactory(m_ctx);
        }
        m_imei = m_DeviceUuidFactory.getDeviceUuid().toString();
        if (m_imei == null) {
        	m_imei = getMacAddress();
        }
        m_pkgid = m_activity.getClass().getPackage().getName();
        m_packageName = m_activity.getPackageName();
        try {
			m_version = m_activity.getPackageManager().getPackageInfo(m_packageName, 0).versionName;
		} catch (Exception e1) {
			m_version = "0";
		} 
        m_config = loadConfig();
        
        initHttpRequest();
    }

    /**
     * Returns m_config when already loaded, otherwise parses assets/channel.json. Any read or
     * parse failure is printed and an empty object returned, so callers never get null and the
     * config getters fall back to their defaults.
     */
    protected JSONObject loadConfig() {
    	JSONObject configJson = null;
    	if (m_config != null) {
    		configJson = m_config;
    	} else {
    		String filename="channel.json";
    	    String str = null;
    	    try {
    	       InputStream in = m_activity.getResources().getAssets().open(filename);
    	       // The buffer is sized from available() and filled by one read, then decoded as
    	       // UTF-8.
    	       int length = in.available();
    	       byte[] buffer = new byte[length];
    	       in.read(buffer);
    	       in.close();
    	       str = EncodingUtils.getString(buffer, "UTF-8");
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	    }

    	    if (str != null) {
    	    	try {
    	        	configJson = new JSONObject(str);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    	    }
    	    
    	    if (configJson == null) {
    	    	configJson = new JSONObject();
    	    }
    	}
    	return configJson;
    }
    
    /**
     * Copies orderUrl, devilerUrl and channel from the config into fields before the subclass hook
     * runs with the whole config; a SetOrderUrl or setDevilerUrl call made earlier is overwritten
     * here, so such overrides must come after initContext.
     */
    public boolean initContext() {
    	log("initContext");
    	m_orderUrl = getOrderUrl();
    	m_devilerUrl = getDevilerUrl();
    	m_channelSid = getChannelSid();
    	return initContext(m_config);
    }
    
    public void setUserInfo(String id, String userName, String userInfo) {
    	m_userId = id;
    	m_nickname = userName;
    	m_channelUserInfo = userInfo;
    }
    
    public void setServerInfo(String id, String name) {
    	m_serverId = id;
    	m_serverName = name;
    }
    
    /**
     * Null or malformed JSON is ignored, with the parse error only printed; valid JSON goes to
     * setGameData, which does nothing unless a subclass overrides it.
     */
    public void setGameInfo(String info){
    	if (info !=null) {
    		try {
    			JSONObject infoObj = new JSONObject(info);
    			setGameData(infoObj);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public void setGameData(JSONObject data) {
	}
    
    public Activity getActivity() {
        return m_activity;
    }
    
    public Context getContext() {
        return m_ctx;
    }

    /**
     * Returns null when the key is missing, after printing the exception.
     */
    public static String getStringValue(JSONObject obj, String name) {
    	String value = null;
    	try {
			value = obj.getString(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return value;
    }
    
    
    public abstract boolean isLogin();
    
    public boolean isGuest() {
    	return false;
    }
    
    public String getAccount() {
		return "";
    }
    
    public String getExtraInfo() {
		return "";
    }
    
    public abstract void login(int anonymousLogin);
    
    public void registerGuestAccount() {
    	
    }
    
    public abstract void logout();
    
    public abstract boolean destroyContext();
    
    
    protected String m_orderUrl;
    /**
     * Returns "" when the key or the config is missing. Defaults differ by getter: "" for the
     * URLs, null for channel and name, -1 for id.
     */
    public String getOrderUrl() {
    	if (m_config != null) {
        	try {
    			return m_config.getString("orderUrl");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }
    	return "";
    }
    
    protected String m_devilerUrl;
    public void setDevilerUrl(String url) {
    	m_devilerUrl = url;
    }
    
    public String getDevilerUrl() {
    	if (m_config != null) {
        	try {
    			return m_config.getString("devilerUrl");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }
    	return "";
    }
    
    /**
     * Replaces the cached order URL that requestOrder posts to.
     */
    public void SetOrderUrl(String url) {
        System.out.println("orderUrl = " + url);
        m_orderUrl = url;
    }
    /**
     * Only prints the id; nothing is stored.
     */
    public void Set185ServerId(String serverId){
        System.out.println("serverId185 = " + serverId);
    }
    
    protected String m_channelSid;
    public String getChannelSid() {
       if (m_config != null) {
    	try {
			return m_config.getString("channel");
		} catch (JSONException e) {
			e.printStackTrace();
		}
       }
       return null;
    }
    
    /**
     * Returns "" when the config lacks BannerURL, and null only when m_config is null or the value
     * can't be read.
     */
    public String getBannerURL(){
    	if (m_config!=null) {
    		try {
				if (m_config.has("BannerURL")) {
					 return m_config.getString("BannerURL");
				}else {
					return "";
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return null;
    }
    
    public String GetIpAndPortURL(){
    	if (m_config != null) {
        	try {
    			return m_config.getString("ipandporturl");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }
    	return "";
    }
    
    /**
     * Returns -1 when the id is absent or can't be read as an int.
     */
    public int getChannelId() {
        if (m_config != null) {
        	try {
    			return m_config.getInt("id");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }
    	return -1;
    }
    
    public String getChannelName() {
        if (m_config != null) {
        	try {
    			return m_config.getString("name");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }
    	return null;
    }
    
    public String getOsName() {
    	return "ANDK";
    }
    
    public String getOsVersion() {
    	return Build.VERSION.SDK;
    }
    
    /**
     * Forwards info unchanged to the named Unity method.
     */
    public void invoke(final String method, final String info) {
    	if (m_target != null) {
    		UnityPlayer.UnitySendMessage(m_target, method, info);
    	}
    }
    
    /**
     * Builds {"Status": code} plus "Result" when result is non-null; for example LOGIN_FAIL with
     * "timeout" sends {"Status":2,"Result":"timeout"}.
     */
    public void invoke(final String method, final PlatformStatus status, final String result) {
    	if (m_target != null) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("Status", status.getCode());
                if (result != null) {
                	jobj.put("Result", result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    		UnityPlayer.UnitySendMessage(m_target, method, jobj.toString());
    	}
    }

    public void invoke(final String method, JSONObject jobj) { 
    	UnityPlayer.UnitySendMessage(m_target, method, jobj.toString());
    }

    public boolean isNetworkConnected() {
        return isNetworkConnected(m_ctx);
    }

    /**
     * True only when a context is given, an active network exists and it reports itself available;
     * false in every other case.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) 
                return mNetworkInfo.isAvailable();
        }
        return false;
    }

    public boolean isWifiConnected() {
        return isWifiConnected(m_ctx);
    }

    /**
     * Checks the Wi-Fi network specifically, whether or not it is the active one.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) 
                return mWiFiNetworkInfo.isAvailable();
        }
        return false;
    }

    public boolean isMobileConnected() {
        return isMobileConnected(m_ctx);
    }

    /**
     * Same check for the mobile network; status stays false when the context or the network info
     * is missing.
     */
    public static boolean isMobileConnected(Context context) {
        boolean status = false;
        
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                status = mMobileNetworkInfo.isAvailable();
            }
        }
        return status;
    }

    /**
     * Asks the factory on each call rather than returning the cached m_imei.
     */
    public String getDeviceId() {
    	return m_DeviceUuidFactory.getDeviceUuid().toString();
    }
    
    /**
     * Returns null when the Wi-Fi service is missing or any exception is thrown.
     */
    public String getMacAddress() {
    	try {
	    	final WifiManager wm = (WifiManager) m_ctx.getSystemService(Context.WIFI_SERVICE);
	        if (wm != null) {
	        	return wm.getConnectionInfo().getMacAddress();
	        }
    	} catch (Exception e) {
    		
    	}
    	return null;
    }
    
    public void showToolbar() {
    	
    }
    public void hideToolbar() {
    	
    }    
    /**
     * Each callback below names a fixed Unity method and forwards status and description through
     * the status overload of invoke.
     */
    protected void loginCallback(PlatformStatus ps, String desc) {
    	invoke("LoginCallback", ps, desc);
    }
    protected void logoutCallback(PlatformStatus ps, String desc) {
    	invoke("LogoutCallback", ps, desc);
    }
    
    protected void initCallback(PlatformStatus ps, String desc) {
    	invoke("InitContextCallback", ps, desc);
    }
    
    protected void exitCallback(PlatformStatus ps, String desc) {
    	invoke("DestroyContextCallback", ps, desc);
    }
    
    protected void switchAccountCallback(PlatformStatus ps, String desc) {
    	invoke("SwitchAccountCallback", ps, desc);
    }

    protected void registerGuestAccountCallback(PlatformStatus ps, String desc) {
    	invoke("RegisterGuestAccountCallback", ps, desc);
    }
    
    public abstract void switchAccount();

    public int getPurchaseType() {
    	return 0;
    }
    
    public String getSdk() {
    	return "";
    }
    
    public void log(String msg) {
    	Log.d(m_tag, msg);
    }
    
    /**
     * Entry point for a buy: logs every argument, lets the subclass build the transaction, then
     * starts the order request; results arrive later through RequestOrderCallback or
     * BuyProductCallback.
     */
    public void purchase(String name, String productId, String price, String desc, String gameInfo, int count, boolean sync) {
    	log("purchase name:" + name + " productId:" + productId + " price:" + price + " desc:" + desc + " gameInfo:" + gameInfo
    			+ " count:" + count + " sync:" + sync);
    	PaymentTransaction payment = createPaymentTransaction(name, productId, price, desc, gameInfo, count, sync);
    	requestOrder(payment);
    }
    
    /**
     * Helper for createPaymentTransaction implementations to copy the purchase arguments onto a
     * transaction.
     */
    protected void setPaymentTransaction(PaymentTransaction payment, String name, String productId, String price, String desc, String gameInfo, int count, boolean sync) {
    	payment.m_name = name;
    	payment.m_productId = productId;
    	payment.m_price = price;
    	payment.m_desc = desc;
    	payment.m_gameInfo = gameInfo;
    	payment.m_count = count;
    	payment.m_sync = sync;
    }
    
    protected abstract PaymentTransaction createPaymentTransaction(String name, String productId, String price, String desc, String gameInfo, int count, boolean sync);
    
    protected DeviceUuidFactory m_DeviceUuidFactory;
    protected String m_imei;
    
    protected String m_pkgid;
    protected String m_packageName;
    protected String m_version;
    
    protected JSONHttpRequest mJSONHttpRequest;
    protected String m_channelUserInfo;
    protected String m_userId;
    protected String m_nickname;
    protected String m_serverId;
    protected String m_serverName;
    protected JSONObject m_config;
    
    /**
     * Creates the HTTP helper once; returns false and leaves it null if construction throws, and
     * true otherwise, including when it already exists.
     */
    public boolean initHttpRequest() {
        if (mJSONHttpRequest == null) {
        	try {
            	mJSONHttpRequest = new JSONHttpRequest(m_activity);
            } catch(Exception e) {
            	e.printStackTrace();
            	log(e.getMessage());
            	return false;
            }
        }
        return true;
    }

    /**
     * Both tables are keyed by order id and locked on themselves when changed; only
     * m_requestConfirmPayments is written and read by save and load.
     */
    private Hashtable<String, PaymentTransaction > m_requestPayPayments = new Hashtable<String, PaymentTransaction>();
    protected Hashtable<String, PaymentTransaction > m_requestConfirmPayments = new Hashtable<String, PaymentTransaction>();
    
    // Handle Payment state change
    
    public void queryPaymentTransactionState() {
    	
    }
    
    /**
     * Hashtable rejects null keys, so payment.m_orderId must already be set; the order listener
     * sets it from payId before calling this.
     */
    void addPayPaymentTransaction(PaymentTransaction payment) {
    	synchronized (m_requestPayPayments) {
    		m_requestPayPayments.put(payment.m_orderId, payment);
    	}
    }
    
    public void removePayPaymentTransaction(PaymentTransaction payment) {
    	synchronized (m_requestPayPayments) {
    		m_requestPayPayments.remove(payment.m_orderId);
    	}
    }
    
    /**
     * Returns the removed transaction, or null when the order id is unknown.
     */
    PaymentTransaction removePayPaymentTransaction(String orderId) {
    	synchronized (m_requestPayPayments) {
    		return m_requestPayPayments.remove(orderId);
    	}
    }
    
    public void addConfirmPaymentTransaction(PaymentTransaction payment) {
    	synchronized (m_requestConfirmPayments) {
    		m_requestConfirmPayments.put(payment.m_orderId, payment);
    	}
    }
    
    public void removeConfirmPaymentTransaction(PaymentTransaction payment) {
    	synchronized (m_requestConfirmPayments) {
    		m_requestConfirmPayments.remove(payment.m_orderId);
    	}
    }
    
    /**
     * Returns the removed transaction, or null when the order id is unknown.
     */
    PaymentTransaction removeConfirmPaymentTransaction(String orderId) {
    	synchronized (m_requestConfirmPayments) {
    		return m_requestConfirmPayments.remove(orderId);
    	}
    }

    void savePaymentTransactions() {
    	
    }

    void loadPaymentTransactions() {
    	
    }
    
    protected Timer mRequestScheduleTimer;
    /**
     * Reports a finished payment to BuyProductCallback, adding Message only for non-success
     * statuses; for example PAY_CANCAL for order "A1" sends
     * {"Status":4,"Order":"A1","Message":msg}.
     */
    protected void completePay(PlatformStatus status, String orderId, String msg) {
    	JSONObject jobj = new JSONObject();
        try {
            jobj.put("Status", status.getCode());
            jobj.put("Order", orderId);
            if (status != PlatformStatus.SUCCESS) {
            	jobj.put("Message", msg);
            }
            invoke("BuyProductCallback", jobj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	
    }

    /**
     * Receives the order server's reply; the PaymentTransaction travels as the request's user
     * data.
     */
    private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
        @Override
        public void OnJSONRequestDone(JSONHttpRequestStub request) {
        	log("JSONHttpRequestListener OnJSONRequestDone");
        	// A null request reports PAY_FAIL with Code -2 to BuyProductCallback.
        	if (request == null) {
                JSONObject jobj = new JSONObject();
               
                try {
                    jobj.put("Status", PlatformStatus.PAY_FAIL.getCode());
                	jobj.put("Code", -2);
                    invoke("BuyProductCallback", jobj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        	} else {
        		PaymentTransaction payment = (PaymentTransaction)request.mUserData;
        		// A reply without a JSON object produces no callback, and a missing payId throws
        		// before Unity is told, so nothing is sent then either.
        		if (request.mJSONObject != null) {
                    try {
                    	// Steps run in order: store id and state, send RequestOrderCallback as
                    	// {"Status":0,"Order":{"id":...}}, register the transaction under that id,
                    	// then hand it to requestPay so later lookups by order id can find it.
                    	payment.m_orderId = request.mJSONObject.getString("payId");
            			payment.m_state = PaymentTransaction.STATE_PAY;
            			
                        JSONObject jobj = new JSONObject();
                        jobj.put("Status", PlatformStatus.SUCCESS.getCode());
                        JSONObject order = new JSONObject();
                        order.put("id", payment.m_orderId);
                        jobj.put("Order", order);
                        invoke("RequestOrderCallback", jobj.toString());
                        addPayPaymentTransaction(payment);
                        requestPay(payment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }				
        		}
        	}
        }

        @Override
        public void OnJSONRequestError(JSONHttpRequestStub request , int code) {
        	log("JSONHttpRequestListener OnJSONRequestError code = " + code);
            JSONObject jobj = new JSONObject();
           
            try {
                jobj.put("Status", PlatformStatus.PAY_FAIL.getCode());
            	jobj.put("Code", code);
                invoke("BuyProductCallback", jobj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void OnJSONRequestCancel(JSONHttpRequestStub request) {
        	log("JSONHttpRequestListener OnJSONRequestCancel");
        }
    };

    /**
     * Builds a callback URL from m_devilerUrl with user, product, channel, price, server and sdk
     * values, then posts it together with device and purchase fields to the order URL; the reply
     * goes to mRequestOrderListener with the payment attached.
     */
    protected void requestOrder(PaymentTransaction payment) {
        StringBuilder url = new StringBuilder();
        url.append(m_devilerUrl);
        
        url.append("?uid=");
        url.append(m_userId);
        url.append("&productId=");
        url.append(payment.m_productId);
        url.append("&c=");
        url.append(1);
        url.append("&channelId=");
        url.append(m_channelSid);
        url.append("&price=");
        url.append(payment.m_price);
        url.append("&serverId=");
        url.append(m_serverId);
        url.append("&sdk=");
        url.append(getSdk());
        
        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>(); 
        paramPairs.add(new BasicNameValuePair("model", "1"));
        paramPairs.add(new BasicNameValuePair("uid", m_userId));
        paramPairs.add(new BasicNameValuePair("itemid", payment.m_productId));
        
        // m_price must be an integer string, or parseInt throws NumberFormatException, and the
        // channel name must be non-null. For names ending in MSDK the price is multiplied by ten,
        // so "6" is sent as "60.0"; otherwise "6" is sent as "6.0".
        float price;
        if (getChannelName().endsWith("MSDK")) {
        	price = Integer.parseInt(payment.m_price)*10;
        } else {
        	price = Integer.parseInt(payment.m_price);
        }
        	
        paramPairs.add(new BasicNameValuePair("price", String.valueOf(price)));
        paramPairs.add(new BasicNameValuePair("cburl", url.toString()));
        paramPairs.add(new BasicNameValuePair("channel", m_channelSid));
        paramPairs.add(new BasicNameValuePair("appid", getGameId()));
        paramPairs.add(new BasicNameValuePair("subid", getSession()));
        
        paramPairs.add(new BasicNameValuePair("pkgid", m_pkgid));
        paramPairs.add(new BasicNameValuePair("device_type", "ANDK"));
        paramPairs.add(new BasicNameValuePair("imei", m_imei));
        paramPairs.add(new BasicNameValuePair("gversion", m_version));
        paramPairs.add(new BasicNameValuePair("device_id", android.os.Build.MODEL));
        paramPairs.add(new BasicNameValuePair("osversion", Build.VERSION.SDK));
        paramPairs.add(new BasicNameValuePair("buy_amount", "1"));
        // Channels ending in MSDK send zone "1"; all others send m_serverId.
        if (getChannelName().endsWith("MSDK")) {
        	paramPairs.add(new BasicNameValuePair("zoneid", "1"));
        } else {
        	paramPairs.add(new BasicNameValuePair("zoneid", m_serverId));
        }
        
        
        paramPairs.add(new BasicNameValuePair("sdk", getSdk()));
        // Falls back to the config value when initContext has not filled m_orderUrl yet.
        if (m_orderUrl == null) {
        	m_orderUrl = getOrderUrl();
        }
        
        log("m_orderUrl = " + m_orderUrl);
        
        mJSONHttpRequest.request(m_orderUrl, paramPairs, mRequestOrderListener, payment);
    }

    // Function to Request PaymentTransaction from Channel
    protected abstract void requestPay(PaymentTransaction payment);

    protected abstract  String getGameId();
    
    protected abstract String getSession();
    
    protected abstract boolean initContext(JSONObject config);

	/**
	 * Reads the private file requestConfirmPayments: an int count, then per record four ints and a
	 * boolean followed by six UTF strings, in exactly the order save writes them. Records merge
	 * into the current table by order id; any exception, such as a missing file, stops reading
	 * silently and keeps the records already added.
	 */
	public void load() {
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(new File(getActivity().getFilesDir(), "requestConfirmPayments")));
			int n = dis.readInt();
			for (int i = 0; i < n; ++i) {
				PaymentTransaction payinfo = new PaymentTransaction();
				payinfo.m_count = dis.readInt();
				payinfo.m_state = dis.readInt();
				payinfo.m_status = dis.readInt();
				payinfo.m_sync = dis.readBoolean();
				payinfo.m_tryConfirmCount = dis.readInt();
				
				payinfo.m_desc = dis.readUTF();
				payinfo.m_gameInfo = dis.readUTF();
				payinfo.m_name = dis.readUTF();
				payinfo.m_orderId = dis.readUTF();
				payinfo.m_price = dis.readUTF();
				payinfo.m_productId = dis.readUTF();
				
				m_requestConfirmPayments.put(payinfo.m_orderId, payinfo);
			}
			
			dis.close();
		} catch(Exception e) {
			
		}
	}

	/**
	 * Writes the table size first, then each record's numbers and strings in the layout load
	 * expects. Any exception, including a null string passed to writeUTF, ends the save silently
	 * and can leave a partial file.
	 */
	public void save() {
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(getActivity().getFilesDir(), "requestConfirmPayments")));
			dos.writeInt(m_requestConfirmPayments.size());
			Enumeration<PaymentTransaction> enumeration = m_requestConfirmPayments.elements();
			if (enumeration != null) {
				while(enumeration.hasMoreElements()) {
					PaymentTransaction payinfo = enumeration.nextElement();
					dos.writeInt(payinfo.m_count);
					dos.writeInt(payinfo.m_state);
					dos.writeInt(payinfo.m_status);
					dos.writeBoolean(payinfo.m_sync);
					dos.writeInt(payinfo.m_tryConfirmCount);
					
					dos.writeUTF(payinfo.m_desc);
					dos.writeUTF(payinfo.m_gameInfo);
					dos.writeUTF(payinfo.m_name);
					dos.writeUTF(payinfo.m_orderId);
					dos.writeUTF(payinfo.m_price);
					dos.writeUTF(payinfo.m_productId);
				}
			}
			
			dos.flush();
			dos.close();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * mediaType "0" goes to ShareFaceBook and "1" to ShareTwitter; any other value is only logged.
	 */
	public void ShareGame(String mediaType, String title, String desc, String link, String imgUrl) {
		log("type:" + mediaType + " title:" + title + " desc:" + desc + 
				" link:" + link + " image:" +imgUrl);
		if ("0".equals(mediaType)) {
			ShareFaceBook(title, desc, link, imgUrl);
		}else if ("1".equals(mediaType)) {
			ShareTwitter(title, desc, link, imgUrl);
		}
	}
	
	protected abstract void ShareFaceBook(String title, String desc, String link, String imgUrl);
	
	protected abstract void ShareTwitter(String title, String desc, String link, String imgUrl);
}
