// Stand-in for the Chartboost ad SDK (an outside ad service, not rebuilt here).
// No ad network is reached: no interstitial is ever on screen, so the back key is never taken.
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {
	private static final Chartboost shared = new Chartboost();

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
	}

	public void startSession() {
	}

	public void showInterstitial() {
	}

	// true when an interstitial was open and the back key closed it
	public boolean onBackPressed() {
		return false;
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
