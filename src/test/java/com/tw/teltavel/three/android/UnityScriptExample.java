/*
 * Runs every job once in a row, as Unity's scripts would, printing each log line so the output
 * shows what Unity and the services receive. Host handles launch, login, entering the game,
 * purchase and payment, the dialogs are driven by clicks, and the run ends with a transaction save
 * and load and the context queries.
 */
package com.tw.teltavel.three.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;

import com.milevo.perftest.perftestAPI;
import com.vellavik.wormhole.PaymentTransaction;

import gameserver.GameServer;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start: plays the Unity scripts' part once through every job, and prints what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
	@Test
	public void run() throws Exception {
		// Logs made before this point are printed once, and setting the stream then prints each
		// later log as it is written.
		for (ShadowLog.LogItem started : ShadowLog.getLogs())
			System.out.println(started.tag + ": " + started.msg);
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> main = Host.launch();
		KZPlatformContext ctx = Host.context();
		// The server's port is read from the context's order URL, so orders reach it.
		GameServer server = new GameServer(new URL(ctx.getOrderUrl()).getPort());
		try {
			shadowOf(main.get().getPackageManager()).getInternalMutablePackageInfo(main.get().getPackageName()).signatures =
					new Signature[] { new Signature("3082") };
			perftestAPI.loadSignature(main.get());
			perftestAPI.init("appKey", "member1", "54", "1.0");
			perftestAPI.checkQuery();
			perftestAPI.checkMemory();
			perftestAPI.checkCpu();

			ctx.InitLogger();
			Host.login(main);
			Host.enterGame();
			ctx.setGameInfo(Host.role("createrole"));
			ctx.setGameInfo(Host.role("levelup"));
			ctx.ResumeLogger();

			Intent billing = Host.buy(main);
			Host.pay(main, billing);

			ctx.CopyText("gift code 42");
			ctx.Show9sPlayEvaluate(1000);
			Host.dialogPanel().getChildAt(1).performClick();
			ctx.Get9sPlayWebAcount();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			ctx.Binding9sPlayAcount();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idle();
			ctx.Get9sPlayWebAcount();
			ctx.Transfer9sPlayAcount();

			// The transaction gets an order id before it is queued for confirmation, then is saved
			// and loaded.
			PaymentTransaction payment = ctx.createPaymentTransaction("Coins", "android.mod300", "300", "620 coins", "android.mod300", 1, false);
			payment.m_orderId = "o-1";
			ctx.addConfirmPaymentTransaction(payment);
			ctx.save();
			ctx.load();
			System.out.println("channel " + ctx.getChannelId() + " " + ctx.getChannelName() + ", device " + ctx.getDeviceId()
					+ ", connected " + ctx.isNetworkConnected() + ", banner '" + ctx.getBannerURL() + "', ip and port '"
					+ ctx.GetIpAndPortURL() + "'");

			ctx.destroyContext();
		} finally {
			server.stop();
		}
	}
}
