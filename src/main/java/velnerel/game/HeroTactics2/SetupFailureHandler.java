/*
 * Reports a failed in-app billing setup by writing the result into MainActivity.alertMessage and
 * showing dialog 10; a successful setup does nothing here.
 */
package velnerel.game.HeroTactics2;

import velnerel.billing.util.BillingResult;
import velnerel.billing.util.SetupFinishedListener;

final class SetupFailureHandler implements SetupFinishedListener {
    final BillingActivity activity;

    SetupFailureHandler(BillingActivity billingActivity) {
        this.activity = billingActivity;
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
            MainActivity.alertMessage = "Problem setting up in-app billing: " + result;
            this.activity.showDialog(10);
        }
    }
}
