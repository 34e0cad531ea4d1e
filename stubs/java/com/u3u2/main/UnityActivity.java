package com.u3u2.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Unity engine's game activity, which is not rebuilt here: a plain Activity that
 * only logs that the game started.
 */
public class UnityActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("UnityActivity", "game started");
	}
}
