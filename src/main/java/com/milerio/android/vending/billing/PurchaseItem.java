/*
 * Wraps either a store purchase or a license result as one list entry. The wrapper records which
 * kind it holds. Its comparator sorts entries by kind and orders store purchases with
 * `Purchase.PositionComparator`.
 */
package com.milerio.android.vending.billing;

import java.util.Comparator;

/*
 * The Entity for the billing items, they are "GoogleCommerce SKUs" and/or "MoasCommerce Licenses"
 */
public class PurchaseItem {

	/**
	 * Declaration order is the sort order used by the comparator: `INVALID`, then `SKU`, then
	 * `MOAS`.
	 */
	public enum PurchaseItemType {
		INVALID,
		SKU,
		MOAS,
	}

	private final PurchaseItemType type;
	private final Purchase skuItem;
	private final LicenseResult moasItem;

	/**
	 * Neither constructor produces `INVALID`. Each sets exactly one of the two payload fields,
	 * leaving the other null.
	 */
	public PurchaseItem(Purchase skuItem) {
		this.type = PurchaseItemType.SKU;
		this.skuItem = skuItem;
		this.moasItem = null;
	}

	public PurchaseItem(LicenseResult moasItem) {
		this.type = PurchaseItemType.MOAS;
		this.skuItem = null;
		this.moasItem = moasItem;
	}

	public PurchaseItemType getType() {
		return this.type;
	}

	public Purchase getSkuItem() {
		return this.skuItem;
	}

	public LicenseResult getMoasItem() {
		return this.moasItem;
	}

	/* SORT */

	public static class PurchaseItemComparator implements Comparator {

		@Override
		public int compare(Object itemA, Object itemB) {
			return this.compareItems((PurchaseItem) itemA, (PurchaseItem) itemB);
		}

		public int compareItems(PurchaseItem itemA, PurchaseItem itemB) {
			/*
			 * Items of different types are ordered by their type, SKU items by the SKU comparator.
			 */
			int result = 0;

			// Different kinds compare by ordinal. For example, a `SKU` item against a `MOAS` item
			// gives 1 < 2, so the result is -1.
			if (itemA.getType() != itemB.getType()) {
				result = (itemA.getType().ordinal() < itemB.getType().ordinal()) ? -1 : 1;
			} else {
				switch (itemA.getType()) {
					case SKU: {
						Purchase skuA = itemA.getSkuItem();
						// Both items have the same type here, so `itemB`'s `skuItem` is also set.
						Purchase skuB = itemB.skuItem;

						result = new Purchase.PositionComparator().comparePurchases(skuA, skuB);
					}
					break;

					// Two license items always compare as equal (0), so their relative order
					// depends on the sorting algorithm.
					case MOAS: {
					}
					break;

					default:
					case INVALID: {
						// No changes
					}
					break;
				}
			}

			return result;
		}
	}
}
