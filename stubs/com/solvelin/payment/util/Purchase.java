// Stand-in for the billing helper's Purchase (com.solvelin.payment.util): an owned product.
package com.solvelin.payment.util;

public class Purchase {

	final String sku;
	final String originalJson;

	Purchase(String sku, String originalJson) {
		this.sku = sku;
		this.originalJson = originalJson;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
