/*
 * Replaces every local item of a template with the remote store's items in one bulk pass, with no
 * matching against existing items. execute counts and clears the local items, opens the store,
 * resolves the source template, then streams remote rows through an anonymous Enumeration into
 * database.importItems. One ImportItem converts each row in turn and is reused for all of them.
 * Unless cancelled, the local database is flushed and synced. Afterwards the store is committed,
 * and the local database is committed on status 0 or rolled back otherwise.
 */
package com.milerio.inventory.sync;

import com.milerio.commons.util.CloseableEnumeration;
import com.milerio.inventory.data.Converter;
import com.milerio.inventory.data.DataRecord;
import com.milerio.inventory.data.DataStore;
import com.milerio.inventory.data.DataStoreFactory;
import com.milerio.inventory.data.Database;
import com.milerio.inventory.data.Item;
import com.milerio.inventory.data.Recipe;
import com.milerio.inventory.data.Template;
import com.milerio.inventory.data.TemplateUtils;
import com.milerio.inventory.data.ValueMap;
import com.milerio.inventory.data.local.LocalDatabase;
import com.milerio.inventory.data.local.Persistence;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FastImportTask extends SyncTask {
	private static final Logger LOG = Logger.getLogger("FastImportTask");

	/**
	 * Field mapping handed to ImportItem, whose Converter uses it to map remote fields to local
	 * ones.
	 */
	private ValueMap mapping;

	public FastImportTask(Database db, DataStore.Row<Template> template,
			ValueMap mapping, DataStoreFactory factory, String owner) {
		super(db, template, factory, owner);
		this.mapping = mapping;
	}

	@Override
	public SyncResult execute(SyncManager.Listener listener) {
		SyncTask.SyncResult result = new SyncTask.SyncResult();
		int inserted = 0;
		int removed = 0;

		DataStore store = null;

		// Get results
		CloseableEnumeration<DataStore.Row<DataRecord>> table = null;

		try {
			// Find import template
			DataStore.Row<Recipe> importer = database.findRecipe(template, "TODO",
					Recipe.Direction.IMPORT);

			// Clear complete table
			removed = database.countItems(template);
			database.clearItems(template);

			// Open transaction
			store = factory.open(true);

			// Find matching template in the store
			DataStore.Row<Template> src_template = loadSourceTemplate(store);

			// A missing or fieldless source template ends the task with error code 9; the finally
			// block still runs.
			if (src_template == null || src_template.get().getFieldCount() <= 0) {
				LOG.log(Level.SEVERE, result.message(9));
				return result;
			}

			// describe only runs when FINER logging is on.
			if (LOG.isLoggable(Level.FINER)) {
				LOG.finer("src template: " + TemplateUtils.describe(src_template));
				LOG.finer("dst template: " + TemplateUtils.describe(template));
			}

			LOG.info("querying remote items...");

			// Read items
			table = store.query(src_template);

			// Import items
			inserted = database.importItems(importer,
					new Enumeration() {

						// These fields stay unset until start() runs; the chained start(store,
						// table) call sets them before importItems sees the enumeration.
						private CloseableEnumeration<DataStore.Row<DataRecord>> source;
						private ImportTask.ImportItem item;
						private DataStore store;

						// Every call returns the same ImportItem, refilled from the next remote
						// row, so each returned Item only holds its row until the next call.
						public Item nextItem() {
							DataStore.Row<DataRecord> remote = source.nextElement();
							ValueMap values = null;
							try {
								values = store.loadValues(src_template, remote);
							} catch (Exception e) {
								throw new RuntimeException("Error while retrieving data item " + remote.getRowId(), e);
							}

							if (LOG.isLoggable(Level.FINER))
								LOG.finer("Inserting item "
										+ remote.getRowId());

							// A null result makes applyItem return false; the result is ignored
							// because no matching happens here.
							item.applyItem(remote, values, null);
							return item;
						}

						@Override
						public boolean hasMoreElements() {
							// Cancellation ends the stream, so importItems stops early and
							// inserted reflects only what it consumed.
							if (cancelled)
								return false;

							return source.hasMoreElements();
						}

						public Enumeration<Item> start(DataStore db,
								CloseableEnumeration<DataStore.Row<DataRecord>> source)
								throws Converter.ConversionException {

							this.source = source;
							this.store = db;
							// A ConversionException from building the converter propagates out of
							// start and into the catch below.
							item = new ImportTask.ImportItem(template.get(),
									mapping, src_template.get());
							return this;
						}

						@Override
						public Object nextElement() {
							return nextItem();
						}
					}.start(store, table));

			// Flush changes
			if (!cancelled) {
				LocalDatabase mdb = (LocalDatabase) database;
				// Flush then sync writes the imported rows through the local database handle.
				Persistence.flush(mdb.getHandle());
				Persistence.sync(mdb.getHandle());
			}

			// Status codes: -1 cancelled, 0 success
			if (cancelled)
				LOG.info(result.message(-1));
			else
				LOG.info(result.message(0, 
						removed, 
						inserted, 
						0));
		} catch (Throwable t) {
			// Failures go to handleFailure with 0 as its numeric argument.
			handleFailure(t, result, 0, LOG);
		} finally {
			if (table != null)
				table.close();

			// Close transaction
			try {
				// The store opened with open(true) is committed whatever the outcome; errors here
				// are only logged.
				store.commit();
			} catch (Throwable e) {
				LOG.log(Level.SEVERE, "Error while finalizing the changes", e);
			}

			if (database != null)
				try {
					// The local changes, including the earlier clear, are kept only when the
					// status is 0.
					if (result.getStatus() == 0)
						database.commit();
					else
						database.rollback();
				} catch (Throwable e) {
					LOG.log(Level.SEVERE, "Error while finalizing the changes", e);
					if (result.getStatus() == 0)
						result.message(9);
				}
		}

		return result;
	}
}
