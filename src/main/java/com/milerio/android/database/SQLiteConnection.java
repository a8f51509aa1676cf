package com.milerio.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.milerio.commons.database.DatabaseConnection;
import com.milerio.commons.database.DatabaseCursor;
import com.milerio.commons.database.DatabaseResultSet;
import com.milerio.commons.database.DatabaseStatement;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.commons.util.ConversionException;
import com.milerio.commons.util.ValueConverter;

import java.util.Date;

/**
 * Implementation of {@link DatabaseConnection} over a {@link
 * SQLiteDatabase}.
 */
public class SQLiteConnection implements DatabaseConnection {

    private static final Logger2 logger = LoggerFactory.getLogger("SQLiteConnection");
    private android.database.sqlite.SQLiteDatabase database;

    /**
     * Creates a connection over the specified {@code database}.
     *
     * @param database
     */
    public SQLiteConnection(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public DatabaseStatement createStatement(String t0, int t1) {
        // Only text longer than six characters whose first six characters are "INSERT" in any case
        // gets a compiled InsertStatement. Leading whitespace, or exactly "INSERT" with nothing
        // after it, falls back to SqlStatement. t1 is the number of bind parameters.
        final String cmd = t0.length() > 6 ? t0.substring(0, 6) : null;
        return (cmd != null && cmd.equalsIgnoreCase("INSERT")) ? new InsertStatement(t0, t1)
                : new SqlStatement(t0, t1);
    }

    @Override
    public int executeUpdate(String t0) {
        logStatement(t0, null);

        // Fast path for deletes, so the deleted row count can be returned. The prefix match is
        // case-sensitive and needs a " WHERE " clause. For "DELETE FROM items WHERE id=3" the
        // table is "items" (from index 12) and the where clause is "id=3".
        if (t0.startsWith("DELETE FROM ")) {
            int i = t0.indexOf(" WHERE ");
            if (i > 0) {
                String table = t0.substring(12, i);
                String where = t0.substring(i + 7);
                return database.delete(table, where, null);
            }

        }
        database.execSQL(t0);

        // execSQL reports no affected-row count, so every statement other than the fast-path
        // delete returns 0.
        return 0;
    }

    @Override
    public DatabaseResultSet executeQuery(String t0) {
        logStatement(t0, null);
        final Cursor cursor = database.rawQuery(t0, null);
        return new CursorWrapper(cursor, t0);
    }

    @Override
    public void execute(String t0) {
        logStatement(t0, null);
        database.execSQL(t0);
    }

    @Override
    public void commitTransaction() {
        // The transaction must be marked successful before endTransaction, otherwise
        // endTransaction rolls it back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void close() {
        // This only drops the reference and does not close the database. Later calls on this
        // connection throw NullPointerException.
        database = null;
    }

    /**
     * Returns the {@link Cursor} of the specified object.
     *
     * @param cursor
     * @return the {@link Cursor}
     */
    public Cursor unwrapCursor(DatabaseResultSet cursor) {
        // Accepts only result sets created by this class; any other implementation throws
        // ClassCastException.
        return ((CursorWrapper) cursor).cursor;
    }

    /**
     * Returns false without building the text when debug logging is off. Parameters are appended
     * as " -- a|b|c", so two params 5 and "x" give "sql -- 5|x".
     */
    private boolean logStatement(String sStatement, Object[] params) {
        if (!logger.isDebugEnabled()) {
            return false;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(sStatement);
        for (int i = 0; params != null && i < params.length; i++) {
            sb.append(i == 0 ? " -- " : "|");
            sb.append(params[i]);
        }
        logger.debug(sb.toString());

        return true;
    }

    /**
     * Column indices passed to the getters are 1-based and shifted to the 0-based Cursor index.
     * SQL NULL maps to null rather than to 0 or false.
     */
    public class CursorWrapper implements DatabaseCursor {

        private Cursor cursor;

        public CursorWrapper(Cursor cursor, String sSql) {
            this.cursor = cursor;
            logStatement("Cursor created " + this.cursor + ": " + sSql, null);
        }

        @Override
        public DatabaseConnection getConnection() {
            return SQLiteConnection.this;
        }

        @Override
        public boolean next() {
            return cursor.moveToNext();
        }

        @Override
        public Number getFloat(int t0) {
            if (cursor.isNull(t0 - 1)) {
                return null;
            }
            return cursor.getDouble(t0 - 1);

        }

        @Override
        public Number getInteger(int t0) {
            if (cursor.isNull(t0 - 1)) {
                return null;
            }
            return cursor.getLong(t0 - 1);
        }

        @Override
        public Boolean getBoolean(int t0) {
            if (cursor.isNull(t0 - 1)) {
                return null;
            }
            // Booleans are read as integers, and only exactly 1 is true, so a stored 2 reads as
            // false. This matches InsertStatement binding true as 1.
            return cursor.getShort(t0 - 1) == 1;
        }

        @Override
        public String getString(int t0) {
            return cursor.getString(t0 - 1);
        }

        @Override
        public Date getDate(int t0) {
            if (cursor.isNull(t0 - 1)) {
                return null;
            }
            // Dates are stored as epoch milliseconds, the same long that setTime binds.
            long tms = cursor.getLong(t0 - 1);

            return new Date(tms);
        }

        @Override
        public byte[] getBytes(int t0) {
            if (cursor.isNull(t0 - 1)) {
                return null;
            }
            return cursor.getBlob(t0 - 1);
        }

        @Override
        public int getRowCount() {
            return cursor.getCount();
        }

        @Override
        public void close() {
            // Idempotent: a second close is a no-op because the cursor reference is cleared.
            if (cursor != null) {
                logStatement("Cursor closed " + cursor, null);
                cursor.close();
                cursor = null;
            }
        }
    }

    public class SqlStatement implements DatabaseStatement {

        private String sql;
        private Object[] args;

        public SqlStatement(String t0, int t1) {
            this.sql = t0;
            // With a count below 1 there is no argument array, so the statement runs without bind
            // arguments and no setter may be called.
            args = t1 < 1 ? null : new Object[t1];
        }

        @Override
        public void execute() {
            executeUpdate();
        }

        @Override
        public int executeUpdate() {
            if (args == null) {
                SQLiteConnection.this.logStatement(this.sql, null);
                SQLiteConnection.this.database.execSQL(this.sql);
            } else {
                SQLiteConnection.this.logStatement(this.sql, this.args);
                SQLiteConnection.this.database.execSQL(this.sql, this.args);
            }

            return 0;
        }

        @Override
        public DatabaseResultSet executeQuery() {
            Cursor cursor;
            if (args == null) {
                SQLiteConnection.this.logStatement(this.sql, null);
                cursor = SQLiteConnection.this.database.rawQuery(this.sql, null);
            } else {
                SQLiteConnection.this.logStatement(this.sql, this.args);
                // rawQuery accepts only String arguments, so each bound value is passed as its
                // toString() form (Long 5 becomes "5"), while null stays null.
                String[] params = new String[args.length];

                for (int i = 0; i < params.length; i++) {
                    params[i] = args[i] == null ? null : args[i].toString();
                }
                cursor = SQLiteConnection.this.database.rawQuery(this.sql, params);
            }

            return new CursorWrapper(cursor, this.sql);
        }

        @Override
        public long executeInsert() throws Exception {
            // Inserts go through InsertStatement, which createStatement picks for SQL starting
            // with "INSERT".
            throw new Exception("No insert statement!");
        }

        // Type codes: 1 string, 2 integer, 3 float, 4-6 time, 7 boolean, 8 binary
        @Override
        public void setValue(int t0, int t1, Object t2) throws Exception {
            // Codes 4, 5 and 6 are all stored alike as timestamps. Any other code throws.
            switch (t1) {
                case 1:
                    setString(t0, t2);
                    break;
                case 2:
                    setInteger(t0, t2);
                    break;
                case 3:
                    setFloat(t0, t2);
                    break;
                case 4:
                case 5:
                case 6:
                    setTime(t0, t2);
                    break;
                case 7:
                    setBoolean(t0, t2);
                    break;
                case 8:
                    setBytes(t0, t2);
                    break;
                default:
                    throw new Exception("Unsupported type " + t1);
            }
        }

        @Override
        public void setBoolean(int t0, Object t1) {
            // Stored as 1/0, like InsertStatement binds booleans.
            args[t0 - 1] = t1 == null ? null : (ValueConverter.toBoolean(t1) ? 1L : 0L);
        }

        public void setBytes(int t0, Object t1) {
            args[t0 - 1] = ValueConverter.toBytes(t1);
        }

        @Override
        public void close() {
            // Do nothing here!
        }

        @Override
        public void setString(int t0, Object t1) {
            args[t0 - 1] = t1;
        }

        @Override
        public void setFloat(int t0, Object t1) throws ConversionException {
            // Values are converted when bound, so a ConversionException surfaces here and not at
            // execution.
            args[t0 - 1] = ValueConverter.toDouble(t1);
        }

        @Override
        public void setInteger(int t0, Object t1) {
            args[t0 - 1] = ValueConverter.toLong(t1);
        }

        @Override
        public void setTime(int t0, Object t1) {
            args[t0 - 1] = ValueConverter.toTimestamp(t1);
        }
    }

    /**
     * Wraps a compiled SQLiteStatement that is bound directly. The params copy exists only to feed
     * the debug log.
     */
    public class InsertStatement implements DatabaseStatement {

        private String sql;
        private SQLiteStatement statement;
        private Object[] params;

        public InsertStatement(String t0, int t1) {
            // sql and params are captured only if debug logging is on at construction time.
            // Otherwise both stay null and setValue skips the copy.
            if (SQLiteConnection.logger.isDebugEnabled()) {
                this.sql = t0;
                params = new Object[t1];
            }
            // Compiling here makes SQL syntax errors surface at createStatement time.
            statement = database.compileStatement(t0);
        }

        @Override
        public void execute() {
            executeInsert();
        }

        @Override
        public DatabaseResultSet executeQuery() {
            throw rethrowUnchecked(new Exception("No query statement"));
        }

        @Override
        public int executeUpdate() {
            throw rethrowUnchecked(new Exception("No delete/update statement"));
        }

        @Override
        public long executeInsert() {
            logStatement(this.sql, params);

            // Returns the rowid of the inserted row, or -1 if the insert failed.
            return statement.executeInsert();
        }

        // Type codes: 1 string, 2 integer, 3 float, 4-6 time, 7 boolean, 8 binary
        @Override
        public void setValue(int t0, int t1, Object t2) {
            try {
                if (params != null) {
                    // The log copy holds the raw, unconverted value in a 0-based array.
                    // SQLiteStatement bind indices are 1-based, so t0 is passed to them unchanged.
                    params[t0 - 1] = t2;
                }

                switch (t1) {
                    case 1:
                        if (t2 == null) {
                            statement.bindNull(t0);
                        } else {
                            statement.bindString(t0, t2.toString());
                        }
                        break;
                    case 2: {
                        Long value = ValueConverter.toLong(t2);
                        if (value == null) {
                            statement.bindNull(t0);
                        } else {
                            statement.bindLong(t0, value);
                        }
                        break;
                    }
                    case 3: {
                        Double value = ValueConverter.toDouble(t2);
                        if (value == null) {
                            statement.bindNull(t0);
                        } else {
                            statement.bindDouble(t0, value);
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        Long value = ValueConverter.toTimestamp(t2);
                        if (value == null) {
                            statement.bindNull(t0);
                        } else {
                            statement.bindLong(t0, value);
                        }
                        break;
                    }
                    case 7: {
                        Boolean value = ValueConverter.toBoolean(t2);

                        if (t2 == null) {
                            statement.bindNull(t0);
                        } else {
                            // Booleans are stored as 1/0, which getBoolean reads back.
                            statement.bindLong(t0, value ? 1 : 0);
                        }
                        break;
                    }
                    case 8: {
                        byte[] value = ValueConverter.toBytes(t2);

                        if (t2 == null) {
                            statement.bindNull(t0);
                        } else {
                            statement.bindBlob(t0, value);
                        }
                        break;
                    }
                    default:
                        throw new Exception("Unsupported type " + t1);
                }
            } catch (Throwable t) {
                // Every failure leaves unchecked, including converter exceptions and the
                // unsupported-type Exception, because this override declares no checked
                // exceptions.
                throw rethrowUnchecked(t);
            }
        }

        @Override
        public void close() {
            // Idempotent; the statement is released once and the reference cleared.
            if (statement != null) {
                statement.close();
                statement = null;
            }
        }

        @Override
        public void setBoolean(int t0, Object t1) {
            setValue(t0, 7, t1);

        }

        @Override
        public void setString(int t0, Object t1) {
            setValue(t0, 1, t1);
        }

        @Override
        public void setFloat(int t0, Object t1) {
            setValue(t0, 3, t1);
        }

        @Override
        public void setInteger(int t0, Object t1) {
            setValue(t0, 2, t1);
        }

        @Override
        public void setTime(int t0, Object t1) {
            // Uses code 6; codes 4 to 6 bind the same way.
            setValue(t0, 6, t1);
        }

        /**
         * Rethrows the given throwable without declaring it as checked.
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable is thrown unchanged and the
            // method never returns. The RuntimeException return type lets callers write "throw
            // rethrowUnchecked(...)" as a terminating statement.
            throw (T) thrown;
        }
    }
}
