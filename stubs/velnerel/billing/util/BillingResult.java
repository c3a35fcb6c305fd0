// Stand-in for the in-app billing service's result (an outside billing service, not rebuilt here).
package velnerel.billing.util;

public final class BillingResult {
	public static final int OK = 0;
	public static final int USER_CANCELLED = -1005;

	final int response;
	final String message;

	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return message + " (response: " + response + ")";
	}
}
