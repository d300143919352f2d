// Stand-in for the billing helper's Purchase (com.solvelin.payment.util): an owned product.
package com.solvelin.payment.util;

public class Purchase {

	final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}
}
