// Stand-in for a listener of the in-app billing service (an outside billing service, not rebuilt here).
package velnerel.billing.util;

public interface SetupFinishedListener {
	void onSetupFinished(BillingResult result);
}
