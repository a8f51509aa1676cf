package com.milerio.android.activity.utils;

import android.content.Context;
import android.content.Loader;

import java.util.List;

/**
 * Loader of a list of items; subclasses tell which items. The items are read when the loader starts
 * or is forced, and delivered at once.
 *
 * @param <T> the type of the items
 */
public abstract class AbstractListLoader<T> extends Loader<List<T>> {

	public AbstractListLoader(Context context) {
		super(context);
	}

	/**
	 * @return the items to deliver
	 */
	protected abstract List<T> loadItems();

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	protected void onForceLoad() {
		deliverResult(loadItems());
	}
}
