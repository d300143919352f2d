// Stand-in for the billing helper's SkuDetails (com.solvelin.payment.util): a product's store listing.
package com.solvelin.payment.util;

public class SkuDetails {

	final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + sku + " " + price;
	}
}
