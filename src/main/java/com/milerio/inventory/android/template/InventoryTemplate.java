/*
 * Holds the app's single inventory table template together with the database opened for it, and
 * answers TableDefinition questions by delegating to the template. On first use it reads the
 * stored templates, creating a labelled default template when there are none, and opens the
 * database for the one chosen. It also remembers which columns serve as key, description and total
 * quantity. These indices come from the first definition and can later be changed through the
 * setters, which fall back to the template's column usages. Column labels and hints come from
 * string resources, chosen by data type and usage.
 */
package com.milerio.inventory.android.template;

import android.content.Context;
import android.preference.PreferenceManager;

import com.milerio.android.DeviceIds;
import com.milerio.android.TApplication;
import com.milerio.commons.util.CloseableEnumeration;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.InventoryView;
import com.milerio.inventory.data.Database;
import com.milerio.inventory.data.Storage;
import com.milerio.inventory.data.Table;
import com.milerio.inventory.data.TableDefinition;
import com.milerio.inventory.data.TableName;
import com.milerio.inventory.data.store.DatabaseFactory;
import com.milerio.inventory.data.store.Template;

public class InventoryTemplate implements TableDefinition {
    /**
     * Set only after the template was read and its database opened; a failed read leaves it null.
     */
    private static InventoryTemplate instance = null;

    private Template definition;
    private Database database;
    
    /**
     * False after the first definition and true once a later one replaces it.
     */
    protected boolean loaded;

    private int keyColumn;
    private int descriptionColumn;
    private int totalQuantityColumn;

    @Override
    public TableDefinition.ColumnDefinition getColumnDefinition(int col) {
		return getColumn(col);
	}

    /**
     * Built on the first call. When no template is stored, a default one is added and used. Read
     * errors are logged and thrown, so a later call tries again, and the template database is
     * closed in every case.
     */
    public static InventoryTemplate getInstance( Context ctx ) {
        if ( instance == null ) {
            TemplateDatabase config = new TemplateDatabase(ctx);
            Template mt = null;
            Database db = null;
            try {
                CloseableEnumeration<Storage.Item<TableDefinition>> ees = config.getTemplates();
                // With no stored template, the default one is stored and the Template returned for
                // it is used.
                if ( ! ees.hasMoreElements() ) {
                    mt = config.addTemplate(new DefaultTemplate(ctx), null);
                } else {
                    // Only the first stored template is taken. The loop checks for a last-modified
                    // time of zero on every pass, and while that holds, every column gets labels
                    // and hints from the current resources.
                    mt = (Template) ees.nextElement();
                    for( int i = 0; mt.getLastModified() == 0 && i < mt.getColumnCount(); i++ )
                        setColumnLabels(ctx, mt.getColumn(i));
                }
                ees.close();
                // Opened under the name "commons" for the chosen template, with the template
                // database's context.
                db = DatabaseFactory.open(config.getContext(),mt,"commons");
            } catch ( Throwable e ) {
                TApplication.logException("Error while reading template", e);
                throw new IllegalStateException("Error while reading template", e);
            } finally {
                config.close();
            }
            // The first setDefinition call also takes the key, description and total quantity
            // column indices from the template.
            instance = new InventoryTemplate().setDefinition(mt).setDatabase(db);
        }
        return instance;
    }

    private InventoryTemplate() {
    }

    public int[] getCountColumns() {
        return definition.getCountColumns();
    }

    public int[] getDisplayColumns() {
        return definition.getDisplayColumns();
    }

    public InventoryView createView() {
        // Each call builds a new view over the template's default view and the shared database.
        return new InventoryView(definition.getDefaultView(),definition,database);
    }

    public Template getDefinition() {
        return definition;
    }

    public Database getDatabase() {
        return database;
    }

    protected InventoryTemplate setDatabase( Database database ) {
        this.database = database;
        return this;
    }

    protected InventoryTemplate setDefinition( Template newDefinition ) {
        if (definition == null) {
            keyColumn = newDefinition.getColumnIndex(TableDefinition.Usage.KEY);
            descriptionColumn  = newDefinition.getColumnIndex(TableDefinition.Usage.DESCRIPTION);
            totalQuantityColumn  = newDefinition.getColumnIndex(TableDefinition.Usage.TOTAL_QUANTITY);
            this.loaded = false;
        } else {
            // Column indices are only taken from the first definition.
            this.loaded = true;
        }
        definition = newDefinition;
        return this;
    }

    public int getRowCount() {
        return definition.getRowCount();
    }

    @Override
    public String getName() {
        return definition.getName();
    }


    @Override
    public int getColumnIndex( TableDefinition.Usage usage ) {
        return definition.getColumnIndex(usage);
    }

