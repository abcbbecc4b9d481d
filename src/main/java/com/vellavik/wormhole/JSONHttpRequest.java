/*
 * Runs a queue of HTTP requests on background threads and hands each parsed JSON reply to a
 * listener. request() appends a stub to a shared Vector, and each worker thread started by a
 * constructor polls that queue every 100 ms and takes the head. A worker sends a GET when the stub
 * has no params, or a UTF-8 form POST otherwise, then parses a 200 body into the stub's JSONObject
 * or JSONArray. Listener callbacks run on the worker thread while it holds the stub's lock, which
 * cancel() also takes before clearing the listener. Once cancel() returns, no done or error
 * callback fires for that stub.
 */
package com.vellavik.wormhole;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Vector;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest implements Runnable {
	/**
	 * FIFO queue of pending stubs; every read or write except close() locks the Vector itself.
	 */
	private Vector<JSONHttpRequestStub>	mRequestList = new Vector<JSONHttpRequestStub>();
	/**
	 * Volatile so that workers see close() at their next loop check.
	 */
	private volatile boolean 			mRunning = false;
	private DefaultHttpClient 			mDefaultHttpClient = new DefaultHttpClient();
	private Context 					mContext = null;

	/**
	 * Starts exactly one worker, using the client's default connection manager.
	 */
	public JSONHttpRequest(Context ctx) {
		this.mContext = ctx;
		this.mRunning = true;
		new Thread(this).start();
	}

	/**
	 * Starts count workers that share one queue and one HTTP client; count of zero or less starts
	 * none, so queued requests never run. The client pools its connections, so workers run
	 * requests at the same time.
	 */
	public JSONHttpRequest(Context ctx, int count) {
		this.mContext = ctx;
		this.mRunning = true;
		// Reuses the params and scheme registry of the client built by the field initializer.
		this.mDefaultHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(mDefaultHttpClient.getParams(),
				mDefaultHttpClient.getConnectionManager().getSchemeRegistry()), mDefaultHttpClient.getParams());
		for (int i=0; i<count; ++i)
			new Thread(this).start();
	}

	/**
	 * The returned stub is the handle for cancel(); a null params list selects GET, while any
	 * list, even an empty one, selects POST.
	 */
	public JSONHttpRequestStub request(String url, java.util.List<NameValuePair> params, JSONHttpRequestListener listener, Object userdata) {
		JSONHttpRequestStub request = new JSONHttpRequestStub();
		request.mListener = listener;
		request.mURL = url;
		request.mUserData = userdata;
		request.mParams = params;

		synchronized(mRequestList) {
			mRequestList.add(request);
		}

		return request;
	}

	/**
	 * If a worker has already taken the stub, its HTTP call still runs, but clearing the listener
	 * under the lock suppresses the done or error callback.
	 */
	public void cancel(JSONHttpRequestStub request) {
		synchronized(mRequestList) {
			mRequestList.removeElement(request);
		}
		synchronized(request) {
			if (request.mListener != null)
				request.mListener.OnJSONRequestCancel(request);
			request.mListener = null;
		}
	}
	
	/**
	 * Workers stop at their next loop check, after finishing any request they hold.
	 */
	public void close() {
		mRunning = false;
		mRequestList.clear();
	}

	public void run() {
		while (mRunning) {
			JSONHttpRequestStub request = null;
			synchronized(mRequestList) {
				// Taking the head under the lock keeps two workers from taking the same stub.
				if (!mRequestList.isEmpty()) {
					request = mRequestList.firstElement();
					mRequestList.remove(0);
				}
			}

			if (request == null) {
				try {
					// With an empty queue, a new request waits up to 100 ms before a worker takes
					// it.
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					HttpUriRequest httprequest;
					String url = request.mURL;
					if (request.mParams == null) {
						httprequest = new HttpGet(url);
					} else {
						httprequest = new HttpPost(url);
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(request.mParams, HTTP.UTF_8);
						((HttpPost)httprequest).setEntity(entity);
					}

					// Sends the POST body at once instead of waiting for a 100 Continue reply.
					httprequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
					httprequest.addHeader("Cache-Control", "no-cache");
					httprequest.addHeader("Pragma", "no-cache");
					
					HttpHost httphost = getProxy();
					if (httphost != null) {
						// Set on this request alone, so later requests over Wi-Fi go direct.
						httprequest.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httphost);
						httprequest.addHeader("Accept", "*/*");
					}
					HttpResponse httpResponse = mDefaultHttpClient.execute(httprequest);
					// Only 200 counts as success; a 204, for example, takes the error path with
					// code 204.
					if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
						String jsoncode = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
						// A body that is a bare string or number sets neither JSON field, but the
						// done callback still fires; an empty body throws and is reported as -1.
						Object object = new JSONTokener(jsoncode).nextValue();
						if (object.getClass().equals(JSONObject.class)) {
							request.mJSONObject = (JSONObject)object;
						} else if (object.getClass().equals(JSONArray.class)) {
							request.mJSONArray = (JSONArray)object;
						}

						synchronized(request) {
							if (request.mListener != null) {
								request.mListener.OnJSONRequestDone(request);
							}
						}
					} else {
						// Reading the body gives the connection back for the next request.
						if (httpResponse.getEntity() != null)
							httpResponse.getEntity().consumeContent();
						synchronized(request) {
							if (request.mListener != null) {
								request.mListener.OnJSONRequestError(request, httpResponse.getStatusLine().getStatusCode());
							}
						}
					}
				}  catch (Exception e) {
					// A -1 code covers network, encoding and JSON parse failures.
					synchronized(request) {
						if (request.mListener != null) {
							request.mListener.OnJSONRequestError(request, -1);
						}
					}
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null whenever Wi-Fi is enabled and reports connection info; otherwise it uses the
	 * system default proxy, if its port is positive.
	 */
	private HttpHost getProxy() {
		HttpHost httphost = null;
		WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// No proxy while connected over Wi-Fi
		if (wm != null && wm.isWifiEnabled()) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				return httphost;
			}
		}
		
		int port = android.net.Proxy.getDefaultPort();
		if (port > 0) {
			String host = android.net.Proxy.getDefaultHost();
			httphost = new HttpHost(host, port);
		}
		
		return httphost;
	}
}
