package com.tw.teltavel.three.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.vellavik.wormhole.PlatformContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Plays Android's and Unity's part for the tests and the start example. */
public class Host {
	public static final int PORT = 18765;
	public static final String VERIFY_URL = "http://127.0.0.1:" + PORT + "/verify";

	/** Launches MainActivity, then Init(), Unity's setGameObject and initContext(). */
	public static ActivityController<MainActivity> launch() throws Exception {
		// Clears PlatformContext's singleton so that each launch builds a new context.
		// PlatformContextTest relies on this.
		Field instance = PlatformContext.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		KZPlatformContext.Init();
		// setGameObject is reached by reflection, standing in for the call from Unity's script.
		Method setGameObject = PlatformContext.class.getDeclaredMethod("setGameObject", String.class);
		setGameObject.setAccessible(true);
		setGameObject.invoke(PlatformContext.getInstance(), "Platform");
		PlatformContext.getInstance().initContext();
		return main;
	}

	public static KZPlatformContext context() {
		return (KZPlatformContext) PlatformContext.getInstance();
	}

	/** login(0), then Android hands the SDK's return intent to MainActivity; returns that intent. */
	public static Intent login(ActivityController<MainActivity> main) {
		context().login(0);
		// Robolectric only records a started activity, so the SDK's return intent is handed to
		// MainActivity here by hand.
		Intent signedIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		main.newIntent(signedIn);
		return signedIn;
	}

	/** The panel that the latest dialog shows. */
	public static ViewGroup dialogPanel() {
		// The first child of the dialog's content frame.
		return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What Unity's scripts send once a role enters a server. */
	public static void enterGame() {
		KZPlatformContext ctx = context();
		ctx.InitLogger();
		ctx.setUserInfo("u1", "Nick", "info");
		ctx.setServerInfo("7", "Server 7");
		ctx.setGameInfo(role("enterServer"));
		idle();
	}

	public static String role(String key) {
		// roleLevel 35 and zoneId 5 are the values JobsTest expects back, as ServerID=5, Amount=35
		// and "Level: 35".
		return "{\"key\":\"" + key + "\",\"roleId\":\"r9\",\"roleName\":\"Hero\",\"roleLevel\":35,\"zoneId\":5,"
				+ "\"zoneName\":\"Zone 5\",\"balance\":0,\"vip\":1,\"partyName\":\"Party\"}";
	}

	/** Buys android.mod300 and returns the billing intent that MainActivity started. */
	public static Intent buy(ActivityController<MainActivity> main) throws InterruptedException {
		// Counts the events before buying, then waits for a new one, so the billing activity has
		// been started by the time it is read.
		int events = ShadowLog.getLogsForTag("AldaTiaEvent").size();
		context().purchase("Coins", "android.mod300", "300", "620 coins", "android.mod300", 1, false);
		await(() -> ShadowLog.getLogsForTag("AldaTiaEvent").size() > events); // EventGetStoreCoin, logged last
		return shadowOf(main.get()).getNextStartedActivityForResult().intent;
	}

	/** Android runs the billing activity and hands its result to MainActivity. */
	public static void pay(ActivityController<MainActivity> main, Intent billing) {
		AldaTiaGBillingV3 store = Robolectric.buildActivity(AldaTiaGBillingV3.class, billing).create().get();
		// Delivers the result code and intent that the billing activity set to
		// MainActivity.onActivityResult.
		shadowOf(main.get()).receiveResult(billing, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
	}

	/** The last message Unity received for method, or null. */
	public static String unity(String method) {
		String last = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Each Unity line is read as "<object> <method> <message>". The limit of 3 keeps
			// spaces inside the message, and a line with fewer parts throws.
			String[] parts = item.msg.split(" ", 3);
			if (parts[1].equals(method))
				last = parts[2];
		}
		return last;
	}

	/** The messages logged under tag (null for the platform context's own log). */
	public static String logs(String tag) {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (Objects.equals(tag, item.tag))
				all.append(item.msg).append('\n');
		return all.toString();
	}

	public static void idle() {
		// Runs everything posted to the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, for at most five seconds. */
	public static void await(BooleanSupplier cond) throws InterruptedException {
		// 250 rounds of 20 ms sleep come to five seconds, plus the time spent idling.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i == 250)
				fail("timed out");
			Thread.sleep(20);
			idle();
		}
	}
}
