/*
 * Inflates the loading layout and posts a one-shot Runnable to the main thread that calls finish
 * after SPLASH_TIME ms, so the screen underneath comes back without any input.
 */
package com.tornebex.techble;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Intro screen that ProximityMonitorActivity opens on top of itself at start. It closes by itself.
 */
public class Activity_Splash extends Activity {
	/**
	 * Two seconds; MainScreenTest expects the screen still open at 1000 ms and finishing at 2000
	 * ms.
	 */
	private static final int SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, SPLASH_TIME);
	}
}
