/*
 * Decides the next purchase step once the store inventory query returns. A failed query shows
 * dialog 10 and drops BillingActivity.pendingPurchase. An owned copy of the pending item goes to
 * consumption, and any other result launches the store purchase flow.
 */
package velnerel.game.HeroTactics2;

import velnerel.billing.util.BillingResult;
import velnerel.billing.util.Inventory;
import velnerel.billing.util.QueryInventoryListener;

final class PurchaseResultListener implements QueryInventoryListener {
    final BillingActivity activity;

    PurchaseResultListener(BillingActivity billingActivity) {
        this.activity = billingActivity;
    }

    @Override
    public final void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        if (result.isFailure()) {
            if (this.activity.billingClient.debugLogging) {
                MainActivity.alertMessage = "Error purchasing: " + result;
            }
            this.activity.showDialog(10);
            BillingActivity.finishPendingPurchase();
        } else if (inventory.hasPurchase(BillingActivity.pendingPurchase.text)) {
            // an earlier purchase of this item is still owned: consume it first
            this.activity.billingClient.consume(inventory.getPurchase(BillingActivity.pendingPurchase.text), this.activity.exchangeListener);
        } else {
            // The pending item's subtext is sent as the developer payload, which PurchaseVerifier
            // later requires to match before it consumes the purchase.
            this.activity.billingClient.launchPurchaseFlow(this.activity, BillingActivity.pendingPurchase.text, this.activity.purchaseListener, BillingActivity.pendingPurchase.subtext);
        }
    }
}
