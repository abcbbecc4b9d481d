// Stand-in for Unity's player activity: registers itself as the current activity and shows a
// plain view where the game would draw.
package com.tw.teltavel.three.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		View game = new View(this);
		game.setBackgroundColor(Color.BLACK);
		setContentView(game);
	}
}
