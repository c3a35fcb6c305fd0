/*
 * Receives the outcome of consuming a purchase. A failure reports the result (text only with debug
 * logging on), shows dialog 10 and drops the pending purchase. Success marks the pending item as
 * selected, sets the current track to 1 and switches sound on.
 */
package velnerel.game.HeroTactics2;

import velnerel.billing.util.BillingResult;
import velnerel.billing.util.ConsumeListener;

final class PurchaseSuccessHandler implements ConsumeListener {
    final BillingActivity activity;

    PurchaseSuccessHandler(BillingActivity billingActivity) {
        this.activity = billingActivity;
    }

    @Override
    public final void onConsumeFinished(BillingResult result) {
        if (!result.isSuccess()) {
            if (this.activity.billingClient.debugLogging) {
                MainActivity.alertMessage = "Error purchasing: " + result;
            }
            this.activity.showDialog(10);
            BillingActivity.finishPendingPurchase();
        } else if (BillingActivity.pendingPurchase != null) {
            BillingActivity.pendingPurchase.selected = true;
            MusicPlayer.currentTrack = 1;
            Toggle.setSoundOn(true);
        }
    }
}
