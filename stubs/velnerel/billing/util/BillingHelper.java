// Stand-in for the in-app billing service (an outside billing service, not rebuilt here).
// It answers unpaid: every purchase flow ends as cancelled by the user. Only a test's own
// call to setPaying(true) makes purchases go through; nothing in the game calls it.
package velnerel.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class BillingHelper {
	private static boolean paying = false;

	public boolean debugLogging = false;
	final Inventory inventory = new Inventory();

	public BillingHelper(Context context, String publicKey) {
	}

	public static void setPaying(boolean pay) {
		paying = pay;
	}

	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
	}

	// asks for what the player owns; the purchase itself follows from the listener
	public void startPayment(QueryInventoryListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, PurchaseFinishedListener listener, String payload) {
		if (!paying) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELLED, "User cancelled."), null);
			return;
		}
		Purchase purchase = new Purchase(sku, payload);
		inventory.purchases.put(sku, purchase);
		listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success"), purchase);
	}

	public void consume(Purchase purchase, ConsumeListener listener) {
		inventory.purchases.remove(purchase.getSku());
		listener.onConsumeFinished(new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku()));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void shutdown() {
	}

	public void dispose() {
	}
}
