// Stand-in for the in-app billing service's purchase (an outside billing service, not rebuilt here).
package velnerel.billing.util;

public final class Purchase {
	final String sku;
	final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
