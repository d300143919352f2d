// Stand-in for the billing helper's Inventory (com.solvelin.payment.util): the owned products and
// the store listings of a query.
package com.solvelin.payment.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	/**
	 * @return null when the product is not owned
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.sku, purchase);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.sku, details);
	}
}
