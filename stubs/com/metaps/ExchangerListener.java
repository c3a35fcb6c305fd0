// Stand-in for the Metaps Exchanger ad SDK's listener (an outside ad service, not rebuilt here).
package com.metaps;

import android.app.Activity;

public interface ExchangerListener {
	void onDismiss(Activity activity, int action);

	void onShow(Activity activity);

	boolean onShowNotPossible(Activity activity, int cause);

	void onStartWaiting(Activity activity);
}
