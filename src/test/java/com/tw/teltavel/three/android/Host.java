package com.tw.teltavel.three.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vellavik.wormhole.PlatformContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays Android's and Unity's part for the tests and the start example. */
public class Host {
	public static final int PORT = 18765;

	/** Launches MainActivity, then Init(), Unity's setGameObject and initContext(). */
	public static ActivityController<MainActivity> launch() throws Exception {
		Field instance = PlatformContext.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		KZPlatformContext.Init();
		Method setGameObject = PlatformContext.class.getDeclaredMethod("setGameObject", String.class);
		setGameObject.setAccessible(true);
		setGameObject.invoke(PlatformContext.getInstance(), "Platform");
		PlatformContext.getInstance().initContext();
		return main;
	}

	public static KZPlatformContext context() {
		return (KZPlatformContext) PlatformContext.getInstance();
	}

	/** The last message Unity received for method, or null. */
	public static String unity(String method) {
		String last = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			String[] parts = item.msg.split(" ", 3);
			if (parts[1].equals(method))
				last = parts[2];
		}
		return last;
	}

	/** The messages logged under tag. */
	public static String logs(String tag) {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			all.append(item.msg).append('\n');
		return all.toString();
	}

	/** Runs the main looper until cond holds, for at most five seconds. */
	public static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i == 250)
				fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
