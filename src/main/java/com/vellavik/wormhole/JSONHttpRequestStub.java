/*
 * Per-request record: request() fills the URL, form params (null means GET), listener and user
 * data; on a 200 reply a worker sets at most one JSON field.
 */
package com.vellavik.wormhole;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHttpRequestStub {
	public String mURL = "";
	public java.util.List<NameValuePair> 	mParams = null;
	public Object							mUserData = null;
	public JSONHttpRequestListener			mListener = null;

	public JSONObject						mJSONObject = null;
	public JSONArray						mJSONArray = null;
}
