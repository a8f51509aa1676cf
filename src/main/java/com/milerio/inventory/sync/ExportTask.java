/*
 * Exports the local items of a template to a remote store, using the template named by the
 * template's export recipe. execute looks up that recipe, opens the store with open(false), wraps
 * a local query in ExportItemIterator and hands it to ExportableStore.exportItems, which pulls
 * items one at a time. The iterator loads each row's values lazily, counts the rows it fetches and
 * stops early once the inherited cancelled flag is set. The finally block closes the iterator,
 * then commits the store only when the result status is 0 and rolls it back otherwise.
 */
package com.milerio.inventory.sync;

import com.milerio.commons.util.CloseableEnumeration;
import com.milerio.inventory.data.DataRecord;
import com.milerio.inventory.data.DataStore;
import com.milerio.inventory.data.DataStoreFactory;
import com.milerio.inventory.data.Database;
import com.milerio.inventory.data.Item;
import com.milerio.inventory.data.Recipe;
import com.milerio.inventory.data.Template;
import com.milerio.inventory.data.ValueMap;
import com.milerio.inventory.data.remote.ExportableStore;

import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportTask extends SyncTask {
	private static final Logger LOG = Logger.getLogger("ExportTask");

	/**
	 * Pairs a record row with its loaded values so the exporter receives both as one Item;
	 * ExportItemIterator fills both fields directly.
	 */
	private static class ExportItem implements Item {
		private DataStore.Row<DataRecord> row;
		private ValueMap values;

		@Override
		public DataRecord getRecord() {
			return row.get();
		}

		@Override
		public ValueMap getValues() {
			return values;
		}
	}

	/**
	 * Look-ahead enumeration: hasMoreElements fetches and buffers one item, and nextItem hands it
	 * out and clears the buffer.
	 */
	private class ExportItemIterator implements CloseableEnumeration {
		private ExportItem current;
		/**
		 * Rows fetched so far, including one buffered but not yet returned; it numbers error
		 * messages and is reported as the processed count.
		 */
		private int count;
		private CloseableEnumeration<DataStore.Row<DataRecord>> source;
		private DataStore.Row<Template> template;
		private DataStore store;

		public ExportItemIterator(DataStore store, DataStore.Row<Template> template) throws Exception {
			this.store = store;
			this.template = template;
			this.current = null;
			this.count = 0;
			// The query opens when the iterator is built, so a failure surfaces from the
			// constructor; close() releases it.
			this.source = store.query(template);
		}

		public int getCount() {
			return count;
		}

		@Override
		public boolean hasMoreElements() {
			// A buffered item means a row was already fetched, so repeated calls return true
			// without reading and skipping another row.
			if (current != null)
				return true;

			// Cancellation only stops further fetching; an item already buffered is still
			// delivered.
			if (cancelled)
				return false;

			if (!source.hasMoreElements())
				return false;

			// Enumeration methods cannot throw checked exceptions, so failures are wrapped; count
			// is raised first, so the first row is reported as #1.
			try {
				// Consume record
				count++;
				current = new ExportItem();
				current.row = source.nextElement();
				current.values = store.loadValues(template, current.row);
				return true;
			} catch (Exception e) {
				throw new RuntimeException("Error while retrieving data item #" + count, e);
			}
		}

		public Item nextItem() {
			if (!hasMoreElements()) {
				throw new NoSuchElementException();
			}

			// Consume record
			Item info = current;
			// Clearing the buffer makes the next hasMoreElements fetch a fresh row.
			current = null;
			return info;
		}

		@Override
		public void close() {
			source.close();
		}

		@Override
		public Object nextElement() {
			return nextItem();
		}
	}

	public ExportTask(Database db, DataStore.Row<Template> template, DataStoreFactory factory) {
		super(db, template, factory, template.get().getName());
	}

	@Override
	public SyncResult execute(SyncManager.Listener listener) {
		SyncTask.SyncResult result = new SyncTask.SyncResult();

		DataStore store = null;

		// Get results
		ExportItemIterator table = null;

		try {
			// Find export template
			Recipe recipe = (Recipe) database.findRecipe(template, "TODO",
					Recipe.Direction.EXPORT).get();
			// The recipe's template drives both the local query and the remote export.
			DataStore.Row<Template> dst_template = recipe.getTemplate();

			// Open transaction
			store = factory.open(false);

			// Iterate the local items
			table = new ExportItemIterator(database, dst_template);

			// Export data
			int exported = ((ExportableStore) store).exportItems(dst_template,
					database.countItems(dst_template), table);
			// exported is what exportItems reports, count is how many rows the iterator fetched;
			// both go into the success message.
			int count = table.getCount();

			// Status codes: -1 cancelled, 0 success, 9 error
			if (cancelled)
				LOG.info(result.message(-1));
			else if (count >= 0)
				LOG.info(result.message(0, exported, count, 0));
			else
				LOG.log(Level.SEVERE, result.message(9));
		} catch (Throwable t) {
			// Any failure, including the RuntimeException raised by the iterator, goes to
			// handleFailure; the finally block then chooses commit or rollback from the status it
			// leaves.
			handleFailure(t, result, 1, LOG);
		} finally {
			// The local query is released before the remote transaction ends, whatever the
			// outcome.
			if (table != null)
				table.close();

			// Close transaction
			if (store != null) {
				try {
					if (result.getStatus() == 0)
						store.commit();
					else
						store.rollback();
				} catch (Throwable e) {
					// Errors while finalizing are logged; a failed commit turns the result into an
					// error.
					LOG.log(Level.SEVERE, "Error while finalizing the changes", e);
					// A failed commit or rollback turns a successful result into error code 9.
					if (result.getStatus() == 0)
						result.message(9);
				}
			}
		}

		return result;
	}
}
