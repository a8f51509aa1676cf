/*
 * Synchronizes a template's local items with a remote store by matching on the key field. Each
 * remote row is converted by one reused ImportItem and looked up locally by its key value. A match
 * is saved over the local row when updateMatched is set, and an unmatched row is inserted when
 * insertUnmatched is set. With removeUnmatched, a second pass deletes the local items that
 * queryItems returns for the importer. The counts and the ignored and injected column lists go
 * into the result message, and the store and local database are finished as in the other sync
 * tasks.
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

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportTask extends SyncTask {
	private static final Logger LOG = Logger.getLogger("ImportTask");

	/**
	 * Reusable conversion state: applyItem overwrites the converted record, mapped values and
	 * result each time, so getters reflect only the last row.
	 */
	protected static class ImportItem implements Item {
		private Converter converter;
		private ValueMap mappedRow;
		private Converter.ConvertedRecord matcher;
		private int keyIndex;
		private Object result;

		public ImportItem(Template localTemplate,  ValueMap mapping,
				Template remoteTemplate) throws Converter.ConversionException {

			// Matching
			converter = new Converter(remoteTemplate,
					localTemplate, mapping);
			// Position of the local KEY field as resolved by the converter; matchAndApply reads
			// the remote record's value at this index.
			keyIndex = converter.indexOf(localTemplate
					.getField(Template.FieldRole.KEY));
		}

		/**
		 * Returns true exactly when result is non-null; the result is kept so the caller can pass
		 * it to saveItem.
		 */
		protected boolean applyItem(DataStore.Row<DataRecord> remote,
				ValueMap values, Object result) {

			// Preload result
			matcher = converter.convert(remote.get());
			mappedRow = converter.convertValues(values);
			this.result = result;
			// Attaching the mapped values means getRecord returns a record that already carries
			// them.
			matcher.setValues(mappedRow);

			// Matched ok
			return result != null;
		}

		public boolean matchAndApply(DataStore.Row<DataRecord> remote,
				ValueMap values, Database db, DataStore.Row<Recipe> importer,
				boolean ignoreDeleted) {

			// Match with current database
			DataStore.Row<DataRecord> local = db.findItem(importer, remote.get().getValue(keyIndex),
					ignoreDeleted);
			return applyItem(remote, values,
					local == null ? null : local.getRowId());
		}

		public Object getResult() {
			return result;
		}

		@Override
		public DataRecord getRecord() {
			return matcher;
		}

		@Override
		public ValueMap getValues() {
			return mappedRow;
		}

		/**
		 * Appends the converter's injected and ignored column names to the caller's lists.
		 */
		public void fillColumns(List<String> injected,
				List<String> ignored) {
			converter.collectColumns(injected, ignored);
		}
	}

	private ValueMap mapping;
	/**
	 * Forwarded to findItem as its ignoreDeleted argument.
	 */
	private boolean updateExisting;

	public ImportTask(Database db, DataStore.Row<Template> template,
			ValueMap mapping, DataStoreFactory factory, String owner, boolean updateExisting) {
		super(db, template, factory, owner);
		this.mapping = mapping;
		this.updateExisting = updateExisting;
	}

	@Override
	public SyncResult execute(SyncManager.Listener listener) {
		SyncTask.SyncResult result = new SyncTask.SyncResult();
		// Remote rows read so far; handleFailure receives it on error.
		int local = 0;
		int inserted = 0;
		int updated = 0;
		int removed = 0;

		DataStore store = null;

		// Get results
		CloseableEnumeration<DataStore.Row<DataRecord>> table = null;

		try {
			// Find import template
			DataStore.Row<Recipe> importer = database.findRecipe(template, "TODO",
					Recipe.Direction.IMPORT);

			// Field hints
			ImportItem item;
			ArrayList<String> ignored = new ArrayList<String>();
			ArrayList<String> injected = new ArrayList<String>();

			// Open transaction
			store = factory.open(true);

			// Find matching template in the store
			DataStore.Row<Template> src_template = loadSourceTemplate(store);

			// A missing or fieldless source template ends the task with error code 9.
			if (src_template == null || src_template.get().getFieldCount() <= 0) {
				LOG.log(Level.SEVERE, result.message(9));
				return result;
			}

			// Conversion
			item = new ImportItem(template.get(),
					mapping, src_template.get());
			// The lists are filled once, before any row is read.
			item.fillColumns(injected, ignored);

			if (LOG.isLoggable(Level.FINER)) {
				LOG.finer("src template: " + TemplateUtils.describe(src_template));
				LOG.finer("dst template: " + TemplateUtils.describe(template));
			}

			// Read items
			LOG.info("querying remote items...");
			table = store.query(src_template);

			// Consume remote items
			while (table != null && !cancelled && table.hasMoreElements()) {
				local++;

				DataStore.Row<DataRecord> remote = table.nextElement();
				ValueMap row = store.loadValues(src_template, remote);

				// Match with current database
				if (item.matchAndApply(remote, row, database,
						importer, updateExisting)) {
					// Only counted and saved when updateMatched is set; the local row id from
					// getResult tells saveItem which row to overwrite.
					if (updateMatched) {
						if (LOG.isLoggable(Level.FINER))
							LOG.finer("Updating item "
									+ remote.getRowId());

						database.saveItem(importer, item.getRecord(),
								item.getValues(), item.getResult());
						updated++;
					}
				}
				else if (insertUnmatched) {
					// Here getResult is null, so saveItem gets no existing row id.
					if (LOG.isLoggable(Level.FINER))
						LOG.finer("Inserting item " + remote.getRowId());

					database.saveItem(importer, item.getRecord(),
							item.getValues(), item.getResult());
					inserted++;
				}
			}

			// Close remote
			if (table != null) {
				// Nulling the reference keeps the finally block from closing this query twice.
				table.close();
				table = null;
			}

			if (removeUnmatched) {
				LOG.info("querying unsynchronizated local items...");
				// The local query reuses table; removed is counted before each delete, and
				// deletion goes through the template rather than the importer.
				table = database.queryItems(importer, true);

				while (!cancelled && table.hasMoreElements()) {
					removed++;
					DataStore.Row<DataRecord> remote = table.nextElement();

					if (LOG.isLoggable(Level.FINER))
						LOG.finer("Remove local item " + remote.getRowId());

					database.deleteItem(template, remote.getRowId());
				}

				// Close local
				table.close();
				table = null;
			}

			// Flush changes
			if (!cancelled) {
				LocalDatabase mdb = (LocalDatabase) database;
				// Flush then sync writes all changes through the local database handle.
				Persistence.flush(mdb.getHandle());
				Persistence.sync(mdb.getHandle());
			}

			// Status codes: -1 cancelled, 0 success, 9 error
			if (cancelled)
				LOG.info(result.message(-1));
			else if (local >= 0)
				LOG.info(result.message(0, 
						removed, 
						inserted, 
						updated,
						this.formatList(ignored),
						this.formatList(injected)));
			else
				LOG.log(Level.SEVERE, result.message(9));
		} catch (Throwable t) {
			handleFailure(t, result, local, LOG);
		} finally {
			if (table != null)
				table.close();

			// Close transaction
			try {
				// The store is committed regardless of status; errors here are only logged.
				store.commit();
			} catch (Throwable e) {
				LOG.log(Level.SEVERE, "Error while finalizing the changes", e);
			}

			if (database != null)
				try {
					// Local inserts, updates and deletes are kept only on status 0, and are rolled
					// back otherwise.
					if (result.getStatus() == 0)
						database.commit();
					else
						database.rollback();
				} catch (Throwable e) {
					LOG.log(Level.SEVERE, "Error while finalizing the changes", e);
				}
		}

		return result;
	}
}
