package com.aldatia.niceplaygb;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form fields over HttpURLConnection; a network error is thrown to the caller.
 */
public class NPConnectJavaHttp {

	/**
	 * Returns {HTTP status code, body}; the body of an error status is read from the error stream.
	 */
	public static String[] httpPost(String url, Map<String, String> params) throws Exception {
		// Pairs are joined with '&' in the map's iteration order, and a null value is sent as
		// empty, so {a=1, b=null} gives "a=1&b=".
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Any status of 400 or more is read from the error stream. That stream can be null,
			// and then the body comes back as "".
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] chunk = new byte[4096];
				for (int n; (n = in.read(chunk)) != -1;)
					buf.write(chunk, 0, n);
				in.close();
			}
			// The status comes back as a decimal string, for example "404".
			return new String[] { String.valueOf(code), buf.toString("UTF-8") };
		} finally {
			// This runs even when writing or reading throws; the exception still reaches the
			// caller.
			conn.disconnect();
		}
	}
}
