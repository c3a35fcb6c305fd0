/*
 * Checks a finished store purchase against BillingActivity.pendingPurchase and consumes it only
 * when both the SKU and the payload match. A mismatch, a cancel or any other failure ends the
 * pending purchase, and only the two failure branches show dialog 10.
 */
package velnerel.game.HeroTactics2;

import velnerel.billing.util.BillingResult;
import velnerel.billing.util.Purchase;
import velnerel.billing.util.PurchaseFinishedListener;

final class PurchaseVerifier implements PurchaseFinishedListener {
    final BillingActivity activity;

    PurchaseVerifier(BillingActivity billingActivity) {
        this.activity = billingActivity;
    }

    @Override
    public final void onPurchaseFinished(BillingResult result, Purchase purchase) {
        if (!result.isFailure()) {
            // A success that arrives with no pending purchase is ignored: nothing is consumed and
            // no dialog appears.
            if (BillingActivity.pendingPurchase != null) {
                // only accept the purchase that was actually requested
                if (purchase.getSku().equals(BillingActivity.pendingPurchase.text) && purchase.getDeveloperPayload().equals(BillingActivity.pendingPurchase.subtext)) {
                    this.activity.billingClient.consume(purchase, this.activity.exchangeListener);
                } else {
                    // A mismatch ends the pending purchase silently, without a dialog, and leaves
                    // the purchase unconsumed.
                    BillingActivity.finishPendingPurchase();
                }
            }
        } else if (result.getResponse() == -1005) {
            // -1005: the user cancelled the purchase
            MainActivity.alertMessage = "결제를 취소하였습니다.";
            this.activity.showDialog(10);
            BillingActivity.finishPendingPurchase();
        } else {
            // Without debug logging the dialog shows whatever alertMessage already held.
            if (this.activity.billingClient.debugLogging) {
                MainActivity.alertMessage = "Error purchasing: " + result;
            }
            this.activity.showDialog(10);
            BillingActivity.finishPendingPurchase();
        }
    }
}
