/*
 * Checks the shared platform context against the launched app, and JSONHttpRequest against small
 * local HTTP servers. The context tests read what initContext loads, save and reload a
 * confirmation across a new instance, and change the channel name to see how an order post
 * changes. The request tests use a listener that records each callback as a string, then compare
 * that record, including whether a done callback ran off the test thread.
 */
package com.vellavik.wormhole;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;
import com.tw.teltavel.three.android.Host;
import com.tw.teltavel.three.android.KZPlatformContext;

import gameserver.GameServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformContextTest {
	/**
	 * The thread that builds the test object; each done event records whether its callback ran on
	 * a different one.
	 */
	private final Thread main = Thread.currentThread();

	@Test
	public void initReadsDeviceAndChannelConfigOnce() throws Exception {
		Host.launch();
		PlatformContext ctx = PlatformContext.getInstance();
		// initContext answers Unity with Status 0 and an empty Result, and the imei field holds
		// the id getDeviceId returns.
		assertEquals("{\"Status\":0,\"Result\":\"\"}", Host.unity("InitContextCallback"));
		assertEquals(ctx.getDeviceId(), ctx.m_imei);
		assertEquals("com.tw.teltavel.three.android", ctx.m_packageName);
		assertEquals("1.0", ctx.m_version);
		assertEquals("http://127.0.0.1:18765/order", ctx.m_orderUrl);
		assertEquals("http://127.0.0.1:18765/deliver", ctx.m_devilerUrl);
		assertEquals("aldatia", ctx.m_channelSid);
		assertEquals("54", ctx.getGameId());
		String read = Host.logs(null);
		for (String setting : new String[] { "cpId 1001", "m_channelID 3001", "debug true", "enableGameAccount true", "title Three" })
			assertTrue(setting, read.contains(setting));
		// A second Init keeps the instance already there.
		KZPlatformContext.Init();
		assertSame(ctx, PlatformContext.getInstance());
	}

	@Test
	public void confirmationsComeBackInANewContextAndQueriesAnswerFromConfig() throws Exception {
		Host.launch();
		PlatformContext first = PlatformContext.getInstance();
		PaymentTransaction payment = new PaymentTransaction();
		payment.m_orderId = "o-1";
		payment.m_productId = "android.mod300";
		payment.m_name = "Coins";
		payment.m_desc = "620 coins";
		payment.m_price = "300";
		payment.m_gameInfo = "android.mod300";
		payment.m_count = 2;
		payment.m_state = PaymentTransaction.STATE_CONFIRM;
		payment.m_tryConfirmCount = 1;
		first.addConfirmPaymentTransaction(payment);
		first.save();

		// Host.launch clears the singleton by reflection, so this launch builds a new context, and
		// the transaction must come back through save() and load().
		Host.launch();
		PlatformContext ctx = PlatformContext.getInstance();
		assertNotSame(first, ctx);
		ctx.load();
		PaymentTransaction back = ctx.removeConfirmPaymentTransaction("o-1");
		// Every field survives; state 2 is STATE_CONFIRM and the try count stays 1.
		assertEquals("android.mod300 Coins 620 coins 300 android.mod300 2 2 1",
				back.m_productId + " " + back.m_name + " " + back.m_desc + " " + back.m_price + " " + back.m_gameInfo
						+ " " + back.m_count + " " + back.m_state + " " + back.m_tryConfirmCount);

		assertEquals(3001, ctx.getChannelId());
		assertEquals("AldaTia", ctx.getChannelName());
		assertEquals("", ctx.getBannerURL());
		assertEquals("", ctx.GetIpAndPortURL());
		// The device id stays the same across the two contexts.
		assertEquals(first.getDeviceId(), ctx.getDeviceId());
		assertTrue(ctx.isNetworkConnected());
	}

	@Test
	public void msdkChannelScalesThePriceAndUsesZoneOne() throws Exception {
		GameServer server = new GameServer(Host.PORT);
		try {
			Host.launch();
			Host.enterGame();
			// With the config name AldaTiaMSDK, the same purchase posts zoneid 1 instead of the
			// server's 7 and price 3000.0 instead of 300.0.
			PlatformContext.getInstance().m_config.put("name", "AldaTiaMSDK");
			PlatformContext.getInstance().purchase("Coins", "android.mod300", "300", "620 coins", "android.mod300", 1, false);
			Host.await(() -> Host.unity("RequestOrderCallback") != null);
			// The trailing commas pin the whole value, so zoneid=10 or price=3000.05 would not
			// pass.
			assertTrue(Host.logs("GameServer").contains("zoneid=1,"));
			assertTrue(Host.logs("GameServer").contains("price=3000.0,"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void requestsRunOnTheWorkerAndCancelledOnesNeverReport() throws Exception {
		HttpServer array = serve("[1,2,3]");
		List<String> events = new CopyOnWriteArrayList<>();
		JSONHttpRequestListener listener = listener(events);
		JSONHttpRequest http = new JSONHttpRequest(RuntimeEnvironment.getApplication());
		http.request(url(array) + "/", null, listener, "a");
		// b is cancelled right after it is queued, so its only event is the cancel, while a
		// completes with the parsed array on a worker thread.
		http.cancel(http.request(url(array) + "/", null, listener, "b"));
		Host.await(() -> events.size() == 2);
		// The wait is longer than the server's 300 ms delay, so a late done or error for b would
		// still show up in the list.
		Thread.sleep(500);
		http.close();
		array.stop(0);
		assertEquals("[cancel b, done a [1,2,3] true]", events.toString());
	}

	@Test
	public void workersShareTheClientAndTheProxyStaysWithItsRequest() throws Exception {
		HttpServer array = serve("[1,2,3]");
		HttpServer proxy = serve("[\"proxy\"]");
		List<String> events = new CopyOnWriteArrayList<>();
		JSONHttpRequestListener listener = listener(events);
		JSONHttpRequest http = new JSONHttpRequest(RuntimeEnvironment.getApplication(), 2);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		try {
			http.request(url(array) + "/missing", null, listener, "a");
			http.request(url(array) + "/missing", null, listener, "b");
			Host.await(() -> events.size() == 2);
			http.request(url(array) + "/", null, listener, "c");
			Host.await(() -> events.size() == 3);
			// With the proxy properties set and Wi-Fi off, d is answered by the proxy server; once
			// Wi-Fi is back on, e reaches the array server directly although the properties are
			// still set.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
			wifi.setWifiEnabled(false);
			http.request(url(array) + "/", null, listener, "d");
			Host.await(() -> events.size() == 4);
			wifi.setWifiEnabled(true);
			http.request(url(array) + "/", null, listener, "e");
			Host.await(() -> events.size() == 5);
		} finally {
			// The proxy properties are JVM-wide, so they are cleared whatever happens.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			http.close();
			array.stop(0);
			proxy.stop(0);
		}
		// a and b run at once on the two workers, so their errors can come in either order; the
		// TreeSet sorts them.
		assertEquals("[error a 404, error b 404]", new TreeSet<>(events.subList(0, 2)).toString());
		assertEquals("[done c [1,2,3] true, done d [\"proxy\"] true, done e [1,2,3] true]", events.subList(2, 5).toString());
	}

	/** Answers body after 300 ms at its root, 404 elsewhere. */
	private static HttpServer serve(String body) throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				// The delay keeps a request open long enough for a cancel to land and for two
				// requests to overlap.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			byte[] bytes = body.getBytes();
			// The body is sent with the 404 too; only the path "/" gets 200.
			ex.sendResponseHeaders("/".equals(ex.getRequestURI().getPath()) ? 200 : 404, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private JSONHttpRequestListener listener(List<String> events) {
		return new JSONHttpRequestListener() {
			public void OnJSONRequestDone(JSONHttpRequestStub request) {
				// Each done event records the user data, the parsed array and whether the callback
				// ran on a thread other than main.
				events.add("done " + request.mUserData + " " + request.mJSONArray + " " + (Thread.currentThread() != main));
			}

			public void OnJSONRequestError(JSONHttpRequestStub request, int statuscode) {
				events.add("error " + request.mUserData + " " + statuscode);
			}

			public void OnJSONRequestCancel(JSONHttpRequestStub request) {
				events.add("cancel " + request.mUserData);
			}
		};
	}
}
