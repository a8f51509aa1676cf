package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milerio.android.res.AppResources;

import java.util.ArrayList;

/**
 * The preference list adapter.
 * 
 */
public class PreferenceListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The item click listener.
	 * 
	 */
	public interface ItemClickListener {

		/**
		 * Called when item has been clicked.
		 * 
		 * @param item
		 *            The selected item
		 * @return A result flag; this adapter ignores it.
		 */
		public boolean onItemClick(Item item);
	}

	/**
	 * The item implementation.
	 * 
	 */
	public class Item {

		private String key;
		private String title;
		private String summary;

		/**
		 * Construtor. A summary may be null, in case of a preference category.
		 * 
		 * @param key
		 *            The unique item key.
		 * @param title
		 *            The item title.
		 * @param summary
		 *            The item summary.
		 */
		public Item(String key, String title, String summary) {
			this.key = key;
			this.title = title;
			this.summary = summary;
		}

		/** @return Get the Layout resource ID */
		public int getLayoutResId() {
			// A null summary marks a category row; an empty summary still gives a normal item.
			return (summary == null) ? android.R.layout.preference_category
					: AppResources.LayoutIds.preference_list_item;
		}

		/**
		 * Bind the view with the item.
		 * 
		 * @param layoutResId
		 * @param view
		 */
		public View bindView(int layoutResId, View view) {
			// The layout ID passed in decides the binding, so it must match the view inflated for
			// that item.
			if (layoutResId == android.R.layout.preference_category) {
				((TextView) view).setText(title);
			} else if (layoutResId == AppResources.LayoutIds.preference_list_item) {
				((TextView) view.findViewById(android.R.id.title)).setText(title);
				((TextView) view.findViewById(android.R.id.summary)).setText(summary);
			}

			return view;
		}

		/**
		 * Set the summary of the Preference item
		 * 
		 * @param summary
		 */
		public void setSummary(String summary) {
			this.summary = summary;
			// Notify
			PreferenceListAdapter.this.notifyDataSetChanged();
		}

		/** @return The key of this preference item. */
		public String getKey() {
			return key;
		}
	}

	private SharedPreferences prefs;

	private LayoutInflater inflater;
	private Item[] items;

	private ItemClickListener itemClickListener;

	/**
	 * ctor
	 * 
	 * @param ctx
	 *            The context
	 */
	public PreferenceListAdapter(Context ctx) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.inflater = LayoutInflater.from(ctx);
		this.itemClickListener = null;
		this.items = null;
	}

	/** @return The context. */
	public Context getContext() {
		return inflater.getContext();
	}

	/** @param listener The item on click listener. */
	public void setItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/** @return The preference store. */
	public SharedPreferences getPreferences() {
		return this.prefs;
	}

	/**
	 * Find an item by its preference key.
	 * 
	 * @param key
	 *            The preference key.
	 * 
	 * @return The item found, otherwise null.
	 */
	public Item findItemByKey(String key) {
		// Requires build() to have run, since items is null before then; a null key always returns
		// null.
		for (int i = 0; key != null && i < items.length; ++i) {
			// Categories have a null key and are skipped.
			if (items[i].key != null && items[i].key.equals(key)) {
				return items[i];
			}
		}

		return null;
	}

	/** {@inheritDoc}
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Throws before build() because items is still null.
		return items.length;
	}

	/** {@inheritDoc}
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	/**
	 * @param index The index of the item
	 * @return The item
	 */
	public Item getItemAt(int index) {
		return items[index];
	}

	/** {@inheritDoc}
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = items[position];
		int layoutResId = item.getLayoutResId();
		View view = convertView;

		// A recycled view is reused only when it was inflated for the same layout; otherwise a
		// category and a normal row would mix.
		if (view == null || ((Item) view.getTag()).getLayoutResId() != layoutResId) {
			// No suitable cached view available, so create a new one
			view = inflater.inflate(layoutResId, parent, false);
			view.setOnClickListener(this);
		}
		// The tag follows the row's current item, also on a recycled view.
		view.setTag(item);

		return item.bindView(layoutResId, view);
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
		// Requires a listener to have been set before any click.
		itemClickListener.onItemClick((Item) view.getTag());
	}

	private Item createItem(String key, String title, String summary) {
		return new Item(key, title, summary);
	}

	/** {@inheritDoc} */
	@Override
	public void notifyDataSetChanged() {
		// Only notify once the Builder has set the items
		if (items != null) {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Builder implementation.
	 * 
	 */
	public static class Builder {
		private PreferenceListAdapter adapter;
		private ArrayList<Item> items;

		/**
		 * ctor
		 * 
		 * @param ctx
		 *            The context.
		 */
		public Builder(Context ctx) {
			this.adapter = new PreferenceListAdapter(ctx);
			this.items = new ArrayList<Item>();
		}

		/**
		 * Create a preference category.
		 * 
		 * @param titleId
		 *            The title resource ID.
		 * @return this
		 */
		public Builder addCategory(int titleId) {
			return addCategory(adapter.getContext().getString(titleId));
		}

		/**
		 * Create a preference category.
		 * 
		 * @param title
		 *            The title
		 * @return this
		 */
		public Builder addCategory(String title) {
			return addItem(null, title, null);
		}

		/**
		 * Creates an item.
		 * 
		 * @param key
		 *            The item key.
		 * @param titleId
		 *            The title resource ID.
		 * @return this
		 */
		public Builder addItem(String key, int titleId) {
			// Empty summary, not null, so the item gets the two-line layout rather than the
			// category one.
			return addItem(key, adapter.getContext().getString(titleId), "");
		}

		/**
		 * Creates an item.
		 * 
		 * @param key
		 *            The item key.
		 * @param title
		 *            The title
		 * @param summary
		 *            The summary
		 * @return this
		 */
		public Builder addItem(String key, String title, String summary) {
			items.add(adapter.createItem(key, title, summary));
			return this;
		}

		/**
		 * Create the adapter from the builder.
		 * 
		 * @return The adapter.
		 */
		public PreferenceListAdapter build() {
			// Push the items to the adapter:
			// 1. create array items
			adapter.items = new Item[items.size()];
			// 2. populate
			items.toArray(adapter.items);

			return adapter;
		}
	}
}
