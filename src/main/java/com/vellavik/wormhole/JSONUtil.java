/*
 * Reads typed values from a JSONObject without throwing: a missing key or a value of the wrong
 * type prints a stack trace and gives null, or the caller's default for ints.
 */
package com.vellavik.wormhole;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	public static String getStringValue(JSONObject json, String key) {
		String value = null;
		try {
			value = json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * org.json converts numeric strings here, so "5" gives 5, while "abc" gives defaultvalue.
	 */
	public static int getIntValue(JSONObject json, String key, int defaultvalue) {
		int value = defaultvalue;
		try {
			value = json.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	public static JSONObject getJSONValue(JSONObject json, String key) {
		JSONObject value = null;
		try {
			value = json.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		JSONArray value = null;
		try {
			value = json.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}
}
