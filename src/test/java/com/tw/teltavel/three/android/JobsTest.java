package com.tw.teltavel.three.android;

import static org.junit.Assert.*;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	@Test
	public void appStartActivatesEventsAndSdk() throws Exception {
		ActivityController<MainActivity> main = Host.launch();
		assertSame(main.get(), UnityPlayer.currentActivity);
		assertTrue(Host.logs("AppEventsLogger").contains("activateApp com.tw.teltavel.three.android"));
		assertTrue(Host.logs("NPPlayGameSDK").contains("com.tw.teltavel.three.android.MainActivity"));
		assertEquals("{\"Status\":0,\"Result\":\"\"}", Host.unity("InitContextCallback"));
		Host.context().log("hello");
	}
}
