/*
 * Fills each row of a two-line list from a PurchaseItem: the first line names the item and the
 * second gives its detail. SKU rows show the base SKU and whether it is owned, a subscription or a
 * product; license rows show the source label and a colored status.
 */
package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milerio.android.res.R;
import com.milerio.android.vending.billing.LicenseResult;
import com.milerio.android.vending.billing.LicenseStatusHelper;
import com.milerio.android.vending.billing.Purchase;
import com.milerio.android.vending.billing.PurchaseItem;

/**
 * List adapter of the purchase screens: a row per SKU (its name and whether it is owned) and a row per
 * license (its source and status).
 */
public class ItemListAdapter extends ArrayAdapter<PurchaseItem> {

	private final Activity activity;

	public ItemListAdapter(Activity activity) {
		// getView inflates this same two-line platform layout and fills both lines itself.
		super(activity, android.R.layout.simple_list_item_2, android.R.id.text1);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the texts and color of the item it showed last, so each case below
		// sets both lines.
		View view = convertView != null ? convertView
			: LayoutInflater.from(this.activity).inflate(android.R.layout.simple_list_item_2, parent, false);
		TextView nameText = (TextView) view.findViewById(android.R.id.text1);
		TextView detailText = (TextView) view.findViewById(android.R.id.text2);

		PurchaseItem item = getItem(position);
		switch (item.getType()) {
		case SKU: {
			Purchase sku = item.getSkuItem();
			nameText.setText(sku.getBaseSku());
			// Acknowledgement is checked first, so an acknowledged subscription shows as owned
			// rather than as a subscription.
			detailText.setText(sku.isAcknowledged() ? R.string.iabItemOwned
				: sku.getType() == Purchase.ProductType.SUBSCRIPTION ? R.string.iabItemSubscription : R.string.iabItemProduct);
			// Resets the status color that a license row may have left on a recycled view,
			// matching the second line to the first.
			detailText.setTextColor(nameText.getCurrentTextColor());
			break;
		}
		case MOAS: {
			LicenseResult license = item.getMoasItem();
			nameText.setText(LicenseStatusHelper.getSourceLabel(this.activity, license.getKind()));
			detailText.setText(LicenseStatusHelper.getStatusText(this.activity, license.getStatus(), license.getExpiry(), false));
			detailText.setTextColor(LicenseStatusHelper.getStatusColor(this.activity, license.getStatus()));
			break;
		}
		// Any other type leaves the texts of a recycled view unchanged.
		default:
			break;
		}
		return view;
	}
}