    @Override
    public int getColumnCount() {
        return definition.getColumnCount();
    }

    public Table.Column getColumn( int col ) {
        return definition.getColumn(col);
    }

    /**
     * Set column labels by data type and column usage
     */
    private static boolean setColumnLabels( Context ctx, Table.Column coll ) {

        int label_ref;
        int hint_ref;

        // The QUANTITY data type wins over any usage, and such a column with no default value
        // starts at 1.
        if (coll.getDataType() == TableDefinition.DataType.QUANTITY) {
            label_ref = R.string.column_quantity_label;
            hint_ref = R.string.column_quantity_hint;
            if (coll.getDefaultValue() == null) {
                coll.setDefaultValue(1);
            }
        } else {
            switch (coll.getUsage()) {
                case KEY:
                    label_ref = R.string.column_key_label;
                    hint_ref = R.string.column_key_hint;
                    break;
                case DESCRIPTION:
                    label_ref = R.string.column_description_label;
                    hint_ref = R.string.column_description_hint;
                    break;
                case NOTE:
                    label_ref = R.string.column_note_label;
                    hint_ref = R.string.column_note_hint;
                    break;
                case ORIGIN:
                    label_ref = R.string.column_origin_label;
                    hint_ref = R.string.column_origin_hint;
                    if (coll.getDefaultValue() == null) {
                        // Needs the application context to be an ApplicationInventory. The default
                        // origin is the stored CREATOR preference, or the device id when that is
                        // unset.
                        DeviceIds dids = ((ApplicationInventory) ctx.getApplicationContext()).getDeviceIds();
                        coll.setDefaultValue(PreferenceManager.getDefaultSharedPreferences(ctx).getString("CREATOR", dids.getAid(false)));
                    }
                    break;
                case TOTAL_QUANTITY:
                    label_ref = R.string.column_total_quantity_label;
                    hint_ref = R.string.column_total_quantity_hint;
                    break;
                case TAGS:
                    label_ref = R.string.column_tags_label;
                    hint_ref = R.string.column_tags_hint;
                    break;
                case TIMESTAMP_CREATED:
                    label_ref = R.string.column_created_label;
                    hint_ref = R.string.column_created_hint;
                    break;
                case TIMESTAMP_MODIFIED:
                    label_ref = R.string.column_modified_label;
                    hint_ref = R.string.column_modified_hint;
                    break;
                // Other usages keep their stored label and hint, and false tells the caller
                // nothing was set.
                default:
                    return false;
            }
        }

        coll.setName(coll.getName());
        String label = ctx.getString(label_ref);
        coll.setLabel(label);
        coll.setHint(ctx.getString(hint_ref));
        return true;
    }
    public int getKeyColumn() {
        return keyColumn;
    }

    public int setKeyColumn( int keyColumn ) {
        // A negative argument means the template's KEY column is used. The chosen index is stored
        // and returned, so setKeyColumn(-1) with the key in column 0 stores and returns 0.
        if (keyColumn < 0) {
            keyColumn = definition.getColumnIndex(TableDefinition.Usage.KEY);
        }
        this.keyColumn = keyColumn;
        return keyColumn;
    }

    public int getDescriptionColumn() {
        return descriptionColumn;
    }

    public int setDescriptionColumn( int descriptionColumn ) {
        // A negative argument likewise falls back to the column with DESCRIPTION usage.
        if (descriptionColumn < 0) {
            descriptionColumn = definition.getColumnIndex(TableDefinition.Usage.DESCRIPTION);
        }
        this.descriptionColumn = descriptionColumn;
        return descriptionColumn;
    }

    public int getTotalQuantityColumn() {
        return totalQuantityColumn;
    }

    public int setTotalQuantityColumn( int totalQuantityColumn ) {
        int[] countColumns = definition.getCountColumns();
        // A template with exactly one count column always uses it and ignores the argument, so
        // count columns {3} with argument 5 gives 3. Otherwise a negative argument falls back to
        // the column with TOTAL_QUANTITY usage.
        if ( countColumns != null && countColumns.length == 1) {
            totalQuantityColumn = countColumns[0];
        } else if (totalQuantityColumn < 0) {
            totalQuantityColumn = definition.getColumnIndex(TableDefinition.Usage.TOTAL_QUANTITY);
        }
        this.totalQuantityColumn = totalQuantityColumn;
        return totalQuantityColumn;
    }

    public static class DefaultTemplate extends Table {

        public DefaultTemplate( Context ctx ) {
            super(new TableName("Default"), true);
            // Gives every column created by the Table constructor a label and hint from resources.
            for( int i = 0; i < super.getColumnCount(); i++ )
                setColumnLabels(ctx, super.getColumn(i));
        }
    }
}
