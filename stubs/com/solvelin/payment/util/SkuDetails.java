// Stand-in for the billing helper's SkuDetails (com.solvelin.payment.util): a product's store listing.
// The stand-in reaches no store, so it makes none (Inventory.getSkuDetails answers null).
package com.solvelin.payment.util;

public class SkuDetails {

	public String getPrice() {
		// Null here, unlike a store listing's price.
		return null;
	}
}
