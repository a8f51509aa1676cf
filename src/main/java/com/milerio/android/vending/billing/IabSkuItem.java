/*
 * Holds the display data for one billing product: id, title, description, type, price, list
 * position and an owned flag. Items are built empty, from SkuDetails with a caller-given position,
 * or as copies. PositionComparator sorts them by that position. Only owned can change after
 * construction.
 */
package com.milerio.android.vending.billing;

import com.milerio.android.vending.billing.util.SkuDetails;

import java.util.Comparator;

public class IabSkuItem
{
	private String productId;
	private String title;
	private String description;
	private Type type;
	private String price;
	/**
	 * The default constructor sets -1, which sorts before every non-negative position.
	 */
	private int position;
	private boolean owned;

	public enum Type {INAPP, SUBSCRIPTION, INVALID}

	/**
	 * Orders items by ascending position. For example, positions 2 and 5 compare as -1.
	 */
	public static class PositionComparator implements Comparator<IabSkuItem> {

		@Override
		public int compare(IabSkuItem lhs, IabSkuItem rhs) {
			return compareItems(lhs, rhs);
		}
		
		public int compareItems(IabSkuItem lhs, IabSkuItem rhs) {
			return comparePosition(lhs, rhs);
		}	
	}

	public IabSkuItem() {
		productId = "";
		title = "";
		description = "";
		type = Type.INVALID;
		price = "";
		position = -1;
		owned = false;
	}	

	/**
	 * The billing type string "inapp" maps to INAPP and "subs" maps to SUBSCRIPTION. Any other
	 * value becomes INVALID. The item always starts as not owned.
	 */
	public IabSkuItem(SkuDetails skuDetails, int position) {
		this.productId = skuDetails.getProductId();
		this.title = skuDetails.getTitle();
		this.description = skuDetails.getDescription();
		this.price = skuDetails.getPrice();
		this.position = position;
		this.owned = false;

		switch (skuDetails.getType()) {
		case "inapp": this.type = Type.INAPP; break;
		case "subs" : this.type = Type.SUBSCRIPTION; break;
		default     : this.type = Type.INVALID;
		}
	}	

	/**
	 * Copies every field as is except the title, which is cut at its first '('. For example, "Pro
	 * (My App)" becomes "Pro ", keeping the trailing space.
	 */
	public IabSkuItem(IabSkuItem object) {
		this.productId = object.productId;
		this.title = stripParenthesis(object.title);
		this.description = object.description;
		this.type = object.type;
		this.price = object.price;
		this.position = object.position;
		this.owned = object.owned;
	}	
	
	public IabSkuItem copy() {
		return new IabSkuItem(this);
	}
	
	/**
	 * A null title stays null, and a title without '(' is returned unchanged.
	 */
	private String stripParenthesis(String s) {
		String result = null;
		if(s == null) return result;
		int idx = s.indexOf('(');
		if (idx >= 0) {
			result = s.substring(0, idx);
		} else {
			result = s;
		}
		return result;
	}
	
	public String getProductId() {
		return productId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Type getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}
	
	public int getPosition() {
		return position;
	}
	
	public boolean isOwned() {
		return owned;
	}
	
	public void setOwned(boolean owned) {
		this.owned = owned;
	}
	
	/**
	 * Comparing instead of subtracting keeps the sign correct even for positions near the int
	 * limits.
	 */
	static private int comparePosition (IabSkuItem lhs, IabSkuItem rhs) {
		final int lp = lhs.getPosition();
		final int rp = rhs.getPosition(); 
		return (lp < rp) ? -1 : ( (lp == rp) ? 0 : 1 );
	}
}
