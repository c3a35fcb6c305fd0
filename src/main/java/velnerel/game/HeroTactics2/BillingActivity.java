/*
 * Sets up an in-app billing helper when the activity is created, hands activity results to it
 * first, and shuts it down on destroy. A purchase in progress is kept in the static
 * pendingPurchase slot until finishPendingPurchase passes its selected flag to Toggle.setSoundOn
 * and clears it. Each listener field is built with a reference back to this activity, and
 * MainActivity passes paymentListener to the helper's startPayment.
 */
package velnerel.game.HeroTactics2;

import android.content.Intent;
import android.os.Bundle;

import velnerel.billing.util.BillingHelper;
import velnerel.billing.util.ConsumeListener;
import velnerel.billing.util.QueryInventoryListener;
import velnerel.billing.util.PurchaseFinishedListener;

public class BillingActivity extends ExchangerActivity {
	
	/**
	 * Static, so listener objects and other code can reach the purchase; null means nothing is
	 * waiting.
	 */
	public static Toggle pendingPurchase = null;
	public static boolean billingActive = false;
	
	BillingHelper billingClient;
	QueryInventoryListener paymentListener = new PurchaseResultListener(this);
	ConsumeListener exchangeListener = new PurchaseSuccessHandler(this);
	PurchaseFinishedListener purchaseListener = new PurchaseVerifier(this);

	private String publicKey;

	// Completes the pending purchase, if any, and clears it
	static void finishPendingPurchase() {
		// The null check turns a second call into a no-op.
		if (pendingPurchase != null) {
			Toggle.setSoundOn(pendingPurchase.selected);
			pendingPurchase = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Pass on the activity result to the helper for handling
	    if (!billingClient.handleActivityResult(requestCode, resultCode, data))
	    {
	        // not handled by the helper, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Super runs first, so the exchanger starts before the billing helper is built and set up
		// with a SetupFailureHandler bound to this activity.
		super.onCreate(savedInstanceState);
		publicKey = "YOUR_BASE64_PUBLIC_KEY";
		billingClient = new BillingHelper(this, publicKey);
		billingClient.startSetup(new SetupFailureHandler(this));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The check lets a repeated destroy pass without a null dereference; shutdown and dispose
		// both run before the reference is dropped.
		if (billingClient != null)
		{
			billingClient.shutdown();
			billingClient.dispose();
		}
		billingClient = null;
	}
}
