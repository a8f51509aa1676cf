// Stand-in for the old in-app billing helper library (com.android.vending.billing, obfuscated): the listener
// that receives the details of queried items. Named as the code calls it; only the member it implements.
package com.android.vending.billing.a;

public interface a_2 {
	/** One queried item: its SKU, title, description and price text. */
	void a(String sku, String title, String description, String price);
}
