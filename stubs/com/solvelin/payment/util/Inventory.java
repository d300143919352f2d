// Stand-in for the billing helper's Inventory (com.solvelin.payment.util): the owned products and
// no store listings.
package com.solvelin.payment.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	/**
	 * @return null when the product is not owned
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * @return null: no store is reached, so no product has a listing
	 */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.sku, purchase);
	}
}
