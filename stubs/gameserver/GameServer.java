// Replacement for the game's server behind orderUrl and the receipt verify URL, on 127.0.0.1:
// /order creates an order, /verify checks a receipt's sign. The start example and the tests run it.
package gameserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class GameServer {
	static final String TAG = "GameServer";
	private final HttpServer server;
	private final AtomicLong orders = new AtomicLong();

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/order", this::order);
		server.createContext("/verify", this::verify);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void order(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		if (empty(form.get("uid")) || empty(form.get("itemid")) || empty(form.get("price"))) {
			reply(ex, 400, "{\"error\":\"uid, itemid and price are required\"}");
		} else {
			reply(ex, 200, "{\"payId\":\"" + System.currentTimeMillis() + "-" + orders.incrementAndGet() + "\"}");
		}
	}

	private void verify(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		boolean signed = md5(form.get("tradeid") + form.get("ts") + "buy").equals(form.get("sign"));
		reply(ex, 200, "{\"Status\":" + (signed ? 1 : 0) + "}");
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		Log.i(TAG, ex.getRequestURI().getPath() + " " + form);
		return form;
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		Log.i(TAG, ex.getRequestURI().getPath() + " -> " + code + " " + json);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
