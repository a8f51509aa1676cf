/*
 * Wraps a SkuDetails object so it also carries a list position, a product type and a mutable
 * acknowledged flag. wrap builds one from plain SkuDetails and derives the type from a
 * "subs"/"inapp" string. copy clones an existing wrapper together with all three extra fields.
 * Both return null instead of throwing when construction fails. getBaseSku trims argument
 * suffixes, and PositionComparator orders instances by position.
 */
package com.milerio.android.vending.billing;

import java.util.Comparator;

import org.json.JSONException;

import com.android.billingclient.api.SkuDetails;

@SuppressWarnings("WeakerAccess")
public class Purchase extends SkuDetails {

    private final int position;
    private final ProductType type;
    private boolean acknowledged;

    /**
     * The superclass is built from the source's a() value, which can throw JSONException. c() is
     * matched so that "subs" gives SUBSCRIPTION, "inapp" gives INAPP and anything else gives
     * INVALID.
     */
    private Purchase(SkuDetails purchase, int position) throws JSONException {
        super(purchase.a());
        this.position = position;
        this.acknowledged = false;
        String productType = purchase.c();
        switch (productType) {
            case "subs":
                this.type = ProductType.SUBSCRIPTION;
                break;
            case "inapp":
                this.type = ProductType.INAPP;
                break;
            default:
                this.type = ProductType.INVALID;
                break;
        }
    }

    public Purchase(Purchase from) throws JSONException {
        super(from.a());
        this.position = from.position;
        this.acknowledged = from.acknowledged;
        this.type = from.type;
    }

    /**
     * Returns null for a null input or when the superclass constructor throws JSONException;
     * acknowledged always starts false here.
     */
    public static Purchase wrap(SkuDetails purchase, int position) {
        Purchase p = null;
        if (purchase != null) {
            try {
                p = new Purchase(purchase, position);
            } catch (JSONException e) {
                p = null;
            }
        }
        return p;
    }

    public Purchase copy() {
        Purchase p = null;
        try {
            p = new Purchase(this);
        } catch (JSONException e) {
            p = null;
        }
        return p;
    }

    /**
     * Cuts at the first '(', so "pro(trial)" becomes "pro"; text without '(' and null pass through
     * unchanged.
     */
    private static String stripArguments(String sku) {
        String result;
        if (sku == null) {
            result = null;
        } else {
            int pos = sku.indexOf('(');
            if (pos < 0) {
                result = sku;
            } else {
                result = sku.substring(0, pos);
            }
        }
        return result;
    }

    public String getBaseSku() {
        return stripArguments(e());
    }

    public int getPosition() {
        return position;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public ProductType getType() {
        return type;
    }

    private static int compareByPosition(Purchase purchase1, Purchase purchase2) {
        return Integer.compare(purchase1.getPosition(), purchase2.getPosition());
    }

    /**
     * Raw Comparator: both arguments must be Purchase instances or the casts fail. It sorts in
     * ascending order of position.
     */
    public static class PositionComparator implements Comparator {

        @Override
        public int compare(Object p1, Object p2) {
            return comparePurchases((Purchase) p1, (Purchase) p2);
        }

        public int comparePurchases(Purchase purchase1, Purchase purchase2) {
            return compareByPosition(purchase1, purchase2);
        }
    }

    public enum ProductType {INAPP, SUBSCRIPTION, INVALID}
}
