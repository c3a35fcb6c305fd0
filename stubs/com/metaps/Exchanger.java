// Stand-in for the Metaps Exchanger ad SDK (an outside ad service, not rebuilt here).
// No ad server is reached: there is never an application to display, and each screen
// asked for says so to its listener, as the SDK does when it has nothing to show.
package com.metaps;

import android.app.Activity;

public final class Exchanger {
	static final int NO_APPLICATION = 0;

	public static void start(Activity activity, String appId, int mode, boolean test) {
	}

	public static void showFinishScreen(Activity activity, ExchangerListener listener, boolean test) {
		showNothing(activity, listener);
	}

	public static void showFullScreen(Activity activity, ExchangerListener listener, boolean test) {
		showNothing(activity, listener);
	}

	public static void showPrelude(Activity activity, ExchangerListener listener, ExchangerPreludeConfig config) {
		showNothing(activity, listener);
	}

	public static void dismissPrelude() {
	}

	private static void showNothing(Activity activity, ExchangerListener listener) {
		if (listener != null) {
			listener.onShowNotPossible(activity, NO_APPLICATION);
		}
	}
}
