// Stand-in for the in-app billing service's inventory (an outside billing service, not rebuilt here).
package velnerel.billing.util;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
