/*
 * Drives each job KZPlatformContext offers Unity through a launched MainActivity under
 * Robolectric, with a local GameServer on Host.PORT answering order and verify posts. Each test
 * checks what a job leaves behind: Unity messages and tagged logs read through Host, toasts,
 * dialogs, started intents, alarms and stored billing data. start() brings the server up before
 * launching, and stop() clears the static paid URL of the billing activity so it cannot carry into
 * the next test.
 */
package com.tw.teltavel.three.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.aldatia.niceplaygb.AldaTiaGBillingInBackGroundV3;
import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.milevo.perftest.perftestAPI;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private GameServer server;
	private ActivityController<MainActivity> main;
	private KZPlatformContext ctx;

	@Before
	public void start() throws Exception {
		server = new GameServer(Host.PORT);
		main = Host.launch();
		ctx = Host.context();
	}

	@After
	public void stop() {
		server.stop();
		AldaTiaGBillingV3.setPaid(null);
	}

	/**
	 * Launching alone must set Unity's current activity, activate the events logger for the
	 * package and initialise the SDK with the main activity's class and SSL on.
	 */
	@Test
	public void appStartActivatesEventsAndSdkAndSetsCurrentActivity() {
		assertSame(main.get(), UnityPlayer.currentActivity);
		assertTrue(Host.logs("AppEventsLogger").contains("activateApp com.tw.teltavel.three.android"));
		assertTrue(Host.logs("NPPlayGameSDK").contains("init YOUR_APP_ID com.tw.teltavel.three.android.MainActivity ssl=true"));
	}

	@Test
	public void loginHandsTheSdkTokenToUnity() throws Exception {
		// Host.login delivers the SDK's sign-in intent through onNewIntent, so Session and Account
		// must be that intent's token and uid; ExtraInfo is the channel sid.
		Intent signedIn = Host.login(main);
		JSONObject login = new JSONObject(Host.unity("LoginCallback"));
		assertEquals(0, login.getInt("Status"));
		assertEquals(signedIn.getStringExtra(NPPlayGameSDK.TOKEN), login.getString("Session"));
		assertEquals(signedIn.getStringExtra(NPPlayGameSDK.UID), login.getString("Account"));
		assertEquals("aldatia", login.getString("ExtraInfo"));
	}

	@Test
	public void gameDataLogsEventsStartsMenuAndRegistersPush() {
		Host.enterGame();
		ctx.setGameInfo(Host.role("createrole"));
		ctx.setGameInfo(Host.role("levelup"));
		ctx.ResumeLogger();
		String events = Host.logs("AldaTiaEvent");
		// ServerID is 5 from the role's zoneId, not the 7 given to setServerInfo; roleLevel 35
		// becomes the level event's Amount.
		assertTrue(events.startsWith("fb_mobile_activate_app\nEventGameStart Bundle[{ServerID=5}]\nEventRoleCreate"));
		assertTrue(events.contains("EventGetLevel Bundle[{Type=0, Amount=35}]\nEventGameResume"));
		assertNotNull(menu());
		assertTrue(Host.logs("AldaTiaGCM").startsWith("registered "));
	}

	@Test
	public void purchasePostsTheOrderAndStartsBilling() throws Exception {
		Host.enterGame();
		Intent billing = Host.buy(main);
		String order = new JSONObject(Host.unity("RequestOrderCallback")).getJSONObject("Order").getString("id");
		// Comparing the whole callback after reading its id proves it holds nothing but the status
		// and the order id.
		assertEquals("{\"Status\":0,\"Order\":{\"id\":\"" + order + "\"}}", Host.unity("RequestOrderCallback"));
		assertEquals(order, billing.getStringExtra(AldaTiaGBillingV3.Order));
		assertEquals("android.mod300", billing.getStringExtra(AldaTiaGBillingV3.ItemID));
		assertEquals("7", billing.getStringExtra(AldaTiaGBillingV3.Server));
		assertEquals("r9", billing.getStringExtra(AldaTiaGBillingV3.Role));
		assertEquals("YOUR_APP_ID", billing.getStringExtra(AldaTiaGBillingV3.APPID));
		String posted = Host.logs("GameServer");
		// uid comes from setUserInfo and zoneid from setServerInfo; the price string "300" is
		// posted as 300.0.
		for (String field : new String[] { "uid=u1", "itemid=android.mod300", "price=300.0", "zoneid=7", "gversion=1.0" })
			assertTrue(field, posted.contains(field));
		// Amount 620 matches the number leading the description "620 coins" that Host.buy passes.
		assertTrue(Host.logs("AldaTiaEvent").contains("EventGetStoreCoin 300.0 Bundle[{Type=1, Currency=TWD, Amount=620}]"));
	}

	@Test
	public void orderFailuresReachUnityWithTheirCode() throws Exception {
		// Without setUserInfo the order post fails, and Unity gets Status 3 with the HTTP status
		// 400 as Code.
		ctx.InitLogger();
		ctx.purchase("Coins", "android.mod300", "300", "no user yet", "android.mod300", 1, false);
		Host.await(() -> "{\"Status\":3,\"Code\":400}".equals(Host.unity("BuyProductCallback")));
		// With the server stopped there is no HTTP status, so the failure comes through as Code
		// -1.
		server.stop();
		ctx.setUserInfo("u1", "Nick", "info");
		ctx.purchase("Coins", "android.mod300", "300", "server down", "android.mod300", 1, false);
		Host.await(() -> "{\"Status\":3,\"Code\":-1}".equals(Host.unity("BuyProductCallback")));
		// A new server on the same port gives stop() in @After a running server to shut down.
		server = new GameServer(Host.PORT);
	}

	@Test
	public void paymentResultReachesUnityOnlyWhenPaid() throws Exception {
		// Before setPaid, a full billing round leaves Unity without any BuyProductCallback.
		Host.enterGame();
		Host.pay(main, Host.buy(main));
		assertNull(Host.unity("BuyProductCallback"));
		// Once paid points at the local verify URL, the same round reports Status 0 with the
		// billing intent's order id.
		AldaTiaGBillingV3.setPaid(Host.VERIFY_URL);
		Intent billing = Host.buy(main);
		Host.pay(main, billing);
		String order = billing.getStringExtra(AldaTiaGBillingV3.Order);
		assertEquals("{\"Status\":0,\"Order\":\"" + order + "\"}", Host.unity("BuyProductCallback"));
		// Result code -11 with no intent only shows the toast about an account not bound to Google
		// Play.
		shadowOf(main.get()).callOnActivityResult(AldaTiaGBillingV3.GBilling_REQUEST, -11, null);
		assertEquals("此帳號為未綁定Google Play帳號，需綁定方可充值", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receiptStaysPendingUntilTheServerVerifiesIt() throws Exception {
		List<Runnable> verifications = new ArrayList<>();
		// Queued AsyncTask work is only collected here, so the test chooses when each verification
		// runs and whether the server is up then.
		ShadowPausedAsyncTask.overrideExecutor(verifications::add);
		Host.enterGame();
		AldaTiaGBillingV3.setPaid(Host.VERIFY_URL);
		Intent billing = Host.buy(main);
		Host.pay(main, billing);
		String order = billing.getStringExtra(AldaTiaGBillingV3.Order);
		// Running the first verification with the server down must keep the receipt stored under
		// its trade id.
		server.stop();
		verifications.remove(0).run();
		Host.idle();
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(order, AldaTiaGBillingInBackGroundV3.readData(app).getJSONObject(0).getJSONObject("jobj").getString("tradeid"));

		verifications.clear();
		server = new GameServer(Host.PORT);
		AldaTiaGBillingInBackGroundV3.CheckBackground(app);
		verifications.remove(0).run();
		Host.idle();
		// CheckBackground resends the stored receipt to /verify; once the server answers Status 1,
		// readData gives null.
		assertTrue(Host.logs("GameServer").contains("/verify -> 200 {\"Status\":1}"));
		assertTrue(Host.logs("GameServer").matches("(?s).*/verify \\{.*tradeid=" + order + ".*"));
		assertNull(AldaTiaGBillingInBackGroundV3.readData(app));
	}

	@Test
	public void destroyContextLogsQuitStopsMenuAndReportsChannel() {
		Host.enterGame();
		assertNotNull(menu());
		// destroyContext returns false and reports Status 11 with the channel id 3001; the quit
		// event comes last and the menu button is gone.
		assertFalse(ctx.destroyContext());
		assertEquals("{\"Status\":11,\"Result\":\"3001\"}", Host.unity("DestroyContextCallback"));
		assertTrue(Host.logs("AldaTiaEvent").endsWith("EventGameQuit\n"));
		assertNull(menu());
	}

	@Test
	public void switchAccountRestartsTheLauncherAndExits() {
		SecurityManager before = System.getSecurityManager();
		// This manager permits everything but exit, which it turns into an exception, so the test
		// JVM outlives switchAccount's System.exit(0) and can check the status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		// Taken before the call so the alarm's delay can be measured: about one second, allowing
		// 500 ms either way.
		long now = System.currentTimeMillis();
		try {
			ctx.switchAccount();
			fail("the process should exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		AlarmManager alarms = (AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(1000, alarm.getTriggerAtMs() - now, 500);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void copyTextPutsTextOnTheClipboard() {
		ctx.CopyText("gift code 42");
		ClipboardManager clipboard = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("gift code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void ratingDialogShowsItsBannerAndReportsTheClick() {
		// Id 1002 puts banner_3 above the three buttons, so the buttons are children 1 to 3 of the
		// panel.
		ctx.Show9sPlayEvaluate(1002);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup panel = Host.dialogPanel();
		assertEquals(R.drawable.bg, shadowOf(panel.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.banner_3, shadowOf(((ImageView) panel.getChildAt(0)).getDrawable()).getCreatedFromResId());
		String[] texts = { "前往評價", "提供意見", "取消" };
		int[] images = { R.drawable.btn_big, R.drawable.btn_small, R.drawable.btn_small };
		for (int i = 0; i < 3; i++) {
			Button button = (Button) panel.getChildAt(i + 1);
			assertEquals(texts[i], button.getText().toString());
			assertEquals(images[i], shadowOf(button.getBackground()).getCreatedFromResId());
			assertEquals(Color.YELLOW, button.getCurrentTextColor());
			assertEquals(12f, button.getTextSize(), 0.01f);
		}
		// Child 1 is the first button; clicking it dismisses the dialog and logs to the platform
		// context's own log.
		panel.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(Host.logs(null).contains("click rating button"));

		// Id 999 gives no banner, so the panel holds only the three buttons, the first at index 0.
		ctx.Show9sPlayEvaluate(999);
		ViewGroup noBanner = Host.dialogPanel();
		assertEquals(3, noBanner.getChildCount());
		assertTrue(noBanner.getChildAt(0) instanceof Button);
	}

	@Test
	public void webAccountNeedsASignedInBoundPlayer() throws Exception {
		// Before login the fetch fails with a toast; after login it is refused until the player is
		// bound.
		ctx.Get9sPlayWebAcount();
		assertEquals("獲取失敗", ShadowToast.getTextOfLatestToast());
		Intent signedIn = Host.login(main);
		ctx.Get9sPlayWebAcount();
		assertEquals("尚未綁定GOOGLE，請至設定綁定GOOGLE。", ShadowToast.getTextOfLatestToast());
		// The SDK's bind dialog stores the bound flag on its positive button; idle() lets queued
		// main-looper work finish first.
		ctx.Binding9sPlayAcount();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		ctx.Get9sPlayWebAcount();
		// Once bound, the account is the signed-in uid with a non-empty password.
		JSONObject account = new JSONObject(Host.unity("GetWebAcountCallback"));
		assertEquals(signedIn.getStringExtra(NPPlayGameSDK.UID), account.getString("Account"));
		assertFalse(account.getString("Password").isEmpty());
	}

	@Test
	public void tokenBeforeLoginIsKeptForTheTransferDialog() {
		// A uid and token arriving before login(0) send Unity no LoginCallback, yet the uid is
		// kept and the transfer dialog shows it with the role level 35.
		main.newIntent(new Intent().putExtra(NPPlayGameSDK.UID, "guest-1").putExtra(NPPlayGameSDK.TOKEN, "t1"));
		assertNull(Host.unity("LoginCallback"));
		Host.enterGame();
		ctx.Transfer9sPlayAcount();
		assertEquals("UID: guest-1\nLevel: 35", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void profilingStartsOneSessionAndRecordsEachCheck() {
		// initialized is static, so it is reset to start with no session.
		perftestAPI.initialized = false;
		perftestAPI.init("key1", "m1", "54", "1.0");
		perftestAPI.init("key2", "m2", "54", "1.0", main.get());
		// The second init is ignored: only key1's session is recorded, and each check record
		// carries a number and key1's identity.
		perftestAPI.checkQuery();
		perftestAPI.checkMemory();
		perftestAPI.checkCpu();
		String records = Host.logs("AppProfiling");
		assertTrue(records.contains("session appKey=key1 member=m1 game=54 version=1.0 collector=api-logncrash.cloud.toast.com:80"));
		assertFalse(records.contains("key2"));
		for (String check : new String[] { "query elapsedMs=", "memory usedBytes=", "cpu cpuMs=" })
			assertTrue(check, records.matches("(?s).*" + check + "\\d+ appKey=key1 member=m1 game=54.*"));

		perftestAPI.initialized = false;
		perftestAPI.init("key3", "m3", "54", "1.0", main.get());
		assertTrue(Host.logs("AppProfiling").contains("session appKey=key3"));

		shadowOf(main.get().getPackageManager()).getInternalMutablePackageInfo(main.get().getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		assertTrue(perftestAPI.loadSignature(main.get()));
	}

	/**
	 * The menu is the first Button placed directly in the activity's content view; null means none
	 * is shown.
	 */
	private View menu() {
		ViewGroup content = main.get().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof Button)
				return content.getChildAt(i);
		return null;
	}
}
